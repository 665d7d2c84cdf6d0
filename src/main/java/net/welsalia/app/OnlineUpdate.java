/*
 * Holds the update rules that do not depend on Android. manifest() names the JSON to fetch for the
 * build flavour, problem() vets one manifest entry, and apkUrl() joins a file name onto the fixed
 * base. apkUrl does no checking of its own, so it should only receive a name for which problem()
 * returned null.
 */
package net.welsalia.app;

/**
 * Pure decisions for the online update, kept free of Android so they can be unit tested: which
 * manifest to fetch, whether a manifest entry may be downloaded at all, and where the APK lives.
 */
final class OnlineUpdate {
    /** Where the manifests and APKs are published. */
    static final String BASE = "https://updates.example/downloads/";

    /** The manifest for the agent build or the regular build. */
    static String manifest(boolean agent) {
        return BASE + (agent ? "android-agent.json" : "android.json");
    }

    /** Largest APK accepted, in bytes. */
    static final long MAX_SIZE = 200L << 20;

    /** Largest manifest accepted, in bytes. */
    static final int MAX_MANIFEST = 16 << 10;

    private OnlineUpdate() {}

    /**
     * Why this manifest entry must not be downloaded, or null if it may go on. Agent installs
     * expect the agent APK name, other installs the regular one.
     */
    static String problem(long versionCode, String apk, long size, String sha256, boolean agentInstall) {
        // versionCode has to fit in an int.
        if (versionCode < 1 || versionCode > Integer.MAX_VALUE) return "bad versionCode";
        // The pattern allows no slash, so the name cannot leave the downloads directory.
        String pattern = agentInstall
            ? "^ArcFlare-Agent-android-[0-9][0-9.]{0,30}\\.apk$"
            : "^ArcFlare-android-[0-9][0-9.]{0,30}\\.apk$";
        // "ArcFlare-android-1.4.2.apk" passes a regular install but fails an agent install; the
        // version must start with a digit and run 1 to 31 characters.
        if (apk == null || !apk.matches(pattern)) return "bad apk name";
        // Accepts from 1024 bytes up to MAX_SIZE, which is 200 MiB or 209715200 bytes.
        if (size < 1024 || size > MAX_SIZE) return "bad size";
        // A lowercase hex SHA-256 is required.
        if (sha256 == null || !sha256.matches("^[0-9a-f]{64}$")) return "bad sha256";
        return null;
    }

    /** The URL for a file the manifest names, rebuilt from the fixed base rather than chased. */
    static String apkUrl(String apk) {
        return BASE + apk;
    }
}
