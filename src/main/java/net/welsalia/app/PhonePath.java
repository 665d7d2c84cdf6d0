/*
 * Validates and splits the path strings the file plugin receives. split() handles the whole path
 * and bounds its length and depth, and plainName() vets each component. Nothing is decoded, so
 * each component reaches the provider exactly as written.
 */
package net.welsalia.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths handed to {@link PhoneFilesPlugin}, bounded and split into plain components before
 * anything touches a file.
 */
final class PhonePath {
    /** Components per path at most. */
    static final int MAX_SEGMENTS = 32;

    /** Characters of path at most. */
    static final int MAX_LENGTH = 1024;

    /** Characters of one component at most. */
    static final int MAX_NAME = 255;

    private PhonePath() {}

    /**
     * The path as plain components, or null if the path is too long or deep or any component is
     * something we will not hand to a content provider. Empty components are skipped, nothing is
     * unescaped, and an empty, "/" or "." path is the tree root.
     */
    static String[] split(String path) {
        if (path == null || path.equals("") || path.equals("/") || path.equals(".")) {
            return new String[0];
        }
        if (path.length() > MAX_LENGTH) return null;
        List<String> out = new ArrayList<>();
        // String.split drops trailing empty pieces and the loop skips the rest, so
        // "/notes//a.txt/" gives [notes, a.txt]. "./" is not a root form and fails on its "."
        // component.
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (!plainName(seg)) return null;
            out.add(seg);
        }
        return out.size() > MAX_SEGMENTS ? null : out.toArray(new String[0]);
    }

    private static boolean plainName(String name) {
        if (name.equals(".") || name.equals("..")) return false;
        // Bounded in length, no surrounding whitespace, and no backslash or control character.
        if (name.length() > MAX_NAME) return false;
        // trim() strips every char up to 0x20, so names with leading or trailing spaces or
        // controls are refused.
        if (!name.equals(name.trim())) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' || c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }
}
