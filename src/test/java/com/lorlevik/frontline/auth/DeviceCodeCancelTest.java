package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.LoginActivity;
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

/** J3: Cancel on the code screen returns to Login with both sign-in buttons ready. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeCancelTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowBuild.setManufacturer("vuzix");
        device = new Device();
    }

    @Test
    public void cancelReturnsToLogin() {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        codeScreen.findViewById(R.id.button_cancel).performClick();
        LoginActivity login = device.waitFor(LoginActivity.class);
        device.waitUntil(() -> login.findViewById(R.id.btn_sign_in_companion_app).isEnabled());
        assertTrue(login.findViewById(R.id.button).isEnabled());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.dat").exists());
    }
}
