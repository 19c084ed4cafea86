/*
 * Covers the dialog shown for a procedure link while signed in: it loads the title and thumbnail,
 * hides the spinner once the image is in, and its Open button starts ProcedurePlayerActivity on
 * the experience url. On a tablet, turning the screen recreates the activity, and the dialog is no
 * longer there afterwards.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J26: the found dialog shows the procedure's title and thumbnail, and Open starts the player. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureFoundDialogTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void showsTitleAndThumbnailAndOpenStartsPlayer() {
        SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        // An https link with the same command path is handled like the app's own scheme.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.vuforia.com/command/view-procedure?url=" + Uri.encode(url))));

        Dialog found = ShadowDialog.getLatestDialog();
        TextView name = found.findViewById(R.id.procedureNameTextView);
        ImageView thumbnail = found.findViewById(R.id.thumbnail_image);
        // The thumbnail becoming visible is the sign that the image has loaded, and the checks
        // below depend on it.
        device.waitUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
        assertEquals("alarm panel check", name.getText().toString());
        // A bitmap wider than zero shows that a real image was decoded rather than an empty
        // drawable being set.
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals(View.GONE, found.findViewById(R.id.imageProgressSpinnerLayout).getVisibility());

        found.findViewById(R.id.open_button).performClick();
        ProcedurePlayerActivity player = device.waitFor(ProcedurePlayerActivity.class);
        // The player's data is the experience url followed by a fragment. Only the "#" is checked,
        // not what comes after it.
        assertTrue(player.getIntent().getDataString().startsWith(url + "#"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void turningATabletClosesTheDialogItCannotRestore() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.vuforia.com/command/view-procedure?url=" + Uri.encode(url))));
        // Settle first so the dialog fragment is added before the activity is recreated.
        device.settle();

        RuntimeEnvironment.setQualifiers("+land");
        main.recreate();
        device.settle();

        main = (MainActivity) device.top();
        // After recreation no fragment remains under the found dialog's tag, so the dialog is
        // closed, not restored.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("procedureFoundFragment"));
    }
}
