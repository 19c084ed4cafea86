package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.press;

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

/**
 * J22: a procedure that fails to load shows why and the player exits back to the app: a procedure
 * taken off the server is not found; one of an organisation the user is not in is not authorised.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadFailureTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void aWithdrawnProcedureIsNotFoundAndThePlayerExits() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        main.findViewById(com.lorlevik.frontline.R.id.navigation_library_menu).performClick();
        device.waitUntil(() -> Player.libraryRow(main, "Pump inspection") != null);
        StubServer.withdraw(StubServer.experienceUrl("org-north", "pump-inspection"));
        Player.tap(device, Player.libraryRow(main, "Pump inspection"));

        press(device, Player.waitForDialog(device, "Procedure not found."), "OK");
        device.waitFor(MainActivity.class);
    }

    @Test
    public void aProcedureOfAnotherOrganisationIsNotAuthorised() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // as an opened link launches it
        ProcedureService.launchProcedure(StubServer.experienceUrl("org-south", "winch-brake"), "Winch brake test",
                AnalyticsService.ProcedureNavigationOrigin.DeepLink, main);

        press(device, Player.waitForDialog(device, "You are not authorized to view this procedure."), "OK");
        device.waitFor(MainActivity.class);
    }
}
