/*
 * Gives the web layer access to folders the person shared through the system tree picker, as
 * Capacitor plugin methods. Each method reads its arguments on the calling thread and queues the
 * provider work on the single-threaded io executor, so resolver calls run one at a time. File
 * operations follow one path: tree() confirms a persisted grant for the id, PhonePath.split() vets
 * the path, and find() walks it by display name. Only then is the document listed, read or
 * written. pickFolder() hands its result to picked(), which persists the grant; forget() releases
 * it; handleOnDestroy() stops the executor.
 */
package net.welsalia.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Folders the person granted through Android's folder picker: listing, picking and forgetting the
 * granted trees, and listing, reading and writing files inside them. Only trees for which a
 * persisted read and write grant is held are used, and every path is checked by {@link PhonePath}
 * and resolved one segment at a time inside the tree.
 */
@CapacitorPlugin(name = "PhoneFiles")
public class PhoneFilesPlugin extends Plugin {
    /** Entries listed at most; a larger folder is reported as truncated. */
    private static final int MAX_ENTRIES = 200;

    /** One file read at most. Agent context, not a file manager. */
    private static final int MAX_READ = 64 << 10;

    /** One file write at most. */
    private static final int MAX_WRITE = 256 << 10;

    /** ContentResolver calls block, so they run on this worker instead of the calling thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * shutdownNow drops queued tasks and interrupts the running one; any later execute() is
     * refused with RejectedExecutionException.
     */
    @Override
    protected void handleOnDestroy() {
        io.shutdownNow();
    }

    /**
     * The tree URI to resolve {@code id} against, but only if a persisted read and write grant for
     * it is still held.
     */
    private Uri tree(String id) {
        // An id is the exact string form of a granted tree URI, as summary() emits it, so
        // folders() output round-trips here. A grant with only read or only write does not count,
        // and the persisted Uri object is returned rather than one parsed from the id.
        if (id == null) return null;
        ContentResolver resolver = getContext().getContentResolver();
        for (UriPermission p : resolver.getPersistedUriPermissions()) {
            if (p.isReadPermission() && p.isWritePermission() && p.getUri().toString().equals(id)) {
                return p.getUri();
            }
        }
        return null;
    }

    /**
     * One step of a path walk: the document reached so far and its MIME type, which decides
     * whether the walk may descend further.
     */
    private static final class Found {
        String doc; // document id relative to the tree root
        String mime;
    }

    /**
     * Resolve a split path to its document, or null. Walks one segment at a time by display name,
     * starting at the tree root.
     */
    private Found find(Uri tree, String[] segments) {
        ContentResolver resolver = getContext().getContentResolver();
        Found here = new Found();
        // The walk starts at the tree root marked as a directory, so an empty segment array
        // resolves to the root itself.
        here.doc = DocumentsContract.getTreeDocumentId(tree);
        here.mime = DocumentsContract.Document.MIME_TYPE_DIR;
        for (String name : segments) {
            // A segment after a file cannot resolve: for [notes, a.txt] where notes is a file, the
            // second pass returns null here.
            if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(here.mime)) return null;
            String next = null;
            String nextMime = null;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, here.doc);
            try (Cursor c =
                    resolver.query(
                            children,
                            new String[] {
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE
                            },
                            null,
                            null,
                            null)) {
                // Names compare exactly and case-sensitively, and the first child in provider
                // order wins when two share a name; a null cursor leaves next null.
                while (c != null && c.moveToNext()) {
                    if (name.equals(c.getString(1))) {
                        next = c.getString(0);
                        nextMime = c.getString(2);
                        break;
                    }
                }
            }
            if (next == null) return null;
            here.doc = next;
            here.mime = nextMime;
        }
        return here;
    }

    /** The display name of document {@code doc} in {@code tree}, or the URI's last segment. */
    private String name(Uri tree, String doc) {
        // The document URI is built inside the tree so the name query runs under the tree's grant.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, doc);
        try (Cursor c =
                getContext()
                        .getContentResolver()
                        .query(
                                uri,
                                new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                                null,
                                null,
                                null)) {
            // A row with a null name falls through to the URI fallback, as an empty cursor does.
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException ignored) {
            // A provider that will not answer names still identifies the document by its URI.
        }
        return uri.getLastPathSegment();
    }

    private JSObject summary(Uri tree) {
        JSObject entry = new JSObject();
        entry.put("id", tree.toString());
        entry.put("name", name(tree, DocumentsContract.getTreeDocumentId(tree)));
        return entry;
    }

    /** The MIME a freshly created file should carry, from its extension, defaulting to a byte stream. */
    private static String mimeFor(String fileName) {
        // The extension is what follows the last dot, lowercased: "Notes.MD" looks up "md", while
        // "README" or "draft." have none and get application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String guessed = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return guessed != null ? guessed : "application/octet-stream";
    }

    @PluginMethod
    public void folders(PluginCall call) {
        io.execute(
                () -> {
                    try {
                        JSArray out = new JSArray();
                        ContentResolver resolver = getContext().getContentResolver();
                        // Lists every tree holding both read and write grants, the same rule
                        // tree() applies, so any listed id is accepted by the other methods.
                        for (UriPermission p : resolver.getPersistedUriPermissions()) {
                            if (p.isReadPermission() && p.isWritePermission()) {
                                out.put(summary(p.getUri()));
                            }
                        }
                        JSObject result = new JSObject();
                        result.put("folders", out);
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("could not list the folders: " + e.getMessage());
                    }
                });
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        // Read, write and persistable grants are all requested so that picked() is able to persist
        // them.
        Intent intent =
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The callback name must match picked; a device with no activity for this intent
            // throws, and that is reported to the caller.
            startActivityForResult(call, intent, "picked");
        } catch (RuntimeException e) {
            call.reject("this phone has no folder picker: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // A cancelled picker, or a result without data, resolves with cancelled true rather than
        // rejecting.
        Uri tree =
                result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null
                        ? result.getData().getData()
                        : null;
        if (tree == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        // The grant survives only if we ask Android to persist it.
        io.execute(
                () -> {
                    try {
                        // takePersistableUriPermission throws SecurityException when the picker
                        // offered no persistable grant for these flags; the folder is then
                        // reported as not granted.
                        try {
                            getContext()
                                    .getContentResolver()
                                    .takePersistableUriPermission(
                                            tree,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                            call.reject("Android did not grant that folder");
                            return;
                        }
                        call.resolve(summary(tree));
                    } catch (Exception e) {
                        call.reject("could not read the folder: " + e.getMessage());
                    }
                });
    }

    @PluginMethod
    public void forget(PluginCall call) {
        // Arguments are read before queuing; an unknown or already released id still resolves, so
        // forgetting twice is harmless.
        String id = call.getString("id");
        io.execute(
                () -> {
                    try {
                        Uri tree = tree(id);
                        if (tree != null) {
                            getContext()
                                    .getContentResolver()
                                    .releasePersistableUriPermission(
                                            tree,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("could not forget the folder: " + e.getMessage());
                    }
                });
    }

    /** {@code {id, path}} → {@code {entries: [{name, dir, size}], truncated}}. */
    @PluginMethod
    public void list(PluginCall call) {
        String id = call.getString("id");
        String path = call.getString("path");
        io.execute(
                () -> {
                    try {
                        // Checks run in a fixed order, grant, then path shape, then resolution,
                        // and each failure rejects with its own message before anything further is
                        // queried.
                        Uri tree = tree(id);
                        if (tree == null) {
                            call.reject("that folder is not shared with WelsaLia Agent");
                            return;
                        }
                        String[] segments = PhonePath.split(path);
                        if (segments == null) {
                            call.reject("bad path");
                            return;
                        }
                        Found dir = find(tree, segments);
                        if (dir == null
                                || !DocumentsContract.Document.MIME_TYPE_DIR.equals(dir.mime)) {
                            call.reject("no such folder");
                            return;
                        }
                        JSArray entries = new JSArray();
                        boolean truncated = false;
                        ContentResolver resolver = getContext().getContentResolver();
                        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir.doc);
                        try (Cursor c =
                                resolver.query(
                                        children,
                                        new String[] {
                                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                                            DocumentsContract.Document.COLUMN_SIZE
                                        },
                                        null,
                                        null,
                                        null)) {
                            while (c != null && c.moveToNext()) {
                                // The limit is checked before adding, so truncated is set only
                                // when a 201st row exists; a folder of exactly 200 entries reports
                                // false.
                                if (entries.length() >= MAX_ENTRIES) {
                                    truncated = true;
                                    break;
                                }
                                boolean isDir =
                                        DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                                JSObject entry = new JSObject();
                                entry.put("name", c.getString(1));
                                entry.put("dir", isDir);
                                // Folders, and files whose provider leaves size null, report size
                                // 0.
                                entry.put("size", isDir || c.isNull(3) ? 0 : c.getLong(3));
                                entries.put(entry);
                            }
                        }
                        JSObject result = new JSObject();
                        result.put("entries", entries);
                        result.put("truncated", truncated);
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("could not list the folder: " + e.getMessage());
                    }
                });
    }

    /** {@code {id, path}} → {@code {text, bytes, truncated}}. Decoded as UTF-8. */
    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id");
        String path = call.getString("path");
        io.execute(
                () -> {
                    try {
                        Uri tree = tree(id);
                        if (tree == null) {
                            call.reject("that folder is not shared with WelsaLia Agent");
                            return;
                        }
                        String[] segments = PhonePath.split(path);
                        if (segments == null) {
                            call.reject("bad path");
                            return;
                        }
                        Found file = find(tree, segments);
                        // A path that resolves to a directory is rejected as no file.
                        if (file == null || DocumentsContract.Document.MIME_TYPE_DIR.equals(file.mime)) {
                            call.reject("no such file");
                            return;
                        }
                        // One byte beyond MAX_READ, 65537 in all, lets a single fill tell a
                        // 65536-byte file (not truncated) from a longer one (truncated) without
                        // reading further.
                        byte[] buffer = new byte[MAX_READ + 1];
                        int total = 0;
                        boolean truncated;
                        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, file.doc);
                        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                            if (in == null) {
                                call.reject("could not open the file");
                                return;
                            }
                            // read() may return fewer bytes than asked, so the loop keeps filling
                            // until the buffer is full or the stream ends.
                            while (total < buffer.length) {
                                int n = in.read(buffer, total, buffer.length - total);
                                if (n == -1) break;
                                total += n;
                            }
                            truncated = total > MAX_READ;
                        }
                        int keep = Math.min(total, MAX_READ);
                        // Any NUL byte within the kept part is taken as binary content and rejects
                        // the whole read.
                        for (int i = 0; i < keep; i++) {
                            if (buffer[i] == 0) {
                                call.reject("not a text file");
                                return;
                            }
                        }
                        String text = new String(buffer, 0, keep, StandardCharsets.UTF_8);
                        // A read that cut the file off mid code point can decode its last bytes to
                        // the replacement character; drop it.
                        if (truncated && text.endsWith("\uFFFD")) {
                            text = text.substring(0, text.length() - 1);
                        }
                        JSObject result = new JSObject();
                        result.put("text", text);
                        // bytes counts the bytes decoded, at most 65536, not the file's full size.
                        result.put("bytes", keep);
                        result.put("truncated", truncated);
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("could not read the file: " + e.getMessage());
                    }
                });
    }

    /**
     * {@code {id, path, content}} → {@code {created, name, bytes}}. Creates the file if it is not
     * there, and writes only inside an existing folder of the granted tree — never creating folders.
     */
    @PluginMethod
    public void write(PluginCall call) {
        String id = call.getString("id");
        String path = call.getString("path");
        String content = call.getString("content");
        io.execute(
                () -> {
                    try {
                        Uri tree = tree(id);
                        if (tree == null) {
                            call.reject("that folder is not shared with WelsaLia Agent");
                            return;
                        }
                        // Content is checked after the grant, so an unshared folder is reported
                        // first.
                        if (content == null) {
                            call.reject("nothing to write");
                            return;
                        }
                        // The limit counts encoded UTF-8 bytes, not characters: 100,000 three-byte
                        // characters make 300,000 bytes and exceed MAX_WRITE of 262144.
                        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                        if (bytes.length > MAX_WRITE) {
                            call.reject("too large: at most 256 KB");
                            return;
                        }
                        String[] segments = PhonePath.split(path);
                        // An empty split names the tree root, which cannot be a file, so root
                        // forms are rejected here.
                        if (segments == null || segments.length == 0) {
                            call.reject("bad path");
                            return;
                        }
                        String fileName = segments[segments.length - 1];
                        // The parent is every segment but the last; for [a.txt] that is the empty
                        // array, which resolves to the tree root.
                        Found parent = find(tree, Arrays.copyOf(segments, segments.length - 1));
                        if (parent == null
                                || !DocumentsContract.Document.MIME_TYPE_DIR.equals(parent.mime)) {
                            call.reject("no such folder");
                            return;
                        }
                        // Refuse a path that names a folder.
                        Found existing = find(tree, segments);
                        if (existing != null
                                && DocumentsContract.Document.MIME_TYPE_DIR.equals(existing.mime)) {
                            call.reject("that is a folder");
                            return;
                        }
                        ContentResolver resolver = getContext().getContentResolver();
                        Uri fileUri;
                        // A missing document is created under the parent with a MIME guessed from
                        // its name; an existing file is overwritten in place.
                        boolean created = existing == null;
                        if (created) {
                            Uri parentUri =
                                    DocumentsContract.buildDocumentUriUsingTree(tree, parent.doc);
                            fileUri =
                                    DocumentsContract.createDocument(
                                            resolver, parentUri, mimeFor(fileName), fileName);
                            if (fileUri == null) {
                                call.reject("Android could not create the file");
                                return;
                            }
                        } else {
                            fileUri = DocumentsContract.buildDocumentUriUsingTree(tree, existing.doc);
                        }
                        // Mode "wt" truncates first, so shorter new content leaves none of the old
                        // bytes behind.
                        try (OutputStream out = resolver.openOutputStream(fileUri, "wt")) {
                            if (out == null) {
                                call.reject("could not open the file");
                                return;
                            }
                            out.write(bytes);
                        }
                        JSObject result = new JSObject();
                        result.put("created", created);
                        // The name is read back from the provider for the written document rather
                        // than echoed from the path.
                        result.put(
                                "name", name(tree, DocumentsContract.getDocumentId(fileUri)));
                        result.put("bytes", bytes.length);
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("could not write the file: " + e.getMessage());
                    }
                });
    }
}
