/*
 * Adds a login-state check and Frontline error dialogs to the base player activity. onCreate
 * verifies the login state and raises a flag on failure, and handleIntent, after the base
 * handling, unloads the activity once when that flag is set. Each failure hook shows an error
 * dialog on the UI thread and returns a future that completes when the dialog's close callback
 * runs. If showing the dialog throws, the future completes exceptionally instead.
 */
package com.lorlevik.frontline;

import android.content.Intent;
import android.os.Bundle;

import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.NetworkUnavailableException;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;

import java9.util.concurrent.CompletableFuture;

/**
 * Procedure player built on top of {@link DaltonPlayerActivity}.
 */
public final class ProcedurePlayerActivity extends DaltonPlayerActivity {

    private static final FrontlineLogger log = new FrontlineLogger(ProcedurePlayerActivity.class);

    /**
     * The flag is set in onCreate and consumed by the next handleIntent call.
     */
    private boolean forceUnloadDueToInvalidLoginState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UserInfoService.getInstance().initAndVerifyLoginState()) {
            log.w("Invalid login state; will unload activity");
            forceUnloadDueToInvalidLoginState = true;
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);

        if (forceUnloadDueToInvalidLoginState) {
            // The flag is cleared before unloading, so later intents are handled normally.
            forceUnloadDueToInvalidLoginState = false;

            log.w("Unloading activity due to invalid login state");
            unload();
        }
    }

    @Override
    protected CompletableFuture<Void> onDaltonPlayerInitializationFailedAsync() {
        // The returned future is separate from the one returned by runAsync. It completes only
        // when the user closes the dialog, not as soon as the dialog is shown.
        DPCompletableFuture<Void> future = new DPCompletableFuture<>();

        DPCompletableFuture
                .runAsync(() -> {
                    FrontlineUtils.showError(this, R.string.dp_whoops, R.string.unknown_error_message, () -> {
                        future.complete(null);
                    });
                }, this::runOnUiThread)
                .exceptionally((throwable) -> {
                    log.d("onDaltonPlayerInitializationFailedAsync: attempt to show error dialog failed",
                            throwable);
                    future.completeExceptionally(throwable);
                    return null;
                });

        return future;
    }

    @Override
    protected CompletableFuture<Void> onExperienceLoadFailedAsync(String experienceUriString, Throwable throwable) {
        DPCompletableFuture<Void> future = new DPCompletableFuture<>();

        (DPCompletableFuture.runAsync(() -> {
            // The throwable is first wrapped together with the URI so that ErrorCode can classify
            // it. Here PAGE_NOT_FOUND maps to the procedure-not-found message, and anything
            // unlisted falls back to the generic load failure.
            ErrorCode errorCode = ErrorCode.getErrorCode(
                    NetworkUnavailableException.wrapAsAppropriate(throwable, experienceUriString));
            int messageId;
            switch (errorCode) {
                case NETWORK_UNAVAILABLE:
                    messageId = R.string.network_currently_unavailable;
                    break;

                case PAGE_NOT_FOUND:
                    messageId = R.string.procedure_not_found;
                    break;

                case USER_NOT_AUTHORIZED:
                    messageId = R.string.you_are_not_authorized_to_view_this_procedure;
                    break;

                default:
                    messageId = R.string.dp_failed_to_load_procedure;
            }
            FrontlineUtils.showError(this, R.string.dp_whoops, messageId, () -> {
                future.complete(null);
            });
        }, this::runOnUiThread)).exceptionally((dialogError) -> {
            log.d("onExperienceLoadFailedAsync: attempt to show error dialog failed",
                    throwable);
            // A failure to show the dialog is passed on to the caller through the returned future.
            future.completeExceptionally(dialogError);
            return null;
        });

        return future;
    }
}
