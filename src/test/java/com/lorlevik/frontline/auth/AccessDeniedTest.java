/*
 * Checks that once the stub server revokes the signed-in user's tokens, opening the library tab
 * sends the app back to LoginActivity with an access-denied dialog. setUp starts and resets the
 * shared stub server and builds a fresh Device before each test, so every test begins from the
 * same server state. The test then checks that MainActivity is finishing, reads the title and
 * message of the latest dialog, and expects both the authentication service and the stored email
 * to be cleared.
 */
package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.settings.Tabs;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9: a 401 on the library signs the user out and closes the home screen, and LoginActivity says
 * access is denied.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void refusedLibrarySignsOutAndShowsAccessDenied() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // Tokens are revoked only after the signed-in start, so MainActivity comes up normally and
        // the refusal first hits the library request.
        StubServer.revokeTokens();
        Tabs.open(device, main, R.id.navigation_library_menu);

        LoginActivity login = device.waitFor(LoginActivity.class);
        // the signed-out home screen is closed, so Back does not return to it
        assertTrue(main.isFinishing());
        // getLatestDialog is Robolectric's record of the most recently shown dialog; the title is
        // looked up by appcompat's alertTitle id because that is where an appcompat AlertDialog
        // puts it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.access_denied_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(login.getString(R.string.access_denied_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Both singletons must be empty: a changed screen alone would not show that the session
        // itself was dropped.
        assertNull(AuthenticationServiceProvider.getInstance().getAuthenticationService());
        assertNull(UserInfoService.getInstance().getLoggedInUserEmail());
    }
}
