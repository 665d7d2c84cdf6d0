/*
 * Decides whether a URL the web view is about to load stays in the app. allows() first requires
 * the raw string to match the bundled-origin pattern in full, then percent-decodes it through
 * decode() and rejects it if the lowercased result contains either interceptor marker. Both
 * methods are static and keep no state.
 */
package net.welsalia.app;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Which URLs the app may load itself versus hand to an external app.
 *
 * <p>Only the bundled origin {@code https://localhost} is kept in the app, and never a URL that
 * names one of Capacitor's HTTP interceptor paths, even when that name is hidden behind
 * percent-escapes.
 */
final class NavPolicy {
    /** The bundled app's start URL. */
    static final String START = "https://localhost/";

    /** Capacitor's HTTP interceptor path markers; a URL containing either is never allowed. */
    private static final String INTERCEPTOR = "_capacitor_http_interceptor_";

    private static final String INTERCEPTOR_HTTPS = "_capacitor_https_interceptor_";

    /**
     * https://localhost, optionally followed by a path, query or fragment that contains no
     * backslash, control character or space. Matched case-insensitively.
     */
    private static final Pattern BUNDLED = Pattern.compile("https://localhost(?:[/?#][^\\\\\\x00-\\x20\\x7f]*)?", Pattern.CASE_INSENSITIVE);

    private NavPolicy() {}

    /**
     * Whether to keep the URL inside the app.
     *
     * @param url the request URL exactly as the engine presents it
     */
    static boolean allows(String url) {
        if (url == null || !BUNDLED.matcher(url).matches()) return false;
        // Lowercasing after decoding lets upper-case spellings, whether written directly or
        // through escapes, meet the lower-case markers.
        String decoded = decode(url).toLowerCase(Locale.ROOT);
        return !decoded.contains(INTERCEPTOR) && !decoded.contains(INTERCEPTOR_HTTPS);
    }

    /**
     * The URL with percent-escapes undone, repeated until it stops changing, for at most five
     * passes, so that multiply-encoded markers are found too.
     */
    static String decode(String url) {
        String current = url;
        // Each pass undoes one layer: "%255F" becomes "%5F", then "_", and the third pass sees no
        // change and returns.
        for (int pass = 0; pass < 5; pass++) {
            StringBuilder out = new StringBuilder(current.length());
            boolean changed = false;
            for (int i = 0; i < current.length(); i++) {
                char c = current.charAt(i);
                // A '%' without two following hex digits is copied literally and does not count as
                // a change.
                if (c == '%' && i + 2 < current.length()) {
                    int hi = Character.digit(current.charAt(i + 1), 16);
                    int lo = Character.digit(current.charAt(i + 2), 16);
                    if (hi >= 0 && lo >= 0) {
                        out.append((char) (hi * 16 + lo));
                        i += 2;
                        changed = true;
                        continue;
                    }
                }
                out.append(c);
            }
            current = out.toString();
            if (!changed) return current;
        }
        return current;
    }
}
