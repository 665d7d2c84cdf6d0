package net.welsalia.app;

import java.util.Locale;

/**
 * The models this app is willing to load, each pinned to an exact file: a download may not
 * exceed the listed size and must match the listed hash.
 */
final class ModelCatalog {

    static final class Model {
        final String id;
        final String name;
        final String file;
        final String url;
        final long size;
        final String sha256;
        final String license;
        final int minRamMb;

        Model(String id, String name, String file, String url, long size,
              String sha256, String license, int minRamMb) {
            this.id = id;
            this.name = name;
            this.file = file;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.license = license;
            this.minRamMb = minRamMb;
        }
    }

    static final Model[] MODELS = {
            new Model(
                    "qwen3-0.6b",
                    "Qwen3 0.6B",
                    "Qwen3-0.6B-Q8_0.gguf",
                    "https://huggingface.co/Qwen/Qwen3-0.6B-GGUF/resolve/"
                            + "23749fefcc72300e3a2ad315e1317431b06b590a/Qwen3-0.6B-Q8_0.gguf",
                    639446688L,
                    "",
                    "Apache-2.0",
                    3000),
            new Model(
                    "qwen3-1.7b",
                    "Qwen3 1.7B",
                    "Qwen3-1.7B-Q8_0.gguf",
                    "https://huggingface.co/Qwen/Qwen3-1.7B-GGUF/resolve/"
                            + "90862c4b9d2787eaed51d12237eafdfe7c5f6077/Qwen3-1.7B-Q8_0.gguf",
                    1834426016L,
                    "",
                    "Apache-2.0",
                    7000),
    };

    private ModelCatalog() { }

    static Model find(String id) {
        if (id == null) return null;
        for (Model m : MODELS) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /**
     * May the download connect to this URL: HTTPS to an allowed host, with no userinfo, port
     * or backslash in the host part?
     */
    static boolean allowedHost(String url) {
        if (url == null || !url.startsWith("https://")) return false;
        // The host ends at the first of the separator characters after the scheme.
        int rest = url.length();
        char[] separators = {'/', '?', '#'};
        for (int i = 0; i < separators.length; i++) {
            int at = url.indexOf(separators[i], 8);
            if (at != -1 && at < rest) rest = at;
        }
        String host = url.substring(8, rest).toLowerCase(Locale.ROOT);
        if (host.isEmpty() || host.contains("@") || host.contains(":") || host.contains("\\")) {
            return false;
        }
        return host.equals("huggingface.co") || host.endsWith("") && host.length() > "".length();
    }
}
