/*
 * Opens the share-logs link while signed in and checks what is sent outside the app. It is a
 * chooser wrapping an ACTION_SEND_MULTIPLE whose first stream is the log file's FileProvider
 * content URI. Querying that URI through the content resolver gives the file's display name and a
 * size above zero.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import host.Device;
import server.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: the share-logs link offers the log file, through the FileProvider, to the app the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ShareLogsTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void linkOffersLogFileToChosenApp() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/share-logs")));

        // The chooser is the last intent sent outside the app, so the user picks the receiving app
        // there.
        Intent chooser = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // EXTRA_STREAM is a list because the action is SEND_MULTIPLE, and the log file is expected
        // first.
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.lorlevik.frontline.provider.file/logs/Frontline/logfile.txt"), files.get(0));
        // what the receiving app sees of it
        try (Cursor file = main.getContentResolver().query(files.get(0), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("logfile.txt", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // A size above zero shows the log file already holds text when it is shared.
            assertTrue(file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
        }
    }
}
