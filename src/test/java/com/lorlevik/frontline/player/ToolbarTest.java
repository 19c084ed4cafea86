/*
 * Walks the pump inspection's toolbar and overview actions in one test. The favourite button
 * toggles the server's bookmark, each state confirmed both by the button's tag icon and by reading
 * the bookmarks list with Player.serverEntry. Moving to step 2 must update recentstep in the
 * lastvisited entry. The overview's eyewear dialog must show a QR code of the procedure's link,
 * decoded here with ZXing, while screen brightness is raised to 255, and closing it must restore
 * the 90 set beforehand.
 */
package com.lorlevik.frontline.player;

import static com.lorlevik.frontline.player.Player.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;

import host.Device;
import server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: the player's toolbar: the favourite button adds and removes the server's bookmark, the
 * recent entry follows the step, and send to eyewear shows the procedure's link as a QR code at
 * full brightness, restored when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void favouriteRecentsAndSendToEyewear() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "pump-inspection");
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");

        View favourite = player.findViewById(R.id.favouriteButton);
        // The button must be enabled as well, or Player.tap would reject it.
        device.waitUntil(() -> favourite.isEnabled() && Integer.valueOf(R.drawable.ic_bookmark).equals(favourite.getTag()));
        tap(device, favourite);
        device.waitUntil(() -> favourite.isEnabled() && Integer.valueOf(R.drawable.ic_bookmark_on).equals(favourite.getTag()));
        // The bookmark is checked on the server, not only in the icon.
        assertNotNull(Player.serverEntry(device, "org-north", "bookmarks", url));
        tap(device, favourite);
        device.waitUntil(() -> favourite.isEnabled() && Integer.valueOf(R.drawable.ic_bookmark).equals(favourite.getTag()));
        assertNull(Player.serverEntry(device, "org-north", "bookmarks", url));

        tap(device, player, com.lorlevik.vuforia.dpuc.R.id.hero_button);
        tap(device, Player.waitForStep(device, player, "1 of 4").findViewById(com.lorlevik.vuforia.dpuc.R.id.proc_ack_step_complete_button));
        tap(device, player, com.lorlevik.vuforia.dpuc.R.id.procedure_next_step_button);
        Player.waitForStep(device, player, "2 of 4");
        // recentstep is zero-based, so "2 of 4" is 1; polled until the server has it.
        device.waitUntil(() -> recentStep(url) == 1);

        tap(device, player, com.lorlevik.vuforia.dpuc.R.id.procedure_back_to_overview_button);
        // A known brightness of 90 is set before opening, so the later check can tell it was
        // restored.
        Settings.System.putInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        Dialog overview = Player.waitForDialog(device, "Pump inspection");
        tap(device, overview.findViewById(R.id.eyewearButton));
        // The eyewear dialog is found by its step count text.
        Dialog eyewear = Player.waitForDialog(device, "4 steps");
        assertEquals("https://vantage.vuforia.com/command/view-procedure?url=" + url,
                decode(((BitmapDrawable) ((ImageView) eyewear.findViewById(R.id.eyewear_qr_code)).getDrawable()).getBitmap()));
        // 255 is the top of the SCREEN_BRIGHTNESS range.
        assertEquals(255, Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        tap(device, eyewear.findViewById(R.id.eyewear_done));
        assertEquals(90, Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /**
     * Wraps serverEntry's checked exception in an AssertionError so it can run inside a waitUntil
     * lambda.
     */
    private int recentStep(String url) {
        try {
            return Player.serverEntry(device, "org-north", "lastvisited", url).getInt("recentstep");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Copies the bitmap's pixels row by row, with the width as stride, into one array; ZXing
     * builds luminance from them, HybridBinarizer turns that into black and white, and
     * QRCodeReader returns the encoded text.
     */
    private static String decode(Bitmap qrCode) throws Exception {
        int[] pixels = new int[qrCode.getWidth() * qrCode.getHeight()];
        qrCode.getPixels(pixels, 0, qrCode.getWidth(), 0, 0, qrCode.getWidth(), qrCode.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qrCode.getWidth(), qrCode.getHeight(), pixels)))).getText();
    }
}
