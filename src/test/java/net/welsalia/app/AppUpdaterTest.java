/*
 * Robolectric tests that drive the AppUpdater plugin through TestApp with JSON arguments and check
 * its results and error texts. One test covers the info call and the settings intent. Another
 * pushes a 3000-byte update through begin, write and commit, and stands in for the system
 * installer by broadcasting session statuses straight to the receiver that commit registered. A
 * third has the plugin check a manifest on a local HTTPS stub, download the named file and commit
 * it. Steps run in a fixed order, and each begin starts a fresh pushed update.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpExchange;

import net.welsalia.stubs.LocalHttps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Three thousand zero bytes; their size and SHA-256 make up BEGIN, the announcement that every
     * pushed update here matches.
     */
    static final byte[] APK = new byte[3000];
    static final String SHA = sha(APK);
    static final String BEGIN = "{\"size\":3000,\"sha256\":\"" + SHA + "\"}";

    /**
     * Two lowercase hex digits a byte give 64 characters, the form begin accepts; the same digest
     * in uppercase is refused.
     */
    static String sha(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A slice of APK as base64 under "data"; for example write(0, 2000) carries the first 2000
     * bytes.
     */
    static String write(int from, int to) {
        byte[] part = java.util.Arrays.copyOfRange(APK, from, to);
        return "{\"data\":\"" + Base64.encodeToString(part, Base64.NO_WRAP) + "\"}";
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers a status as the system installer does, to the receiver the commit registered. */
    static void status(int session, int status, Intent dialog) {
        // The action string and session id have to match what commit listens for, since the plugin
        // settles the pending call whose session the status names.
        Intent intent = new Intent("net.welsalia.app.UPDATE_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        if (dialog != null) intent.putExtra(Intent.EXTRA_INTENT, dialog);
        // The receivers run synchronously on the test thread, so the next assertion already sees
        // their effect.
        for (BroadcastReceiver r : shadowOf(application()).getReceiversForIntent(intent)) {
            r.onReceive(application(), intent);
        }
    }

    /** Lets a dialog intent resolve to an app, a system app or not. */
    static void resolves(Intent dialog, String pkg, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Confirm";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        // The system flag on the resolved app decides whether the plugin launches the dialog.
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(dialog, info);
    }

    @Test
    public void infoAndInstallSettings() throws Exception {
        TestApp app = new TestApp();
        // canInstall mirrors this shadow setting.
        shadowOf(application().getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject info = app.call("AppUpdater.info", "{}").result();
        assertEquals(1, info.getLong("versionCode"));
        assertTrue(info.getBoolean("agent"));
        assertTrue(info.getBoolean("canInstall"));

        assertNull(app.call("AppUpdater.openInstallSettings", "{}").error());
        Intent settings = shadowOf(application()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The package URI of the app's own package opens the install permission page for this app.
        assertEquals("package:net.welsalia.app", settings.getDataString());
    }

    @Test
    public void pushedUpdateIsCheckedCommittedAndSettledByItsStatus() throws Exception {
        TestApp app = new TestApp();
        PackageInstaller installer = application().getPackageManager().getPackageInstaller();
        // An announced size of 1000 is refused while 3000 is accepted, and the hash has to be
        // lowercase.
        assertEquals("bad size", app.call("AppUpdater.begin", "{\"size\":1000,\"sha256\":\"" + SHA + "\"}").error());
        assertEquals("bad sha256", app.call("AppUpdater.begin", BEGIN.replace(SHA, SHA.toUpperCase())).error());

        assertNull(app.call("AppUpdater.begin", BEGIN).error());
        // "A=" is not valid base64, and the rejected chunk also ends the session: the next write
        // finds none, and no installer session was ever opened.
        assertEquals("bad chunk", app.call("AppUpdater.write", "{\"data\":\"A=\"}").error());
        assertEquals("no install in progress", app.call("AppUpdater.write", write(0, 10)).error());
        assertTrue(installer.getAllSessions().isEmpty());

        assertNull(app.call("AppUpdater.begin", BEGIN).error());
        // written is the running total, so after 2000 bytes a further 1001 would make 3001, one
        // more than the 3000 announced.
        assertEquals(2000, app.call("AppUpdater.write", write(0, 2000)).result().getLong("written"));
        assertEquals("the download is larger than announced",
                app.call("AppUpdater.write", "{\"data\":\"" + Base64.encodeToString(new byte[1001], 0) + "\"}").error());

        assertNull(app.call("AppUpdater.begin", BEGIN).error());
        app.call("AppUpdater.write", write(0, 2000));
        // Only 2000 of the 3000 bytes arrived, so commit refuses.
        assertEquals("the download is incomplete", app.call("AppUpdater.commit", "{}").error());

        // The announcement carries the hash of a single zero byte, so the 3000 bytes written fail
        // the check at commit.
        assertNull(app.call("AppUpdater.begin", BEGIN.replace(SHA, sha(new byte[1]))).error());
        app.call("AppUpdater.write", write(0, 3000));
        assertEquals("checksum mismatch: the download is not the announced update",
                app.call("AppUpdater.commit", "{}").error());

        assertNull(app.call("AppUpdater.begin", BEGIN).error());
        app.call("AppUpdater.write", write(0, 1000));
        app.call("AppUpdater.write", write(1000, 3000));
        // send returns without waiting; the commit stays open until a status arrives for its
        // session.
        PluginCall commit = app.send("AppUpdater.commit", "{}");
        assertFalse(commit.isSettled());
        // Exactly one installer session exists, so the refused commits above left none behind.
        assertEquals(1, installer.getAllSessions().size());
        int first = installer.getAllSessions().get(0).getSessionId();

        // The consent dialog is launched only when it belongs to a system app.
        Intent other = new Intent("confirm.other");
        resolves(other, "com.other", false);
        status(first, PackageInstaller.STATUS_PENDING_USER_ACTION, other);
        assertNull(shadowOf(application()).getNextStartedActivity());
        Intent dialog = new Intent("confirm.system");
        resolves(dialog, "com.android.packageinstaller", true);
        status(first, PackageInstaller.STATUS_PENDING_USER_ACTION, dialog);
        assertEquals("confirm.system", shadowOf(application()).getNextStartedActivity().getAction());
        assertFalse(commit.isSettled());

        // A second commit while the first waits: each status settles its own session's call.
        app.send("AppUpdater.begin", BEGIN);
        app.send("AppUpdater.write", write(0, 3000));
        PluginCall second = app.send("AppUpdater.commit", "{}");
        // The failure settles only the second commit, with "failed", while the first keeps
        // waiting.
        status(first + 1, PackageInstaller.STATUS_FAILURE, null);
        assertEquals("failed", second.result().getString("status"));
        assertFalse(commit.isSettled());
        status(first, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installed", commit.result().getString("status"));

        // abort drops the begun update, so a commit then finds nothing to install.
        app.call("AppUpdater.begin", BEGIN);
        assertNull(app.call("AppUpdater.abort", "{}").error());
        assertEquals("no install in progress", app.call("AppUpdater.commit", "{}").error());
    }

    /**
     * Response bodies by request path, filled in by offer and the tests.
     */
    final Map<String, byte[]> served = new HashMap<>();

    /**
     * An unknown path answers 404 with no body (length -1); try-with-resources closes the exchange
     * either way.
     */
    void serve(HttpExchange x) throws IOException {
        try (x) {
            byte[] body = served.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
        }
    }

    /**
     * The update manifest: version 7 with the given file name, and APK's size and hash.
     */
    void offer(String apk) {
        served.put("/downloads/android-agent.json", ("{\"versionCode\":7,\"versionName\":\"1.7\",\"apk\":\"" + apk
                + "\",\"size\":3000,\"sha256\":\"" + SHA + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void onlineUpdateIsCheckedDownloadedAndCommitted() throws Exception {
        TestApp app = new TestApp();
        // downloadOnline is refused until checkOnline has found an update.
        assertEquals("check for an update first", app.call("AppUpdater.downloadOnline", "{}").error());
        try (LocalHttps server = new LocalHttps(this::serve)) {
            // A file name that climbs out of the download folder with "../" is rejected as
            // malformed.
            offer("../ArcFlare-Agent-android-1.7.apk");
            assertEquals("update-host.example offered a malformed update (bad apk name)",
                    app.call("AppUpdater.checkOnline", "{}").error());

            offer("ArcFlare-Agent-android-1.7.apk");
            served.put("/downloads/ArcFlare-Agent-android-1.7.apk", APK);
            assertEquals(7, app.call("AppUpdater.checkOnline", "{}").result().getLong("versionCode"));
            // The download fills the install session, which the commit below then finishes.
            assertNull(app.call("AppUpdater.downloadOnline", "{}").error());
        }
        // Robolectric's installer finishes a session with no status, which counts as a failure.
        assertEquals("failed", app.call("AppUpdater.commit", "{}").result().getString("status"));
    }
}
