/*
 * Checks that opening Settings with the network off brings up an alert with the
 * unavailable-network message while the account fields keep the values loaded earlier. The test
 * visits Settings online, leaves for another tab, cuts the network through Device.setNetworkOn,
 * which broadcasts the change and settles, then returns to Settings.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10: Settings shown offline says the network is unavailable and keeps its values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsOfflineTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void offlineSettingsShowsAnErrorAndKeepsItsValues() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // This online visit is what fills the account fields; without it there would be no values
        // to keep.
        Tabs.open(device, main, R.id.navigation_settings_menu);
        Tabs.open(device, main, R.id.navigation_my_procedures_menu);
        device.setNetworkOn(false);
        // No dialog has been shown yet, so the latest dialog read below can only come from the
        // offline visit.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Tabs.open(device, main, R.id.navigation_settings_menu);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message sits in the platform alert's own message view, so it is found by
        // android.R.id.message.
        assertEquals(main.getString(R.string.network_currently_unavailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Alice Andersen", SettingsTest.text(main, R.id.user_name));
        assertEquals("Operator", SettingsTest.text(main, R.id.user_role));
        assertEquals("North Plant", SettingsTest.text(main, R.id.user_org_name));
        assertEquals("alice@frontline.test", SettingsTest.text(main, R.id.user_email));
    }
}
