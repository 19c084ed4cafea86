/*
 * Checks that a procedure launched with no network shows the unavailable-network dialog and then
 * returns to MainActivity. The test signs in, then cuts connectivity three ways before launching:
 * Robolectric's connectivity shadow reports a disconnected Wi-Fi network, a connectivity broadcast
 * announces the loss, and the stub server stops. Pressing OK on the dialog must bring MainActivity
 * back.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.press;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J22: a procedure opened while the phone is offline says the network is unavailable and exits. */
@RunWith(RobolectricTestRunner.class)
public class LoadOfflineTest {

    private Device device;

    @Before
    public void setUp() {
        // Reset follows start so the test begins from the server's starting data.
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void offlineTheNetworkIsUnavailableAndThePlayerExits() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "pump-inspection");
        // the phone loses its network
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The shadow only changes what a query of the active network returns; the broadcast is
        // what tells registered receivers that connectivity changed.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // With the server stopped too, a request that does not check connectivity still fails.
        StubServer.stop();
        // Settle before the launch so the broadcast has been handled first.
        device.settle();

        // as a card of the Recents tab launches it
        ProcedureService.launchProcedure(url, "Pump inspection", AnalyticsService.ProcedureNavigationOrigin.Recents, main, -1, null, null, null);
        // press clicks the first shown text view reading OK in the dialog's tree.
        press(device, Player.waitForDialog(device,
                "The network is currently unavailable. Please check your connection and try again."), "OK");
        device.waitFor(MainActivity.class);
    }
}
