/*
 * Checks the download button's icon across three openings of the alarm panel check. The first
 * shows the download icon and, after a tap, the done icon; a reopening still shows done; after the
 * stub server marks the procedure changed, a third opening shows the refresh icon. The icon is
 * read from the button's tag, compared with the drawable resource id. Each visit leaves through
 * the exit button and reopens from the library through the MainActivity that comes back.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J23: the player toolbar's download button downloads the procedure and, on later visits, shows
 * the copy as downloaded until the server changes the procedure, then as an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarDownloadTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void aDownloadShowsAsDownloadedUntilTheServerChangesIt() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // the phone has room for the download
        ShadowStatFs.registerStats(main.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        // Before any download, the plain download icon shows.
        waitForDownloadIcon(player, R.drawable.ic_toolbar_download);
        tap(device, player, R.id.downloadButton);
        waitForDownloadIcon(player, R.drawable.ic_toolbar_download_done);
        // Exiting returns to MainActivity, which the next openFromLibrary waits for and uses.
        tap(device, player, com.lorlevik.vuforia.dpuc.R.id.dp_exit_procedure_button);

        player = Player.openFromLibrary(device, device.waitFor(MainActivity.class), "alarm panel check");
        waitForDownloadIcon(player, R.drawable.ic_toolbar_download_done);
        tap(device, player, com.lorlevik.vuforia.dpuc.R.id.dp_exit_procedure_button);

        // Only this server-side change moves the icon from done to refresh.
        StubServer.markChanged(StubServer.experienceUrl("org-north", "alarm-panel"));
        player = Player.openFromLibrary(device, device.waitFor(MainActivity.class), "alarm panel check");
        waitForDownloadIcon(player, R.drawable.ic_toolbar_download_refresh);
    }

    /**
     * Integer.valueOf boxes the id so equals can compare it with the tag, which may still be null.
     */
    private void waitForDownloadIcon(ProcedurePlayerActivity player, int icon) {
        device.waitUntil(() -> Integer.valueOf(icon).equals(player.findViewById(R.id.downloadButton).getTag()));
    }
}
