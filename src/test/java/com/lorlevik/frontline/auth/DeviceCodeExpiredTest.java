/*
 * Shows a device code on the eyewear, has the stub server expire it before anyone approves it, and
 * waits until the countdown line reads the token_expired string. It then checks that no token file
 * was written.
 */
package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertFalse;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** J3: a code that expires before approval (404 on polling) is shown as expired; nothing is stored. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeExpiredTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowBuild.setManufacturer("vuzix");
        device = new Device();
    }

    @Test
    public void expiredCodeIsShownAsExpired() {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        // Called only after showCode has returned a displayed code, so the expiry hits a code the
        // screen is already polling.
        StubServer.expireDeviceCodes();
        // The countdown text view also carries the expiry message, so the test compares its whole
        // text against the resource string rather than looking for a separate view.
        device.waitUntil(() -> CompanionSignIn.text(codeScreen, R.id.tv_expires_in)
                .equals(codeScreen.getString(R.string.token_expired)));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.dat").exists());
    }
}
