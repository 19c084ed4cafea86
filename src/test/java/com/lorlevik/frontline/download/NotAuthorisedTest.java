/*
 * Checks that a download the server refuses for lack of authorisation leaves no offline record,
 * shows two dialogs in turn and logs a failed start event.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * J16: a download the server no longer lets the user have (the sign-in ended on the server) is
 * refused with its message, and the player says the procedure is unavailable.
 */
@RunWith(RobolectricTestRunner.class)
public class NotAuthorisedTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void notAuthorisedRefusesTheDownload() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        // Tokens are revoked only after the player has opened, so the procedure loads and only the
        // download request is refused.
        StubServer.revokeTokens();
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_delete);

        // The refusal dialog is looked for among every dialog shown, because the unavailable
        // notice checked next comes after it and is the latest dialog.
        device.waitUntil(() -> Offline.shownMessages().contains(main.getString(R.string.you_are_not_authorized_to_download_this_procedure)));
        assertEquals(main.getString(R.string.this_procedure_is_no_longer_available_for_viewing_and_will_be_removed), Offline.lastMessage(device));
        // The refused procedure's record is removed, so the lookup returns null.
        assertEquals(null, OfflineProceduresHelper.getInstance(main).getOfflineProcedure(url));
        // Matches the quoted word fail anywhere in the first start event's JSON text.
        assertTrue(Offline.sentEvents("startDownloadingProcedure").get(0).toString().contains("\"fail\""));
    }
}
