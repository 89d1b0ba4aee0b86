package ro.dravetia.com;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/**
 * Stand-in for the app that shares files to MainActivity: content://sharing.app/PATH serves the
 * local file PATH with its name, size and type, as a sharing app's file provider does.
 */
public class SharingAppProvider extends ContentProvider {
    /**
     * Registers under the sharing.app authority that uriOf's URIs name. It must run before an
     * intent with such a URI is resolved.
     */
    static void install() {
        Robolectric.setupContentProvider(SharingAppProvider.class, "sharing.app");
    }

    static Uri uriOf(File file) {
        return Uri.parse("content://sharing.app" + file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the file name's extension, and an extension it does not know gives
        // null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        // Returns one row with the name and size columns a receiver reads for a shared file,
        // whatever projection is requested.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is requested.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
