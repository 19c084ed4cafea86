package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * J3: on eyewear the companion button shows a code with its countdown; once the user approves
 * the code on the phone, the eyewear stores the token encrypted, shows the email, and Continue
 * reaches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeSignInTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowBuild.setManufacturer("vuzix");
        device = new Device();
    }

    @Test
    public void approvedCodeSignsInAndContinueReachesMainActivity() throws Exception {
        DeviceCodeFlowActivity codeScreen = CompanionSignIn.showCode(device);
        assertTrue(CompanionSignIn.text(codeScreen, R.id.tv_expires_in).matches("This code expires in \\d+ seconds"));

        CompanionSignIn.approveOnPhone(codeScreen);
        assertEquals("alice@frontline.test", CompanionSignIn.waitForSignedInEmail(device, codeScreen));
        File tokenFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.dat");
        assertTrue(tokenFile.exists());
        // a JWT's header starts "eyJ": none in the clear
        assertFalse(new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.ISO_8859_1).contains("eyJ"));

        codeScreen.findViewById(R.id.button_continue).performClick();
        device.waitFor(MainActivity.class);
        assertEquals("alice@frontline.test", UserInfoService.getInstance().getLoggedInUserEmail());
    }
}
