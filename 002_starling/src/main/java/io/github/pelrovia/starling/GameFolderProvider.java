/*
 * Serves the Android documents framework a single root, `starling`, building a fresh GameFolder on
 * every call and turning its answers into MatrixCursor rows or FileNotFoundException. Queries go
 * through addRow, which takes its flags from GameFolder.takesNew and GameFolder.fixed, so what a
 * picker offers matches what create, rename and delete will accept. Each change that succeeds
 * notifies the child-documents URI of the affected parent gamepath, which is the same URI
 * queryChildDocuments sets on its cursor, so open listings reload. Apart from the constant column
 * lists, no state is kept between calls.
 */
package io.github.pelrovia.starling;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

// Shows the game folder to document pickers. Document ids are the gamepaths of
// [GameFolder], and every read, write, creation, rename and deletion goes
// through it straight to the disk.
public final class GameFolderProvider extends DocumentsProvider {

    /**
     * Used when the caller passes a null projection; queryRoots fills every one of these columns.
     */
    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_AVAILABLE_BYTES,
    };
    /**
     * The default document columns; addRow fills all six.
     */
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED,
    };

    @Override
    public boolean onCreate() {
        // There is nothing to prepare here, because folder() is built anew on each call.
        return true;
    }

    // The granted folder when there is one, ours otherwise; asked again on
    // every call, so a changed grant shows up at once.
    private GameFolder folder() {
        final Context context = getContext();
        // choose falls back to getFilesDir() when there is no shared path, when the path is not a
        // directory, or when only our own folder holds an options.txt.
        return GameFolder.choose(context.getFilesDir(), StarlingActivity.sharedFolder(context));
    }
    private String authority() {
        // Both changed and the notification URI in queryChildDocuments are built on this
        // authority, so the notifications reach the same URIs the cursors watch.
        return getContext().getPackageName() + ".documents";
    }
    private String title() {
        final Context context = getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private void changed(String parent) {
        // A null observer means every registered observer of that listing is told.
        getContext().getContentResolver().notifyChange(
                DocumentsContract.buildChildDocumentsUri(authority(), parent), null);
    }

    private static FileNotFoundException failed(IOException e) {
        // The overridden framework methods declare only FileNotFoundException, so any other
        // IOException is wrapped, keeping its toString as the message.
        return e instanceof FileNotFoundException
                ? (FileNotFoundException) e
                : new FileNotFoundException(e.toString());
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        MatrixCursor.RowBuilder row = roots.newRow();

        // The root's id and its document id are both `starling`, the first part of every gamepath.
        row.add(Root.COLUMN_ROOT_ID, GameFolder.ROOT);
        row.add(Root.COLUMN_DOCUMENT_ID, GameFolder.ROOT);
        row.add(Root.COLUMN_TITLE, title());
        // FLAG_SUPPORTS_IS_CHILD is answered by isChildDocument, and FLAG_SUPPORTS_CREATE by
        // createDocument.
        row.add(Root.COLUMN_FLAGS,
                Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_ICON, getContext().getApplicationInfo().icon);
        row.add(Root.COLUMN_MIME_TYPES, "*/*");
        // The free space on the volume of whichever root choose picks at this moment.
        row.add(Root.COLUMN_AVAILABLE_BYTES, folder().file(GameFolder.ROOT).getUsableSpace());
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor row = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(row, folder(), documentId);
        return row;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor children = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        final GameFolder folder = folder();
        try {
            // children has already filtered the names; the inner catch drops any entry that stops
            // being a file or directory before its row is built.
            for (String id : folder.children(parentId)) {
                try {
                    addRow(children, folder, id);
                } catch (FileNotFoundException ignored) {}
            }
        } catch (IOException e) {
            throw failed(e);
        }

        // Lets pickers refresh the listing when [changed] reports this folder.
        children.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(authority(), parentId));
        return children;
    }

    private void addRow(MatrixCursor table, GameFolder folder, String id)
            throws FileNotFoundException {

        final File file = folder.file(id);
        final boolean directory = file.isDirectory();
        // Anything that is neither a regular file nor a directory gets no row.
        if (!directory && !file.isFile()) throw new FileNotFoundException(id);

        int flags;
        // In our own folder, `starling` gets 0 because takesNew is false there, and
        // `starling/saves` gets FLAG_DIR_SUPPORTS_CREATE but no delete or rename, because its
        // single slash makes it fixed. `starling/saves/World` gets all three.
        if (directory)
            flags = folder.takesNew(id) ? Document.FLAG_DIR_SUPPORTS_CREATE : 0;
        else
            flags = Document.FLAG_SUPPORTS_WRITE;
        if (!folder.fixed(id))
            flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;

        MatrixCursor.RowBuilder row = table.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        // The root is shown under the app's label rather than its directory name.
        row.add(Document.COLUMN_DISPLAY_NAME, GameFolder.ROOT.equals(id) ? title() : file.getName());
        row.add(Document.COLUMN_MIME_TYPE,
                directory ? Document.MIME_TYPE_DIR : mimeType(file.getName()));
        row.add(Document.COLUMN_FLAGS, flags);

        // A null size marks the size as unknown, which is what directories report.
        row.add(Document.COLUMN_SIZE, directory ? null : file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    // [Document.COLUMN_MIME_TYPE] for the game's own file kinds; anything else
    // is looked up in the Android MimeTypeMap, with "application/octet-stream"
    // when it is unknown there too.
    private static String mimeType(String name) {
        // The extension is the text after the last dot, lowercased. For example, `pack.HMOD` gives
        // `hmod` and maps to application/zip, while a name without a dot gives an empty extension
        // that goes to the MimeTypeMap lookup.
        String extension = name.lastIndexOf('.') < 0
                ? ""
                : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "txt", "log", "toml", // settings and logs
                 "wgsl", "glsl", "vsh", "fsh", // shaders
                 "mcmeta": return "text/plain";
            case "json": return "application/json";
            case "zip", "hmod", "hshader": return "application/zip"; // packs
            default:
                final String db = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return db != null ? db : "application/octet-stream";
        }
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // isChild returns false for an id that fails GameFolder.file, instead of throwing.
        return folder().isChild(parentId, documentId);
    }

    @Override
    public DocumentsContract.Path findDocumentPath(String parentId, String childId) throws FileNotFoundException {
        // The root id is set only when no parent is given, since path then starts at `starling`.
        // For example, `starling/saves/a.zip` yields `starling`, `starling/saves` and
        // `starling/saves/a.zip`.
        return new DocumentsContract.Path(parentId == null ? GameFolder.ROOT : null,
                folder().path(parentId, childId));
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // Cancellation is checked once, before any disk work.
        if (signal != null) signal.throwIfCanceled();

        File file = folder().file(id);
        // Only regular files can be opened; a directory throws.
        if (!file.isFile()) throw new FileNotFoundException(id);

        final int fdMode = ParcelFileDescriptor.parseMode(mode);
        // Modes without `w`, such as `r`, get a plain descriptor with no close listener.
        if (mode.indexOf('w') < 0) return ParcelFileDescriptor.open(file, fdMode);

        // Once a written file is closed, pickers showing its folder are told
        // that it may have changed.
        try {
            // The listener runs on the main looper and notifies even when the close reports an
            // error.
            return ParcelFileDescriptor.open(file, fdMode, new Handler(Looper.getMainLooper()),
                    new ParcelFileDescriptor.OnCloseListener() {
                        @Override public void onClose(IOException error) {
                            changed(GameFolder.parent(id));
                        }
                    });
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name)
            throws FileNotFoundException {
        try {
            // Only MIME_TYPE_DIR makes a folder; every other type makes an empty file. The
            // returned id may differ from the name, for example `notes (1).txt` when `notes.txt`
            // is taken.
            final String created = folder().create(
                    parentId, name, Document.MIME_TYPE_DIR.equals(mimeType));
            changed(parentId);
            return created;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public String renameDocument(String documentId, String name) throws FileNotFoundException {
        try {
            final String renamed = folder().rename(documentId, name);
            // A rename stays in the same folder, so notifying the old parent covers both the old
            // name and the new one.
            changed(GameFolder.parent(documentId));
            return renamed;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        try {
            // delete refuses fixed paths and removes a folder's contents before the folder itself.
            folder().delete(documentId);
            changed(GameFolder.parent(documentId));
        } catch (IOException e) {
            throw failed(e);
        }
    }

}
