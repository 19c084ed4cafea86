/*
 * Drives the eyewear code dialog from a signed-in phone into its two failure paths: a code the
 * server rejects, and a verify sent after the server has stopped. Each test starts and resets
 * StubServer, builds a fresh Device, and opens the dialog through EyewearCodeDialog, whose submit
 * blocks until the status icon is visible.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: a code no eyewear shows (404 on verify), or a verify that gets no answer, gives the failure
 * icon and Try again.
 */
@RunWith(RobolectricTestRunner.class)
public class EyewearCodeUnknownTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void unknownCodeShowsFailure() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Dialog dialog = EyewearCodeDialog.open(device, main);
        // Nothing has asked the server to show a code, so it holds no code to match these eight
        // digits.
        EyewearCodeDialog.submit(device, dialog, "12345678");
        assertEquals(R.drawable.ic_failure, EyewearCodeDialog.icon(dialog));
        assertEquals(main.getString(R.string.sign_in_failed_please_check_your_activation_code_and_try_again),
                EyewearCodeDialog.status(dialog));
        // isShown checks this button and every parent, so Continue is actually on screen again for
        // a retry.
        assertTrue(dialog.findViewById(R.id.openButton).isShown());
    }

    @Test
    public void unansweredVerifyShowsFailure() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Dialog dialog = EyewearCodeDialog.open(device, main);
        // The server is stopped only after sign-in and the dialog are done, so only the verify
        // request goes unanswered.
        StubServer.stop();
        EyewearCodeDialog.submit(device, dialog, "12345678");
        assertEquals(R.drawable.ic_failure, EyewearCodeDialog.icon(dialog));
        assertTrue(dialog.findViewById(R.id.openButton).isShown());
    }
}
