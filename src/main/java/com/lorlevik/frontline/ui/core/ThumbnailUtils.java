/*
 * Loads a thumbnail into an ImageView through DPImageManager and keeps three views in step with
 * the load: a progress layout, the image and a background placeholder. loadThumbnailImage starts
 * the request and shows progress only if the returned future is not yet done. On completion it
 * maps success, cancellation or failure to a ThumbnailState, which updateThumbnailImage turns into
 * visibility changes on the UI thread. A null or empty URL skips the download and goes straight to
 * the placeholder.
 */
package com.lorlevik.frontline.ui.core;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java9.util.function.BiConsumer;

public class ThumbnailUtils {
    private static final FrontlineLogger log = new FrontlineLogger(ThumbnailUtils.class);

    /**
     * Display states for a thumbnail; each one fixes which of the progress layout, the image and
     * the placeholder background are visible.
     */
    private enum ThumbnailState {
        IN_PROGRESS,
        SUCCESS,
        UNDEFINED,
        ERROR,
        CANCELLED
    }

    /**
     * Progress shows only for IN_PROGRESS, the image only for SUCCESS, and the placeholder only
     * for UNDEFINED and ERROR; CANCELLED hides all three.
     */
    private static void updateThumbnailImage(View imageProgressBarLayout, ImageView imageView, ImageView imageViewBackground, ThumbnailState state) {
        imageProgressBarLayout.setVisibility(state == ThumbnailState.IN_PROGRESS ? View.VISIBLE : View.GONE);

        if (state == ThumbnailState.SUCCESS) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            // Clearing the bitmap for every non-success state means a reused view does not keep an
            // earlier thumbnail in it.
            imageView.setImageBitmap(null);
        }

        switch (state) {
            case UNDEFINED:
                imageViewBackground.setVisibility(View.VISIBLE);
                log.log(Log.VERBOSE, "Thumbnail is undefined for a procedure.");
                break;
            case ERROR:
                imageViewBackground.setVisibility(View.VISIBLE);
                log.log(Log.DEBUG, "Thumbnail encountered an error.");
                break;
            default:
                imageViewBackground.setVisibility(View.GONE);
        }
    }
    public static void loadThumbnailImage(String thumbnailUrlString, View imageProgressBarLayout, ImageView thumbnailImageView, ImageView thumbnailImageBackground, DPImageManager imageService, CancellationToken cancellationToken) {
        if (thumbnailUrlString == null || thumbnailUrlString.isEmpty()) {
            // With no URL the manager is still called, with a null URL, -1 sizes and no token, and
            // then the placeholder is shown; no completion callback is attached.
            imageService.setImage(thumbnailImageView, null, -1, -1, false, null);
            updateThumbnailImage(imageProgressBarLayout , thumbnailImageView , thumbnailImageBackground, ThumbnailState.UNDEFINED);
            return;
        }
        Activity currentActivity = imageService.getActivity();
        // Both dimensions request the same 300 dp converted to pixels for the activity's
        // resources, so the request is square.
        int requestedSize = FrontlineUtils.convertDipToPixels(currentActivity.getResources(), 300.f);
        DPCompletableFuture imageFuture = imageService.setImage(thumbnailImageView , thumbnailUrlString, requestedSize , requestedSize , false , cancellationToken);
        // A future that is already done skips the progress state, and its final state is applied
        // in the completion callback below.
        if (!imageFuture.isDone()) {
            updateThumbnailImage(imageProgressBarLayout , thumbnailImageView , thumbnailImageBackground, ThumbnailState.IN_PROGRESS);
        }
        // The executor argument posts the callback through runOnUiThread because it changes view
        // visibility. A cancelled load is told apart from a failure, so it hides the placeholder
        // rather than showing it.
        imageFuture.whenCompleteAsync((BiConsumer<Object, Throwable>) (result , ex) -> {
            final ThumbnailState state;
            if (ex == null) {
                state = ThumbnailState.SUCCESS;
            } else {
                if (DPUtilities.isCausedByCancellation(ex)) {
                    state = ThumbnailState.CANCELLED;
                } else {
                    state = ThumbnailState.ERROR;
                }
            }
            updateThumbnailImage(imageProgressBarLayout , thumbnailImageView , thumbnailImageBackground, state);
        }, runnable -> currentActivity.runOnUiThread(runnable));
    }
}
