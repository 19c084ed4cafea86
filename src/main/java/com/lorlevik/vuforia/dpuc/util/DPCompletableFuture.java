/*
 * Extends the backported CompletableFuture so that every derived stage, factory result and linked
 * future is a DPCompletableFuture, and adds helpers that tie completion to cancellation.
 * newIncompleteFuture is the hook that makes the library build stages of this type, and the typed
 * overrides only narrow return types on top of that. Cancellation flows through CancellationToken
 * registrations and the private Canceller, which drops its target once the target completes. A
 * class-wide executor, set through setDefaultExecutor, replaces the library default for async
 * calls made without an explicit executor.
 */
package com.lorlevik.vuforia.dpuc.util;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionStage;
import java9.util.function.BiConsumer;
import java9.util.function.BiFunction;
import java9.util.function.Consumer;
import java9.util.function.Function;
import java9.util.function.Supplier;

public final class DPCompletableFuture<T> extends CompletableFuture<T> {

    /**
     * Shared by every instance and read on each async call without an executor; null means the
     * library's own default is used.
     */
    private static Executor defaultExecutor;

    public DPCompletableFuture<T> cancelOnCancellationOf(CancellationToken token) {
        // Skipped when already done, since cancelling a finished future would have no effect and
        // the registration would only hold a reference.
        if ((token != null) && !isDone()) {
            // Canceller is used instead of a plain this::cancel so that, once this future
            // completes, the token's action no longer keeps it reachable.
            Runnable cancel = new Canceller(this);
            CancellationToken.ActionRegistration registration = token.registerOnCancellationAction(cancel);
            // Runs on any completion (value, exception or cancellation), so the token's action is
            // released however this future ends.
            whenComplete((r, t) -> registration.close());
        }
        return this;
    }

    public DPCompletableFuture<T> whenCompleteCancel(CancellationToken token) {
        if ((token != null) && !token.isCancelled()) {
            // Fires on success as well as failure, so the token is cancelled whenever this future
            // finishes in any way.
            whenComplete((r, t) -> token.cancel());
        }
        return this;
    }

    public DPCompletableFuture<T> whenCompleteCancel(CompletableFuture<?> future) {
        if ((future != null) && !future.isDone()) {
            // If the target finishes first, Canceller clears its reference, so the later run()
            // does nothing and does not keep the target alive.
            Runnable cancel = new Canceller(future);
            whenComplete((r, t) -> cancel.run());
        }
        return this;
    }

    public <R> R map(Function<? super DPCompletableFuture<T>, R> mapper) {
        // Lets a caller apply a function to this future inside a fluent chain and leave the chain
        // with any result type.
        return mapper.apply(this);
    }

    public DPCompletableFuture<T> tee(Consumer<? super DPCompletableFuture<T>> action) {
        // The action runs synchronously on the calling thread before this is returned.
        action.accept(this);
        return this;
    }

    public <R> DPCompletableFuture<R> chainWithCancellation(Function<? super DPCompletableFuture<T>, DPCompletableFuture<R>> continuation) {
        // Returns the continuation's own future; when it completes, this upstream future is
        // cancelled if still pending. For example, if the continuation adds orTimeout and the
        // timeout fires first, the upstream work is cancelled; if it completes after upstream, the
        // cancel is a no-op.
        return continuation.apply(this).whenCompleteCancel(this);
    }

    public <R> DPCompletableFuture<R> chainWithCancellationToken(BiFunction<? super DPCompletableFuture<T>, ? super CancellationToken, DPCompletableFuture<R>> continuation) {
        CancellationToken token = CancellationToken.newToken();
        // Wired before the token is handed to the continuation, so cancelling the token from
        // inside or after the continuation also cancels this future.
        cancelOnCancellationOf(token);
        // Completion of the returned future cancels the token, which in turn cancels this future
        // if it is still pending, so the chain cleans up in both directions.
        return continuation.apply(this, token).whenCompleteCancel(token);
    }

    @Override
    public <U> DPCompletableFuture<U> newIncompleteFuture() {
        // The library creates every dependent stage through this method, which is why the casts in
        // the overrides below always succeed.
        return new DPCompletableFuture<>();
    }

    public static Executor getDefaultExecutor() {
        return defaultExecutor;
    }

    public static void setDefaultExecutor(Executor executor) {
        defaultExecutor = executor;
    }

    @Override
    public Executor defaultExecutor() {
        // Read into a local once so the null check and the returned value see the same executor
        // even if setDefaultExecutor runs concurrently.
        Executor executor = defaultExecutor;
        return (executor == null) ? super.defaultExecutor() : executor;
    }

    // Completion of either future is propagated to the other one.
    public static <U> DPCompletableFuture<U> getLinkedFuture(CompletableFuture<U> other) {
        if (other instanceof DPCompletableFuture) {
            // Returned as is, with no second future and no linking.
            return (DPCompletableFuture<U>) other;
        }

        DPCompletableFuture<U> linked = new DPCompletableFuture<>();

        // complete returns a Boolean, so thenApply gives a Boolean stage that exceptionally can
        // also fill. A failure of other reaches exceptionally through that dependent stage, so
        // linked receives it wrapped in a CompletionException: an IOException in other becomes
        // CompletionException(IOException) in linked.
        other.thenApply(linked::complete)
                .exceptionally(linked::completeExceptionally);

        // The reverse path lets cancelling or completing linked complete other; when other already
        // finished first, the echo back calls complete on a done future, which returns false and
        // changes nothing.
        linked.thenApply(other::complete)
                .exceptionally(other::completeExceptionally);

        return linked;
    }

    // Completion of either future is propagated to the other one.
    public static <U> DPCompletableFuture<U> getLinkedFuture(java.util.concurrent.CompletableFuture<U> other) {
        // A JDK future can never be a DPCompletableFuture, so no shortcut is taken and a fresh
        // linked future is always built.
        DPCompletableFuture<U> linked = new DPCompletableFuture<>();

        other.thenApply(linked::complete)
                .exceptionally(linked::completeExceptionally);

        linked.thenApply(other::complete)
                .exceptionally(other::completeExceptionally);

        return linked;
    }

    public static <U> DPCompletableFuture<U> completedFuture(U value) {
        DPCompletableFuture<U> cf = new DPCompletableFuture<>();
        // Declared here so the result is typed as DPCompletableFuture instead of the superclass's
        // static factory type.
        cf.complete(value);
        return cf;
    }

    public static <U> DPCompletableFuture<U> failedFuture(Throwable ex) {
        DPCompletableFuture<U> cf = new DPCompletableFuture<>();
        cf.completeExceptionally(ex);
        return cf;
    }

    public static <U> DPCompletableFuture<U> supplyAsync(Supplier<U> supplier) {
        DPCompletableFuture<U> cf = new DPCompletableFuture<>();
        // completeAsync without an executor goes through defaultExecutor(), so the configured
        // class-wide executor is used when set.
        cf.completeAsync(supplier);
        return cf;
    }

    public static <U> DPCompletableFuture<U> supplyAsync(Supplier<U> supplier, Executor executor) {
        DPCompletableFuture<U> cf = new DPCompletableFuture<>();
        cf.completeAsync(supplier, executor);
        return cf;
    }

    public static DPCompletableFuture<Void> runAsync(Runnable runnable) {
        DPCompletableFuture<Void> cf = new DPCompletableFuture<>();
        // The Runnable is adapted to a Supplier that yields null, which completes the Void future;
        // an exception from run completes it exceptionally.
        cf.completeAsync(() -> {
            runnable.run();
            return null;
        });
        return cf;
    }

    public static DPCompletableFuture<Void> runAsync(Runnable runnable, Executor executor) {
        DPCompletableFuture<Void> cf = new DPCompletableFuture<>();
        cf.completeAsync(() -> {
            runnable.run();
            return null;
        }, executor);
        return cf;
    }

    @Override
    public <U> DPCompletableFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        // Each override only narrows the return type; the cast holds because the library builds
        // the new stage through newIncompleteFuture.
        return (DPCompletableFuture<U>) super.thenApply(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn) {
        return (DPCompletableFuture<U>) super.thenApplyAsync(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor) {
        return (DPCompletableFuture<U>) super.thenApplyAsync(fn, executor);
    }

    @Override
    public DPCompletableFuture<Void> thenAccept(Consumer<? super T> action) {
        return (DPCompletableFuture<Void>) super.thenAccept(action);
    }

    @Override
    public DPCompletableFuture<Void> thenAcceptAsync(Consumer<? super T> action) {
        return (DPCompletableFuture<Void>) super.thenAcceptAsync(action);
    }

    @Override
    public DPCompletableFuture<Void> thenAcceptAsync(Consumer<? super T> action, Executor executor) {
        return (DPCompletableFuture<Void>) super.thenAcceptAsync(action, executor);
    }

    @Override
    public DPCompletableFuture<Void> thenRun(Runnable action) {
        return (DPCompletableFuture<Void>) super.thenRun(action);
    }

    @Override
    public DPCompletableFuture<Void> thenRunAsync(Runnable action) {
        return (DPCompletableFuture<Void>) super.thenRunAsync(action);
    }

    @Override
    public DPCompletableFuture<Void> thenRunAsync(Runnable action, Executor executor) {
        return (DPCompletableFuture<Void>) super.thenRunAsync(action, executor);
    }

    @Override
    public <U, V> DPCompletableFuture<V> thenCombine(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
        return (DPCompletableFuture<V>) super.thenCombine(other, fn);
    }

    @Override
    public <U, V> DPCompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
        return (DPCompletableFuture<V>) super.thenCombineAsync(other, fn);
    }

    @Override
    public <U, V> DPCompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn, Executor executor) {
        return (DPCompletableFuture<V>) super.thenCombineAsync(other, fn, executor);
    }

    @Override
    public <U> DPCompletableFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action) {
        return (DPCompletableFuture<Void>) super.thenAcceptBoth(other, action);
    }

    @Override
    public <U> DPCompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action) {
        return (DPCompletableFuture<Void>) super.thenAcceptBothAsync(other, action);
    }

    @Override
    public <U> DPCompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action, Executor executor) {
        return (DPCompletableFuture<Void>) super.thenAcceptBothAsync(other, action, executor);
    }

    @Override
    public DPCompletableFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
        return (DPCompletableFuture<Void>) super.runAfterBoth(other, action);
    }

    @Override
    public DPCompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action) {
        return (DPCompletableFuture<Void>) super.runAfterBothAsync(other, action);
    }

    @Override
    public DPCompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor) {
        return (DPCompletableFuture<Void>) super.runAfterBothAsync(other, action, executor);
    }

    @Override
    public <U> DPCompletableFuture<U> applyToEither(CompletionStage<? extends T> other, Function<? super T, U> fn) {
        return (DPCompletableFuture<U>) super.applyToEither(other, fn);
    }

    @Override
    public <U> DPCompletableFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn) {
        return (DPCompletableFuture<U>) super.applyToEitherAsync(other, fn);
    }

    @Override
    public <U> DPCompletableFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn, Executor executor) {
        return (DPCompletableFuture<U>) super.applyToEitherAsync(other, fn, executor);
    }

    @Override
    public DPCompletableFuture<Void> acceptEither(CompletionStage<? extends T> other, Consumer<? super T> action) {
        return (DPCompletableFuture<Void>) super.acceptEither(other, action);
    }

    @Override
    public DPCompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action) {
        return (DPCompletableFuture<Void>) super.acceptEitherAsync(other, action);
    }

    @Override
    public DPCompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action, Executor executor) {
        return (DPCompletableFuture<Void>) super.acceptEitherAsync(other, action, executor);
    }

    @Override
    public DPCompletableFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action) {
        return (DPCompletableFuture<Void>) super.runAfterEither(other, action);
    }

    @Override
    public DPCompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action) {
        return (DPCompletableFuture<Void>) super.runAfterEitherAsync(other, action);
    }

    @Override
    public DPCompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor) {
        return (DPCompletableFuture<Void>) super.runAfterEitherAsync(other, action, executor);
    }

    @Override
    public <U> DPCompletableFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
        return (DPCompletableFuture<U>) super.thenCompose(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn) {
        return (DPCompletableFuture<U>) super.thenComposeAsync(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn, Executor executor) {
        return (DPCompletableFuture<U>) super.thenComposeAsync(fn, executor);
    }

    @Override
    public DPCompletableFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
        // Returns a new dependent stage, not this, so helpers that call whenComplete and return
        // this keep handing out the original future.
        return (DPCompletableFuture<T>) super.whenComplete(action);
    }

    @Override
    public DPCompletableFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action) {
        return (DPCompletableFuture<T>) super.whenCompleteAsync(action);
    }

    @Override
    public DPCompletableFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action, Executor executor) {
        return (DPCompletableFuture<T>) super.whenCompleteAsync(action, executor);
    }

    @Override
    public <U> DPCompletableFuture<U> handle(BiFunction<? super T, Throwable, ? extends U> fn) {
        return (DPCompletableFuture<U>) super.handle(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn) {
        return (DPCompletableFuture<U>) super.handleAsync(fn);
    }

    @Override
    public <U> DPCompletableFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn, Executor executor) {
        return (DPCompletableFuture<U>) super.handleAsync(fn, executor);
    }

    @Override
    public DPCompletableFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        // The recovery stage is also a DPCompletableFuture, so the custom helpers stay available
        // after error handling.
        return (DPCompletableFuture<T>) super.exceptionally(fn);
    }

    @Override
    public DPCompletableFuture<T> exceptionallyAsync(Function<Throwable, ? extends T> fn) {
        return (DPCompletableFuture<T>) super.exceptionallyAsync(fn);
    }

    @Override
    public DPCompletableFuture<T> exceptionallyAsync(Function<Throwable, ? extends T> fn, Executor executor) {
        return (DPCompletableFuture<T>) super.exceptionallyAsync(fn, executor);
    }

    @Override
    public DPCompletableFuture<T> exceptionallyCompose(Function<Throwable, ? extends CompletionStage<T>> fn) {
        return (DPCompletableFuture<T>) super.exceptionallyCompose(fn);
    }

    @Override
    public DPCompletableFuture<T> exceptionallyComposeAsync(Function<Throwable, ? extends CompletionStage<T>> fn) {
        return (DPCompletableFuture<T>) super.exceptionallyComposeAsync(fn);
    }

    @Override
    public DPCompletableFuture<T> exceptionallyComposeAsync(Function<Throwable, ? extends CompletionStage<T>> fn, Executor executor) {
        return (DPCompletableFuture<T>) super.exceptionallyComposeAsync(fn, executor);
    }

    @Override
    public DPCompletableFuture<T> copy() {
        // The copy completes with this future's outcome, but cancelling the copy does not cancel
        // this future.
        return (DPCompletableFuture<T>) super.copy();
    }

    @Override
    public DPCompletableFuture<T> completeAsync(Supplier<? extends T> supplier, Executor executor) {
        return (DPCompletableFuture<T>) super.completeAsync(supplier, executor);
    }

    @Override
    public DPCompletableFuture<T> completeAsync(Supplier<? extends T> supplier) {
        return (DPCompletableFuture<T>) super.completeAsync(supplier);
    }

    @Override
    public DPCompletableFuture<T> orTimeout(long timeout, TimeUnit unit) {
        // The library returns this same future here, so the cast only restores the narrower type.
        return (DPCompletableFuture<T>) super.orTimeout(timeout, unit);
    }

    @Override
    public DPCompletableFuture<T> completeOnTimeout(T value, long timeout, TimeUnit unit) {
        return (DPCompletableFuture<T>) super.completeOnTimeout(value, timeout, unit);
    }

    @Override
    public DPCompletableFuture<T> toCompletableFuture() {
        // Already the required type, so no conversion is needed.
        return this;
    }

    // Cancels the given future when run; drops its reference once that future completes.
    private static final class Canceller implements Runnable {

        /**
         * Not final because it is cleared to null when the target completes, releasing the
         * reference.
         */
        private CompletableFuture<?> future;

        Canceller(CompletableFuture<?> future) {
            this.future = future;
            // If the target is already done, this callback runs at once and clears the field, so a
            // later run() has nothing to cancel.
            future.whenComplete((r, t) -> this.future = null);
        }

        @Override
        public void run() {
            // Read once into a local so a clear happening between the null check and the cancel
            // call cannot cause a NullPointerException.
            CompletableFuture<?> future = this.future;
            if (future != null) {
                future.cancel(true);
            }
        }
    }
}
