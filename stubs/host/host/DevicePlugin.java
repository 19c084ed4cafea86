// Host stand-in for the parts of a device that Robolectric lacks, set up before each app start in
// the tests and the start command: the device keystore (AndroidKeyStoreProvider), the shared
// storage, mounted as on a phone, the log buffer (LogBuffer), the AR engine behind the player
// (Engine) and the phone's encoding of the URLs it opens (PhoneHttp). The stand-in servers are up
// before the phone starts, so that the JVM's TLS trusts their certificate from its first
// connection.
package host;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

public final class DevicePlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        StubServer.start();
        AndroidKeyStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogBuffer.install();
        Engine.install();
        PhoneHttp.install();
    }
}
