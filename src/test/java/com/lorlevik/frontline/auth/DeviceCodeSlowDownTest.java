package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * J3: while the user types the code on the phone the eyewear polls (pending), is told to slow
 * down, and keeps polling, so a later approval still signs it in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeSlowDownTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowBuild.setManufacturer("vuzix");
        device = new Device();
    }

    @Test
    public void approvalAfterSlowDownStillSignsIn() {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        // twenty seconds of countdown: the eyewear's clock runs faster than the server's, so its
        // polls come sooner than the server's interval
        device.waitUntil(() -> CompanionSignIn.text(codeScreen, R.id.tv_expires_in).matches("This code expires in (2[0-7]\\d|1?\\d?\\d) seconds"));
        CompanionSignIn.approveOnPhone(codeScreen);
        assertEquals("alice@frontline.test", CompanionSignIn.waitForSignedInEmail(device, codeScreen));
    }
}
