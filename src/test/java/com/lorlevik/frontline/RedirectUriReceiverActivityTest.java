/*
 * Opens procedure links on a signed-in home screen. A link with a url leaves MainActivity on top
 * and adds the found dialog fragment, which loads the procedure's name. A link without a url shows
 * an invalid-link alert, and dismissing it leaves the home screen with no found dialog.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J27: a procedure link opened while signed in shows the found dialog over the app; one without
 * an http(s) url says the link is not valid.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectUriReceiverActivityTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void linkWhileSignedInShowsFoundDialog() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "pump-inspection");
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/view-procedure?url=" + Uri.encode(url))));

        // The link shows its dialog over the existing home screen instead of putting another
        // activity on top.
        assertEquals(main, device.top());
        // The dialog is a fragment on the home screen's manager under the tag
        // procedureFoundFragment, the same tag the other tests look for.
        DialogFragment found = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment");
        TextView name = found.requireDialog().findViewById(R.id.procedureNameTextView);
        // The name is filled in after the procedure is fetched, so the test waits instead of
        // asserting at once.
        device.waitUntil(() -> "Pump inspection".contentEquals(name.getText()));
    }

    @Test
    public void linkWithoutUrlSaysNotValid() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // The command path is right but there is no url parameter at all, which is the invalid
        // case.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/view-procedure")));

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This link is not valid.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(main, device.top());
        // After the alert is dismissed, home is still on top and no found dialog was added behind
        // it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment"));
    }
}
