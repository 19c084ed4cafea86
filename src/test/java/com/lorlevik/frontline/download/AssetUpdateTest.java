/*
 * Downloads the alarm panel procedure, has the stub server swap one of its assets for another,
 * reopens the player and expects the refresh icon. Tapping update must end at the done icon. The
 * kept file's modification time is pinned to a fixed past value before the update, so an unchanged
 * time afterwards shows it was not written again. The removed file must be gone, the new file must
 * match the server's media bytes, and the asset rows must list five files, all DOWNLOADED.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.AssetStatus;
import com.lorlevik.frontline.core.download.ProcedureAsset;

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
 * An update of a downloaded procedure whose server copy has one file in place of another: the
 * assets it still has stay on the phone without being fetched again, the one it no longer has is
 * removed, and the new one is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetUpdateTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void updateKeepsRemovesAndAddsAssets() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Offline.download(device, main, "alarm panel check");
        // Index 1 is project1, the folder of the first procedure downloaded in this test.
        File project = Offline.project(main, 1);
        File kept = new File(project, "brown-pentagon.png");
        // 1_000_000_000_000 ms since the epoch lies well before the test runs, so any rewrite
        // would move the time to now.
        long keptSince = 1_000_000_000_000L;
        kept.setLastModified(keptSince);

        // In the server copy lime-arrow.png is replaced by pink-ring.png; every other asset stays
        // the same.
        StubServer.changeAsset(url, "lime-arrow.png", "pink-ring.png");
        player = Offline.reopen(device, main, player, "alarm panel check");
        // The refresh icon shows that the reopened player noticed the server copy no longer
        // matches the download.
        assertEquals(R.drawable.ic_toolbar_download_refresh, Offline.settledIcon(device, player));
        Offline.update(device, player);
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);

        assertEquals(keptSince, kept.lastModified());
        assertFalse(new File(project, "lime-arrow.png").exists());
        assertArrayEquals(Offline.media("pink-ring.png"), Offline.bytes(new File(project, "pink-ring.png")));
        // Maps each row's local path to its status; duplicates keep the first row, and the TreeMap
        // sorts by path so toString gives a fixed order.
        Map<String, AssetStatus> assets = new OfflineProceduresDao().getProcedureAssets(url, "project1").stream()
                .collect(Collectors.toMap(ProcedureAsset::getLocalFilePath, ProcedureAsset::getAssetStatus, (a, b) -> a, TreeMap::new));
        // The four unchanged assets plus pink-ring.png; lime-arrow.png has no row left.
        assertEquals("{brown-pentagon.png=DOWNLOADED, clip-poster.png=DOWNLOADED, clip.mp4=DOWNLOADED, "
                + "orange-square.png=DOWNLOADED, pink-ring.png=DOWNLOADED}", assets.toString());
    }
}
