package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: after a browser sign-in, a later start goes straight to MainActivity without the browser. */
@RunWith(RobolectricTestRunner.class)
public class RestoreBrowserSessionTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void laterStartOpensMainWithoutSignIn() {
        SignedInApp.start(device, "alice@frontline.test");
        device.pressBack();
        // anyone signing in in the browser from now on would be someone else
        StubServer.setSignInUser("bob@frontline.test");

        device.startApp();
        device.waitFor(MainActivity.class);
        assertEquals("alice@frontline.test", UserInfoService.getInstance().getLoggedInUserEmail());
    }
}
