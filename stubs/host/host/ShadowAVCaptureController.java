// Host stand-in for the native side of com.lorlevik.vuforia.dpuc.avCapture.AVCaptureController
// (part of the DPUCNativePlugin native library, which feeds it camera frames): a Robolectric shadow
// keeping the controller that asked for frames and the frame tokens it released. There is no
// camera stream until an engine stand-in sets one with setVideoStreamConfig.
package host;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.lorlevik.vuforia.dpuc.avCapture.AVCaptureController", isInAndroidSdk = false)
public class ShadowAVCaptureController {

    private static int streamWidth;
    private static int streamHeight;
    private static float streamFrameRate;

    private Object frameCallbackTarget;
    private final List<Integer> releasedFrames = new ArrayList<>();

    /**
     * Sets the camera stream that getVideoStreamConfig reports; a width of 0 means none.
     */
    public static synchronized void setVideoStreamConfig(int width, int height, float frameRate) {
        streamWidth = width;
        streamHeight = height;
        streamFrameRate = frameRate;
    }

    @Implementation
    protected synchronized void startFrameCallback(@ClassName("com.lorlevik.vuforia.dpuc.avCapture.AVCaptureController") Object instance) {
        frameCallbackTarget = instance;
    }

    @Implementation
    protected synchronized void stopFrameCallback() {
        frameCallbackTarget = null;
    }

    @Implementation
    protected boolean getVideoStreamConfig(
            @ClassName("com.lorlevik.vuforia.dpuc.avCapture.AVCaptureController$VideoStreamConfig") Object config) {
        final int width;
        final int height;
        final float frameRate;
        synchronized (ShadowAVCaptureController.class) {
            width = streamWidth;
            height = streamHeight;
            frameRate = streamFrameRate;
        }
        if (width == 0) {
            return false;
        }
        ReflectionHelpers.callInstanceMethod(config, "setConfig",
                ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height),
                ClassParameter.from(float.class, frameRate));
        return true;
    }

    @Implementation
    protected synchronized void releaseFrame(int frameToken) {
        releasedFrames.add(frameToken);
    }

    /**
     * @return the controller that frames go to, or null while none is capturing
     */
    public synchronized Object getFrameCallbackTarget() {
        return frameCallbackTarget;
    }

    public synchronized List<Integer> getReleasedFrames() {
        return new ArrayList<>(releasedFrames);
    }
}
