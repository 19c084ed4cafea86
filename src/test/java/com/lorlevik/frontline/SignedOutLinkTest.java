/*
 * Opens a view-experience link while signed out. A sign-in dialog appears, and accepting it leaves
 * LoginActivity on top. After signing in, the home screen shows the found dialog for the link that
 * was kept, with the procedure's name.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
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

/** J27: a procedure link opened while signed out is kept and shown once the user has signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignedOutLinkTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void linkIsShownAfterSignIn() {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        String url = StubServer.experienceUrl("org-north", "conveyor-belt");
        // The view-experience command is accepted like view-procedure, and here it comes in while
        // nobody is signed in.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.vuforia.com/command/view-experience?url=" + Uri.encode(url))));
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign in to view this procedure.", ((TextView) signIn.findViewById(android.R.id.message)).getText().toString());
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // Accepting the dialog keeps the existing login screen on top rather than starting a new
        // one.
        assertEquals(login, device.top());

        Button button = login.findViewById(R.id.button);
        device.waitUntil(button::isEnabled);
        button.performClick();
        MainActivity main = device.waitFor(MainActivity.class);
        // The link given before sign-in is shown once home opens, without being opened again.
        DialogFragment found = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment");
        TextView name = found.requireDialog().findViewById(R.id.procedureNameTextView);
        device.waitUntil(() -> "#2 Conveyor belt".contentEquals(name.getText()));
    }
}
