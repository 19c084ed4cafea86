/*
 * Wraps the organisation dialog for tests. waitFor finds it through Robolectric's latest dialog,
 * and row, isChecked and choose address its rows by the organisation name shown. A wrapper keeps
 * the dialog it found, so isShowing later reports on that same dialog even after it closes.
 */
package com.lorlevik.frontline.ui.login;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;

import host.Device;

import org.robolectric.shadows.ShadowDialog;

/** The organisation dialog as the user sees it: its rows by name, and Done. */
public final class OrganisationDialog {

    private final Device device;
    private final Dialog dialog;

    private OrganisationDialog(Device device, Dialog dialog) {
        this.device = device;
        this.dialog = dialog;
    }

    /** Waits until the organisation dialog is showing. */
    public static OrganisationDialog waitFor(Device device) {
        // The test polls until the latest dialog is showing and holds the organisation list.
        device.waitUntil(() -> showing() != null);
        // showing is called again after the wait and returns the dialog that satisfied it.
        return new OrganisationDialog(device, showing());
    }

    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that contains org_list counts, so other dialogs, and one that has
        // closed, give null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.org_list) != null ? dialog : null;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public View done() {
        return dialog.findViewById(R.id.org_done);
    }

    /** The row of the organisation with this name. */
    public View row(String name) {
        RecyclerView list = dialog.findViewById(R.id.org_list);
        // Only the laid-out children of the RecyclerView are searched, so a row scrolled out of
        // view is not found and the lookup fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the name against the CharSequence shown, without calling
            // toString.
            if (name.contentEquals(((TextView) row.findViewById(R.id.org_name)).getText())) {
                return row;
            }
        }
        // A missing name fails the test instead of returning null.
        throw new AssertionError("No organisation row " + name);
    }

    public boolean isChecked(String name) {
        // A row counts as chosen when its org_selected mark is VISIBLE.
        return row(name).findViewById(R.id.org_selected).getVisibility() == View.VISIBLE;
    }

    /** Taps the organisation's row, then Done. */
    public void choose(String name) {
        row(name).performClick();
        // The test settles between the taps so the selection has been applied before Done is
        // tapped.
        device.settle();
        done().performClick();
        device.settle();
    }
}
