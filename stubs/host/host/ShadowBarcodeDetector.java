// Host stand-in for the phone's camera and the barcode decoder of Play services, as the app reaches
// them through com.google.android.gms.vision.barcode.BarcodeDetector: a Robolectric shadow. Under
// Robolectric the decoder module is never present, so the detector is not operational, and no
// camera delivers frames. Here the detector is operational, and showCode(text) plays a code held in
// front of the camera: a frame reaches the newest detector that is not released, which decodes it
// as that text and hands the code to its processor, on a frame thread as a camera would.
package host;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = ShadowBarcodeDetector.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBarcodeDetector {

    static final String CLASS_NAME = "com.google.android.gms.vision.barcode.BarcodeDetector";
    private static final String DECODER_CLASS_NAME = "com.google.android.gms.internal.vision.zzh";

    private static final List<BarcodeDetector> detectors = new ArrayList<>();
    private static int frames;

    @RealObject
    private BarcodeDetector realDetector;

    private String codeInView;

    /** A code is held in front of the camera: the running detector decodes it and hands it on. */
    public static void showCode(String text) {
        final BarcodeDetector detector;
        final int frameId;
        synchronized (ShadowBarcodeDetector.class) {
            if (detectors.isEmpty()) {
                throw new IllegalStateException("No barcode detector is running");
            }
            detector = detectors.get(detectors.size() - 1);
            frameId = ++frames;
        }
        ShadowBarcodeDetector shadow = Shadow.extract(detector);
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.allocate(16 * 16 * 3 / 2), 16, 16, ImageFormat.NV21)
                .setId(frameId)
                .build();
        Thread frameThread = new Thread(() -> {
            synchronized (shadow) {
                shadow.codeInView = text;
                detector.receiveFrame(frame);
                shadow.codeInView = null;
            }
        }, "CameraFrameThread");
        frameThread.start();
        try {
            frameThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected void __constructor__(@ClassName(DECODER_CLASS_NAME) Object decoder) throws ClassNotFoundException {
        Shadow.invokeConstructor(BarcodeDetector.class, realDetector,
                ClassParameter.from(Class.forName(DECODER_CLASS_NAME, false, BarcodeDetector.class.getClassLoader()), decoder));
        synchronized (ShadowBarcodeDetector.class) {
            detectors.add(realDetector);
        }
    }

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    /** Each frame holds the code in view, if any, as one QR code whose id is the frame's. */
    @Implementation
    protected synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        if (codeInView != null) {
            Barcode code = new Barcode();
            code.format = Barcode.QR_CODE;
            code.valueFormat = Barcode.TEXT;
            code.rawValue = codeInView;
            code.displayValue = codeInView;
            codes.put(frame.getMetadata().getId(), code);
        }
        return codes;
    }

    @Implementation
    protected void release() {
        synchronized (ShadowBarcodeDetector.class) {
            detectors.remove(realDetector);
        }
        Shadow.directlyOn(realDetector, BarcodeDetector.class, "release");
    }

    @Resetter
    public static synchronized void reset() {
        detectors.clear();
    }
}
