package net.welsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import net.welsalia.stubs.FolderProvider;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the web page. Launches MainActivity as the launcher does, then sends each line
 * of the file named by -Dpage ({@code Plugin.method {json}}) through the activity's bridge and
 * prints what the page would receive. The folder picker is answered with the phone's shared folder.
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
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            JSObject data = space < 0 ? new JSObject() : new JSObject(line.substring(space + 1));
            int dot = target.indexOf('.');
            PluginCall call = bridge.call(target.substring(0, dot), target.substring(dot + 1), data);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(FolderProvider.tree()));
            }
            long end = System.currentTimeMillis() + 60_000;
            while (!call.isSettled() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!call.isSettled()) System.out.println("timeout " + target);
        }
    }
}
