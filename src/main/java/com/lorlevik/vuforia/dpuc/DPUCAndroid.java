/*
 * Loads VuforiaEngine, then DPUCNativePlugin, then the CustomerEvents library when the class
 * initializes, and keeps one daemon thread running the native task loop. A failure to load either
 * of the first two libraries is logged and rethrown, so the class fails to initialize and
 * CustomerEvents is never loaded.
 */
package com.lorlevik.vuforia.dpuc;

import android.app.Activity;
import android.util.Log;

import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.concurrent.ThreadFactory;

final class DPUCAndroid
{
    private static final String LOG_TAG;

    static {
        LOG_TAG = DPUCAndroid.class.getSimpleName();
        try {
            Log.d(LOG_TAG, "Loading VuforiaEngine");
            System.loadLibrary("VuforiaEngine");
            Log.d(LOG_TAG, "Loading DPUCNativePlugin");
            System.loadLibrary("DPUCNativePlugin");
            Log.d(LOG_TAG, "Finished Loading Native Libraries");
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Failed to load native libraries", throwable);
            throw throwable;
        }

        CustomerEventService.loadNativeLibrary();
    }

    private static native void runJavaTaskThread();

    private static native void initializeCollabServicesJNI(Activity activity, boolean enableCollabJSLogging);

    private static native boolean initPWS(Activity activity, String externalDriverLib, String vuforiaLicenseKey);
    
    private static final ThreadFactory javaTaskThreadFactory = DPUtilities.getNamedThreadFactory("DPUCAndroid-JavaTaskThread");
    private static Thread javaTaskThread;

    /**
     * Empty. Calling it only forces the static initializer to load the native libraries.
     */
    static void onlyLoadNativeLibraries() {}

    private static void loadLibraries() {
        startJavaThreadExecutor();
    }

    private static boolean initPWSThroughJava(Activity activity, String externalDriverLib, String vuforiaLicenseKey) {
        Log.d(LOG_TAG, "initPWSThroughJava called");
        return initPWS(activity, externalDriverLib, vuforiaLicenseKey);
    }

    /**
     * Starts a daemon thread running the native Java task loop, unless one is already alive.
     */
    private static void startJavaThreadExecutor() {
        // A null or finished thread is replaced and a live one is kept, so repeated calls start a
        // new loop only after the previous one has ended. Marking the thread as a daemon lets the
        // process exit while the loop is still running.
        if (javaTaskThread == null || !javaTaskThread.isAlive()) {
            javaTaskThread = javaTaskThreadFactory.newThread(() -> runJavaTaskThread());
            javaTaskThread.setDaemon(true);
            javaTaskThread.start();
        }
    }
}
