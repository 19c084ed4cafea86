/*
 * Runs a full sign-in for a user of several organisations, picks one in OrganisationDialog and
 * checks its library, then switches from Settings to the other and checks that the organisation
 * name, role and library follow. Tabs supplies both the tab navigation and the expected title
 * sets.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.ui.login.OrganisationDialog;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: a user of several organisations switches from Settings, and the library reloads for it. */
@RunWith(RobolectricTestRunner.class)
public class SwitchOrganisationTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void switchFromSettingsReloadsTheLibrary() {
        // Chooses which user the server signs in; it has to come before startApp and the login
        // tap.
        StubServer.setSignInUser("bob@frontline.test");
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // Waits for the button to be enabled before tapping it.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();
        OrganisationDialog.waitFor(device).choose("North Plant");
        MainActivity main = device.waitFor(MainActivity.class);
        Tabs.expectLibrary(device, main, Tabs.NORTH_PLANT);

        Tabs.open(device, main, R.id.navigation_settings_menu);
        View switchOrg = main.findViewById(R.id.switch_org);
        assertEquals(View.VISIBLE, switchOrg.getVisibility());
        switchOrg.performClick();
        OrganisationDialog dialog = OrganisationDialog.waitFor(device);
        // Opened from Settings, the dialog marks the current organisation and shows its done
        // control, both asserted before choosing the other.
        assertTrue(dialog.isChecked("North Plant"));
        assertEquals(View.VISIBLE, dialog.done().getVisibility());
        dialog.choose("South Depot");

        TextView orgName = main.findViewById(R.id.user_org_name);
        // Polls, since the name may change only after further work; contentEquals compares the
        // CharSequence without calling toString.
        device.waitUntil(() -> "South Depot".contentEquals(orgName.getText()));
        assertEquals("Operator", ((TextView) main.findViewById(R.id.user_role)).getText().toString());
        // expectLibrary waits for exactly the second organisation's titles, so any title left from
        // the first makes it fail.
        Tabs.expectLibrary(device, main, Tabs.SOUTH_DEPOT);
    }
}
