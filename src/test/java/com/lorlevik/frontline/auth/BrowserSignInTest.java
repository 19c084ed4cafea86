/*
 * Drives the browser sign-in from a cold start: wait for LoginActivity, wait until its sign-in
 * button is enabled, click it, and expect MainActivity with the stub server's sign-in user
 * recorded as logged in.
 */
package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the sign-in button runs the code flow in the browser and reaches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSignInTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void signInReachesMainActivity() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // The button is not ready straight away, so the test waits until it is enabled, as a user
        // could only tap it then.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        ((Button) login.findViewById(R.id.button)).performClick();
        device.waitFor(MainActivity.class);
        // alice is the user the stub server signs in here; other tests change it with
        // setSignInUser.
        assertEquals("alice@frontline.test", UserInfoService.getInstance().getLoggedInUserEmail());
    }
}
