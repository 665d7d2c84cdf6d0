/*
 * Robolectric tests of the Notifier plugin, driven through a fresh TestApp per test. They cover
 * the permission state and its prompt, answered by hand through onRequestPermissionsResult. They
 * check notify's refusals, title and body clipping, the channel picked by kind and sound, and the
 * tap intent. The last test shows the screenshots setting stored and applied as FLAG_SECURE on the
 * activity window.
 */
package net.welsalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * The shadow of this manager exposes posted notifications, channels and the app's notification
     * switch.
     */
    static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Granting on the application shadow makes later permission checks pass without any prompt.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void stateAndRequest() throws Exception {
        TestApp app = new TestApp();
        assertFalse(app.call("Notifier.state", "{}").result().getBoolean("granted"));

        // send rather than call, because the request stays open until the prompt is answered and
        // call would only wait for its time-out.
        PluginCall request = app.send("Notifier.request", "{}");
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        // Still open: no permission result has reached the activity yet.
        assertFalse(request.isSettled());
        // The grant is made before the result is delivered, so the permission state matches the
        // Allow answer.
        grant();
        // The recorded request code is handed back as the system would, which settles the waiting
        // request.
        app.activity.onRequestPermissionsResult(shadowOf(app.activity).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(request.result().getBoolean("granted"));

        // With the permission granted, the app's notification switch still decides.
        shadowOf(manager()).setNotificationsEnabled(false);
        // The permission is held, yet the request reports false because notifications are switched
        // off for the app.
        assertFalse(app.call("Notifier.request", "{}").result().getBoolean("granted"));
        assertEquals("notifications are off", app.call("Notifier.notify", "{}").error());
    }

    @Test
    public void notifyClipsPicksItsChannelAndOpensTheApp() throws Exception {
        TestApp app = new TestApp();
        // Before the grant, notify fails with the same message as when the switch is off.
        assertEquals("notifications are off", app.call("Notifier.notify", "{}").error());
        grant();
        // -1 and 1000 are refused, while 999, 2 and 3 below are accepted.
        assertEquals("bad id", app.call("Notifier.notify", "{\"id\":-1}").error());
        assertEquals("bad id", app.call("Notifier.notify", "{\"id\":1000}").error());

        String title = "t".repeat(100);
        String body = "b".repeat(400);
        assertNull(app.call("Notifier.notify",
                "{\"id\":999,\"kind\":\"commit\",\"title\":\"" + title + "\",\"body\":\"" + body + "\"}").error());
        Notification n = shadowOf(manager()).getNotification(999);
        // The 100-character title is clipped to 79 characters plus an ellipsis, 80 in all; the
        // 400-character body likewise ends at 299 plus the ellipsis.
        assertEquals("t".repeat(79) + "…", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("b".repeat(299) + "…", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // kind commit picks the commit channel.
        assertEquals("welsalia-commit", n.getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(new ComponentName(app.activity, MainActivity.class),
                shadowOf(n.contentIntent).getSavedIntent().getComponent());

        // The commit channel plays the raw resource af_commit.
        assertEquals("android.resource://net.welsalia.app/raw/af_commit",
                manager().getNotificationChannel("welsalia-commit").getSound().toString());

        app.call("Notifier.notify", "{\"id\":2,\"kind\":\"info\"}");
        // kind info falls back to the plain channel.
        assertEquals("welsalia", shadowOf(manager()).getNotification(2).getChannelId());
        // sound false outweighs kind commit and moves the notification to the silent channel.
        app.call("Notifier.notify", "{\"id\":3,\"kind\":\"commit\",\"sound\":false}");
        NotificationChannel silent = manager().getNotificationChannel(shadowOf(manager()).getNotification(3).getChannelId());
        assertEquals("welsalia-silent", silent.getId());
        assertNull(silent.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.getImportance());
    }

    @Test
    public void screenshotsAreReportedStoredAndApplied() throws Exception {
        TestApp app = new TestApp();
        // With nothing stored, screenshots are allowed.
        assertTrue(app.call("Notifier.screenshots", "{}").result().getBoolean("allow"));
        // Setting allow returns the new value and applies it to the window at once.
        assertFalse(app.call("Notifier.screenshots", "{\"allow\":false}").result().getBoolean("allow"));
        int flags = app.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // A call without allow only reports the stored value and leaves it unchanged.
        assertFalse(app.call("Notifier.screenshots", "{}").result().getBoolean("allow"));
        app.call("Notifier.screenshots", "{\"allow\":true}");
        flags = app.activity.getWindow().getAttributes().flags;
        // Allowing again clears FLAG_SECURE.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
