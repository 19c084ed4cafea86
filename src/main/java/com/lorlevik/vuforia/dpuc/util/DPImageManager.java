package com.lorlevik.vuforia.dpuc.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Loads images into ImageViews through DPUtilities.getBitmap, down-sampled to the requested size,
 * and keeps decoded bitmaps in a memory cache shared by every instance. Each ImageView has at most
 * one load in flight: a new setImage call for a view cancels the previous one, so a late result
 * never replaces a newer image. All methods except setMaxBitmapCacheSize must be called on the UI
 * thread.
 */
public final class DPImageManager {
    private static final String LOG_TAG = "DPImageManager";

    /**
     * Null until setMaxBitmapCacheSize is called; until then nothing is cached. Sized by the
     * bitmaps' byte counts. LruCache is thread safe, so loader threads can fill it.
     */
    private static volatile LruCache<String, Bitmap> bitmapCache;

    private final Activity activity;
    private final boolean applyExifRotationIfPresent;
    private final Executor asyncIoExecutor;
    private final HttpHeaderProvider httpHeaderProvider;

    /**
     * The latest load per view. Keys are weak, and a completed future no longer refers to its
     * view, so finished entries do not keep views alive.
     */
    private final Map<ImageView, DPCompletableFuture<Void>> pendingLoads = new WeakHashMap<>();

    /**
     * @param applyExifRotationIfPresent whether images are turned upright as their EXIF
     *                                   orientation says.
     */
    public DPImageManager(Activity activity,
                          boolean applyExifRotationIfPresent,
                          Executor asyncIoExecutor,
                          HttpHeaderProvider httpHeaderProvider) {
        this.activity = activity;
        this.applyExifRotationIfPresent = applyExifRotationIfPresent;
        this.asyncIoExecutor = asyncIoExecutor;
        this.httpHeaderProvider = httpHeaderProvider;
    }

    /**
     * Sets or changes the limit, in bytes, of the shared bitmap cache. Shrinking it evicts the
     * least recently used bitmaps.
     */
    public static void setMaxBitmapCacheSize(int maxSizeInBytes) {
        synchronized (DPImageManager.class) {
            if (bitmapCache == null) {
                bitmapCache = new LruCache<String, Bitmap>(maxSizeInBytes) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };
            } else {
                bitmapCache.resize(maxSizeInBytes);
            }
        }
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

    /**
     * Shows the image at imageUrl in imageView, replacing any earlier load for that view.
     *
     * A null imageUrl clears the view and returns a completed future. A cached bitmap of the same
     * URL and size is set at once, and the returned future is already completed. Otherwise the
     * image is fetched on the async IO executor and set on the UI thread; until then the view
     * keeps what it shows.
     *
     * @param targetWidth  width to down-sample to; 0 or less leaves it to targetHeight.
     * @param targetHeight height to down-sample to; 0 or less leaves it to targetWidth. Both 0
     *                     or less loads the original size.
     * @param forceRefresh skips the memory cache and asks the HTTP cache to revalidate.
     * @param cancellationToken cancels the load; may be null.
     * @return a future that completes once the image is set, and completes exceptionally if the
     * load fails or is cancelled, including by a later setImage call for the same view.
     */
    public DPCompletableFuture<Void> setImage(ImageView imageView, String imageUrl, int targetWidth, int targetHeight,
                                              boolean forceRefresh, CancellationToken cancellationToken) {
        final DPCompletableFuture<Void> previousLoad = pendingLoads.remove(imageView);
        if (previousLoad != null) {
            previousLoad.cancel(true);
        }

        if (imageUrl == null) {
            imageView.setImageDrawable(null);
            return DPCompletableFuture.completedFuture(null);
        }

        // The same URL decoded for another size is a different bitmap.
        final String cacheKey = imageUrl + '@' + targetWidth + 'x' + targetHeight;
        final LruCache<String, Bitmap> cache = bitmapCache;
        if (!forceRefresh && cache != null) {
            final Bitmap cachedBitmap = cache.get(cacheKey);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
                return DPCompletableFuture.completedFuture(null);
            }
        }

        final URLConnectionConsumer urlConnectionAdjuster = forceRefresh
                ? (connection, ignoredCancellationToken) -> DPUtilities.setForceRefresh(connection)
                : null;

        // Cancelled once the returned future completes in any way, so a cancelled or replaced
        // load also stops the download and the decode.
        final CancellationToken loadCancellationToken = CancellationToken.newToken();
        final DPCompletableFuture<Bitmap> bitmapFuture = DPCompletableFuture.supplyAsync(DPUtilities.asSupplier(() -> {
            final Bitmap bitmap = DPUtilities.getBitmap(activity, Uri.parse(imageUrl), targetWidth, targetHeight,
                    applyExifRotationIfPresent, httpHeaderProvider, loadCancellationToken, urlConnectionAdjuster);
            if (cache != null) {
                cache.put(cacheKey, bitmap);
            }
            return bitmap;
        }), asyncIoExecutor).cancelOnCancellationOf(loadCancellationToken);

        final DPCompletableFuture<Void> setImageFuture = bitmapFuture
                .thenAcceptAsync(imageView::setImageBitmap, activity::runOnUiThread)
                .whenCompleteCancel(loadCancellationToken)
                .cancelOnCancellationOf(cancellationToken)
                .tee(tee -> tee.exceptionally(throwable -> {
                    if (DPUtilities.isCausedByCancellation(throwable)) {
                        Log.v(LOG_TAG, "setImage: cancelled for " + imageUrl);
                    } else {
                        Log.e(LOG_TAG, "setImage: failed for " + imageUrl, throwable);
                    }
                    return null;
                }));

        // A load that finished at once is not recorded, so it cannot be cancelled later.
        if (!setImageFuture.isDone()) {
            pendingLoads.put(imageView, setImageFuture);
        }
        return setImageFuture;
    }
}
