/*
 * Checks that submitting an eyewear code the server has already approved shows the failure icon in
 * the code dialog and leaves the main activity on top, so nothing else was launched. The code is
 * requested as the eyewear would through Eyewear.showCode and approved on the stub server before
 * the dialog is opened.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;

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

/** J6: a code that was approved already (400 on verify) gives the failure icon; no browser opens. */
@RunWith(RobolectricTestRunner.class)
public class EyewearCodeAlreadyApprovedTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void alreadyApprovedCodeShowsFailure() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Eyewear eyewear = Eyewear.showCode();
        // Approved before the dialog exists, so the submission meets a code that is already used.
        StubServer.approveDeviceCode(eyewear.userCode);
        Dialog dialog = EyewearCodeDialog.open(device, main);
        EyewearCodeDialog.submit(device, dialog, eyewear.userCode);
        assertEquals(R.drawable.ic_failure, EyewearCodeDialog.icon(dialog));
        // The main activity is still on top, so no browser page was launched.
        assertEquals(main, device.top());
    }
}
