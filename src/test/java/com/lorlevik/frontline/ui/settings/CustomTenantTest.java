/*
 * Checks that a tenant set through a browsable deep link while the app sits at sign-in shows up in
 * Settings once the user signs in. The test starts the app, sends the link, confirms the dialog it
 * raises, waits for the login button to become enabled, signs in and opens the settings tab. The
 * tenant text view must be visible and hold the tenantName value carried by the link.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10: a tenant set by link before sign-in is shown in Settings. */
@RunWith(RobolectricTestRunner.class)
public class CustomTenantTest {

    /**
     * Simulated host that starts the app, delivers intents and waits for conditions.
     */
    private Device device;

    @Before
    public void setUp() {
        // The server is started before it is reset, so the test begins from the server's reset
        // state.
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void settingsShowsTheCustomTenant() {
        device.startApp();
        // The link is sent only once the login screen is up, which is the before-sign-in state the
        // test covers.
        device.waitFor(LoginActivity.class);
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/set-saas-service"
                + "?host=api.frontline.test&clientId=frontline-android&tenantId=frontline-tenant&tenantName=frontlinetest"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        // The link raises a dialog; its positive button accepts the new service settings.
        device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The login activity awaited after confirming is the one whose button is pressed.
        LoginActivity login = device.waitFor(LoginActivity.class);
        // The button is clicked only once it is enabled.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();
        MainActivity main = device.waitFor(MainActivity.class);
        Tabs.open(device, main, R.id.navigation_settings_menu);

        assertEquals(View.VISIBLE, main.findViewById(R.id.customTenantTextView).getVisibility());
        // Matches the tenantName query parameter of the link.
        assertEquals("frontlinetest", SettingsTest.text(main, R.id.customTenantTextView));
    }
}
