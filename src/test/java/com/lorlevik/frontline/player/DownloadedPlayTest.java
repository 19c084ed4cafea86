/*
 * Downloads a procedure from the player and stops the server. It then launches the downloaded copy
 * by its local launch path, as the Downloads tab does, and checks that the first step shows its
 * text and loads images from the saved files.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;
import static com.lorlevik.frontline.player.Player.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.vuforia.dpuc.R;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** J19: a procedure downloaded from the player plays from its files, with the server gone. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPlayTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void downloadedProcedurePlaysFromItsFiles() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        // the phone has room for the download
        ShadowStatFs.registerStats(main.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        // The frontline R is written out in full because the imported R is the vuforia.dpuc one,
        // which holds the player's exit and step ids.
        device.waitUntil(() -> Integer.valueOf(com.lorlevik.frontline.R.drawable.ic_toolbar_download)
                .equals(player.findViewById(com.lorlevik.frontline.R.id.downloadButton).getTag()));
        tap(device, player, com.lorlevik.frontline.R.id.downloadButton);
        device.waitUntil(() -> Integer.valueOf(com.lorlevik.frontline.R.drawable.ic_toolbar_download_done)
                .equals(player.findViewById(com.lorlevik.frontline.R.id.downloadButton).getTag()));
        tap(device, player, R.id.dp_exit_procedure_button);
        device.waitFor(MainActivity.class);
        // The server is stopped only after the player has exited, so the launch below can get
        // nothing from the network.
        StubServer.stop();

        // offline, as a row of the Downloads tab launches it
        String localUrl = OfflineProceduresHelper.getInstance(main).getOfflineExperiences().stream()
                .filter(item -> item.getExperienceUrl().equals(url)).findFirst().get().getProcedureLaunchUrlPath();
        // localUrl is the launch path of the Downloads entry with this experience URL; get()
        // throws NoSuchElementException if no such entry was stored.
        ProcedureService.launchProcedure(localUrl, "alarm panel check", AnalyticsService.ProcedureNavigationOrigin.Downloads, main, null);
        ProcedurePlayerActivity offline = device.waitFor(ProcedurePlayerActivity.class);
        device.waitUntil(() -> Player.shown(offline, R.id.hero_button));
        tap(device, offline, R.id.hero_button);
        // The first of three steps must show the description from the downloaded procedure.
        View step = Player.waitForStep(device, offline, "1 of 3");
        assertEquals("Unlock the cover with the panel key.", text(step, R.id.card_description));
        // Images can only load from the saved files, because the server is stopped.
        device.waitUntil(() -> !Player.loadedImages(Player.currentStep(offline)).isEmpty());
    }
}
