/*
 * Serves app files read-only through content URIs: an update package from files/updates, or a
 * diagnostics zip from files/performance. uri builds the single-segment update form, and file()
 * checks a URI against the two accepted shapes and resolves it to an existing file. openFile and
 * query go through file(), and getType repeats its diagnostics segment check. insert, delete and
 * update are rejected.
 */
package io.github.pelrovia.starling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";
    static Uri uri(String authority, String file) {
        return Uri.parse("content://" + authority + ".updates/" + Uri.encode(file));
    }
    private File file(Uri uri) throws FileNotFoundException {
        String file = uri.getLastPathSegment();
        // Two shapes are accepted: diagnostics/starling-diagnostics-42.zip resolves to
        // files/performance/starling-diagnostics-42.zip, and a lone app-1.2.apk resolves to
        // files/updates/app-1.2.apk. Any other segment count or name pattern throws, as does a
        // name with no existing regular file behind it.
        boolean diagnostics = uri.getPathSegments().size() == 2
            && "diagnostics".equals(uri.getPathSegments().get(0));
        if (file == null
            || (diagnostics
                ? !file.matches("starling-diagnostics-[0-9]+\\.zip")
                : uri.getPathSegments().size() != 1
                  || !file.matches("[A-Za-z0-9._-]+\\.apk"))) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File directory = new File(getContext().getFilesDir(), diagnostics ? "performance" : "updates");
        File value = new File(directory, file);
        if (!value.isFile()) throw new FileNotFoundException(value.getPath());
        return value;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        return uri.getPathSegments().size() == 2
            && "diagnostics".equals(uri.getPathSegments().get(0))
            ? "application/zip" : TYPE;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Any mode other than plain r, such as rw or w, is refused before the URI is resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only provider");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        final File value;
        try { value = file(uri); } catch (FileNotFoundException e) { return null; }
        // The requested columns are ignored, and the cursor holds one row with the display name
        // and byte size. A URI that file() rejects yields null instead.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name", "_size" });
        cursor.addRow(new Object[] { value.getName(), value.length() });
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
