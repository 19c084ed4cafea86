package com.lorlevik.frontline.ui.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;

import host.Device;

import org.robolectric.shadows.ShadowDialog;

/** The phone user's side of J6: Settings, the eyewear row, the code dialog. */
final class EyewearCodeDialog {

    private EyewearCodeDialog() {
    }

    /** Opens Settings and taps its eyewear row; returns the code dialog. */
    static Dialog open(Device device, MainActivity main) {
        main.findViewById(R.id.navigation_settings_menu).performClick();
        device.settle();
        main.findViewById(R.id.sign_in_to_eyewear).performClick();
        device.settle();
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.user_code)).setText(code);
    }

    /** Types the code, taps Continue and waits for the status icon. */
    static void submit(Device device, Dialog dialog, String code) {
        type(dialog, code);
        dialog.findViewById(R.id.openButton).performClick();
        device.waitUntil(() -> dialog.findViewById(R.id.statusImage).getVisibility() == View.VISIBLE);
    }

    /** The drawable of the status icon. */
    static int icon(Dialog dialog) {
        return shadowOf(dialog.findViewById(R.id.statusImage).getBackground()).getCreatedFromResId();
    }

    static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.statusTextMessage)).getText().toString();
    }
}
