/*
 * Exercises recording the three-step winch brake test of the south organisation, whose user picks
 * South Depot at sign-in. setUp opens the procedure's overview for each test; a test then starts
 * either a recording, through the serial ID dialog, or a preview. Server state is read back with
 * Player.serverEntry, which fetches the organisation's lastvisited list using the app's request
 * headers. The remaining tests cover the dialogs that guard moving past an unconfirmed step, an
 * empty serial ID, and completing with unconfirmed steps.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.press;
import static com.lorlevik.frontline.player.Player.tap;
import static com.lorlevik.frontline.player.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.vuforia.dpuc.R;

import host.Device;
import server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J21: a recorded session takes a serial number and the steps' acknowledgements, and is submitted
 * from the submission review; then the rules: preview records nothing, an unconfirmed step asks
 * before moving on, an empty serial number asks to confirm, an incomplete submission asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Used both to find the library row and to find the certificate dialog by its title.
     */
    private static final String WINCH = "Winch brake test";

    private Device device;
    private String url;
    /**
     * Set by setUp, so every test begins on this procedure's overview.
     */
    private ProcedurePlayerActivity player;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
        url = StubServer.experienceUrl("org-south", "winch-brake");
        // Player.start chooses the organisation only when sign-in asks for one.
        MainActivity main = Player.start(device, "bob@frontline.test", "South Depot");
        player = Player.openFromLibrary(device, main, WINCH);
    }

    @Test
    public void recordsSerialNumberAndAcknowledgementsThenSubmits() throws Exception {
        tap(device, player, R.id.hero_button);
        Dialog serial = Player.waitForDialog(device, "Add serial ID");
        ((EditText) serial.findViewById(R.id.dp_serial_id)).setText("wb-7");
        tap(device, serial.findViewById(R.id.dp_continue_button));

        View step = Player.waitForStep(device, player, "1 of 3");
        // Entered as wb-7 and shown as WB-7, so the header shows the serial upper-cased.
        assertEquals("WB-7", text(player.getWindow().getDecorView(), R.id.serial_number));
        tap(device, step.findViewById(R.id.proc_ack_step_complete_button));
        tap(device, player, R.id.procedure_next_step_button);
        // Step 2 is failed rather than passed, and Next still moves on without a prompt.
        tap(device, Player.waitForStep(device, player, "2 of 3").findViewById(R.id.proc_fail_step_button));
        tap(device, player, R.id.procedure_next_step_button);
        tap(device, Player.waitForStep(device, player, "3 of 3").findViewById(R.id.proc_ack_step_complete_button));
        // Read before submitting: recentstep 2 is the zero-based index of "3 of 3", and a session
        // id must already be set.
        JSONObject recent = Player.serverEntry(device, "org-south", "lastvisited", url);
        assertEquals(2, recent.getInt("recentstep"));
        assertFalse(recent.isNull("sessionid"));

        tap(device, player, R.id.right_side_green_flag_button);
        device.waitUntil(() -> "Submission review".contentEquals(text(player.getWindow().getDecorView(), R.id.label_step_list)));
        tap(device, player, R.id.hero_button);
        Dialog certificate = Player.waitForDialog(device, WINCH);
        // The certificate repeats the upper-cased serial.
        assertEquals("Serial ID: WB-7", text(certificate.getWindow().getDecorView(), R.id.dp_serial_number));
    }

    @Test
    public void previewAsksFirstAndRecordsNothing() throws Exception {
        // Preview first warns that nothing will be saved; Continue accepts.
        tap(device, player, R.id.preview_proc_button);
        press(device, Player.waitForDialog(device, "You will not be saving any data."), "Continue");
        View step = Player.waitForStep(device, player, "1 of 3");
        assertTrue(Player.shown(player, R.id.preview_mode_indicator));
        // In preview the acknowledge button is disabled, yet Next moves on without asking.
        assertFalse(step.findViewById(R.id.proc_ack_step_complete_button).isEnabled());
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "2 of 3");

        // recentstep is still -1 after reaching step 2, so preview left no progress on the server.
        assertEquals(-1, Player.serverEntry(device, "org-south", "lastvisited", url).getInt("recentstep"));
        // No Engine log line turns preview mode off during the run.
        assertFalse(ShadowLog.getLogsForTag("Engine").stream().anyMatch(item -> item.msg.equals("SetPreviewMode false")));
    }

    @Test
    public void movingPastAnUnconfirmedStepAsksFirst() {
        // Step 1 is left unconfirmed, so the first Next brings up the unconfirmed-step dialog.
        startRecording("wb-8");

        tap(device, player, R.id.procedure_next_step_button);
        // Cancel keeps the player on step 1; the second try proceeds to step 2.
        press(device, Player.waitForDialog(device, "This step is not confirmed."), "Cancel");
        Player.waitForStep(device, player, "1 of 3");
        tap(device, player, R.id.procedure_next_step_button);
        press(device, Player.waitForDialog(device, "This step is not confirmed."), "Proceed");
        Player.waitForStep(device, player, "2 of 3");
    }

    @Test
    public void anEmptySerialNumberAsksToConfirm() {
        tap(device, player, R.id.hero_button);
        // Continue with the serial field left empty leads to the confirmation dialog.
        tap(device, Player.waitForDialog(device, "Add serial ID").findViewById(R.id.dp_continue_button));
        press(device, Player.waitForDialog(device, "No serial ID was entered. Proceed without one?"), "Proceed");

        Player.waitForStep(device, player, "1 of 3");
        // With no serial, the header shows fixed text in its place.
        assertEquals("No serial ID provided", text(player.getWindow().getDecorView(), R.id.serial_number));
    }

    @Test
    public void submittingWithUnacknowledgedStepsAsksThenCompletes() {
        startRecording("wb-9");
        // No step is confirmed, so each Next and the final flag ask first; every prompt is
        // answered Proceed.
        tap(device, player, R.id.procedure_next_step_button);
        press(device, Player.waitForDialog(device, "This step is not confirmed."), "Proceed");
        Player.waitForStep(device, player, "2 of 3");
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "3 of 3");
        tap(device, player, R.id.right_side_green_flag_button);
        press(device, Player.waitForDialog(device, "This step is not confirmed."), "Proceed");
        device.waitUntil(() -> "Submission review".contentEquals(text(player.getWindow().getDecorView(), R.id.label_step_list)));

        tap(device, player, R.id.hero_button);
        // Completing from the review asks once more because steps remain unconfirmed.
        press(device, Player.waitForDialog(device, "Some steps are not confirmed. Complete the procedure anyway?"), "Complete");
        Dialog certificate = Player.waitForDialog(device, WINCH);
        // Only the prefix is fixed text, so only it is checked.
        assertTrue(text(certificate.getWindow().getDecorView(), R.id.dp_completed_on).startsWith("Completed on "));
    }

    /**
     * Starts a recording with this serial and waits for step 1, leaving step 1 unconfirmed.
     */
    private void startRecording(String serialNumber) {
        tap(device, player, R.id.hero_button);
        Dialog serial = Player.waitForDialog(device, "Add serial ID");
        ((EditText) serial.findViewById(R.id.dp_serial_id)).setText(serialNumber);
        tap(device, serial.findViewById(R.id.dp_continue_button));
        Player.waitForStep(device, player, "1 of 3");
    }
}
