/*
 * Downloads the alarm panel procedure, taps the player's toolbar button and confirms the remove
 * dialog. Once the plain download icon is back, the helper must have no offline procedure for the
 * URL, the DAO no asset rows for project1, and the project1 folder must be gone.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Removing a downloaded procedure from the player toolbar deletes its files and rows. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void removeDeletesTheDownload() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Offline.download(device, main, "alarm panel check");
        // The folder is checked before removal, so its later absence shows the removal deleted it,
        // not that it was never written.
        assertTrue(Offline.project(main, 1).exists());

        // On an already downloaded procedure the toolbar button asks to remove it, as the dialog
        // title check confirms.
        Offline.tap(device, Offline.button(player));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.remove_downloaded_procedure), Offline.title(dialog));
        Offline.tap(device, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The icon returning to plain download is the signal that the removal is done, so the
        // checks below follow it.
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);

        assertEquals(null, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url));
        assertTrue(new OfflineProceduresDao().getProcedureAssets(url, "project1").isEmpty());
        assertFalse(Offline.project(main, 1).exists());
    }
}
