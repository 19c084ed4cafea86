package com.lorlevik.vuforia.dpuc.util;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import java.util.Objects;

/**
 * Helper class to keep a root view within a safe area of the device. It ensures that the root view
 * is not drawn underneath any device cutouts and that none of the view is cropped on devices with
 * rounded corner displays. For this, {@link View#setPadding(int, int, int, int)} is used to pad the
 * view from the edges of the screen.
 */
public final class SafeAreaHandler {
    /**
     * Padding changes are applied to this view.
     */
    private final View view;

    /**
     * Starts at 0, the value of Surface.ROTATION_0.
     */
    private int rotation;

    /**
     * The last applied display cutout, or null if none. The type of this instance is
     * {@link android.view.DisplayCutout}, which is only available on API 28 (Android P) and later.
     * The OS calls {@link View#onApplyWindowInsets(WindowInsets)} multiple times, so the current
     * cutout is compared with this one in order to detect changes. In case of API lower than 28,
     * this will always be null.
     */
    private Object displayCutout;

    /**
     * The previously applied display cutout, or null if none. The type of this instance is
     * {@link android.view.DisplayCutout}, which is only available on API 28 (Android P) and later.
     */
    private Object previousDisplayCutout;


    /**
     * Ensures that the given view is within safe area. Namely, the view is not drawn underneath any
     * device cutouts and that none of the view is cropped on devices with rounded corner displays.
     * To achieve this, {@link View#setPadding(int, int, int, int)} is used to pad the view from the
     * edges of the screen.
     *
     * @param view The view to ensure is within safe area of the display.
     */
    public static void keepWithinSafeArea(View view) {
        // Replaces any OnApplyWindowInsetsListener already set on the view.
        final var safeAreaHandler = new SafeAreaHandler(view);
        // listen for any window inset (display cutout) changes
        view.setOnApplyWindowInsetsListener(safeAreaHandler::onApplyWindowInsets);
        // request for window insets (display cutouts) after it is attached to window
        safeAreaHandler.requestApplyInsetsWhenAttached();
    }

    private SafeAreaHandler(View view) {
        this.view = view;
    }

    private void requestApplyInsetsWhenAttached() {
        // Insets are only delivered to attached views. They are requested now if attached, and
        // again on every later attach.
        if (view.isAttachedToWindow()) {
            // We've already been added to the window. Request insets now.
            view.requestApplyInsets();
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // A view has been attached to the window. Request insets.
                v.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Ignore.
            }
        });
    }

    /**
     * This method is called by the OS before {@link View#onApplyWindowInsets(WindowInsets)}.
     * Listening to this when the view is rotated to inform it that display cutout parameters have changed
     */
    private WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Below API 28 the padding is left alone. The view's own inset handling always still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            handleOnApplyWindowsInsets();
        // call view's onApplyWindowInsets() we've registered as listener with
        return view.onApplyWindowInsets(windowInsets);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void handleOnApplyWindowsInsets() {
        if (updateOrientationAndCutout()) {
            // rotation or cutout changed
            updateLayoutForCutout();
            view.requestLayout();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private boolean updateOrientationAndCutout() {
        boolean changed = false;
        final WindowManager windowManager = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final int rotationCurrent = display.getRotation();
        // A rotation alone counts as a change even when the cutout is equal.
        if (rotationCurrent != rotation) {
            rotation = rotationCurrent;
            changed = true;
        }
        final DisplayCutout displayCutout = view.getRootWindowInsets().getDisplayCutout();
        // Objects.equals also covers a null cutout on either side.
        if (!Objects.equals(displayCutout, this.displayCutout)) {
            // Update padding if the display cutout has changed.
            changed = true;
        }
        if (changed) {
            // old cutout needed for safe area updates
            previousDisplayCutout = this.displayCutout;
            this.displayCutout = displayCutout;
        }
        return changed;
    }
    /**
     * Adjusts the view's padding by the difference between the current and the previous cutout's
     * safe insets.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void updateLayoutForCutout() {
        // Padding is moved by the difference between the new and old safe insets, so padding set
        // elsewhere is kept. For example, left padding 16 with an old inset of 0 and a new inset
        // of 80 becomes 96. When the cutout moves to the top, left returns to 16 and top gains 80.
        DisplayCutout previousCutout = (DisplayCutout)previousDisplayCutout;
        DisplayCutout cutout = (DisplayCutout)displayCutout;
        view.setPadding(view.getPaddingLeft() + ((cutout != null) ? cutout.getSafeInsetLeft() : 0) - ((previousCutout != null) ? previousCutout.getSafeInsetLeft() : 0),
                view.getPaddingTop() + ((cutout != null) ? cutout.getSafeInsetTop() : 0) - ((previousCutout != null) ? previousCutout.getSafeInsetTop() : 0),
                view.getPaddingRight() + ((cutout != null) ? cutout.getSafeInsetRight() : 0) - ((previousCutout != null) ? previousCutout.getSafeInsetRight() : 0),
                view.getPaddingBottom() + ((cutout != null) ? cutout.getSafeInsetBottom() : 0) - ((previousCutout != null) ? previousCutout.getSafeInsetBottom() : 0));
    }
}
