/*
 * Shows toasts from resource ids while keeping successive toasts at least 500 ms apart, across
 * threads. Both public methods hand a toast-building action to doToastAction. It reserves the next
 * free time slot under a lock, then either runs the action at once on the UI thread or posts it to
 * the main looper for the reserved time. lastToastTime is the shared state, and each call moves it
 * forward, so a burst of calls queues up one slot after another.
 */
package com.lorlevik.frontline.core;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.lorlevik.frontline.R;

public class MiscUtils {
    private static final long minToastIntervalMillis = 500;
    /**
     * Starting one interval in the past lets the very first call run immediately.
     */
    private static long lastToastTime = SystemClock.uptimeMillis() - minToastIntervalMillis;
    private static final Object toastTimeLock = new Object();

    private static void doToastAction(final Activity activity, final Runnable action) {

        final long currentTime;
        final long newToastTime;
        // lock to make sure that the lastToastTime is thread-safe
        synchronized (toastTimeLock) {
            currentTime = SystemClock.uptimeMillis();

            // Check for breach of minimum interval
            newToastTime = currentTime - lastToastTime < minToastIntervalMillis ?
                    lastToastTime + minToastIntervalMillis : currentTime;
            lastToastTime = newToastTime;
        }

        if (currentTime == newToastTime) {
            // run immediately
            FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, action);

        } else {
            // delay
            // postAtTime uses the uptimeMillis time base, matching the reserved slot.
            new Handler(Looper.getMainLooper()).postAtTime(() -> {

                if(!activity.isDestroyed())
                    action.run();

            }, newToastTime);
        }
    }

    public static void showToast(Activity activity, int messageId, int duration) {
        doToastAction(activity, () -> Toast.makeText(activity,
                FrontlineUtils.getString(activity, messageId), duration).show());
    }

    public static void showToastHigh(Activity activity, int messageId, int duration) {
        doToastAction(activity, () -> {
            Resources res = activity.getResources();
            Toast toast = Toast.makeText(activity, FrontlineUtils.getString(activity, messageId), duration);
                int newOffset = toast.getYOffset() + res.getDimensionPixelOffset(R.dimen.vertical_toast_offset);
                toast.setGravity(toast.getGravity(), toast.getXOffset(), newOffset);
            toast.show();

        });
    }
}
