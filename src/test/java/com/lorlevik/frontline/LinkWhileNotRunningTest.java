/*
 * Checks that a view-procedure link delivered while no activity is running brings up
 * SplashActivity first and, with nobody signed in, ends on LoginActivity with a dialog asking the
 * user to sign in to view the procedure.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J27: a link opened while the app is not running starts it through SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinkWhileNotRunningTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void linkStartsAppThroughSplash() {
        String url = StubServer.experienceUrl("org-north", "pump-inspection");
        // Uri.encode keeps the experience url's slashes, colon and query characters inside the
        // single url parameter of the outer link.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/view-procedure?url=" + Uri.encode(url))));
        // Checked at once after launch, before any waiting, so the splash screen is known to be
        // the entry point for the link.
        assertTrue(device.top() instanceof SplashActivity);

        device.waitFor(LoginActivity.class);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Sign in to view this procedure.", message.getText().toString());
    }
}
