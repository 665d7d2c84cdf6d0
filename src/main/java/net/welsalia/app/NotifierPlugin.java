/*
 * Exposes notification features to the web layer as Capacitor plugin methods. state and request
 * report or obtain permission; on Android 13 and later request goes through the system prompt and
 * then afterRequest. notify checks permission via granted(), validates and clips its input, and
 * picks or creates a channel through channel(). It then posts one notification that reopens
 * MainActivity when tapped. screenshots stores a flag in shared preferences and asks MainActivity
 * to reapply it. Channels are the only state carried between calls, and they persist in the system
 * once created.
 */
package net.welsalia.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The app's local notifications: permission state and prompt, one notification per call on a
 * channel chosen by kind, and the screenshot setting.
 */
@CapacitorPlugin(
    name = "Notifier",
    permissions = {@Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})})
public class NotifierPlugin extends Plugin {
    // Fallback channel for sounding notifications whose kind is not in KINDS; no custom sound is
    // set on it, so it keeps the default sound.
    private static final String CHANNEL = "welsalia";

    // One channel serves every notification posted with sound off, whatever its kind, at low
    // importance and with its sound cleared.
    private static final String SILENT = "welsalia-silent";

    /** Kind (emitted by the web UI) → channel id, channel name, raw sound resource. */
    private static final String[][] KINDS = {
        {"commit", "welsalia-commit", "Commits", "af_commit"},
        {"push", "welsalia-push", "Pushes", "af_push"},
        {"done", "welsalia-done", "Finished", "af_done"},
        {"failed", "welsalia-failed", "Failed", "af_failed"}
    };

    /**
     * Map a kind to a channel, creating it on first use. Channels are immutable after creation, so
     * an existing channel is returned as-is.
     */
    private String channel(Context context, String kind, boolean sound) {
        String id;
        String name;
        String sfx = null;
        int importance;
        if (!sound) {
            id = SILENT;
            name = "Silent (muted or outside your hours)";
            importance = NotificationManager.IMPORTANCE_LOW;
        } else {
            id = CHANNEL;
            name = "Agents and chats";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Kinds match exactly; the default "info" or any unknown kind keeps the general
            // channel. The table's kinds are distinct, so at most one row matches.
            for (String[] k : KINDS) {
                if (k[0].equals(kind)) {
                    id = k[1];
                    name = k[2];
                    sfx = k[3];
                }
            }
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(id) != null) return id;
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        if (!sound) ch.setSound(null, null);
        else if (sfx != null)
            ch.setSound(
                    Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sfx),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
        nm.createNotificationChannel(ch);
        return id;
    }

    private boolean granted() {
        // Both gates must pass: the app-level notification switch, and, from API 33 where
        // POST_NOTIFICATIONS became a runtime permission, that permission itself.
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || getPermissionState("notifications") == PermissionState.GRANTED);
    }

    @PluginMethod
    public void state(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", granted());
        call.resolve(result);
    }

    /** Ask for the OS permission. Returns the resulting state. */
    @PluginMethod
    public void request(PluginCall call) {
        // Below API 33 there is no runtime prompt, and a granted permission needs none, so the
        // current state is reported at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The callback name must match afterRequest, which resolves this same call.
            requestPermissionForAlias("notifications", call, "afterRequest");
        } else {
            state(call);
        }
    }

    /** Callback from {@link #request} — report the post-prompt state. */
    @PermissionCallback
    private void afterRequest(PluginCall call) {
        state(call);
    }

    /** One plain visible notification per call, and nothing else. */
    @PluginMethod
    public void notify(PluginCall call) {
        if (!granted()) {
            call.reject("notifications are off");
            return;
        }
        // Ids default to 0 and must lie in 0..999; posting again with an id already shown replaces
        // that notification.
        int id = call.getData().optInt("id", 0);
        if (id < 0 || id > 999) {
            call.reject("bad id");
            return;
        }
        // Titles are held to 80 and bodies to 300 characters, the ellipsis included.
        String title = clip(call.getString("title", "WelsaLia"), 80);
        String body = clip(call.getString("body", ""), 300);
        Context context = getContext();
        boolean sound = call.getBoolean("sound", true);
        String ch = channel(context, call.getString("kind", "info"), sound);
        // Request code 0 and an identical Intent make every notification share one PendingIntent,
        // refreshed by FLAG_UPDATE_CURRENT; FLAG_IMMUTABLE is required on API 31 and later. The
        // activity flags bring an existing MainActivity forward instead of stacking a new one.
        PendingIntent tap =
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(context, MainActivity.class)
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE keeps the title and body hidden on a secure lock screen.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ch)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(tap)
                        .setAutoCancel(true)
                        .setSilent(!sound)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // Permission can be withdrawn after granted() ran; posting then throws SecurityException,
        // reported like a failed check.
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
            call.resolve();
        } catch (SecurityException e) {
            call.reject("notifications are off");
        }
    }

    private static String clip(String text, int max) {
        if (text == null) return "";
        // Keeps max - 1 characters plus an ellipsis, so the result is exactly max long: with max
        // 80, a 100-character title becomes 79 characters and "…". Null becomes empty.
        return text.length() > max ? text.substring(0, max - 1) + "…" : text;
    }

    /**
     * Whether screenshots are allowed; allowed by default. {@code {allow: bool}} sets and persists
     * the value, then reapplies it to the open window on the UI thread; no argument just reports.
     */
    @PluginMethod
    public void screenshots(PluginCall call) {
        // A missing allow gives null, which means report only.
        Boolean allow = call.getBoolean("allow", null);
        SharedPreferences prefs =
                getContext().getSharedPreferences(MainActivity.SCREEN_PREFS, Context.MODE_PRIVATE);
        if (allow != null) {
            // commit() writes synchronously, so the value is stored before the window is updated
            // and before it is read back below.
            prefs.edit().putBoolean(MainActivity.ALLOW_SCREENSHOTS, allow).commit();
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> MainActivity.applyScreenshots(activity));
        }
        JSObject result = new JSObject();
        // The stored value is reported, defaulting to true when never set.
        result.put("allow", prefs.getBoolean(MainActivity.ALLOW_SCREENSHOTS, true));
        call.resolve(result);
    }
}
