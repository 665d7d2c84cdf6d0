/*
 * Checks OnlineUpdate's pure helpers: the manifest URL each build reads, the full APK URL built
 * from a file name, and problem, which gives null for an acceptable update offer or a short reason
 * for the field that fails. Each bad case changes one field of an otherwise valid offer, so the
 * reason it names can be checked.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OnlineUpdateTest {
    /**
     * 64 lowercase hex digits, the length of a SHA-256 digest in hex.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void manifestNamesAndOfferBounds() {
        // true selects the agent build's manifest, false the plain build's.
        assertEquals("https://updates.example/downloads/android-agent.json", OnlineUpdate.manifest(true));
        assertEquals("https://updates.example/downloads/android.json", OnlineUpdate.manifest(false));

        assertNull(OnlineUpdate.problem(1, "ArcFlare-Agent-android-1.4.2.apk", 1024, SHA, true));
        // Both upper bounds are accepted: Integer.MAX_VALUE as the versionCode and exactly
        // MAX_SIZE bytes.
        assertNull(OnlineUpdate.problem(Integer.MAX_VALUE, "ArcFlare-android-2.apk", OnlineUpdate.MAX_SIZE, SHA, false));
        assertEquals("bad versionCode", OnlineUpdate.problem(0, "ArcFlare-android-2.apk", 2048, SHA, false));
        // 1L << 31 is 2147483648, one past Integer.MAX_VALUE, so a versionCode must fit a positive
        // int; 0 is refused too.
        assertEquals("bad versionCode", OnlineUpdate.problem(1L << 31, "ArcFlare-android-2.apk", 2048, SHA, false));
        // Each build takes only its own name, and no name may leave the downloads folder.
        assertEquals("bad apk name", OnlineUpdate.problem(1, "ArcFlare-android-1.4.2.apk", 2048, SHA, true));
        // The agent name is refused for the plain build, just as the plain name is refused for the
        // agent build above.
        assertEquals("bad apk name", OnlineUpdate.problem(1, "ArcFlare-Agent-android-1.4.2.apk", 2048, SHA, false));
        assertEquals("bad apk name", OnlineUpdate.problem(1, "ArcFlare-android-1/../x.apk", 2048, SHA, false));
        // A version that starts with a dot is refused, as is a slash.
        assertEquals("bad apk name", OnlineUpdate.problem(1, "ArcFlare-android-.1.apk", 2048, SHA, false));
        assertEquals("bad apk name", OnlineUpdate.problem(1, null, 2048, SHA, false));
        // 1023 bytes is refused while 1024 is accepted.
        assertEquals("bad size", OnlineUpdate.problem(1, "ArcFlare-android-2.apk", 1023, SHA, false));
        assertEquals("bad size", OnlineUpdate.problem(1, "ArcFlare-android-2.apk", OnlineUpdate.MAX_SIZE + 1, SHA, false));
        // Uppercase hex is refused, and so are 63 digits.
        assertEquals("bad sha256", OnlineUpdate.problem(1, "ArcFlare-android-2.apk", 2048, SHA.toUpperCase(), false));
        assertEquals("bad sha256", OnlineUpdate.problem(1, "ArcFlare-android-2.apk", 2048, SHA.substring(1), false));

        // The name is appended to the downloads folder URL.
        assertEquals("https://updates.example/downloads/ArcFlare-android-2.apk", OnlineUpdate.apkUrl("ArcFlare-android-2.apk"));
    }
}
