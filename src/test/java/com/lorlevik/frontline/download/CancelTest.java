/*
 * Opens a procedure from the library and holds the stub server's media so the download stays in
 * progress. The toolbar button is tapped twice: once to start the download and once to bring up
 * the cancel dialog, which the test confirms. The test then waits until the helper no longer
 * reports an update for the URL and the plain download icon is back. It checks that no offline
 * procedure is recorded and that project1's folder does not exist.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.player.Player;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cancelling a running download from the player toolbar leaves nothing of it behind. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void cancelRemovesTheRunningDownload() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        // The plain download icon shows nothing is saved yet, so the next tap starts a download.
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        // Held media keeps the download from finishing, so the progress icon stays up long enough
        // for the second tap to reach a running download.
        StubServer.holdMedia(true);
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_progress);

        // While the download runs, the same button opens a cancel confirmation, as the title check
        // shows.
        Offline.tap(device, Offline.button(player));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cancel_download), Offline.title(dialog));
        Offline.tap(device, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The helper is waited on before the icon, so its cleanup has ended before files and rows
        // are checked.
        device.waitUntil(() -> !OfflineProceduresHelper.getInstance(main).isProcedureBeingUpdated(url));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);

        assertEquals(null, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url));
        assertFalse(Offline.project(main, 1).exists());
    }
}
