// Stand-in for the phone's documents provider, which is the host's, not the app's: serves the folder
// "phone" in the app's files directory as one tree of documents, answering the documents contract
// that PhoneFilesPlugin uses (queries of a document and of its children, reads, writes and
// createDocument). A document id is the file's path below the files directory. It is a plain
// ContentProvider because Robolectric hands providers the pre-O query form, which DocumentsProvider
// refuses.
package net.welsalia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "net.welsalia.stubs.folders";
    public static final String ROOT = "phone";

    /** The MIME each created document was given; other files are byte streams. */
    private final Map<String, String> mimes = new HashMap<>();

    /** The tree the folder picker hands back for the shared folder. */
    public static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** The shared folder on disk. */
    public File folder() {
        return file(ROOT);
    }

    private File file(String id) {
        return new File(getContext().getFilesDir(), id);
    }

    @Override
    public boolean onCreate() {
        return folder().mkdirs() || folder().isDirectory();
    }

    /** One row for a document, or a row for each child of a ".../children" URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        if (!"children".equals(uri.getLastPathSegment())) {
            if (file(id).exists()) row(c, id);
            return c;
        }
        String[] names = file(id).list();
        if (names == null) return c;
        Arrays.sort(names);
        for (String name : names) row(c, id + "/" + name);
        return c;
    }

    private void row(MatrixCursor c, String id) {
        File f = file(id);
        c.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, getType(id))
                .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    private String getType(String id) {
        return file(id).isDirectory() ? Document.MIME_TYPE_DIR : mimes.getOrDefault(id, "application/octet-stream");
    }

    @Override
    public String getType(Uri uri) {
        return getType(DocumentsContract.getDocumentId(uri));
    }

    /** createDocument: a new file of the given MIME and display name in the parent folder. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) return super.call(method, arg, extras);
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            if (!file(id).createNewFile()) throw new IllegalStateException(id + " exists");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mimes.put(id, extras.getString(Document.COLUMN_MIME_TYPE));
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
