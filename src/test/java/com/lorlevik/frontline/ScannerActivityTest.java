/*
 * Feeds decoded codes to the scanner through ShadowBarcodeDetector and checks the result. A
 * procedure link opens the found dialog on the scanner itself, and cancelling it brings the scan
 * hint back. Plain text, or a link whose url is not http(s), gets the invalid QR code alert, and
 * no found dialog is added.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import host.Device;
import host.ShadowBarcodeDetector;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J25: a code held to the camera: a procedure link opens the found dialog, other text, or a
 * procedure link without an http(s) url, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void procedureCodeOpensFoundDialogAndOtherTextIsRefused() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // HomeScreen.openScanner opens the scanner from the home screen and returns it once it is
        // running.
        ScannerActivity scanner = HomeScreen.openScanner(device, main);

        // The text given here plays the part of the code the camera has read, so the app handles
        // it as a scan result.
        ShadowBarcodeDetector.showCode("https://vantage.vuforia.com/command/view-procedure?url="
                + Uri.encode(StubServer.experienceUrl("org-north", "pump-inspection")));
        device.settle();
        // The found dialog belongs to the scanner's own fragment manager, not the home screen's.
        DialogFragment found = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment");
        TextView name = found.requireDialog().findViewById(R.id.procedureNameTextView);
        device.waitUntil(() -> "Pump inspection".contentEquals(name.getText()));
        found.requireDialog().findViewById(R.id.cancel_button).performClick();
        device.settle();
        // Cancelling returns to scanning, shown by the hint becoming visible again.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.scanHintTextView).getVisibility());

        // Text that is not a link at all is refused with the same message as a bad link.
        ShadowBarcodeDetector.showCode("Pump room 2");
        device.settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This QR code is not valid.", message.getText().toString());
    }

    @Test
    public void procedureCodeWithoutHttpUrlIsRefused() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        ScannerActivity scanner = HomeScreen.openScanner(device, main);

        // The url parameter is present but is not an http(s) address, so the link is refused
        // before any fetch.
        ShadowBarcodeDetector.showCode("https://vantage.vuforia.com/command/view-procedure?url=forklift-check");
        device.settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This QR code is not valid.", message.getText().toString());
        // No found dialog was added, so the refusal happens before the procedure is looked up.
        assertNull(scanner.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment"));
    }
}
