package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.vuforia.dpuc.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a step's images show in the zoomable view and its video in the video player's view. */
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
        MainActivity main = Player.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        tap(device, player, R.id.hero_button);
        Player.waitForStep(device, player, "1 of 4");
        device.waitUntil(() -> !Player.loadedImages(Player.currentStep(player)).isEmpty());

        Player.currentStep(player).findViewById(R.id.proc_ack_step_complete_button).performClick();
        tap(device, player, R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "2 of 4").findViewById(R.id.proc_pass_step_button).performClick();
        tap(device, player, R.id.procedure_next_step_button);
        View step = Player.waitForStep(device, player, "3 of 4");
        device.waitUntil(() -> !Player.find(Player.currentStep(player),
                v -> v instanceof PlayerView && v.isShown() && ((PlayerView) v).getPlayer() != null).isEmpty());
        assertFalse(Player.shown(player, R.id.error_loading_media));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndReloadLoadsIt() {
        MainActivity main = Player.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        StubServer.withdraw(StubServer.experienceUrl("org-north", "pump-inspection"));
        tap(device, player, R.id.hero_button);
        View step = Player.waitForStep(device, player, "1 of 4");
        device.waitUntil(() -> Player.find(Player.currentStep(player), v -> v.getId() == R.id.procedure_card_reload_button && v.isShown()).size() > 0);

        StubServer.reset();
        Player.find(Player.currentStep(player), v -> v.getId() == R.id.procedure_card_reload_button && v.isShown()).get(0).performClick();
        device.waitUntil(() -> !Player.loadedImages(Player.currentStep(player)).isEmpty());
        assertFalse(Player.shown(player, R.id.error_loading_media));
    }
}
