package com.lorlevik.vuforia.dpuc.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Executor;

import java9.util.function.Consumer;

/**
 * Wraps one SimpleExoPlayer that loops the current item, follows HTTP redirects before loading,
 * and reads network media through a disk cache shared by every instance.
 */
public final class DPVideoPlayer {
    private static final String LOG_TAG = "DPVideoPlayer";

    private static final String USER_AGENT_SUFFIX = " ExoPlayer";

    /**
     * The maximum number of bytes that should be cached for any individual video/resource.
     * NB: CacheDataSink fragments will be divided to allow partial caching of videos larger than this.
     */
    // if changing this, consider #VIDEO_CACHE_SIZE as well
    private static final long MAX_VIDEO_SIZE_TO_CACHE = DPVideoPlayer.VIDEO_CACHE_SIZE / 2L;

    /**
     * 12500 ms is 12.5 seconds allowed for each socket read.
     */
    private static final int READ_TIMEOUT_MILLIS = 12500;

    /**
     * 12500 ms is 12.5 seconds allowed to open the connection.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 12500;

    /**
     * Maximum disk space used for caching video, in bytes.
     */
    private static final long VIDEO_CACHE_SIZE = 1024L * 1024L * 1024L;

    /**
     * Built once and shared by all instances, so every player uses the same SimpleCache.
     * SimpleCache allows only one instance per cache folder.
     */
    private static ProgressiveMediaSource.Factory mediaSourceFactory;

    private final Activity activity;
    private final Executor asyncIoExecutor;
    private final HttpHeaderProvider httpHeaderProvider;
    private final SimpleExoPlayer simpleExoPlayer;
    @Nullable
    private final LifecycleHandler lifecycleHandler;

    private PlayerView previousPlayerView;
    private DPVideoListener dpVideoListener;
    private Uri videoUri;
    /**
     * Starts as a completed future so cancel and isCompletedExceptionally can be called without a
     * null check.
     */
    private DPCompletableFuture<Void> setVideoUriFuture = DPCompletableFuture.completedFuture(null);
    /**
     * The last nonzero volume seen by setMuted, restored on unmute. It stays 0 if the volume was
     * already 0 on the first call.
     */
    private float lastMediaVolume;


    /**
     * A null lifecycleOwner leaves play and pause untied to the lifecycle; the caller must then
     * call release itself.
     */
    public DPVideoPlayer(Activity activity,
                         LifecycleOwner lifecycleOwner,
                         Executor asyncIoExecutor,
                         HttpHeaderProvider httpHeaderProvider) {
        this.activity = activity;
        this.asyncIoExecutor = asyncIoExecutor;
        this.httpHeaderProvider = httpHeaderProvider;
        initializeFactories(activity);
        simpleExoPlayer = new SimpleExoPlayer.Builder(activity)
                .build();
        // Loops the single media item forever, so the player never stays in STATE_ENDED.
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);

        // register callbacks to manage player play/pause on lifecycle event
        lifecycleHandler = (lifecycleOwner != null)
                ? new LifecycleHandler(activity, lifecycleOwner, simpleExoPlayer)
                : null;
    }

    public Activity getActivity() {
        return activity;
    }

    public Executor getAsyncIoExecutor() {
        return asyncIoExecutor;
    }

    public HttpHeaderProvider getHttpHeaderProvider() {
        return httpHeaderProvider;
    }

    public SimpleExoPlayer getPlayer() {
        return simpleExoPlayer;
    }

    private static void initializeFactories(Context context) {
        // The application context keeps the static factory from holding on to an activity. Only
        // the first caller's context is used.
        context = context.getApplicationContext();
        if (mediaSourceFactory == null)
            mediaSourceFactory = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(context, null, createCachingHttpDataSourceFactory(context)));
    }

    private static DataSource.Factory createCachingHttpDataSourceFactory(Context context) {
        final File cacheDir = new File(context.getCacheDir(), "media");
        // exists() is checked again after mkdirs fails in case the folder was created meanwhile. A
        // failure is only logged.
        if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
            Log.e(LOG_TAG, "Could not create " + cacheDir);
        }
        // Least recently used entries are evicted beyond 1024^3 = 1,073,741,824 bytes.
        final SimpleCache cache = new SimpleCache(
                new File(cacheDir, "dpExoPlayerMedia"),
                new LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_SIZE),
                new ExoDatabaseProvider(context));
        // Cross-protocol redirects let http URLs redirect to https and back.
        final DataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(DPUtilities.getUserAgent() + USER_AGENT_SUFFIX)
                .setTransferListener(new VideoTransferLogger("VideoNetworkRequest"))
                .setConnectTimeoutMs(CONNECT_TIMEOUT_MILLIS)
                .setReadTimeoutMs(READ_TIMEOUT_MILLIS)
                .setAllowCrossProtocolRedirects(true);
        // FLAG_BLOCK_ON_CACHE makes a read wait when another reader holds the cache lock for the
        // same key, instead of bypassing the cache. Cache files are cut into fragments of
        // 536,870,912 bytes, half the cache size.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setCacheReadDataSourceFactory(
                        new FileDataSource.Factory().setListener(new VideoTransferLogger("VideoCacheRead")))
                .setCacheWriteDataSinkFactory(
                        new CacheDataSink.Factory().setCache(cache).setFragmentSize(MAX_VIDEO_SIZE_TO_CACHE))
                .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE);
    }

    /**
     * The listener is called on the main thread, and only for load errors that were not caused by
     * cancellation.
     */
    public void setEventListener(DPVideoListener listener) {
        dpVideoListener = listener;
    }

    /**
     * Play the given video uri or stop playing video if it is null. This method is sensitive to previously
     * set video uri; so will do nothing if the given videoUri is same as previously set one
     *
     * @param videoUri new video uri, or null, if no video uri is to be set
     * @param callerCancellationToken to cancel setting given video uri
     * @return a future that completes when the given video uri is set for playing (or the existing one is reused);
     * the future will also encapsulate exceptional completion if failing to set the given video uri. Will be
     * a completed future if the given video uri is null
     */
    public DPCompletableFuture<Void> setVideoUri(Uri videoUri, CancellationToken callerCancellationToken) {
        if (videoUri != null) {
            // A previous attempt that completed exceptionally is retried rather than reused.
            if (Objects.equals(videoUri, this.videoUri) && !setVideoUriFuture.isCompletedExceptionally()) {
                // don't set the same videoUri again, but need to use a new cancellation token
                return setVideoUriFuture.cancelOnCancellationOf(callerCancellationToken);
            }
        } else {
            // Stop the mediaSource if new videoUri is null and the old media source exists
            setVideoUriFuture.cancel(true);
            // stop(true) also drops the media source, so the player holds no media afterwards.
            simpleExoPlayer.stop(true);
            this.videoUri = null;
            setVideoUriFuture = DPCompletableFuture.completedFuture(null);
            return setVideoUriFuture;
        }
        // Any earlier attempt is cancelled and the player reset before the new URI is resolved.
        setVideoUriFuture.cancel(true);
        simpleExoPlayer.stop(true);

        // since need to cancel getUriAfterFollowingRedirects if the computed setVideoUriFuture
        // is cancelled separately, and since we can't cancel setVideoUriFuture before it is
        // assigned, therefore failing to cancel getUriAfterFollowingRedirects at that time using
        // setVideoUriFuture.cancelOnCancellationOf(getUriCancellationToken), create a separate
        //cancellation token that will make sure getUriAfterFollowingRedirects always gets cancelled
        final var getUriCancellationToken = CancellationToken.newToken();
        final var getUriAfterFollowingRedirectsFuture = getUriAfterFollowingRedirects(videoUri, getUriCancellationToken);

        final var setVideoUriFuture = getUriAfterFollowingRedirectsFuture
                .thenAcceptAsync(resolvedVideoUri -> {
                    final var dpVideoEventListener = new MediaSourceEventListener() {
                        @Override
                        public void onLoadError(int windowIndex,
                                                @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                                LoadEventInfo loadEventInfo,
                                                MediaLoadData mediaLoadData,
                                                IOException error,
                                                boolean wasCanceled) {
                            // Canceled loads happen when a source is stopped or replaced, so they
                            // are not reported as errors.
                            if (dpVideoListener != null && !wasCanceled) {
                                dpVideoListener.onError();
                            }
                        }
                    };

                    // Main-looper handler, so load events reach dpVideoListener on the main
                    // thread.
                    final var handler = new Handler(Looper.getMainLooper());
                    final var mediaSource = createMediaSource(resolvedVideoUri);
                    mediaSource.addEventListener(handler, dpVideoEventListener);
                    simpleExoPlayer.setMediaSource(mediaSource);
                    simpleExoPlayer.prepare();
                }, activity::runOnUiThread)
                .whenCompleteCancel(getUriCancellationToken)
                .cancelOnCancellationOf(callerCancellationToken)
                .tee(tee -> tee.exceptionally(throwable -> {
                    // Cancellation is expected when the URI changes, so it is logged at debug
                    // level only.
                    if (DPUtilities.isCausedByCancellation(throwable)) {
                        Log.d(LOG_TAG, "setVideoUri: cancelled for " + videoUri);
                    } else {
                        Log.e(LOG_TAG, "setVideoUri: failed for " + videoUri, throwable);
                    }
                    return null;
                }));
        // Recorded before resolution finishes so that a repeat call with the same URI reuses this
        // future.
        this.videoUri = videoUri;
        this.setVideoUriFuture = setVideoUriFuture;
        return setVideoUriFuture;
    }

    /**
     * This method follows redirects to return uri of final endpoint by making a head request. Uris that are
     * not http or https bypass this call
     *
     * @param uriToCheck the uri to be checked for redirects
     * @param callerCancellationToken to cancel the underlying async method that follows uri redirects
     */
    private DPCompletableFuture<Uri> getUriAfterFollowingRedirects(Uri uriToCheck, CancellationToken callerCancellationToken) {
        // Non-http URIs such as asset or file URIs complete immediately, unchanged.
        if (!DPUtilities.isHttpOrHttpsUri(uriToCheck)) {
            // base case: not an http or https uri, so used as is
            return DPCompletableFuture.completedFuture(uriToCheck);
        } else {
            // this method internally follows redirect automatically, so no need
            // to explicitly implement follow redirect logic
            return DPUtilities.doHeadRequest(
                    uriToCheck, asyncIoExecutor, httpHeaderProvider, null)
                    .cancelOnCancellationOf(callerCancellationToken)
                    .thenApply(httpURLConnection -> Uri.parse(httpURLConnection.getURL().toString()));
        }
    }

    /**
     * @param mediaUri cannot be null.
     * The uri of the media to be loaded in exoplayer
     */
    private MediaSource createMediaSource(Uri mediaUri) {
        Log.d(LOG_TAG, "Creating media source for resource uri: " + mediaUri);
        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(rewriteUriForExoPlayer(mediaUri)));
    }

    private static Uri rewriteUriForExoPlayer(Uri resourceUri) {
        final var scheme = resourceUri.getScheme();
        if ("streaming-asset".equals(scheme) || "app-bundle".equals(scheme)) {
            // map streaming-asset and app-bundle schemes to the asset scheme for ExoPlayer
            resourceUri = resourceUri.buildUpon().scheme("asset").build();
        }
        return resourceUri;
    }

    /**
     * Release underlying simple exo player.
     */
    public void release() {
        // Order is: cancel any pending load, detach from the lifecycle, then release the player.
        // The player cannot be used after this.
        setVideoUriFuture.cancel(true);
        if (lifecycleHandler != null)
            lifecycleHandler.unregister();
        simpleExoPlayer.release();
        previousPlayerView = null;
        dpVideoListener = null;
        videoUri = null;
    }

    public void attachPlayerToView(PlayerView playerView) {
        // Identity check. Passing null twice is also a no-op.
        if (previousPlayerView == playerView)
            // do nothing if it is the same player view
            return;

        if (playerView != null) {
            // place the video surface on top of the window's other surfaces
            final var view = playerView.getVideoSurfaceView();
            // Only a SurfaceView has a Z order to set. This must happen before the surface's
            // window is attached to take effect.
            if (view instanceof SurfaceView)
                ((SurfaceView)view).setZOrderMediaOverlay(true);
        }

        // Moves the player's output from the old view to the new one. A null playerView only
        // detaches it.
        PlayerView.switchTargetView(simpleExoPlayer, previousPlayerView, playerView);
        previousPlayerView = playerView;
    }

    /**
     * With a lifecycle handler, this reports the requested state, because the player itself is
     * forced to stop playing while the owner is paused.
     */
    public boolean isPaused() {
        return (lifecycleHandler != null)
                ? !lifecycleHandler.playWhenReady
                : !simpleExoPlayer.getPlayWhenReady();
    }

    /**
     * With a lifecycle handler, the request is applied to the player only while the owner is
     * resumed.
     */
    public void setPaused(boolean paused) {
        if (lifecycleHandler != null) {
            lifecycleHandler.setPlayWhenReady(!paused);
        } else {
            simpleExoPlayer.setPlayWhenReady(!paused);
        }
    }

    public void setMuted(boolean muted) {
        // Only a nonzero volume is remembered, so muting twice does not lose it. For example,
        // volume 0.6 then mute gives 0; unmute restores 0.6.
        if (simpleExoPlayer.getVolume() != 0.0f) {
            // remember new media volume before mute
            lastMediaVolume = simpleExoPlayer.getVolume();
        }
        simpleExoPlayer.setVolume(muted ? 0.0f : lastMediaVolume);
    }

    /**
     * Gets a future that completes once this media player is idle, ready or ended, i.e. it is no
     * longer buffering. The future completes exceptionally in case of player error.
     *
     * @return future that completes once this media player is not buffering
     */
    public DPCompletableFuture<Void> getReadyToPlayFuture() {
        final var future = new DPCompletableFuture<Void>();
        final var listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // IDLE counts as not buffering, so a stopped player completes the future at once.
                if (state == Player.STATE_IDLE || state == Player.STATE_READY || state == Player.STATE_ENDED)
                    future.complete(null);
            }

            @Override
            public void onPlayerError(@NonNull ExoPlaybackException error) {
                Log.e(LOG_TAG, "Video playback error", error);
                future.completeExceptionally(error);
            }
        };
        // Listeners only fire on changes, so any existing error and then the current state are
        // applied first; an error leaves the player idle, so it must come before the state.
        final var playerError = simpleExoPlayer.getPlayerError();
        if (playerError != null) {
            listener.onPlayerError(playerError);
        }
        listener.onPlaybackStateChanged(simpleExoPlayer.getPlaybackState());
        // The listener is added only while still pending, and is removed on the UI thread once the
        // future completes either way.
        if (!future.isDone()) {
            simpleExoPlayer.addListener(listener);
            future.whenCompleteAsync((value, exception) -> simpleExoPlayer.removeListener(listener), activity::runOnUiThread);
        }
        return future;
    }

    public interface DPVideoListener {
        void onError();
    }

    /**
     * Holds the player only weakly so the lifecycle owner's observer list does not keep it alive.
     * When the player is collected, a shared cleanup thread unregisters this observer.
     */
    private static final class LifecycleHandler implements DefaultLifecycleObserver {
        @Nullable
        private static Thread cleanupThread;
        private static final ReferenceQueue<SimpleExoPlayer> simpleExoPlayerRefQueue = new ReferenceQueue<>();

        private final Activity activity;
        private final LifecycleOwner lifecycleOwner;
        private final WeakReference<SimpleExoPlayer> simpleExoPlayerRef;

        private boolean registered;
        private boolean playWhenReady;


        LifecycleHandler(Activity activity, LifecycleOwner lifecycleOwner, SimpleExoPlayer simpleExoPlayer) {
            this.activity = activity;
            this.lifecycleOwner = lifecycleOwner;
            ensureCleanupThread();
            // The reference keeps this handler's unregister action strongly but the player weakly.
            simpleExoPlayerRef = new SimpleExoPlayerWeakRef(simpleExoPlayer, this::unregister);
            playWhenReady = simpleExoPlayer.getPlayWhenReady();
            register();
        }

        private void ensureCleanupThread() {
            if (cleanupThread == null || !cleanupThread.isAlive()) {
                cleanupThread = new Thread(LifecycleHandler::cleanupSimpleExoPlayerRefQueue,
                        getClass().getName() + ".cleanupSimpleExoPlayerRefQueue");
                cleanupThread.start();
            }
        }

        /**
         * Runs forever. Interrupts are ignored, and a failing cleanup is logged without stopping
         * the loop.
         */
        private static void cleanupSimpleExoPlayerRefQueue() {
            while (true) {
                try {
                    // cleanup by unregistering from lifecycle owner
                    ((SimpleExoPlayerWeakRef)simpleExoPlayerRefQueue.remove()).cleanup();
                } catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Ignoring attempt to interrupt weak reference cleanup", e);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Failed to cleanup for weak reference", t);
                }
            }
        }

        private void register() {
            lifecycleOwner.getLifecycle().addObserver(this);
            registered = true;
        }

        /**
         * May be called from the cleanup thread, so removal is posted to the UI thread. registered
         * is checked again there because several removals can be queued.
         */
        void unregister() {
            if (!registered) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (!registered) {
                    return;
                }
                lifecycleOwner.getLifecycle().removeObserver(this);
                registered = false;
            });
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            setPlayWhenReady(playWhenReady);
        }

        /**
         * The requested state is kept even while not resumed and applied by the next onResume.
         * Nothing is stored once the player is gone.
         */
        void setPlayWhenReady(boolean playWhenReady) {
            doIfPlayerRefAlive(simpleExoPlayer -> {
                this.playWhenReady = playWhenReady;
                if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    simpleExoPlayer.setPlayWhenReady(playWhenReady);
            });
        }

        /**
         * A cleared reference means the player was collected, so this observer is removed.
         */
        private void doIfPlayerRefAlive(Consumer<SimpleExoPlayer> playerConsumer) {
            final var player = simpleExoPlayerRef.get();
            if (player != null) {
                playerConsumer.accept(player);
            } else {
                unregister();
            }
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            doIfPlayerRefAlive(simpleExoPlayer -> {
                // The requested state is saved before forcing a pause, so onResume restores it.
                playWhenReady = simpleExoPlayer.getPlayWhenReady();
                simpleExoPlayer.setPlayWhenReady(false);
            });
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Destroying the owner releases the player even if DPVideoPlayer.release is never
            // called.
            doIfPlayerRefAlive(simpleExoPlayer -> {
                simpleExoPlayer.release();
                unregister();
            });
        }

        private static final class SimpleExoPlayerWeakRef extends WeakReference<SimpleExoPlayer> {
            private final Runnable cleanupAction;

            SimpleExoPlayerWeakRef(SimpleExoPlayer simpleExoPlayer, Runnable cleanupAction) {
                super(simpleExoPlayer, simpleExoPlayerRefQueue);
                this.cleanupAction = cleanupAction;
            }

            void cleanup() {
                cleanupAction.run();
            }
        }
    }

    /**
     * Logs transfer start and end only when VERBOSE is enabled for the tag. Per-chunk byte counts
     * are not logged.
     */
    private static final class VideoTransferLogger implements TransferListener {
        private final String logTag;

        VideoTransferLogger(String logTag) {
            this.logTag = logTag;
        }

        @Override
        public void onTransferInitializing(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
            logV("onTransferInitializing", dataSpec);
        }

        @Override
        public void onTransferStart(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
            logV("onTransferStart", dataSpec);
        }

        @Override
        public void onBytesTransferred(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        @Override
        public void onTransferEnd(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
            logV("onTransferEnd", dataSpec);
        }

        private void logV(String preMessage, DataSpec dataSpec) {
            if (Log.isLoggable(logTag, Log.VERBOSE)) {
                Log.v(logTag, preMessage + ": " + dataSpec);
            }
        }
    }
}
