package com.lorlevik.frontline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.lorlevik.frontline.service.APIService;

import java.util.ArrayList;
import java.util.List;

import host.Device;

import org.robolectric.shadows.ShadowDialog;

/** What a user of the home screen does and reads: tabs, list rows, dialogs. */
public final class HomeScreen {

    private HomeScreen() {
    }

    /** Starts the app signed in as the user (SignedInApp), on a phone in touch mode. */
    public static MainActivity start(Device device, String email) {
        // a phone used with a finger: nothing holds focus until the user taps a text field
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return SignedInApp.start(device, email);
    }

    /**
     * The app is closed: home first, then whatever lies above it, so that home does not come back
     * to the front on the way. Its activities are destroyed, and what they left observing the
     * app's statics (which outlive a test of the class) goes with them.
     */
    public static void close(Device device, MainActivity main) {
        letFetchLand(device);
        if (main != null) {
            main.finish();
            device.settle();
        }
        for (Activity top = device.top(); top != null; top = device.top()) {
            top.finish();
            device.settle();
        }
    }

    /**
     * Lets the app's fetches land: a fetch's callback shows its list, then posts its last step to
     * the main thread. Waits until the request threads have been idle for 300 ms (10 s at most).
     */
    public static void letFetchLand(Device device) {
        long end = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < 6 && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            device.settle();
            boolean idle = APIService.defaultExecutor.getActiveCount() == 0 && APIService.defaultExecutor.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** Taps the scan button and lets the scanner use the camera; returns the scanner. */
    public static ScannerActivity openScanner(Device device, MainActivity main) {
        main.findViewById(R.id.scanButton).performClick();
        ScannerActivity scanner = device.waitFor(ScannerActivity.class);
        // the app says why it needs the camera, then the system asks
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        return scanner;
    }

    /** Taps an item of the bottom navigation (R.id.navigation_*). */
    public static void tapTab(Device device, MainActivity main, int menuId) {
        main.findViewById(R.id.nav_view).findViewById(menuId).performClick();
        device.settle();
    }

    /** Taps a tab of My procedures: 0 recents, 1 favourites, 2 downloads. */
    public static void tapPage(Device device, MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).view.performClick();
        device.settle();
    }

    /** The list inside a container (a fragment's view or its content view). */
    public static RecyclerView list(View container) {
        return container.findViewById(R.id.expereinceListView);
    }

    /** The rows the list shows now. */
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text of one view of each row. */
    public static List<String> texts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** The row whose view viewId reads text. */
    public static View row(RecyclerView list, int viewId, String text) {
        for (View row : rows(list)) {
            if (text.equals(((TextView) row.findViewById(viewId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row reads " + text + "; rows: " + texts(list, viewId));
    }

    /** The dialog in front, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the dialog in front, or null without one. */
    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The title of the dialog showing. */
    public static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses a button of the dialog in front (DialogInterface.BUTTON_*). */
    public static void pressDialogButton(Device device, int which) {
        dialog().getButton(which).performClick();
        device.settle();
    }
}
