/*
 * Covers three ways a browser sign-in can fail: the user closes the sign-in page, the configured
 * service has an empty clientId, or the stub server signs in a user that is refused. Each case
 * goes through assertLoginFailed, which waits for a showing dialog and checks its message. It then
 * waits for the sign-in button to be enabled again and checks that the same LoginActivity is on
 * top with no authentication service left.
 */
package com.lorlevik.frontline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2: a sign-in the user cancels or the server refuses shows login-failed and re-enables sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInFailedTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    /**
     * Returns the LoginActivity it tapped on, so the caller checks the failure on that very
     * instance.
     */
    private LoginActivity tapSignIn() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();
        return login;
    }

    private void assertLoginFailed(LoginActivity login) {
        // Both null and isShowing are checked: before any dialog the latest is null, and an
        // earlier dismissed dialog would not count.
        device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_failed_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        // Identity comparison: the original LoginActivity must be on top, not a new one started
        // after the failure.
        assertTrue(login == device.top());
        assertNull(AuthenticationServiceProvider.getInstance().getAuthenticationService());
    }

    @Test
    public void closingTheBrowserCancelsTheSignIn() {
        // With browser pages left unanswered, the sign-in page stays open until the test closes it
        // itself.
        device.completeBrowserPages = false;
        LoginActivity login = tapSignIn();
        // the sign-in page stays open in the browser until the user closes it
        device.waitUntil(() -> device.outside.stream().anyMatch(page -> page.getData() != null
                && StubServer.LOGIN_HOST.equals(page.getData().getHost())));
        // Back leaves the browser page open without an answer, which the app must treat as a
        // cancelled sign-in.
        device.pressBack();
        assertLoginFailed(login);
    }

    @Test
    public void signInWithoutClientIdFails() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // This deep link sets a service whose clientId is empty; the dialog it raises is accepted
        // on the next line so the setting takes effect.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/set-saas-service"
                + "?host=api.frontline.test&clientId=&tenantId=frontlinetest&tenantName=frontlinetest")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets pending work from the new setting run before the test waits on the button.
        device.settle();
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();
        assertLoginFailed(login);
        // A reset deep link restores the service setting afterwards, so later tests do not start
        // with the empty clientId.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/set-saas-service?reset=true")));
    }

    @Test
    public void refusedUserFailsTheSignIn() {
        // The browser page completes, but for a user that is then refused, so the failure comes
        // after the page rather than from cancelling it.
        StubServer.setSignInUser("nobody@frontline.test");
        assertLoginFailed(tapSignIn());
    }
}
