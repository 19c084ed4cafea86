/*
 * Opens the scanner three times from the home screen and answers the camera dialog each time.
 * Declining the app's question closes the scanner, and a refusal by the system does the same. Once
 * the system asks for a rationale, the dialog points to the app's settings, and accepting it sends
 * the settings intent outside the app while the home screen stays on top.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J25: without the camera the scanner closes; once refused, it offers the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRefusalTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    /**
     * Taps the scan button, waits for ScannerActivity, and returns the dialog it shows, whose
     * buttons each test then presses.
     */
    private AlertDialog openScanner(MainActivity main) {
        main.findViewById(R.id.scanButton).performClick();
        device.waitFor(ScannerActivity.class);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void refusedCameraClosesScannerThenSettingsAreOffered() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // The negative button declines before any permission request, and the scanner closes back
        // to home.
        openScanner(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(main, device.top());

        // From here the device refuses the permission request, so accepting the question still
        // ends without a camera.
        device.allowPermissions = false;
        openScanner(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(main, device.top());

        // after a refusal the system tells the app to explain itself
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The third opening, with the rationale flag set, shows the settings dialog instead of the
        // plain question.
        AlertDialog settings = openScanner(main);
        assertEquals("Camera access was refused. Allow it in the app's settings to scan QR codes.",
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // device.outside holds intents sent outside the app, and the last one is the settings
        // request just made.
        Intent opened = device.outside.get(device.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data is the app's own package URI, so the system opens this app's details page.
        assertEquals("package:com.lorlevik.frontline", opened.getDataString());
        assertEquals(main, device.top());
    }
}
