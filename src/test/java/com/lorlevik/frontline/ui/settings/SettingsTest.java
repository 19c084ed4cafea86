/*
 * Signs in a user of a single organisation, opens Settings, and checks the account fields, the
 * version line, that the custom tenant text is gone and the switch control hidden, then taps the
 * privacy policy and reads the intent Device recorded. The text helper is shared with
 * SettingsOfflineTest.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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

/**
 * J10: Settings shows the account and the app's version, and opens the privacy policy; a user of
 * one organisation is not asked to choose and is not offered a switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void settingsShowsTheAccountAndOpensThePrivacyPolicy() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // one organisation is taken without asking
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Tabs.open(device, main, R.id.navigation_settings_menu);

        assertEquals("Alice Andersen", text(main, R.id.user_name));
        assertEquals("Operator", text(main, R.id.user_role));
        assertEquals("North Plant", text(main, R.id.user_org_name));
        assertEquals("alice@frontline.test", text(main, R.id.user_email));
        assertEquals("Version 2.0.0.711", text(main, R.id.versionText));
        // GONE takes no layout space, while switch_org below is INVISIBLE and keeps its place;
        // each state is pinned separately.
        assertEquals(View.GONE, main.findViewById(R.id.customTenantTextView).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.switch_org).getVisibility());

        main.findViewById(R.id.privacy_policy).performClick();
        device.settle();
        // Device hands an https VIEW link to the browser, which fetches it; a page that ends on
        // the web, or whose host is unknown, leaves the intent as the newest entry of outside.
        Intent policy = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());
        // Only the scheme and the last path segment are checked, so host and the rest of the path
        // may change.
        assertEquals("privacy", policy.getData().getLastPathSegment());
    }

    /**
     * Casts without checking: an id that is not a TextView throws ClassCastException, one missing
     * from the current layout throws NullPointerException.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
