package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertFalse;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.MainActivity;

import host.Device;
import server.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * J4: on eyewear signed in with a device code whose access token has expired since, a later
 * start refreshes the token and goes straight to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreSessionTest {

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
    public void laterStartRefreshesExpiredTokenAndOpensMain() throws Exception {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        StubServer.setTokenLifetime(LIFETIME);
        long signedIn = System.currentTimeMillis();
        CompanionSignIn.approveAndContinue(device, codeScreen);
        StubServer.setTokenLifetime(3600);
        device.pressBack();
        File tokenFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.dat");
        byte[] stored = Files.readAllBytes(tokenFile.toPath());

        // the user comes back after the access token has expired
        Thread.sleep(Math.max(0, signedIn + LIFETIME * 1000 + 500 - System.currentTimeMillis()));
        device.startApp();
        device.waitFor(MainActivity.class);
        assertFalse(Arrays.equals(stored, Files.readAllBytes(tokenFile.toPath())));
    }
}
