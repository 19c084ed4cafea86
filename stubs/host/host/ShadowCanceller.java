// Host stand-in for the native side of com.lorlevik.vuforia.customerEvents.Canceller (part of the
// CustomerEvents native library): a Robolectric shadow keeping the closed state.
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorlevik.vuforia.customerEvents.Canceller", isInAndroidSdk = false)
public class ShadowCanceller {

    private boolean closed;

    @Implementation
    protected void init() {
    }

    /**
     * Nothing runs in the background here, so there is nothing to cancel.
     */
    @Implementation
    protected synchronized void cancel() {
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
    }

    @Implementation
    protected synchronized boolean isClosed() {
        return closed;
    }
}
