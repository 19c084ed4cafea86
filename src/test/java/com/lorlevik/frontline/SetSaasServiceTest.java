/*
 * Opens a set-saas-service link while signed out and confirms it. The login screen then shows the
 * new tenant name, and the next Sign in sends the browser to an authorize page built from that
 * link's tenant name, tenant id and client id.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

/** J28: once confirmed, a set-saas-service link's client and tenant are what the next sign-in asks for. */
@RunWith(RobolectricTestRunner.class)
public class SetSaasServiceTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void nextSignInUsesNewClientAndTenant() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/set-saas-service"
                + "?host=api.elsewhere.test&clientId=field-app&tenantId=field-tenant&tenantName=fieldtest")));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names only the host from the link, and the tenant and client are not
        // shown.
        assertEquals("Use the server api.elsewhere.test from the next sign-in?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // After confirming, the login screen shows the tenantName value, fieldtest.
        assertEquals("fieldtest", ((TextView) login.findViewById(R.id.customTenantTextView)).getText().toString());

        // the new tenant's sign-in page is not served here: it stays open in the browser
        device.completeBrowserPages = false;
        Button signIn = login.findViewById(R.id.button);
        device.waitUntil(signIn::isEnabled);
        signIn.performClick();
        // Waits until any https intent has gone out, which is the browser page the sign-in opened.
        device.waitUntil(() -> device.outside.stream().anyMatch(intent -> intent.getData() != null && "https".equals(intent.getData().getScheme())));
        Uri page = device.outside.get(device.outside.size() - 1).getData();
        // The host is the tenantName followed by a fixed domain, so fieldtest becomes
        // fieldtest.b2clogin.com.
        assertEquals("fieldtest.b2clogin.com", page.getHost());
        // The path carries the tenantId (field-tenant) and the client_id query carries the
        // clientId (field-app), both taken from the link.
        assertEquals("/tfp/field-tenant/B2C_1_signin/oauth2/v2.0/authorize", page.getPath());
        assertEquals("field-app", page.getQueryParameter("client_id"));
    }
}
