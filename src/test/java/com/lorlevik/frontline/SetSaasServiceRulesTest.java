/*
 * Shows two rules for the set-saas-service link. Reset, sent while signed out after a confirmed
 * change, brings back the shipped server and hides the custom tenant label, so sign-in goes
 * through as before. Once signed in, the same change link is refused with a request to sign out
 * first.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J28: reset brings back the shipped server, and the server cannot be changed while signed in. */
@RunWith(RobolectricTestRunner.class)
public class SetSaasServiceRulesTest {

    /**
     * The link carries host, clientId, tenantId and tenantName, the four values the app stores for
     * the next sign-in.
     */
    private static final String SET_LINK = "frontline://lorlevik.com/command/set-saas-service"
            + "?host=api.elsewhere.test&clientId=field-app&tenantId=field-tenant&tenantName=fieldtest";

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    private void open(String link) {
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void resetRestoresShippedServerAndChangeIsRefusedWhenSignedIn() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // Opened while signed out, the link asks for confirmation, and the next line accepts it.
        open(SET_LINK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // The bare reset query, sent from the https form of the link, needs no values and takes
        // effect without a confirmation dialog.
        open("https://view.vuforia.com/command/set-saas-service?reset");
        // The custom tenant label is gone, which shows the shipped server is back.
        assertEquals(View.GONE, login.findViewById(R.id.customTenantTextView).getVisibility());

        // the stand-in serves only the shipped server: the sign-in goes through
        Button signIn = login.findViewById(R.id.button);
        device.waitUntil(signIn::isEnabled);
        signIn.performClick();
        device.waitFor(MainActivity.class);

        // The same link that was accepted while signed out is now refused.
        open(SET_LINK);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Sign out before changing the server.", message.getText().toString());
    }
}
