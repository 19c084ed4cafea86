/*
 * Signs in as a stub user who belongs to more than one organisation. It checks that the
 * organisation dialog opens with no row chosen and Done hidden, then picks one. It expects the
 * home screen's library to be the one for that organisation.
 */
package com.lorlevik.frontline.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.ui.settings.Tabs;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: a user of several organisations chooses one at sign-in, and the app runs for it. */
@RunWith(RobolectricTestRunner.class)
public class OrganisationChoiceTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void chosenOrganisationIsTheOneTheAppRunsFor() {
        // The stub server is told which account the sign-in returns before the app starts.
        StubServer.setSignInUser("bob@frontline.test");
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // The test waits for the sign-in button to become enabled before tapping it.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();

        OrganisationDialog dialog = OrganisationDialog.waitFor(device);
        // With no organisation chosen, Done is INVISIBLE.
        assertEquals(View.INVISIBLE, dialog.done().getVisibility());
        assertFalse(dialog.isChecked("North Plant"));
        assertFalse(dialog.isChecked("South Depot"));
        dialog.choose("South Depot");

        MainActivity main = device.waitFor(MainActivity.class);
        // The dialog has closed by the time the main activity is up.
        assertFalse(dialog.isShowing());
        Tabs.expectLibrary(device, main, Tabs.SOUTH_DEPOT);
    }
}
