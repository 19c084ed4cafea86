/*
 * Shows a dialog with a procedure's name, its step count and a QR code built from a mobile link,
 * and raises the system screen brightness to the maximum while the dialog is open. showDialog
 * stores the activity and the caller's brightness in fields that the brightness helpers and the
 * lifecycle observer read later, so it must run before any of them. After the dialog is shown, an
 * observer on the activity's lifecycle restores brightness on pause and raises it again on resume.
 * The dismiss listener removes that observer and restores the stored brightness. Brightness
 * changes need the write-settings permission; without it, a dialog offers to open the system
 * screen that grants it.
 */
package com.lorlevik.frontline.ui.sendtoeyewear;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.URLService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;

public class SendToEyewearDialog {

    private static final FrontlineLogger log = new FrontlineLogger(SendToEyewearDialog.class);
    private AppCompatActivity activity;
    /**
     * Brightness value supplied by the caller. It is written back to the system setting when the
     * dialog is dismissed and whenever the activity pauses.
     */
    private int previousBrightness;
    /**
     * Top of the 0–255 range used by the system screen brightness setting.
     */
    private static final int MAXIMUM_BRIGHTNESS = 255;
    /**
     * Null until showDialog first runs; unregisterProcessLifeCycle checks for that.
     */
    private MyLifeCycleEventObserver lifeCycleEventObserver;

    /**
     * previousBrightness is not applied here; it is only stored so it can be restored later.
     */
    public void showDialog(AppCompatActivity activity, String procedureName, int totalNumberOfSteps, String mobileLinkUrl, int previousBrightness) {
        this.previousBrightness = previousBrightness;
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.SendToEyewearDialog);
        View sendToEyewearView = activity.getLayoutInflater().inflate(R.layout.dialog_send_to_eyewear, null, false);
        builder.setView(sendToEyewearView);
        final AlertDialog dialog = builder.create();
        TextView procedureNameTextView = sendToEyewearView.findViewById(R.id.eyewear_procedure_name);
        procedureNameTextView.setText(procedureName);
        TextView procedureDescription = sendToEyewearView.findViewById(R.id.eyewear_procedure_step_count);
        procedureDescription.setText(FrontlineUtils.getTotalStepsString(activity, totalNumberOfSteps));

        ImageView imageView = sendToEyewearView.findViewById(R.id.eyewear_done);
        // Cancelling also dismisses the dialog, so the dismiss listener below still restores
        // brightness.
        imageView.setOnClickListener((view) -> dialog.cancel());

        ImageView qrCodeImageView = sendToEyewearView.findViewById(R.id.eyewear_qr_code);
        Bitmap bitmap = createQRCode(mobileLinkUrl);
        qrCodeImageView.setImageBitmap(bitmap);
        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
        dialog.show();

        // Runs after show(), so the observer and the brightness change only take effect once the
        // dialog is visible.
        listenProcessLifeCycle();
        setMaximumBrightness(activity);

        // Fires on every way the dialog closes, including the done image's cancel, so observer
        // removal and brightness restore happen in one place.
        dialog.setOnDismissListener((d) -> {
            unregisterProcessLifeCycle();
            resetBrightness();
        });

    }

    private Bitmap createQRCode(String mobileLinkUrl) {

        URLService urlService= new URLService();
        // The QR code carries the universal link derived from the URL, not the raw URL.
        String qrCodeContent = urlService.createUniversalLinkFromURL(mobileLinkUrl);
        final int width = 199;
        final int height = 199;
        Bitmap bitmap = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // The bitmap is square and sized from the matrix width; set modules become black
            // pixels and the rest white, so RGB_565 without alpha is enough.
            BitMatrix bitMatrix = writer.encode(qrCodeContent, BarcodeFormat.QR_CODE, width, height);
            int matrixWidth = bitMatrix.getWidth();
            bitmap = Bitmap.createBitmap(matrixWidth, matrixWidth, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException ex) {
            // On an encoding failure the method logs and returns null, and showDialog passes that
            // null to the image view.
            log.log(Log.ERROR, ex, "Unexpected error generating QR code image");
        }
        return bitmap;
    }

    private void setMaximumBrightness(Activity activity) {

        // Without the permission, brightness is left as it is and the permission dialog appears
        // each time showDialog runs.
        if (checkSystemWritePermission()) {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAXIMUM_BRIGHTNESS);
        } else {
            //Navigate user to the settings screen
            log.log(Log.INFO, "Settings change access is not granted, show dialog to open settings");
            showWriteSettingsPermissionDialog();
        }
    }

    private void resetBrightness() {

        // Without the permission nothing is written, so the system keeps whatever brightness it
        // has.
        if (checkSystemWritePermission()) {
            ContentResolver cResolver = activity.getContentResolver();
            log.log(Log.INFO, "Reset to previous brightness :: %d", previousBrightness);
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, previousBrightness);
        }
    }

    private boolean checkSystemWritePermission() {
        return Settings.System.canWrite(activity);
    }

    private void showWriteSettingsPermissionDialog(){

        // Not cancelable, so it closes only through its single button, which opens the system
        // write-settings screen.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(FrontlineUtils.getString(activity, R.string.write_settings_permission_title))
                .setMessage(FrontlineUtils.getString(activity, R.string.write_stettings_permission_message))
                .setPositiveButton(FrontlineUtils.getString(activity, R.string.settings), (d, i) -> {
                    FrontlineUtils.navigateToSettings(activity, Settings.ACTION_MANAGE_WRITE_SETTINGS);})
                .setCancelable(false)
                .create();
        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
        dialog.show();
    }

    private void listenProcessLifeCycle() {
        lifeCycleEventObserver = new MyLifeCycleEventObserver();
        log.log(Log.DEBUG,"Register activity lifecycle observer");
        activity.getLifecycle().addObserver(lifeCycleEventObserver);
    }

    private void unregisterProcessLifeCycle() {
        if (lifeCycleEventObserver != null) {
            log.log(Log.DEBUG,"Unregister activity lifecycle observer");
            // Removing the observer stops the pause and resume handling, so brightness is no
            // longer touched after dismissal.
            activity.getLifecycle().removeObserver(lifeCycleEventObserver);
        }
    }

    private class MyLifeCycleEventObserver implements LifecycleEventObserver {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            switch (event) {

                // On pause the caller's brightness is restored while the activity is in the
                // background. On resume, if the permission is now granted, brightness goes back
                // up. For example, after the user returns from the write-settings screen, the
                // screen brightens without the dialog being reopened.
                case ON_PAUSE:
                    log.log(Log.DEBUG, "On state changed with lifecycle event %s", event);
                    resetBrightness();
                    break;
                case ON_RESUME:
                    log.log(Log.DEBUG, "On state changed with lifecycle event %s", event);
                    if(checkSystemWritePermission()) {
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAXIMUM_BRIGHTNESS);
                    }
                    break;
            }
        }
    }
}
