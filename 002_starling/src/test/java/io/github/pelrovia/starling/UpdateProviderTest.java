/*
 * Robolectric tests of UpdateProvider, seen from the app that reads its files. It serves update
 * APKs from files/updates and diagnostics zips from files/performance read-only, reporting name,
 * size and MIME type. It must refuse the other names tried here, including paths with an escaped
 * "..".
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As the installer, or the app a report is shared with, reads the files. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test public void servesUpdatesAndArchivesReadOnly() throws Exception {
        // As StarlingActivity.installUpdate and the diagnostics share name them.
        read(UpdateProvider.uri(app.getPackageName(), "starling-1.2.apk"), "updates/starling-1.2.apk",
            "application/vnd.android.package-archive");
        read(Uri.parse("content://io.github.pelrovia.starling.updates/diagnostics/starling-diagnostics-17.zip"),
            "performance/starling-diagnostics-17.zip", "application/zip");
    }

    /**
     * Writes a 4-byte file at the given path under the files folder, then checks four things for
     * the URI: it reads the file back, it refuses the write modes w and rw with
     * FileNotFoundException, it reports the file's name and a size of 4, and it gives the expected
     * MIME type.
     */
    private void read(Uri uri, String path, String type) throws Exception {
        File file = new File(app.getFilesDir(), path);
        // Parent folders are created because updates/ or performance/ may not exist yet.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "PK..");
        try (InputStream in = resolver.openInputStream(uri)) { assertEquals("PK..", new String(in.readAllBytes())); }
        for (String mode : new String[] { "w", "rw" })
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getName(), GameFolderProviderTest.value(row, OpenableColumns.DISPLAY_NAME));
            // The helper from GameFolderProviderTest returns the column as text, so the size is
            // compared as "4".
            assertEquals("4", GameFolderProviderTest.value(row, OpenableColumns.SIZE));
        }
        assertEquals(type, resolver.getType(uri));
    }

    @Test public void anyOtherNameIsNotFound() throws Exception {
        File files = app.getFilesDir();
        // d.apk is made a folder, so a name that fits the APK pattern but is not a file must still
        // be refused.
        new File(files, "updates/d.apk").mkdirs();
        new File(files, "performance").mkdirs();
        // Real files whose names break a rule: a .txt file in updates, a diagnostics name with a
        // non-numeric number, and files placed directly in the files folder.
        for (String name : new String[] { "updates/a.txt", "performance/starling-diagnostics-x.zip", "a.apk", "starling-diagnostics-2.zip" })
            new File(files, name).createNewFile();
        // Each path must fail both to open and to query. The cases are a wrong extension, a
        // folder, ".." escaped as %2F, a non-numeric number, and a diagnostics name missing the
        // diagnostics/ segment.
        for (String path : new String[] { "a.txt", "d.apk", "..%2Fa.apk", "diagnostics/starling-diagnostics-x.zip",
                "diagnostics/..%2Fstarling-diagnostics-2.zip", "starling-diagnostics-2.zip" }) {
            Uri uri = Uri.parse("content://io.github.pelrovia.starling.updates/" + path);
            assertThrows(path, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
            // A refused query is expected to return null rather than an empty cursor.
            assertNull(path, resolver.query(uri, null, null, null, null));
        }
    }
}
