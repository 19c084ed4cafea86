package com.lorlevik.frontline.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the media scanner to index one file, so that it shows up when the device's storage is
 * browsed over USB. Scanning starts as soon as the object is created and the connection is closed
 * once that file is scanned; the caller need not keep a reference.
 */
public final class SingleFileMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final FrontlineLogger log = new FrontlineLogger(SingleFileMediaScanner.class);

    private final MediaScannerConnection mediaScannerConnection;
    private final String filePath;

    public SingleFileMediaScanner(Context context, String filePath) {
        this.filePath = filePath;
        // The application context keeps the connection from holding on to an activity.
        mediaScannerConnection = new MediaScannerConnection(context.getApplicationContext(), this);
        mediaScannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner derive the type from the file extension.
        mediaScannerConnection.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        log.log(Log.DEBUG, "Media scan completed for %s", path);
        mediaScannerConnection.disconnect();
    }
}
