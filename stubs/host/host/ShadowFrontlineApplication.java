// Host stand-in for the process that a device starts the app in: Robolectric loads the application
// class before it binds the process name, so Application.getProcessName() is still null when
// FrontlineApplication's static initializer asks for it. This shadow answers what the device would:
// the app runs in its main process, named after the package.
package host;

import com.lorlevik.frontline.BuildConfig;
import com.lorlevik.frontline.core.FrontlineApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(FrontlineApplication.class)
public class ShadowFrontlineApplication extends ShadowApplication {

    @Implementation
    public static String getProcessName() {
        return BuildConfig.APPLICATION_ID;
    }
}
