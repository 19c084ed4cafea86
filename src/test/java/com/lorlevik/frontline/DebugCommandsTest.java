/*
 * Drives the app on a simulated device against a stub server. After sign-in, command links are
 * opened as VIEW intents and command codes are fed to the scanner, and each command is checked by
 * the toast it shows. Visual debugging is toggled once by link and once by code, so the second
 * toast reading off shows that both routes change the same setting.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;


import host.Device;
import host.ShadowBarcodeDetector;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J31: the debug commands run from a link or a scanned code, each with its toast. */
@RunWith(RobolectricTestRunner.class)
public class DebugCommandsTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    /**
     * Opens the link the way a browser or another app would, through the intent system.
     */
    private void open(String link) {
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void commandsRunByLinkAndByCode() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // Commands are accepted both from the app's own scheme and from https links.
        open("frontline://lorlevik.com/command/switch-to-dev-analytics-server");
        assertEquals("Analytics now go to the development server", ShadowToast.getTextOfLatestToast());
        open("https://view.vuforia.com/command/toggle-visual-debug");
        assertEquals("Visual debugging on", ShadowToast.getTextOfLatestToast());

        // the advanced menu is a scanner command only
        open("frontline://lorlevik.com/command/toggle-advanced-menu");
        // The advanced-menu command opened as a link is refused with the error dialog rather than
        // run.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This link is not valid.", message.getText().toString());

        // openScanner also accepts the camera explanation dialog, so the detector can receive
        // codes.
        HomeScreen.openScanner(device, main);
        ShadowBarcodeDetector.showCode("https://vantage.vuforia.com/command/toggle-advanced-menu");
        // The scan's result is handled before the toast is read.
        device.settle();
        assertEquals("Advanced menu on", ShadowToast.getTextOfLatestToast());
        ShadowBarcodeDetector.showCode("https://vantage.vuforia.com/command/toggle-visual-debug");
        device.settle();
        // Off, because the earlier link had already turned it on.
        assertEquals("Visual debugging off", ShadowToast.getTextOfLatestToast());
    }
}
