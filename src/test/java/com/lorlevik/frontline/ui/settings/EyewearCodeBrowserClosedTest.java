/*
 * Checks the case where the browser approval page opens for an eyewear code and the user backs out
 * of it. The dialog must then show the failure icon, and a poll by the eyewear must still get
 * authorization_pending, so the code was never approved. Browser pages are set not to complete, so
 * the device leaves the approval page open until back is pressed.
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

/**
 * J6: the user closes the browser instead of approving: the failure icon shows and the eyewear
 * is still waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class EyewearCodeBrowserClosedTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void closedBrowserShowsFailure() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Eyewear eyewear = Eyewear.showCode();
        Dialog dialog = EyewearCodeDialog.open(device, main);
        // Set before the open button is pressed, so the approval page stays open for the back
        // press.
        device.completeBrowserPages = false;
        EyewearCodeDialog.type(dialog, eyewear.userCode);
        dialog.findViewById(R.id.openButton).performClick();
        // the browser shows the approval page; the user closes it
        device.waitUntil(() -> device.outside.stream().anyMatch(page -> page.getData() != null
                && "/auth/device/authorize".equals(page.getData().getPath())));
        // The back press closes the approval page without approving.
        device.pressBack();
        device.waitUntil(() -> dialog.findViewById(R.id.statusImage).isShown());
        assertEquals(R.drawable.ic_failure, EyewearCodeDialog.icon(dialog));
        // The eyewear's own poll gets no token, only the pending error, so its code is still
        // waiting.
        assertEquals("authorization_pending", eyewear.poll());
    }
}
