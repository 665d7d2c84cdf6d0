package net.welsalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import net.welsalia.stubs.FolderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {
    /** Android refusing to persist the picked tree's grant. */
    @Implements(ContentResolver.class)
    public static class Refusing extends ShadowContentResolver {
        @Implementation
        protected void takePersistableUriPermission(Uri uri, int flags) {
            throw new SecurityException("no persistable grant");
        }
    }

    final TestApp app = new TestApp();
    final String id = FolderProvider.tree().toString();
    final File folder = app.phone.folder();
    final Intent picked = new Intent().setData(FolderProvider.tree());

    /** pickFolder, with the picker answering {@code code} and {@code data}. */
    PluginCall pick(int code, Intent data) throws Exception {
        PluginCall call = app.send("PhoneFiles.pickFolder", "{}");
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, code, data);
        call.await(10_000);
        return call;
    }

    String call(String method, String path, String more) throws Exception {
        PluginCall c = app.call("PhoneFiles." + method, "{\"id\":\"" + id + "\",\"path\":\"" + path + "\"" + more + "}");
        return c.error() != null ? c.error() : c.result().toString();
    }

    @Test
    public void pickListAndForget() throws Exception {
        assertEquals("{\"cancelled\":true}", pick(Activity.RESULT_CANCELED, null).result().toString());
        assertEquals("phone", pick(Activity.RESULT_OK, picked).result().getString("name"));
        assertEquals(id, app.call("PhoneFiles.folders", "{}").result().getJSONArray("folders")
                .getJSONObject(0).getString("id"));
        assertNull(app.call("PhoneFiles.forget", "{\"id\":\"" + id + "\"}").error());
        assertEquals("{\"folders\":[]}", app.call("PhoneFiles.folders", "{}").result().toString());
        assertEquals("that folder is not shared with WelsaLia Agent", call("list", "", ""));
    }

    @Test
    @Config(shadows = Refusing.class)
    public void pickWithoutAGrant() throws Exception {
        assertEquals("Android did not grant that folder",
                pick(Activity.RESULT_OK, picked).error());
    }

    @Test
    public void listReadAndWrite() throws Exception {
        app.activity.getContentResolver().takePersistableUriPermission(FolderProvider.tree(), 3);
        new File(folder, "many").mkdir();
        for (int i = 0; i <= 200; i++) new File(folder, "many/" + i).createNewFile();
        Files.write(new File(folder, "a.txt").toPath(), "héllo".getBytes("UTF-8"));
        Files.write(new File(folder, "big.txt").toPath(), ("a" + "é".repeat(40_000)).getBytes("UTF-8"));
        Files.write(new File(folder, "bin").toPath(), new byte[] {1, 0, 2});

        assertEquals("{\"entries\":[{\"name\":\"a.txt\",\"dir\":false,\"size\":6},"
                + "{\"name\":\"big.txt\",\"dir\":false,\"size\":80001},{\"name\":\"bin\",\"dir\":false,\"size\":3},"
                + "{\"name\":\"many\",\"dir\":true,\"size\":0}],\"truncated\":false}", call("list", "/", ""));
        // Sorted by name, the 200 kept end with "98"; "99" is cut.
        assertTrue(call("list", "many", "").endsWith("\"98\",\"dir\":false,\"size\":0}],\"truncated\":true}"));
        assertEquals("no such folder", call("list", "a.txt", ""));
        assertEquals("bad path", call("list", "../x", ""));

        assertEquals("{\"text\":\"héllo\",\"bytes\":6,\"truncated\":false}", call("read", "a.txt", ""));
        assertEquals("{\"text\":\"a" + "é".repeat(32_767) + "\",\"bytes\":65536,\"truncated\":true}",
                call("read", "big.txt", ""));
        assertEquals("not a text file", call("read", "bin", ""));
        assertEquals("no such file", call("read", "b.txt", ""));

        assertEquals("{\"created\":true,\"name\":\"n.md\",\"bytes\":5}", call("write", "many/n.md", ",\"content\":\"hello\""));
        assertEquals("text/markdown", app.activity.getContentResolver()
                .getType(DocumentsContract.buildDocumentUriUsingTree(FolderProvider.tree(), "phone/many/n.md")));
        assertEquals("{\"created\":false,\"name\":\"a.txt\",\"bytes\":2}", call("write", "a.txt", ",\"content\":\"hi\""));
        assertArrayEquals("hi".getBytes(), Files.readAllBytes(new File(folder, "a.txt").toPath()));
        assertEquals("too large: at most 256 KB", call("write", "x", ",\"content\":\"" + "é".repeat(131_073) + "\""));
        assertEquals("no such folder", call("write", "none/x", ",\"content\":\"\""));
        assertEquals("that is a folder", call("write", "many", ",\"content\":\"\""));
        assertEquals("nothing to write", call("write", "x", ""));
        assertEquals("bad path", call("write", "/", ",\"content\":\"\""));
    }

    @Test
    public void pathRules() {
        assertArrayEquals(new String[0], PhonePath.split("."));
        assertArrayEquals(new String[] {"notes", "a b.txt"}, PhonePath.split("/notes//a b.txt/"));
        for (String bad : new String[] {"./", "a/..", " a", "a\\b", "a\u0001", "x".repeat(256),
                "a/".repeat(33), "/".repeat(1025)}) {
            assertNull(bad, PhonePath.split(bad));
        }
    }
}
