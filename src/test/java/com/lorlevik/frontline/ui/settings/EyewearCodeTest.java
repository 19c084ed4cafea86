package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * J6: from Settings the phone user enters the eyewear's 8-digit code (a malformed one keeps
 * Continue disabled), approves it in the browser, sees the success icon, and the eyewear's next
 * poll receives the phone user's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EyewearCodeTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void approvedCodeShowsSuccessAndSignsInTheEyewear() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Eyewear eyewear = Eyewear.showCode();
        Dialog dialog = EyewearCodeDialog.open(device, main);

        EyewearCodeDialog.type(dialog, eyewear.userCode.substring(0, 4) + " " + eyewear.userCode.substring(4));
        assertFalse(dialog.findViewById(R.id.openButton).isEnabled());
        EyewearCodeDialog.type(dialog, eyewear.userCode);
        assertTrue(dialog.findViewById(R.id.openButton).isEnabled());

        EyewearCodeDialog.submit(device, dialog, eyewear.userCode);
        assertEquals(R.drawable.ic_success, EyewearCodeDialog.icon(dialog));
        assertEquals(main.getString(R.string.you_are_signed_into_your_eyewear_device), EyewearCodeDialog.status(dialog));
        assertEquals("alice@frontline.test", eyewear.poll());
    }
}
