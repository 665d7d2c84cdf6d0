/*
 * Picks a speech recognizer component in one pass over packageName/ClassName strings, skipping
 * malformed entries and the app's own package.
 */
package net.welsalia.app;

import java.util.List;

/**
 * Chooses which recognizer service to use.
 *
 * <p>The app's own package is never chosen, a service in a {@code com.google.android.} package
 * outranks anything else, and otherwise the first usable entry wins.
 */
final class RecognizerPick {
    private RecognizerPick() {}

    /**
     * The component to use, or null for none.
     *
     * @param entries {@code packageName/ClassName} strings, in whatever order they came in
     * @param ownPackage the app's own package, which is never a choice
     */
    static String pick(List<String> entries, String ownPackage) {
        if (entries == null) return null;
        // For ["x/", "org.a/S", "com.google.android.tts/S"], "x/" is skipped, "org.a/S" becomes
        // the fallback, and the Google entry is returned.
        String fallback = null;
        for (String entry : entries) {
            if (entry == null) continue;
            int slash = entry.indexOf('/');
            if (slash <= 0 || slash == entry.length() - 1) continue; // unparseable: never the answer
            String pkg = entry.substring(0, slash);
            if (pkg.equals(ownPackage)) continue; // never our own service
            if (pkg.startsWith("com.google.android.")) return entry; // Google's service wins outright
            if (fallback == null) fallback = entry;
        }
        return fallback;
    }
}
