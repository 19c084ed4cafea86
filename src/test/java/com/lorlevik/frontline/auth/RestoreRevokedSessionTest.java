package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertTrue;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * J4: when the expired device-code token can no longer be refreshed (the provider ended the
 * session), a later start stays on Login with its buttons ready.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreRevokedSessionTest {

    /**
     * Seconds of life of the access token issued at sign-in: longer than the sign-in and
     * MainActivity's first requests take, which use it, and short enough to wait out.
     */
    private static final int LIFETIME = 30;

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowBuild.setManufacturer("vuzix");
        device = new Device();
    }

    @Test
    public void refusedRefreshLeavesLoginReady() throws Exception {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        StubServer.setTokenLifetime(LIFETIME);
        long signedIn = System.currentTimeMillis();
        CompanionSignIn.approveAndContinue(device, codeScreen);
        device.pressBack();
        StubServer.revokeTokens();

        // the user comes back after the access token has expired
        Thread.sleep(Math.max(0, signedIn + LIFETIME * 1000 + 500 - System.currentTimeMillis()));
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        device.waitUntil(() -> login.findViewById(R.id.btn_sign_in_companion_app).isEnabled());
        assertTrue(login.findViewById(R.id.button).isEnabled());
        device.top(LoginActivity.class);
    }
}
