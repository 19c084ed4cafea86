package com.lorlevik.frontline.core.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.lorlevik.frontline.core.FrontlineLogger;

import java.io.IOException;

/**
 * Shows the frames of a CameraSource on a SurfaceView child. The camera starts only once both a
 * start was requested and the surface exists, so start may be called before the view is laid
 * out. The preview fills this view, keeping the camera's aspect ratio and cropping the overflow.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final FrontlineLogger log = new FrontlineLogger(CameraSourcePreview.class);

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Remembers the camera source and starts it as soon as the surface is ready.
     *
     * @throws IOException if the camera could not be started on an already available surface.
     */
    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    /**
     * Stops the camera but keeps the source, so a later start with the same source can resume.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Releases the camera source's resources. It cannot be started again afterwards.
     */
    public void release() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    // The camera permission is checked by the activity before it creates the camera source.
    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Cleared first, so a failed start is not retried when the surface comes back.
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
            // The preview size is known only once the camera runs.
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | SecurityException e) {
                log.log(Log.ERROR, e, "Could not start camera source.");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Example: a 1920 x 1080 camera preview in a 1080 x 2000 portrait view is turned to 1080 x
     * 1920, scaled by 2000 / 1920 to 1125 x 2000, and centred, so 22 px on each side fall outside
     * the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int viewWidth = right - left;
        final int viewHeight = bottom - top;

        int previewWidth = viewWidth;
        int previewHeight = viewHeight;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        // The camera delivers landscape frames; in portrait they are shown turned by 90 degrees.
        if (isPortraitMode()) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        int childWidth = viewWidth;
        int childHeight = viewHeight;
        if (previewWidth > 0 && previewHeight > 0) {
            float scale = Math.max((float) viewWidth / previewWidth, (float) viewHeight / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }

        final int childLeft = (viewWidth - childWidth) / 2;
        final int childTop = (viewHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
