/*
 * Defines a cancellation token usable locally and across the ICancellationToken remote interface,
 * plus helpers that chain tokens so cancelling a parent cancels its children. Local callers
 * register Runnables; the IRunnable overload wraps a remote callback in a Runnable that logs
 * failures and returns a Stub whose close closes the local registration. Chaining registers on the
 * parent an action that cancels the child through a weak reference, and registers on the child an
 * always-called action that closes that parent registration, so a finished child unhooks itself
 * from a longer-lived parent.
 */
package com.lorlevik.vuforia.dpuc.util;

import android.os.RemoteException;
import android.util.Log;

import com.lorlevik.vuforia.dpuc.util.remote.IActionRegistration;
import com.lorlevik.vuforia.dpuc.util.remote.ICancellationToken;
import com.lorlevik.vuforia.dpuc.util.remote.IRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

public interface CancellationToken extends ICancellationToken {
    
    static CancellationToken newToken() {
        return new CancellationTokenImpl();
    }

    static CancellationToken newChildToken(final CancellationToken parent) {
        final CancellationToken child = newToken();
        // The child is cancelled when the parent is, but cancelling the child does not reach the
        // parent.
        onCancellationOfCancel(parent, child);
        return child;
    }
    
    static CancellationToken newChildToken(final ICancellationToken parent) throws RemoteException {
        final CancellationToken child = newToken();
        onCancellationOfCancel(parent, child);
        return child;
    }

    /**
     * Returns true when not cancelled so it can be used inside expressions; a null token counts as
     * never cancelled.
     */
    static boolean throwIfCancelled(final CancellationToken cancellationToken) throws CancellationException {
        if (cancellationToken != null && cancellationToken.isCancelled()) {
            throw new CancellationException();
        }
        return true;
    }
    
    @Override
    boolean isCancelled();
    
    @Override
    void cancel();
    
    interface ActionRegistration extends AutoCloseable {
    	
    	@Override
    	void close();
    }

    /**
     * In CancellationTokenImpl, alwaysCall true makes the action run on cancellation or on
     * finalization of an uncancelled token; closing the returned registration removes the action.
     */
    ActionRegistration registerOnCancellationAction(Runnable onCancellationAction, boolean alwaysCall);

    default ActionRegistration registerOnCancellationAction(Runnable onCancellationAction) {
        return registerOnCancellationAction(onCancellationAction, false);
    }

    @Override
    default IActionRegistration registerOnCancellationAction(IRunnable onCancellationAction, boolean alwaysCall) {
        // Exceptions from the remote action, including RemoteException, are logged here instead of
        // propagating into the token's cancel loop.
        final ActionRegistration actionRegistration = registerOnCancellationAction(() -> {
            try {
                onCancellationAction.run();
            } catch (Throwable error) {
                Log.e(CancellationToken.class.getSimpleName(), "Cancellation action failed", error);
            }
        }, alwaysCall);
        return new IActionRegistration.Stub() {
            
            @Override
            public final void close() {
                actionRegistration.close();
            }
        };
    }

    default IActionRegistration registerOnCancellationAction(IRunnable onCancellationAction) {
        return registerOnCancellationAction(onCancellationAction, false);
    }

    default void onCancellationCancel(final CancellationToken targetOfCancellation) {
        onCancellationOfCancel(this, targetOfCancellation);
    }

    static void onCancellationOfCancel(final CancellationToken source, final CancellationToken target) {
        // Skipped when the target is already cancelled, since registering on it would only run the
        // actions immediately.
        if (source != null && target != null && !target.isCancelled()) {
            // Weak so that the parent's callback list does not keep an otherwise unreachable child
            // alive.
            final WeakReference<CancellationToken> weakTarget = new WeakReference<>(target);
            // The inner call registers the cancel-child action on the source first; that
            // registration's close is then registered on the target with alwaysCall true, so the
            // parent drops the entry when the child is cancelled or finalized.
            target.registerOnCancellationAction(
                source.registerOnCancellationAction(
                    () -> {
                        final CancellationToken sourceTarget = weakTarget.get();
                        if (sourceTarget != null) {
                            sourceTarget.cancel();
                        }
                    },
                    false
                )::close,
                true
            );
        }
    }

    static void onCancellationOfCancel(final ICancellationToken source, final CancellationToken target) throws RemoteException {
        if (source != null && target != null && !target.isCancelled()) {
            final WeakReference<CancellationToken> weakTarget = new WeakReference<>(target);
            final IActionRegistration registration = source.registerOnCancellationAction(new IRunnable.Stub() {
                
                @Override
                public final void run() {
                    final CancellationToken sourceTarget = weakTarget.get();
                    if (sourceTarget != null) {
                        sourceTarget.cancel();
                    }
                }
            }, false);
            // Same unhooking as the local overload; a RemoteException from close is logged by the
            // default IRunnable overload.
            target.registerOnCancellationAction(new IRunnable.Stub() {
                
                @Override
                public final void run() throws RemoteException {
                    registration.close();
                }
            }, true);
        }
    }
}
