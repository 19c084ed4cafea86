package com.lorlevik.frontline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ImageButton;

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

/**
 * J33 (and J16's offline refusal, J17's resume when the network comes back): offline, the download
 * button says the user must be online; a download whose requests fail once the phone has gone
 * offline is paused rather than failed, and it resumes and completes when the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSwitchTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void offlineRefusesAndPausesOnlineResumes() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(main);
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);

        device.setNetworkOn(false);
        Offline.tap(device, Offline.button(player));
        assertEquals(main.getString(R.string.you_must_be_online_to_download_a_procedure), Offline.lastMessage(device));
        assertNull(helper.getOfflineProcedure(url));

        device.setNetworkOn(true);
        StubServer.holdMedia(true);
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_progress);
        // the phone loses its network while the download waits for its files
        device.setNetworkOn(false);
        StubServer.stop();
        device.waitUntil(() -> !helper.isProcedureBeingUpdated(url));
        assertEquals(ProcedureStatus.NETWORK_UNAVAILABLE, helper.getOfflineProcedure(url).getProcedureStatus());
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_progress);
        device.waitUntil(() -> ((ImageButton) Offline.button(player)).getImageTintList() != null);

        StubServer.start();
        device.setNetworkOn(true);
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);
        assertEquals(ProcedureStatus.DOWNLOADED, helper.getOfflineProcedure(url).getProcedureStatus());
        assertArrayEquals(Offline.media("lime-arrow.png"), Offline.bytes(new File(Offline.project(main, 1), "lime-arrow.png")));
    }
}
