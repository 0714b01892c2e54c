/*
 * Drives the app's documents provider through ContentResolver and DocumentsContract, the way a
 * system picker or an app granted one folder would. Each test calls Host.prepare() and then puts
 * files either under the app's files directory or in the shared Starling folder on external
 * storage. It reads them back through four helpers, all aimed at the one authority: children lists
 * document IDs, query asks with a Bundle, value reads a column and document builds a plain URI.
 * The tests cover the root, listing, creating with name clashes, writing, renaming, deleting, path
 * lookup and tree limits, and they check that odd or outside IDs find nothing.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As a document picker, or an app it hands a folder to, uses the game folder. */
@RunWith(RobolectricTestRunner.class)
public class GameFolderProviderTest {
    /**
     * The resolver finds the provider under test by this authority, and every URI built here uses
     * it.
     */
    private static final String AUTHORITY = "io.github.pelrovia.starling.documents";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test public void aPickerBrowsesAndEditsTheAppsOwnFolder() throws Exception {
        // The first test works in the app's own files directory; the second shows that the shared
        // folder on external storage takes its place once it exists.
        Host.prepare();
        // The picker holds this; findDocumentPath asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS);
        File files = app.getFilesDir();
        Files.writeString(new File(files, "options.txt").toPath(), "fov:70\n");
        // Both entries exist on disk, but the listing below expects options.txt and not this start
        // marker, so pickers never see the marker.
        new File(files, "starling-starting").createNewFile();
        // The provider offers one root, with document ID "starling", and that ID is the prefix of
        // every other ID in these tests.
        try (Cursor roots = query(DocumentsContract.buildRootsUri(AUTHORITY))) {
            assertTrue(roots.moveToFirst());
            assertEquals("starling", value(roots, Root.COLUMN_DOCUMENT_ID));
            assertEquals("Starling", value(roots, Root.COLUMN_TITLE));
        }
        // The four folders were never made by the test, yet they are listed; the next assertion
        // shows that listing creates them on disk.
        assertEquals(Set.of("starling/options.txt", "starling/saves", "starling/resourcepacks",
            "starling/shaderpacks", "starling/horizon-mods"), children("starling"));
        assertTrue(new File(files, "horizon-mods").isDirectory());

        Uri saves = document("starling/saves");
        // The first create keeps the asked-for name.
        assertEquals(document("starling/saves/w.zip"), DocumentsContract.createDocument(resolver, saves, "application/zip", "w.zip"));
        // A second create with the same name gets " (1)" before the extension instead of replacing
        // the first file.
        Uri taken = DocumentsContract.createDocument(resolver, saves, "application/zip", "w.zip");
        assertEquals(document("starling/saves/w (1).zip"), taken);
        try (OutputStream out = resolver.openOutputStream(taken, "w")) { out.write("world".getBytes()); }
        try (InputStream in = resolver.openInputStream(taken)) { assertEquals("world", new String(in.readAllBytes())); }
        try (Cursor row = query(taken)) {
            assertTrue(row.moveToFirst());
            assertEquals("w (1).zip", value(row, Document.COLUMN_DISPLAY_NAME));
            assertEquals("application/zip", value(row, Document.COLUMN_MIME_TYPE));
            // The size is 5 because "world" was written as five bytes.
            assertEquals("5", value(row, Document.COLUMN_SIZE));
        }
        // The rename returns a new URI and moves the file on disk, as the read of saves/old.zip
        // shows.
        Uri old = DocumentsContract.renameDocument(resolver, taken, "old.zip");
        assertEquals("world", Files.readString(new File(files, "saves/old.zip").toPath()));

        Uri world = DocumentsContract.createDocument(resolver, saves, Document.MIME_TYPE_DIR, "world");
        DocumentsContract.createDocument(resolver, world, "text/plain", "level.dat");
        // Deleting a directory also removes the level.dat made inside it.
        assertTrue(DocumentsContract.deleteDocument(resolver, world));
        assertFalse(new File(files, "saves/world").exists());

        // With MANAGE_DOCUMENTS granted above, the path runs from the root down to the file.
        assertEquals(List.of("starling", "starling/saves", "starling/saves/old.zip"),
            DocumentsContract.findDocumentPath(resolver, old).getPath());
        // An app handed the saves folder reaches what is in it, and only that.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "starling/saves");
        // Through a tree URI, the path starts at the granted folder rather than at the root.
        Uri inTree = DocumentsContract.buildDocumentUriUsingTree(tree, "starling/saves/old.zip");
        assertEquals(List.of("starling/saves", "starling/saves/old.zip"),
            DocumentsContract.findDocumentPath(resolver, inTree).getPath());
        // options.txt sits beside saves rather than inside it, so a query through the saves tree
        // throws SecurityException.
        Uri outside = DocumentsContract.buildDocumentUriUsingTree(tree, "starling/options.txt");
        assertThrows(SecurityException.class, () -> query(outside));
    }

    @Test public void aGrantedFolderShowsAllOfIt() throws Exception {
        Host.prepare();
        // Host.prepare() gave the app all-files access, so this shared folder is the one the root
        // lists.
        File shared = new File(Environment.getExternalStorageDirectory(), "Starling");
        new File(shared, "mods").mkdirs();
        new File(shared, "notes.bin").createNewFile();
        assertEquals(Set.of("starling/mods", "starling/notes.bin"), children("starling"));
        // Deleting through the provider removes the real folder in shared storage.
        DocumentsContract.deleteDocument(resolver, document("starling/mods"));
        assertFalse(new File(shared, "mods").exists());
    }

    @Test public void onlyPlainPathsInsideTheFolderAreFound() throws Exception {
        Host.prepare();
        File files = app.getFilesDir();
        new File(files, "saves/w").mkdirs();
        new File(files, "saves/w/x").createNewFile();
        new File(files, "starling-starting").createNewFile();
        Files.createSymbolicLink(new File(files, "saves/link").toPath(), new File(files, "saves/w").toPath());
        // The plain ID of a real file must answer first, so a null below comes from the ID itself
        // and not from the setup.
        query(document("starling/saves/w/x")).close();
        // The rejected IDs cover a ".." segment, a doubled slash, a trailing slash, a symbolic
        // link, a file reached through that link, the start marker, and an ID outside "starling".
        for (String id : new String[] { "starling/saves/../saves", "starling//saves", "starling/saves/",
                "starling/saves/link", "starling/saves/link/x", "starling/starling-starting", "other" })
            assertNull(id, query(document(id)));
        // The root and a top-level folder cannot be renamed or deleted, and each attempt throws
        // FileNotFoundException.
        for (String id : new String[] { "starling", "starling/saves" }) {
            assertThrows(id, FileNotFoundException.class, () -> DocumentsContract.renameDocument(resolver, document(id), "x"));
            assertThrows(id, FileNotFoundException.class, () -> DocumentsContract.deleteDocument(resolver, document(id)));
        }
        // The file under saves/w is still there, so none of the refused calls deleted anything.
        assertTrue(new File(files, "saves/w/x").exists());
    }

    /**
     * A set is used so the order of the listing does not matter.
     */
    private Set<String> children(String id) {
        Set<String> found = new HashSet<>();
        try (Cursor rows = query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, id))) {
            while (rows.moveToNext()) found.add(value(rows, Document.COLUMN_DOCUMENT_ID));
        }
        return found;
    }

    /** Queried as pickers do from Android 8 on, with a Bundle. */
    private Cursor query(Uri uri) {
        // The cast to Bundle picks the four-argument query overload, and the result is null for an
        // ID the provider does not know.
        return resolver.query(uri, null, (Bundle) null, null);
    }

    static String value(Cursor row, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test instead of reading at index
        // -1.
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    /**
     * Builds a plain document URI with no tree, which the tree tests compare against.
     */
    private static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }
}
