/*
 * Encodes raw camera frames into an AVC video inside an MP4 file, using MediaCodec for encoding
 * and MediaMuxer for writing, through one lazily created instance. All codec and muxer work runs
 * on a single-thread executor: startCapture queues setup, each frame passed to populateRawFrame is
 * queued to be converted, encoded and drained, and stopCapture queues an end-of-stream flush and
 * release. A non-null commandQueue marks a session as active, and processFrames lets frames
 * through only once setup has succeeded. Each path through populateRawFrame hands the frame token
 * back through releaseFrame.
 */
package com.lorlevik.vuforia.dpuc.avCapture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class AVCaptureController {

    private static final String LOG_TAG = AVCaptureController.class.getSimpleName();
    private static AVCaptureController instance = null;
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Set by startCapture and cleared by stopCapture before the stop task is queued, so new frames
     * are refused at once.
     */
    private ExecutorService commandQueue;
    /**
     * Read by queued frame tasks; it becomes true only after setup succeeds and is cleared first
     * when stopping.
     */
    private boolean processFrames;
    /**
     * Samples can only be written after addTrack and start, which happen when the first output
     * format change arrives.
     */
    private boolean muxerStarted;
    /**
     * Heap copy of the incoming frame that is converted in place; it is reused while the frame
     * buffer capacity stays the same.
     */
    private ByteBuffer intermediaryBuffer;
    private int videoTrack = -1;
    /**
     * Both timestamps hold -1 until the first frame of a session arrives.
     */
    private long initialTimestamp = -1;
    private long lastTimestamp = -1;

    public static AVCaptureController getInstance() {
        if (instance == null) {
            instance = new AVCaptureController();
        }

        return instance;
    }

    private AVCaptureController() {
    }

    /**
     * True only means setup was queued. If setup later fails it is just logged, the session still
     * counts as active, and frames are released unused because processFrames stays false.
     */
    public boolean startCapture(String fileName, int cameraOffset, int orientation) {
        if (this.commandQueue != null) {
            Log.i(LOG_TAG, "Cannot start a new capture session while one is already active!");
            return false;
        }

        this.commandQueue = Executors.newSingleThreadExecutor();
        this.commandQueue.submit(() -> this.startCaptureOnThread(fileName, cameraOffset, orientation));

        return true;
    }

    /**
     * The codec must exist before the frame callback starts, and processFrames is set last so no
     * frame is encoded before both steps succeed.
     */
    private boolean startCaptureOnThread(String fileName, int cameraOffset, int orientation) {
        Log.i(LOG_TAG, "starting new capture session to: [" + fileName + "]");

        try {
            this.initCodec(fileName, cameraOffset, orientation);
            this.startFrameCallback(this);

            this.processFrames = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start new capture session", e);
            return false;
        }

        return true;
    }

    public boolean stopCapture() {
        if (this.commandQueue == null) {
            Log.e(LOG_TAG, "Cannot stop a capture session when there isn't one active!");
            return false;
        }

        // The stop task is submitted before shutdown, so it runs after any frames already queued.
        // The wait is capped at one second, and true is returned even if it times out.
        ExecutorService commandQueue = this.commandQueue;
        this.commandQueue = null;

        commandQueue.submit(this::stopCaptureOnThread);
        commandQueue.shutdown();

        try {
            commandQueue.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The frame callback stops before the flush so no new frames arrive during it. The finally
     * block releases codec and muxer even on failure, and the nulls make late frame tasks return
     * early.
     */
    private boolean stopCaptureOnThread() {
        try {
            this.processFrames = false;
            this.stopFrameCallback();

            this.flushCodec();

            this.mediaMuxer.stop();
            Log.i(LOG_TAG, "stopCaptureOnThread: all done");
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to cleanly stop capture session", t);
            return false;
        } finally {
            if (this.mediaCodec != null) {
                this.mediaCodec.release();
            }
            if (this.mediaMuxer != null) {
                this.mediaMuxer.release();
            }
            this.mediaCodec = null;
            this.mediaMuxer = null;
        }

        return true;
    }

    private void flushCodec() {
        endCodecInputStream();
        // Waits up to 100 ms for each output buffer after end of stream and stops at the first
        // wait that times out.
        drainMediaCodec(100000);
        mediaCodec.stop();
    }

    private void endCodecInputStream() {
        // A timeout of -1 blocks until an input buffer is free.
        int inputBufferIndex = this.mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.w(LOG_TAG, "Couldn't get input buffer for final frame!");
            return;
        }

        // Places end of stream just after the last frame. If the last frame came 2,000,000,000 ns
        // after the first, this gives 2,000,000 + 1 = 2,000,001 µs.
        long ptsInUs = ((this.lastTimestamp - this.initialTimestamp) / 1000) + 1;

        ByteBuffer inputBuffer = this.mediaCodec.getInputBuffer(inputBufferIndex);
        inputBuffer.clear();
        this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, ptsInUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void populateRawFrame(long timestampInNS, int width, int height, int stride, int sliceHeight, int rawSize, ByteBuffer rawBytes,
                                  int frameToken) {
        // Local copy because stopCapture may null the field from another thread.
        ExecutorService commandQueue = this.commandQueue;
        if (commandQueue == null) {
            Log.e(LOG_TAG, "populateRawFrame: Received raw frame while not in a capture session");
            this.releaseFrame(frameToken);
            return;
        }

        try {
            // Frame tasks run after earlier tasks in arrival order, and draining with timeout 0
            // only collects output that is already ready.
            commandQueue.execute(() -> {
                if (!this.processFrames) {
                    Log.e(LOG_TAG, "populateRawFrame: Received raw frame while not in a capture session!");
                    this.releaseFrame(frameToken);
                    return;
                }

                this.populateRawFrameOnThread(timestampInNS, width, height, stride, sliceHeight, rawSize, rawBytes, frameToken);
                this.drainMediaCodec(0);
            });
        } catch (RejectedExecutionException e) {
            // stopCapture shut the queue down after the copy above was taken; the frame is dropped.
            this.releaseFrame(frameToken);
        }
    }

    private void populateRawFrameOnThread(long timestampInNS, int width, int height, int stride, int sliceHeight, int rawSize, ByteBuffer rawBytes,
                                          int frameToken) {
        try {
            if (this.mediaCodec == null) {
                Log.w(LOG_TAG, "mMediaCodec was still null when in the frame callback!");
                return;
            }

            // Waits up to 10 ms for an input buffer and drops the frame otherwise. The token is
            // still released in finally.
            int inputBufferIndex = this.mediaCodec.dequeueInputBuffer(10000);
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.w(LOG_TAG, "Had to drop frame");
                return;
            }

            // The first frame sets time zero and gets pts 0. A frame 33,333,333 ns later gets
            // 33,333 µs.
            long ptsInUs = 0;
            if (this.initialTimestamp == -1) {
                this.initialTimestamp = timestampInNS;
            } else {
                ptsInUs = (timestampInNS - this.initialTimestamp) / 1000;
            }

            this.lastTimestamp = timestampInNS;

            if (this.intermediaryBuffer == null || this.intermediaryBuffer.capacity() != rawBytes.capacity()) {
                this.intermediaryBuffer = ByteBuffer.allocate(rawBytes.capacity());
            }

            // Resets the position to 0 so the copy starts at the front of the reused buffer.
            this.intermediaryBuffer.rewind();

            this.intermediaryBuffer.put(rawBytes);

            // The array is the backing store of the heap buffer, so the swap changes the bytes
            // that are copied next.
            this.convertFromNV21(this.intermediaryBuffer.array(), width, height, stride, sliceHeight);
            this.intermediaryBuffer.rewind();

            ByteBuffer inputBuffer = this.mediaCodec.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();
            inputBuffer.put(this.intermediaryBuffer);

            // rawSize, not the buffer capacity, tells the encoder how many bytes are valid.
            this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, rawSize, ptsInUs, 0);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to encode frame", t);
        } finally {
            this.releaseFrame(frameToken);
        }
    }

    // Swaps each interleaved pair of chroma bytes that follows the luma plane
    private void convertFromNV21(byte[] data, int width, int height, int stride, int sliceHeight) {
        // For 640x480 with stride 640 and sliceHeight 480, chroma starts at byte 307200 and the
        // loop covers 240 × 640 = 153600 bytes, making 76800 swaps that turn VU order into UV
        // order.
        int uvOffset = (stride * sliceHeight);

        for (int i = uvOffset; i < uvOffset + ((height / 2) * ((width / 2) * 2)); i += 2) {
            byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
    }

    /**
     * A timeout of 0 makes this a non-blocking poll, and the loop ends at the first
     * INFO_TRY_AGAIN_LATER. The packet count is logged only during the final flush.
     */
    private void drainMediaCodec(int timeOutUs) {
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int packetCount = 0;

            while (true) {
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeOutUs);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (timeOutUs != 0) {
                        Log.i(LOG_TAG, "drainMediaCodec: drained [" + packetCount + "] packets.");
                    }
                    break;
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (this.muxerStarted) {
                        Log.e(LOG_TAG, "MediaCodec output format changed after muxer started. Not supported!");
                        continue;
                    }

                    Log.i(LOG_TAG, "MediaCodec OutputFormat Changed, adding track and starting muxer");
                    // The track uses the encoder's actual output format, so it carries the codec
                    // configuration data the muxer needs.
                    this.videoTrack = this.mediaMuxer.addTrack(this.mediaCodec.getOutputFormat());
                    this.mediaMuxer.start();
                    this.muxerStarted = true;
                } else if (outputBufferIndex < 0) {
                    Log.e(LOG_TAG, "Unexpected result of dequeueOutputBuffer: [" + outputBufferIndex + "]");
                } else {
                    if (!this.muxerStarted) {
                        Log.e(LOG_TAG, "Muxer has not yet started and we don't have an OutputFormat!");
                        continue;
                    }

                    ++packetCount;

                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                    // bufferInfo supplies the offset, size, timestamp and flags of this sample.
                    this.mediaMuxer.writeSampleData(this.videoTrack, outputBuffer, bufferInfo);
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to drain codec and write to muxer", t);
        }
    }

    private void initCodec(String fileName, int cameraOffset, int orientation) throws IOException, IllegalStateException {
        VideoStreamConfig config = new VideoStreamConfig();
        if (!this.getVideoStreamConfig(config)) {
            throw new IOException("Failed to get Video Stream Config from DPUCNativePlugin");
        }

        Log.i(LOG_TAG, "Capturing video at " + config.width + "x" + config.height + " at " + config.frameRate + " fps");

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
        // 16 × 1024 × 1024 = 16,777,216 bits per second, with a key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1024 * 1024 * 16);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        String codecName = this.findMediaCodec(format);
        this.mediaCodec = MediaCodec.createByCodecName(codecName);
        this.mediaMuxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Reset for each session because the instance is reused.
        this.muxerStarted = false;
        // Each session's first frame defines its own time zero.
        this.initialTimestamp = -1;
        this.lastTimestamp = -1;

        this.mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Adjust the camera offset to the screen orientation; orientation 1 keeps it as is
        if (orientation == 2) {
            // For example, an offset of 270 with orientation 2 gives 450 % 360 = 90. Any
            // orientation other than 1 to 4 sets the offset to 0.
            cameraOffset += 180;
            cameraOffset %= 360;
        } else if (orientation == 3) {
            cameraOffset += 270;
            cameraOffset %= 360;
        } else if (orientation == 4) {
            cameraOffset += 90;
            cameraOffset %= 360;
        } else if (orientation != 1) {
            cameraOffset = 0;
        }

        // This must come before mediaMuxer.start, which happens later in drainMediaCodec.
        this.mediaMuxer.setOrientationHint(cameraOffset);

        // The codec starts only after configure, and the muxer hint is set before any output is
        // drained.
        this.mediaCodec.start();

        Log.i(LOG_TAG, "Video capture started!");
    }

    private String findMediaCodec(MediaFormat format) {
        // Only regular codecs are searched for an encoder that supports this format.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        return mediaCodecList.findEncoderForFormat(format);
    }

    @SuppressWarnings("unused")
    private native void startFrameCallback(AVCaptureController instance);

    @SuppressWarnings("unused")
    private native void stopFrameCallback();

    /**
     * A false result makes initCodec throw, so no codec or muxer is created.
     */
    @SuppressWarnings("unused")
    private native boolean getVideoStreamConfig(VideoStreamConfig config);

    /**
     * Called once for each frame token, whether the frame was encoded, dropped or refused.
     */
    @SuppressWarnings("unused")
    private native void releaseFrame(int frameToken);

    /**
     * Passed empty to getVideoStreamConfig and read by initCodec for size and frame rate.
     * setConfig assigns all three values at once.
     */
    @SuppressWarnings("unused")
    final static class VideoStreamConfig {
        public void setConfig(int width, int height, float frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        public int width;
        public int height;
        public float frameRate;
    }
}
