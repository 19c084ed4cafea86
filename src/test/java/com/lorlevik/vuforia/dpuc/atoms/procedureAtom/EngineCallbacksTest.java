package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import static com.lorlevik.frontline.player.Player.press;
import static com.lorlevik.frontline.player.Player.tap;
import static com.lorlevik.frontline.player.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.player.Player;
import com.lorlevik.vuforia.dpuc.R;

import host.Device;
import host.Engine;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J24: the shown player tells the engine its 3D safe area; what the engine reports to the procedure
 * atom, called here as the engine would once it tracks (which the stand-in never does): tracking
 * lost shows the reticle, tracking found says so and hides it; a refused camera asks to open the
 * app's settings and leaves the procedure.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void safeAreaTrackingStatusAndRefusedCamera() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        tap(device, player, R.id.hero_button);
        Player.waitForStep(device, player, "1 of 4");
        device.waitUntil(() -> ShadowLog.getLogsForTag("Engine").stream().anyMatch(item ->
                item.msg.startsWith("Logged: ProcedureAtomBridge.Update3DUISafeArea {\"CenterXOffsetRatio\"")));
        ProcedureAtomAndroidUX atom = Engine.procedureAtom();

        atom.onUpdateTrackingStatus("pump", false);
        device.settle();
        assertTrue(Player.shown(player, R.id.reticle_layout));
        atom.onUpdateTrackingStatus("pump", true);
        device.settle();
        assertEquals("Object found", text(player.getWindow().getDecorView(), R.id.procedure_panel_toast_message));
        assertFalse(Player.shown(player, R.id.reticle_layout));

        atom.onCameraPermissionDenied();
        press(device, Player.waitForDialog(device, "Camera required"), "Settings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, device.outside.get(device.outside.size() - 1).getAction());
        device.waitFor(MainActivity.class);
    }
}
