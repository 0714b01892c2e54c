/* Stand-in for the device's query path into a DocumentsProvider, as a Robolectric shadow: a
   ContentResolver query reaches the provider in the Bundle form it takes since Android O, where
   Robolectric's hands it the older form, which DocumentsProvider refuses. */
package io.github.pelrovia.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject private DocumentsProvider real;

    @Implementation public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return real.query(uri, projection,
            ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
