package io.github.pelrovia.starling;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Brings the worlds and resource packs Horizon Android offers through its document provider
    into Starling's import inbox, from a folder she picks in the system picker. */
final class HorizonImport {

    /** Horizon Android's package and its document provider. */
    static final String PACKAGE = "dev.horizon.android";
    static final String AUTHORITY = PACKAGE + ".documents";

    /** Names the work hold kept while an import runs. */
    private static final String REASON = "horizon-import";

    /** The provider root the picker opens at. */
    private static final String ROOT = "horizon";

    /** Left out of a zipped world. */
    private static final String LOCK = "session.lock";

    private HorizonImport() {}

    static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException none) {
            return false;
        }
    }

    /** The folder picker, opened at Horizon Android's root. */
    static Intent picker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // This is only a starting place: she can still pick elsewhere, and bring() turns away any
        // other authority.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(AUTHORITY, ROOT));
        return intent;
    }

    /** Runs the whole bring-over off the UI thread under a work hold, and shows the outcome
        when there is something to say. */
    static void start(Activity activity, Uri tree) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The hold is taken before the work starts and dropped in finally, even when
                // bring() throws.
                WorkService.hold(activity, REASON,
                        "Bringing your worlds over from Horizon Android", true);
                try {
                    String reason = bring(activity, tree);
                    if (reason != null) tell(activity, reason);
                } finally {
                    WorkService.hold(activity, REASON, "", false);
                }
            }
        }, "starling-horizon-import").start();
    }

    /** Copies every world and resource pack out of the picked tree into the inbox. Returns null
        when something was brought, or the sentence to show otherwise. A failed copy never leaves
        a half file under its real name. */
    private static String bring(Activity activity, Uri pick) {
        // Only a tree from Horizon Android's provider is read, because the document ids are then
        // split on "/" on the assumption that they follow its layout.
        if (!AUTHORITY.equals(pick.getAuthority()))
            return "That is not Horizon Android's folder: pick Horizon in the list of places";
        ContentResolver resolver = activity.getContentResolver();
        File inbox = new File(activity.getFilesDir(), "import-inbox");
        inbox.mkdirs();
        /* One part: the root, holding "worlds" and "packs". Two parts: one of those folders.
           More: a single world or pack inside one. */
        String tree = DocumentsContract.getTreeDocumentId(pick);
        // For example, a tree id of "horizon/worlds" splits into two parts, so parts[1] is
        // "worlds". A deeper id still has the kind in parts[1].
        String[] parts = tree.split("/");
        int brought = 0;
        try {
            if (parts.length == 1) {
                for (Item folder : children(resolver, pick, tree)) {
                    String found = last(folder.id);
                    if ("worlds".equals(found) || "packs".equals(found))
                        for (Item item : children(resolver, pick, folder.id))
                            brought += bring(resolver, pick, inbox, found, item);
                }
            } else if (parts.length == 2) {
                for (Item item : children(resolver, pick, tree))
                    brought += bring(resolver, pick, inbox, parts[1], item);
            } else {
                brought = bring(resolver, pick, inbox, parts[1], document(resolver, pick, tree));
            }
        } catch (IOException | RuntimeException bad) {
            Log.w("starling", "could not read Horizon Android's folder", bad);
            return "Could not read Horizon Android's files: close Horizon Android, then try again";
        }
        // Each item that fails returns 0 without throwing, so this sentence also shows when every
        // item failed one by one.
        return brought == 0 ? "Horizon Android has no worlds or resource packs there" : null;
    }

    /**
     * Returns 1 when the item arrived and 0 when it was skipped or failed. A failure stays inside
     * this item, so one bad world does not stop the others.
     */
    private static int bring(ContentResolver resolver, Uri pick, File inbox, String kind,
            Item item) {
        boolean world = "worlds".equals(kind);
        if (!world && !"packs".equals(kind)) return 0;
        // A world is only ever a folder, so a loose file under "worlds" is skipped. A pack may be
        // a folder, which is zipped, or a file, which is copied as it is.
        if (world && !item.folder) return 0;
        String name = safe(item.name);
        File part = null;
        try {
            if (item.folder) {
                /* A folder arrives zipped, with fast compression. */
                part = arriving(inbox, name + ".zip");
                // The stream closes before the rename below, so the zip's directory is written
                // before the file gets its real name.
                try (ZipOutputStream container = new ZipOutputStream(new FileOutputStream(part))) {
                    container.setLevel(Deflater.BEST_SPEED);
                    zipFolder(resolver, pick, item.id, name + "/", container);
                }
            } else {
                part = arriving(inbox, name);
                try (InputStream from = open(resolver, pick, item.id);
                     OutputStream into = new FileOutputStream(part)) {
                    copy(from, into);
                }
            }
            /* Drops the ".part" suffix once the copy is complete. */
            String finished = part.getName();
            // 5 is the length of the ".part" that arriving() always appends. For example,
            // "Castle.zip.part" becomes "Castle.zip".
            if (!part.renameTo(new File(inbox, finished.substring(0, finished.length() - 5))))
                throw new IOException("could not finish " + finished);
            return 1;
        } catch (IOException | RuntimeException failed) {
            Log.w("starling", "could not bring " + item.name + " over", failed);
            if (part != null) part.delete();
            return 0;
        }
    }

    /**
     * Walks the folder recursively, naming each entry by its path with "/", for example
     * "Castle/db/CURRENT". A folder adds no entry of its own, so an empty folder is absent from
     * the zip.
     */
    private static void zipFolder(ContentResolver resolver, Uri pick, String folder,
            String prefix, ZipOutputStream out) throws IOException {
        for (Item inside : children(resolver, pick, folder)) {
            if (inside.folder) {
                zipFolder(resolver, pick, inside.id, prefix + inside.name + "/", out);
                continue;
            }
            if (LOCK.equals(inside.name)) continue;
            out.putNextEntry(new ZipEntry(prefix + inside.name));
            try (InputStream from = open(resolver, pick, inside.id)) {
                copy(from, out);
            }
            // The input has already closed by this point, and each file's entry is closed before
            // the next one opens.
            out.closeEntry();
        }
    }

    private static List<Item> children(ContentResolver resolver, Uri pick, String parent)
            throws IOException {
        return items(resolver,
                DocumentsContract.buildChildDocumentsUriUsingTree(pick, parent));
    }

    private static Item document(ContentResolver resolver, Uri pick, String id)
            throws IOException {
        List<Item> found = items(resolver,
                DocumentsContract.buildDocumentUriUsingTree(pick, id));
        // Reaching this throws, and the caller's catch turns it into the "could not read" message.
        if (found.isEmpty()) throw new IOException("no document " + id);
        return found.get(0);
    }

    private static List<Item> items(ContentResolver resolver, Uri dir) throws IOException {
        List<Item> list = new ArrayList<>();
        try (Cursor rows = resolver.query(dir,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor counts as a failure, not as an empty folder.
            if (rows == null) throw new IOException("nothing listed at " + dir);
            while (rows.moveToNext())
                list.add(new Item(rows.getString(0), rows.getString(1), rows.getString(2)));
        }
        return list;
    }

    private static InputStream open(ContentResolver resolver, Uri pick, String id)
            throws IOException {
        /* Opened through the picked tree, whose grant covers the document. */
        InputStream stream = resolver.openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(pick, id));
        if (stream == null) throw new IOException("could not open " + id);
        return stream;
    }

    private static void copy(InputStream from, OutputStream into) throws IOException {
        byte[] buffer = new byte[1 << 16];
        // Reads in 65536-byte chunks until read() returns -1 at the end of the stream.
        for (int read; (read = from.read(buffer)) > 0; )
            into.write(buffer, 0, read);
    }

    /** A free name in the inbox, numbered on collision, returned with ".part" appended so the
        file stays marked unfinished until it is renamed. */
    private static File arriving(File inbox, String name) {
        int dot = name.lastIndexOf('.');
        // The check dot > 0 keeps a name with only a leading dot, such as ".hidden", whole as its
        // base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File candidate = new File(inbox, name);
        // A name counts as taken whether it is finished or still arriving. If "Castle.zip" is
        // taken, the next tries are "Castle (2).zip", then "Castle (3).zip".
        for (int n = 2; candidate.exists() || new File(inbox, candidate.getName() + ".part").exists(); n++)
            candidate = new File(inbox, base + " (" + n + ")" + extension);
        return new File(inbox, candidate.getName() + ".part");
    }

    /** The last path segment of a document id. */
    private static String last(String id) {
        // When the id has no "/", lastIndexOf gives -1 and the whole id is returned.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /** The same scrubbing LauncherActivity.displayName applies to a handed file: no path
        separators or reserved characters, and a name ending in ".part" gets a trailing "_". */
    private static String safe(String name) {
        String clean = name == null || name.isEmpty() ? "Horizon Android" : name;
        clean = clean.replaceAll("[/\\\\:*?\"<>|]", "_");
        // For example, "x.part" becomes "x.part_", which keeps the suffix reserved for unfinished
        // copies.
        return clean.endsWith(".part") ? clean + "_" : clean;
    }

    private static void tell(Activity activity, String reason) {
        // The Toast has to be shown on the UI thread, because bring() runs on a worker thread.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
        }});
    }

    /** One entry of a tree listing: folders recurse, everything else is a file to copy. */
    private static final class Item {
        final String id;
        final String name;
        final boolean folder;

        Item(String id, String name, String mime) {
            this.id = id;
            this.name = name;
            // Only the directory MIME type marks a folder, so a null or any other type is treated
            // as a file.
            this.folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
        }
    }
}
