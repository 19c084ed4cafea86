package com.lorlevik.frontline.ui.core;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;

/**
 * The app's one-button error dialog, and the background effect that every app AlertDialog gets
 * before it is shown. Title, message and dismiss listener are set before show. The dialog is a
 * plain window of the activity: it does not survive the activity being recreated, and its dismiss
 * listener does not run then.
 */
public class FrontlineAlertDialog {

    /**
     * Blur radius in pixels, used only where the platform supports blurring behind a window
     * (API level 31 and above).
     */
    private static final int BACKGROUND_BLUR_RADIUS = 20;

    private String title;
    private String message;
    private Runnable onDismissListener;

    /**
     * Dims what lies behind the dialog's window and, from API level 31, also blurs it. Must be
     * called before the dialog is shown. The blur only shows where the device enables
     * cross-window blur; elsewhere just the dim is seen.
     */
    public static void setAlertDialogBackgroundBlurEffect(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.setBlurBehindRadius(BACKGROUND_BLUR_RADIUS);
            window.setAttributes(attributes);
        }
    }

    /**
     * A null title shows no title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Runs once when the dialog goes away, whether by OK, back or a tap outside. Null runs nothing.
     */
    public void setOnDismissListener(Runnable onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Must be called on the UI thread of the given activity.
     */
    public void show(AppCompatActivity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(FrontlineUtils.getString(activity, R.string.ok), null)
                .setOnDismissListener(dialog -> {
                    if (onDismissListener != null) {
                        onDismissListener.run();
                    }
                })
                .create();
        setAlertDialogBackgroundBlurEffect(alertDialog);
        alertDialog.show();
    }
}
