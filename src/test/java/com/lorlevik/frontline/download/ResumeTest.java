/*
 * Pauses a download by taking the network and server away while its media are held. It then signs
 * the user out and brings the network back, checking that nothing resumes until the same user
 * signs in again.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.LoginActivity;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * J17: a download paused by the lost network is not resumed while nobody is signed in, even with
 * the network back, and resumes and completes when its user signs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void pausedDownloadResumesWhenTheAppStartsSignedIn() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(main);
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "alarm panel check");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        // Holding media keeps the download in progress, so the network can be cut while it still
        // waits for its files.
        StubServer.holdMedia(true);
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_progress);
        // the phone loses its network while the download waits for its files
        device.setNetworkOn(false);
        // The network goes off before the server stops, so the requests fail while offline and the
        // download is paused as NETWORK_UNAVAILABLE rather than failed.
        StubServer.stop();
        // Waits for the helper to stop working on the procedure before its status is read.
        device.waitUntil(() -> !helper.isProcedureBeingUpdated(url));
        assertEquals(ProcedureStatus.NETWORK_UNAVAILABLE, helper.getOfflineProcedure(url).getProcedureStatus());

        Offline.tap(device, player.findViewById(com.lorlevik.vuforia.dpuc.R.id.dp_exit_procedure_button));
        device.waitFor(MainActivity.class);
        Offline.tap(device, main.findViewById(R.id.navigation_settings_menu));
        Offline.tap(device, main.findViewById(R.id.sign_out));
        // Confirms the sign-out dialog with its positive button.
        Offline.tap(device, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        LoginActivity login = device.waitFor(LoginActivity.class);

        StubServer.start();
        device.setNetworkOn(true);
        File project = Offline.project(main, 1);
        // With the network back but nobody signed in, lime-arrow.png is still absent at this
        // point.
        assertFalse(new File(project, "lime-arrow.png").exists());

        // The server is set to sign in the same user who started the download, and the button is
        // clicked only once it is enabled.
        StubServer.setSignInUser("alice@frontline.test");
        Button signIn = login.findViewById(R.id.button);
        device.waitUntil(signIn::isEnabled);
        signIn.performClick();
        device.waitFor(MainActivity.class);
        // The paused download completes after sign-in with no tap on the download button, and its
        // file matches the server's media.
        device.waitUntil(() -> helper.getOfflineProcedure(url).getProcedureStatus() == ProcedureStatus.DOWNLOADED);
        assertArrayEquals(Offline.media("lime-arrow.png"), Offline.bytes(new File(project, "lime-arrow.png")));
    }
}
