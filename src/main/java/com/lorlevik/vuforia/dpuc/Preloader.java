package com.lorlevik.vuforia.dpuc;

import android.util.Log;

import com.lorlevik.vuforia.dpuc.util.DPUtilities;

/** Preloads library dependencies. */
public final class Preloader {

    /**
     * Preloads runtime libraries asynchronously.
     * The following classes will be initialized, otherwise they won't be
     * loaded until first accessed:
     *
     * <ul>
     * <li>{@link DaltonPlayerActivity}</li>
     * <li>{@link DPUtilities}</li>
     * <li>{@link DPUCAndroid}</li>
     * </ul>
     *
     * Once preloading has been started, it cannot be stopped.
     */
    public static void preload() {
        (new Thread(() -> {
            String tag = Preloader.class.getSimpleName();
            Log.d(tag, "Starting DaltonPlayer preload...");

            // Class.forName runs static initializers. Each failure is logged, so the remaining
            // classes still load.
            for (Class c : new Class[] {DaltonPlayerActivity.class, DPUtilities.class}) {
                try {
                    Class.forName(c.getName());
                } catch (Throwable throwable) {
                    Log.e(tag, "Failed to preload " + c, throwable);
                }
            }

            // Triggers DPUCAndroid's static initializer to load its native libraries. A failure
            // there is not caught here.
            DPUCAndroid.onlyLoadNativeLibraries();

            Log.d(tag, "DaltonPlayer preload complete.");
        }, "DaltonPlayer-Preload")).start();
    }
}
