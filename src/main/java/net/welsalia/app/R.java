package net.welsalia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165293;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int af_commit = 2131558400;
        public static int af_done = 2131558401;
        public static int af_failed = 2131558402;
        public static int af_push = 2131558403;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;
        public static int package_name = 2131623974;
        public static int title_activity_main = 2131623977;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int welsalia_voice_interaction = 2131820544;
        public static int backup_rules = 2131820545;
        public static int config = 2131820546;
        public static int data_extraction_rules = 2131820547;
        public static int network_security_config = 2131820548;

        private xml() {}
    }
}
