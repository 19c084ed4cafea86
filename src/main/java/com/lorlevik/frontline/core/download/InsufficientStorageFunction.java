package com.lorlevik.frontline.core.download;

import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;

import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Function applied to each {@link ProcedureAsset}, forwarding it together with the captured
 * values to the helper's insufficient-storage check.
 */
public final class InsufficientStorageFunction implements Function {
    /**
     * These are the same objects the caller passed in, not copies. Every asset's call updates the
     * shared counter and cancelled flag and can complete the shared future.
     */
    public final OfflineProceduresHelper helper;
    public final CancellationToken cancellationToken;
    public final URL url;
    public final AtomicLong counter;
    public final long limit;
    public final DPCompletableFuture future;
    public final ThreadPoolExecutor executor;
    public final AtomicBoolean cancelled;

    public InsufficientStorageFunction(OfflineProceduresHelper helper,
                                CancellationToken cancellationToken,
                                URL url,
                                AtomicLong counter,
                                long limit,
                                DPCompletableFuture future,
                                ThreadPoolExecutor executor,
                                AtomicBoolean cancelled
                                ) {
        this.helper = helper;
        this.cancellationToken = cancellationToken;
        this.url = url;
        this.counter = counter;
        this.limit = limit;
        this.future = future;
        this.executor = executor;
        this.cancelled = cancelled;
    }

    /**
     * The raw Function type lets any object through. Anything that is not a ProcedureAsset fails
     * with ClassCastException on the cast below. The helper's result is returned unchanged.
     */
    @Override
    public final Object apply(final Object pa) {
        ProcedureAsset asset = (ProcedureAsset) pa;
        return helper._lambda$isInsufficientStorage$5$OfflineProceduresHelper(cancellationToken, url, counter, limit, future, executor, cancelled, asset);

    }

}
