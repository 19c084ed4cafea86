// Host stand-in for the CustomerEvents native library, as loaded by
// com.lorlevik.vuforia.customerEvents.LibraryLoader: a Robolectric shadow whose static initializer
// does the Java part of the real one without System.loadLibrary, and whose initJNI has nothing to
// set up.
package host;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = ShadowLibraryLoader.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLibraryLoader {

    static final String CLASS_NAME = "com.lorlevik.vuforia.customerEvents.LibraryLoader";

    private static final String LOG_TAG = "LibraryLoader";

    @Implementation
    protected static void __staticInitializer__() {
        final Class<?> loaderClass = ReflectionHelpers.loadClass(ShadowLibraryLoader.class.getClassLoader(), CLASS_NAME);
        ReflectionHelpers.setStaticField(loaderClass, "LOG_TAG", LOG_TAG);
        Log.d(LOG_TAG, "Loading CustomerEvents native library (host stand-in, nothing to load)");
        ReflectionHelpers.callStaticMethod(loaderClass, "initJNI");
        Log.d(LOG_TAG, "CustomerEvents native library loaded");
    }

    @Implementation
    protected static void initJNI() {
    }
}
