/*
 * Signs in as a user of two organisations and picks the first one. It then opens a link to a
 * procedure of the second organisation. Opening it from the found dialog asks to switch
 * organisation. Accepting the switch starts the player, and the signed-in organisation changes to
 * the procedure's one.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J26: a procedure of another of the user's organisations is opened after switching to it. */
@RunWith(RobolectricTestRunner.class)
public class OrganisationSwitchTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void openAsksToSwitchThenOpensInOtherOrganisation() {
        // Set before startApp so that the sign-in the app runs returns this user, who belongs to
        // two organisations.
        StubServer.setSignInUser("bob@frontline.test");
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        // The Sign in button is disabled until the login screen is ready, so clicking earlier
        // would do nothing.
        device.waitUntil(() -> login.findViewById(R.id.button).isEnabled());
        login.findViewById(R.id.button).performClick();
        // Only a dialog holding org_list counts as the organisation picker, since the latest
        // dialog may still be another one while the picker is on its way.
        device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.org_list) != null);
        Dialog organisations = ShadowDialog.getLatestDialog();
        RecyclerView list = organisations.findViewById(R.id.org_list);
        // The rows load after the dialog shows, and two rows means both of the user's
        // organisations are listed.
        device.waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.row_item).performClick();
        organisations.findViewById(R.id.org_done).performClick();
        device.waitFor(MainActivity.class);
        // The first row picked above becomes the signed-in organisation, org-north.
        assertEquals("org-north", UserInfoService.getInstance().getLoggedInUserOrgId());

        // The procedure belongs to org-south, not the organisation now signed in, which is what
        // leads to the switch question.
        String url = StubServer.experienceUrl("org-south", "winch-brake");
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("frontline://lorlevik.com/command/view-procedure?url=" + Uri.encode(url))));
        Dialog found = ShadowDialog.getLatestDialog();
        TextView name = found.findViewById(R.id.procedureNameTextView);
        // The procedure's name arrives after the dialog opens, so Open is only pressed once it is
        // loaded.
        device.waitUntil(() -> "Winch brake test".contentEquals(name.getText()));
        found.findViewById(R.id.open_button).performClick();
        // Settle lets the Open click finish so the switch question is the latest dialog.
        device.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This procedure belongs to South Depot. Switch to that organization to open it?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        device.waitFor(ProcedurePlayerActivity.class);
        // Reaching the player and the changed organisation together show that the switch happened
        // before the procedure opened.
        assertEquals("org-south", UserInfoService.getInstance().getLoggedInUserOrgId());
    }
}
