// Host stand-in for the phone's media store (the provider of MediaStore.AUTHORITY), which indexes
// files on shared storage so that they show when the phone is browsed over USB. Robolectric has no
// such provider, so a scan that MediaScannerConnection asks for had no answer. This provider answers
// the scan call with a content URI for the file; Device registers it at each start.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public final class MediaStoreProvider extends ContentProvider {

    /** The call that MediaStore.scanFile makes, with the file's path as its argument. */
    private static final String SCAN_FILE_CALL = "scan_file";

    private final List<String> scannedPaths = new ArrayList<>();

    static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        int index = scannedPaths.indexOf(arg);
        if (index < 0) {
            scannedPaths.add(arg);
            index = scannedPaths.size() - 1;
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), index + 1));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
