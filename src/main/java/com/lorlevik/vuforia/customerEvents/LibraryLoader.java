/*
 * Loads the CustomerEvents native library once, in the static initializer, and then calls initJNI.
 * loadNativeLibrary is empty, so calling it only forces that initialization. A failure is logged
 * and rethrown, which makes class initialization fail.
 */
package com.lorlevik.vuforia.customerEvents;

import android.util.Log;

final class LibraryLoader
{
    private static final String LOG_TAG;

    private static native void initJNI();

    static void loadNativeLibrary()
    {
    }

    static
    {
        LOG_TAG = "LibraryLoader";
        loadNativeLibraryInternal();
    }

    private static void loadNativeLibraryInternal() {
        try {
            Log.d(LOG_TAG, "Loading CustomerEvents native library");
            System.loadLibrary("CustomerEvents");
            initJNI();
            Log.d(LOG_TAG, "CustomerEvents native library loaded");
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Failed to CustomerEvents native library", throwable);
            throw throwable;
        }
    }
}
