/* Stand-in for Horizon Android's documents provider (another app, authority
   dev.horizon.android.documents): serves the folder tree that app keeps on disk, its root
   "horizon" holding "worlds" and "packs", read-only. Document ids are paths below the app's
   folder ("horizon/worlds/Castle"); tree URIs are DocumentsContract's. */
package io.github.pelrovia.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public final class HorizonDocumentsProvider extends DocumentsProvider {
    public static final String PACKAGE = "dev.horizon.android";
    public static final String AUTHORITY = PACKAGE + ".documents";
    public static final String ROOT = "horizon";

    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };

    /** Horizon Android's own folder: on one host, the sibling of this app's data folder. */
    public static File folder(android.content.Context context) {
        return new File(context.getDataDir().getParentFile(), PACKAGE);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : new String[] {
            Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS });
        roots.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT)
            .add(Root.COLUMN_TITLE, "Horizon").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        return roots;
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        add(rows, id, file(id));
        return rows;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File folder = file(parent);
        String[] names = folder.list();
        if (names == null) throw new FileNotFoundException("Not a folder: " + parent);
        Arrays.sort(names);
        for (String name : names) add(rows, parent + "/" + name, new File(folder, name));
        return rows;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only: " + id);
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    private static void add(MatrixCursor rows, String id, File file) {
        rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_FLAGS, 0);
    }

    /** The file behind an id, which must lie under the root and climb no "..". */
    private File file(String id) throws FileNotFoundException {
        File file = new File(folder(getContext()), id);
        if (!(id.equals(ROOT) || id.startsWith(ROOT + "/")) || Arrays.asList(id.split("/")).contains("..")
            || !file.exists()) throw new FileNotFoundException("No document " + id);
        return file;
    }
}
