package net.welsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import net.welsalia.stubs.FolderProvider;
import net.welsalia.stubs.LocalHttps;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the web page. Launches MainActivity as the launcher does, then sends each line
 * of the file named by -Dpage ({@code Plugin.method {json}}) through the activity's bridge and
 * prints what the page would receive. With -Dhost=DIR the hosts the app fetches from serve the files
 * of DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class Page {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Robolectric.buildContentProvider(FolderProvider.class).create(FolderProvider.AUTHORITY);
        Bridge bridge = activity.getBridge();
        bridge.setListener((kind, target, payload) -> System.out.println(kind + " " + target + " " + payload));
        String host = System.getProperty("host");
        try (LocalHttps server = host == null ? null : new LocalHttps(LocalHttps.folder(Paths.get(host)))) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int space = line.indexOf(' ');
                String target = space < 0 ? line : line.substring(0, space);
                JSObject data = space < 0 ? new JSObject() : new JSObject(line.substring(space + 1));
                int dot = target.indexOf('.');
                PluginCall call = bridge.call(target.substring(0, dot), target.substring(dot + 1), data);
                long end = System.currentTimeMillis() + 60_000;
                while (!call.isSettled() && System.currentTimeMillis() < end) {
                    answer(activity);
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (!call.isSettled()) System.out.println("timeout " + target);
            }
        }
    }

    /**
     * Answers what the app started for a result as the phone's person would: the folder picker with
     * the shared tree, a permission prompt with a tap on Allow.
     */
    private static void answer(MainActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return;
        Intent result = new Intent();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
            result.setData(FolderProvider.tree());
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(activity.getApplication()).grantPermissions(names);
            int[] allowed = new int[names.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, allowed);
        } else {
            return;
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}
