/*
 * Downloads a procedure, then reopens it from the Library three times: unchanged, after the server
 * marks it changed, and after Update. settledIcon reads the icon only once the button has a tag
 * and no tint, so each check sees the state the player found. The stored record and the
 * lastModifiedDate inside procedureFile show that Update rewrote the same project folder.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.player.Player;

import host.Device;
import server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J18: a downloaded procedure that the server has not changed shows as downloaded when the player
 * opens it again; once the server has changed it, it shows update available, and Update downloads
 * it again.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void unchangedShowsDownloadedChangedShowsUpdateAndUpdateDownloadsAgain() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);
        File procedureFile = new File(Offline.project(main, 1), "procedureFile");
        // The lastModifiedDate of the first download, kept to show later that procedureFile was
        // rewritten.
        String published = lastModifiedDate(procedureFile);

        player = Offline.reopen(device, main, player, "alarm panel check");
        assertEquals(R.drawable.ic_toolbar_download_done, Offline.settledIcon(device, player));

        // After markChanged the stored download no longer matches the server, so the next open
        // shows the refresh icon.
        StubServer.markChanged(url);
        player = Offline.reopen(device, main, player, "alarm panel check");
        assertEquals(R.drawable.ic_toolbar_download_refresh, Offline.settledIcon(device, player));

        Offline.tap(device, Offline.button(player));
        // Tapping the refresh icon opens a dialog whose updateButton starts the new download.
        Dialog options = ShadowDialog.getLatestDialog();
        Offline.tap(device, options.findViewById(R.id.updateButton));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);
        ProcedureExperienceItem item = OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url);
        assertEquals(ProcedureStatus.DOWNLOADED, item.getProcedureStatus());
        // Update reuses project1 rather than making a second folder.
        assertEquals("project1", item.getLocalDirectoryName());
        // The stored entity tag, quotes included, is the changed procedure's.
        assertEquals("\"alarm-panel-2\"", item.geteTag());
        assertNotEquals(published, lastModifiedDate(procedureFile));

        // Reopening after Update shows the done icon again, so the stored record now matches the
        // changed procedure.
        player = Offline.reopen(device, main, player, "alarm panel check");
        assertEquals(R.drawable.ic_toolbar_download_done, Offline.settledIcon(device, player));
    }

    /**
     * Reads procedureFile as UTF-8 JSON; a missing lastModifiedDate throws JSONException and fails
     * the test.
     */
    private static String lastModifiedDate(File procedureFile) throws Exception {
        return new JSONObject(new String(Offline.bytes(procedureFile), StandardCharsets.UTF_8)).getString("lastModifiedDate");
    }
}
