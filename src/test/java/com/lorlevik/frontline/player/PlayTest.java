/*
 * Plays the four-step pump inspection end to end. It checks the overview's title, version, publish
 * date, step count and hero image, then starts, acknowledges step 1 and passes step 2, moves back
 * and forward, reaches step 4 where the green flag shows, and submits to the review. The review's
 * hero button opens the certificate, and its exit button must return to MainActivity. Every tap
 * goes through Player.tap, which fails on a hidden or disabled view and then settles the device.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;
import static com.lorlevik.frontline.player.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.vuforia.dpuc.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a procedure launched from the library plays from its overview to the certificate and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void playsFromOverviewThroughStepsToCertificateAndBack() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");

        assertEquals("Pump inspection", text(player.getWindow().getDecorView(), R.id.label_title));
        assertEquals("Version 3", text(player.getWindow().getDecorView(), R.id.label_version_name));
        // An exact string, so any change to the app's date formatting breaks this check.
        assertEquals("Published March 4, 2024 9:15 AM", text(player.getWindow().getDecorView(), R.id.label_publish_date));
        // Counts the adapter's items rather than laid-out rows, so all four steps count even when
        // few are on screen.
        assertEquals(4, ((RecyclerView) player.findViewById(R.id.stepRecyclerView)).getAdapter().getItemCount());
        // The hero image arrives after the overview shows, so wait until its drawable is set.
        device.waitUntil(() -> ((ImageView) player.findViewById(R.id.hero_image)).getDrawable() != null);

        tap(device, player, R.id.hero_button);
        View step = Player.waitForStep(device, player, "1 of 4");
        assertEquals("Close the inlet and outlet valves.", text(step, R.id.card_description));
        tap(device, step.findViewById(R.id.proc_ack_step_complete_button));
        tap(device, player, R.id.procedure_next_step_button);
        step = Player.waitForStep(device, player, "2 of 4");
        tap(device, step.findViewById(R.id.proc_pass_step_button));
        // Previous then Next checks the pager moves both ways; step 2 is already passed when it is
        // reached again.
        tap(device, player, R.id.procedure_previous_step_button);
        Player.waitForStep(device, player, "1 of 4");
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "2 of 4");
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "3 of 4");
        tap(device, player, R.id.procedure_next_step_button);
        step = Player.waitForStep(device, player, "4 of 4");
        // The green flag is expected on the last step before that step is acknowledged.
        assertTrue(Player.shown(player, R.id.right_side_green_flag_button));
        tap(device, step.findViewById(R.id.proc_ack_step_complete_button));
        tap(device, player, R.id.right_side_green_flag_button);

        // Once the flag is tapped the step list's label reads Submission review.
        device.waitUntil(() -> "Submission review".contentEquals(text(player.getWindow().getDecorView(), R.id.label_step_list)));
        // On the review, the hero button opens the certificate dialog, found by the procedure's
        // title.
        tap(device, player, R.id.hero_button);
        Dialog certificate = Player.waitForDialog(device, "Pump inspection");
        assertNotNull(certificate.findViewById(R.id.dp_completed_on));
        tap(device, certificate.findViewById(R.id.dp_exit_procedure_button));
        device.waitFor(MainActivity.class);
    }
}
