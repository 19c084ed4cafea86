/*
 * Drives the player's step media. The first test walks the four-step pump inspection from step 1
 * to step 3, checking that images load into zoomable PhotoViews on landscape cards, and that step
 * 3's video view gets a player while its placeholder is gone. The second withdraws the procedure
 * on the stub server after the overview has loaded, so step 1's media fails and a reload button
 * shows; resetting the server and tapping reload loads the images. Both poll the view tree through
 * Player helpers and Device.waitUntil.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.vuforia.dpuc.R;

import java.util.List;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: a step's images show in the zoomable view and its video in the video player's view; an image
 * that fails to load shows the error and Reload, which loads it once it is there again.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void imagesShowZoomableAndVideoInItsPlayer() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        tap(device, player, R.id.hero_button);
        Player.waitForStep(device, player, "1 of 4");
        // loadedImages counts only PhotoViews holding a BitmapDrawable, so a non-empty list means
        // at least one bitmap has arrived.
        device.waitUntil(() -> !Player.loadedImages(Player.currentStep(player)).isEmpty());
        // the carousel's cards are wider than high, as the media they show
        List<View> cards = Player.find(Player.currentStep(player), v -> v.getId() == R.id.procedure_card_media_cardview && v.isShown());
        assertFalse(cards.isEmpty());
        cards.forEach(card -> assertTrue(card.getWidth() > card.getHeight()));

        // Each step is confirmed before Next, so the walk reaches step 3 without a dialog in the
        // way.
        tap(device, Player.currentStep(player).findViewById(R.id.proc_ack_step_complete_button));
        tap(device, player, R.id.procedure_next_step_button);
        tap(device, Player.waitForStep(device, player, "2 of 4").findViewById(R.id.proc_pass_step_button));
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "3 of 4");
        // the video's placeholder goes once the player is ready to play it
        device.waitUntil(() -> !Player.find(Player.currentStep(player), v -> v instanceof PlayerView && v.isShown()
                && ((PlayerView) v).getPlayer() != null).isEmpty()
                && !Player.find(Player.currentStep(player), v -> v.getId() == R.id.placeholder && v.getVisibility() == View.GONE).isEmpty());
        // Checked after the video is ready, so the error view must not show on the video step.
        assertFalse(Player.shown(player, R.id.error_loading_media));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndReloadLoadsIt() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        // The overview is already loaded, so only the requests made after the start fail.
        StubServer.withdraw(StubServer.experienceUrl("org-north", "pump-inspection"));
        tap(device, player, R.id.hero_button);
        Player.waitForStep(device, player, "1 of 4");
        // Waits on the reload button itself, since that is what the test taps next.
        device.waitUntil(() -> !reloadButtons(player).isEmpty());
        assertTrue(Player.shown(player, R.id.error_loading_media));

        // Resetting brings the procedure back so the reload has something to fetch; get(0) is the
        // first shown reload button in tree order.
        StubServer.reset();
        tap(device, reloadButtons(player).get(0));
        device.waitUntil(() -> !Player.loadedImages(Player.currentStep(player)).isEmpty());
        assertFalse(Player.shown(player, R.id.error_loading_media));
    }

    /**
     * Only shown buttons count, so a hidden reload button in a card's layout does not end the
     * wait.
     */
    private static List<View> reloadButtons(ProcedurePlayerActivity player) {
        return Player.find(Player.currentStep(player), v -> v.getId() == R.id.procedure_card_reload_button && v.isShown());
    }
}
