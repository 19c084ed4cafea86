/*
 * Signs out through Settings and its confirmation dialog, then checks that MainActivity is
 * destroyed, that the auth provider, the AppAuth service and the user info service hold no
 * sign-in, and that the login screen becomes usable. The positive-button tap has no settle of its
 * own; waitFor settles as it polls, which starts LoginActivity and tears down the main screen.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.appauth.AppAuthAuthenticationService;
import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8: signing out from Settings clears the stored sign-in and opens LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void confirmedSignOutClearsTheSignInAndOpensLogin() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        Tabs.open(device, main, R.id.navigation_settings_menu);
        main.findViewById(R.id.sign_out).performClick();
        // Settling shows the confirmation dialog so getLatestDialog returns it.
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each settle inside waitFor lets Device start LoginActivity and finish, then destroy, the
        // finishing MainActivity, which is why isDestroyed already holds on the next line.
        LoginActivity login = device.waitFor(LoginActivity.class);
        assertTrue(main.isDestroyed());
        assertNull(AuthenticationServiceProvider.getInstance().getAuthenticationService());
        assertFalse(AppAuthAuthenticationService.getInstance().isUserAuthenticated());
        assertNull(UserInfoService.getInstance().getLoggedInUserEmail());
        // Same readiness condition SwitchOrganisationTest waits on before tapping the login
        // button.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
    }
}
