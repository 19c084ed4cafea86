// Host stand-in for the VuforiaEngine and DPUCNativePlugin native libraries, as loaded by
// com.lorlevik.vuforia.dpuc.DPUCAndroid: a Robolectric shadow whose static initializer does the
// Java part of the real one without System.loadLibrary, and whose native methods do the least the
// Java side needs. The engine licence key is never accepted.
package host;

import android.app.Activity;
import android.util.Log;

import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = ShadowDPUCAndroid.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDPUCAndroid {

    static final String CLASS_NAME = "com.lorlevik.vuforia.dpuc.DPUCAndroid";

    private static final String LOG_TAG = "DPUCAndroid";

    @Implementation
    protected static void __staticInitializer__() {
        final Class<?> dpucClass = ReflectionHelpers.loadClass(ShadowDPUCAndroid.class.getClassLoader(), CLASS_NAME);
        ReflectionHelpers.setStaticField(dpucClass, "LOG_TAG", LOG_TAG);
        Log.d(LOG_TAG, "Native libraries are host stand-ins, nothing to load");
        CustomerEventService.loadNativeLibrary();
        ReflectionHelpers.setStaticField(dpucClass, "javaTaskThreadFactory",
                DPUtilities.getNamedThreadFactory("DPUCAndroid-JavaTaskThread"));
    }

    /**
     * There are no native tasks to run, so the task loop ends at once.
     */
    @Implementation
    protected static void runJavaTaskThread() {
    }

    @Implementation
    protected static void initializeCollabServicesJNI(Activity activity, boolean enableCollabJSLogging) {
        Log.d(LOG_TAG, "initializeCollabServicesJNI: enableCollabJSLogging " + enableCollabJSLogging);
    }

    /**
     * The engine is not here, so no licence key is ever accepted.
     */
    @Implementation
    protected static boolean initPWS(Activity activity, String externalDriverLib, String vuforiaLicenseKey) {
        Log.w(LOG_TAG, "initPWS: the engine is not available on this host; licence not accepted");
        return false;
    }
}
