package com.lorlevik.frontline.download;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.player.Player;

import host.Device;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** What a user of the download button sees and the files a download leaves, for these tests. */
final class Offline {

    private Offline() {
    }

    /** The phone has only this many 4 KiB blocks free for the app's files. */
    static void freeBlocks(Activity activity, int blocks) {
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, blocks, blocks);
    }

    /** Opens the procedure from the Library and downloads it with the toolbar's button. */
    static ProcedurePlayerActivity download(Device device, MainActivity main, String title) {
        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, title);
        waitForIcon(device, player, R.drawable.ic_toolbar_download);
        tap(device, button(player));
        waitForIcon(device, player, R.drawable.ic_toolbar_download_done);
        return player;
    }

    /** Taps the download button that offers an update, then Update in its dialog. */
    static void update(Device device, Activity player) {
        tap(device, button(player));
        tap(device, ShadowDialog.getLatestDialog().findViewById(R.id.updateButton));
    }

    /** Leaves the player and opens the procedure from the Library again. */
    static ProcedurePlayerActivity reopen(Device device, MainActivity main, Activity player, String title) {
        tap(device, player.findViewById(com.lorlevik.vuforia.dpuc.R.id.dp_exit_procedure_button));
        device.waitFor(MainActivity.class);
        return Player.openFromLibrary(device, main, title);
    }

    /**
     * The download button's icon once the player has found the download state (the grey icon
     * shows while it looks).
     */
    static int settledIcon(Device device, Activity player) {
        device.waitUntil(() -> button(player).getTag() != null && ((ImageButton) button(player)).getImageTintList() == null);
        return (Integer) button(player).getTag();
    }

    /** The player toolbar's download button. */
    static View button(Activity player) {
        return player.findViewById(R.id.downloadButton);
    }

    /** Waits until the download button shows this icon. */
    static void waitForIcon(Device device, Activity player, int drawable) {
        device.waitUntil(() -> Integer.valueOf(drawable).equals(button(player).getTag()));
    }

    static void tap(Device device, View view) {
        view.performClick();
        device.settle();
    }

    /** The message of the dialog shown last, once it is showing. */
    static String lastMessage(Device device) {
        device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The analytics events of this name sent so far, as the analytics stand-in logs them. */
    static List<JSONObject> sentEvents(String name) {
        String prefix = "Sent event " + name + " to ";
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsMessenger")) {
            if (item.msg.startsWith(prefix)) {
                try {
                    events.add(new JSONObject(item.msg.substring(item.msg.indexOf(": ") + 2)));
                } catch (JSONException e) {
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return events;
    }

    /** The title of an alert dialog. */
    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The messages of the dialogs shown so far, in order. */
    static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    /** The folder of the n-th downloaded project. */
    static File project(Activity activity, int n) {
        return new File(OfflineProceduresHelper.getInstance(activity).getOfflineProjectsDir(), "project" + n);
    }

    /** The bytes of a file of the stand-in server's media. */
    static byte[] media(String name) {
        try {
            return Files.readAllBytes(Paths.get("stubs", "data", "media", name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
