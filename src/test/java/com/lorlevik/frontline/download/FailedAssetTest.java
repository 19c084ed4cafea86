/*
 * Drives one procedure's download through an asset the server cannot send, and then through a
 * retry. The test swaps one asset name on StubServer and taps the player's download button. It
 * waits on the icon held in the button's tag, then checks the dialog message, the stored procedure
 * status, each asset's status and the bytes of a saved file. Once the asset is restored, choosing
 * Update must bring every asset to DOWNLOADED.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.AssetStatus;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureAsset;
import com.lorlevik.frontline.player.Player;

import host.Device;
import server.StubServer;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A download with an asset the server fails to send: the other assets are saved, the download
 * ends in error with its message, and a retry once the server sends it again completes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedAssetTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void failedAssetEndsInErrorAndRetryCompletes() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        // From here the procedure names lost.png where lime-arrow.png was, as the first asset map
        // shows, so only that asset fails while the other four download.
        StubServer.changeAsset(url, "lime-arrow.png", "lost.png");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        Offline.tap(device, Offline.button(player));
        // The refresh icon is what the button ends on once the download has finished in error.
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_refresh);

        assertEquals(main.getString(R.string.unable_to_complete_download), Offline.lastMessage(device));
        assertEquals(ProcedureStatus.ERROR, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url).getProcedureStatus());
        // The TreeMap built by assets keeps names sorted, so this string is compared in a fixed
        // order.
        assertEquals("{brown-pentagon.png=DOWNLOADED, clip-poster.png=DOWNLOADED, clip.mp4=DOWNLOADED, "
                + "lost.png=ERROR, orange-square.png=DOWNLOADED}", assets(url).toString());
        // A saved asset matches the server's media byte for byte, so the failed asset did not undo
        // the others.
        assertArrayEquals(Offline.media("brown-pentagon.png"), Offline.bytes(new File(Offline.project(main, 1), "brown-pentagon.png")));
        // The first stopDownloadingProcedure event logged reports result fail.
        assertEquals("fail", Offline.sentEvents("stopDownloadingProcedure").get(0).getJSONObject("event").getString("result"));

        // Restoring the asset name and tapping Update retries the download into the same folder,
        // project1, checked below.
        StubServer.changeAsset(url, "lost.png", "lime-arrow.png");
        Offline.update(device, player);
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);
        assertEquals(ProcedureStatus.DOWNLOADED, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url).getProcedureStatus());
        assertEquals("{brown-pentagon.png=DOWNLOADED, clip-poster.png=DOWNLOADED, clip.mp4=DOWNLOADED, "
                + "lime-arrow.png=DOWNLOADED, orange-square.png=DOWNLOADED}", assets(url).toString());
        assertArrayEquals(Offline.media("lime-arrow.png"), Offline.bytes(new File(Offline.project(main, 1), "lime-arrow.png")));
    }

    /**
     * Maps each stored asset of project1 to its status, keyed by local file path. The merge
     * function keeps the first status when two assets share a path instead of throwing, and
     * TreeMap sorts the keys alphabetically.
     */
    private static Map<String, AssetStatus> assets(String url) {
        return new OfflineProceduresDao().getProcedureAssets(url, "project1").stream()
                .collect(Collectors.toMap(ProcedureAsset::getLocalFilePath, ProcedureAsset::getAssetStatus, (a, b) -> a, TreeMap::new));
    }
}
