/*
 * Local CancellationToken that is also an ICancellationToken binder stub. Cancellation state is
 * the onCancellationCallbacks list itself: non-null means live, null means cancelled. cancel()
 * swaps both lists to null under the lock and runs the snapshots outside it, cancellation
 * callbacks first, so callbacks can register or close registrations without holding the lock.
 * Always-called callbacks also run from finalize if the token is collected uncancelled.
 */
package com.lorlevik.vuforia.dpuc.util;

import android.util.Log;

import com.lorlevik.vuforia.dpuc.util.remote.ICancellationToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

final class CancellationTokenImpl extends ICancellationToken.Stub implements CancellationToken {
    
    private static final String LOG_TAG = "CancellationTokenImpl";
    
    /**
     * Volatile because isCancelled reads it without the lock; once set to null it is never
     * restored.
     */
    private volatile Collection<Runnable> onCancellationCallbacks = new ArrayList<>();
    /**
     * Null after cancel or finalize; read and written only under the lock.
     */
    private Collection<Runnable> alwaysCalledCallbacks = new ArrayList<>();
    
    @Override
    protected void finalize() {
        // Taking the list under the lock and nulling it means each always-called callback runs at
        // most once, whether cancel or finalization comes first.
        final Collection<Runnable> callbacksToCall;
        synchronized (this) {
            callbacksToCall = alwaysCalledCallbacks;
            alwaysCalledCallbacks = null;
        }
        if (callbacksToCall != null) {
            for (final Runnable callback : callbacksToCall) {
                runCallback(callback);
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return onCancellationCallbacks == null;
    }

    @Override
    public void cancel() {
        final Collection<Runnable> onCancellationCallbacksSnapshot;
        final Collection<Runnable> alwaysCalledCallbacksSnapshot;
        synchronized (this) {
            onCancellationCallbacksSnapshot = onCancellationCallbacks;
            onCancellationCallbacks = null;
            alwaysCalledCallbacksSnapshot = alwaysCalledCallbacks;
            alwaysCalledCallbacks = null;
        }
        // Both snapshots are null when an earlier cancel already ran, making a second cancel a
        // no-op.
        if (onCancellationCallbacksSnapshot != null) {
            for (final Runnable callback : onCancellationCallbacksSnapshot) {
                runCallback(callback);
            }
        }
        if (alwaysCalledCallbacksSnapshot != null) {
            for (final Runnable callback : alwaysCalledCallbacksSnapshot) {
                runCallback(callback);
            }
        }
    }

    /**
     * Failures are logged and swallowed so one bad callback does not stop the rest.
     */
    private static void runCallback(final Runnable callback) {
        try {
            callback.run();
        } catch (Throwable error) {
            Log.e(LOG_TAG, "Callback failed", error);
        }
    }

    @Override
    public ActionRegistration registerOnCancellationAction(final Runnable onCancellationAction, final boolean alwaysCall) {
        synchronized (this) {
            final Collection<Runnable> callbacks = alwaysCall ? alwaysCalledCallbacks : onCancellationCallbacks;
            // A null list means the token is already cancelled: the action then runs at once on
            // the caller's thread, outside the lock, and a no-op registration is returned.
            if (callbacks != null) {
                callbacks.add(onCancellationAction);
                // The registration holds token and action weakly, so an unclosed registration
                // keeps neither alive; if either has been collected, close does nothing.
                final WeakReference<CancellationTokenImpl> weakCancellationToken = new WeakReference<>(this);
                final WeakReference<Runnable> weakCallback = new WeakReference<>(onCancellationAction);
                return () -> removeCallback(weakCancellationToken, weakCallback, alwaysCall);
            }
        }
        runCallback(onCancellationAction);
        return () -> {};
    }

    private static void removeCallback(final WeakReference<CancellationTokenImpl> weakCancellationToken, final WeakReference<Runnable> weakCallback, final boolean isAlwaysCalledCallback) {
        final CancellationTokenImpl cancellationToken = weakCancellationToken.get();
        if (cancellationToken != null) {
            final Runnable callback = weakCallback.get();
            if (callback != null) {
                cancellationToken.removeCallback(callback, isAlwaysCalledCallback);
            }
        }
    }

    private synchronized void removeCallback(final Runnable callback, final boolean isAlwaysCalledCallback) {
        final Collection<Runnable> callbacks = isAlwaysCalledCallback ? alwaysCalledCallbacks : onCancellationCallbacks;
        if (callbacks != null) {
            // Removes one matching entry, so an action registered twice needs two closes; after
            // cancellation the list is null and nothing happens.
            callbacks.remove(callback);
        }
    }
}
