/*
 * Limits free storage before a download starts and checks the refusal: the error dialog, an ERROR
 * status, no media files in the project folder and a failed stop event.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.player.Player;

import host.Device;
import server.StubServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: with less free storage than the assets need, the download is refused with its message. */
@RunWith(RobolectricTestRunner.class)
public class StorageRefusalTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void tooLittleStorageRefusesTheDownload() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // one 4 KiB block free; the assets need about 9 KiB
        Offline.freeBlocks(main, 1);
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        Offline.tap(device, Offline.button(player));
        // The refresh icon is the same one a download with a failed asset ends on.
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_refresh);

        // Searches every dialog shown rather than only the latest one.
        device.waitUntil(() -> Offline.shownMessages().contains(main.getString(R.string.insufficient_storage_space_to_download_this_procedure)));
        assertEquals(ProcedureStatus.ERROR, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url).getProcedureStatus());
        // None of the five media names has a file in project1, so the check for space comes before
        // any asset file is written.
        for (String media : new String[]{"orange-square.png", "brown-pentagon.png", "clip.mp4", "clip-poster.png", "lime-arrow.png"}) {
            assertFalse(media, new File(Offline.project(main, 1), media).exists());
        }
        // The first stopDownloadingProcedure event carries the quoted word fail.
        assertTrue(Offline.sentEvents("stopDownloadingProcedure").get(0).toString().contains("\"fail\""));
    }
}
