/*
 * Supplies a procedure step's media cards to a RecyclerView, creating an image, video or
 * 3D-context holder from each Resource's type. setMedia stores the cancellation token that later
 * loads use and submits the list. Each holder loads its URL in setMediaUrl and shows a progress
 * bar while loading. On failure it shows an error view, and its reload button or a tap repeats the
 * load. The static flag errorNetworkConnection is shared by every holder, so one no-network dialog
 * appears until a retry or a successful online load clears it. The static helpers let the pager
 * pause, resume and rewind video cards.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import io.getstream.photoview.PhotoView;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Resource;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.ResourceType;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.DPVideoPlayer;
import com.lorlevik.vuforia.dpuc.util.HttpHeaderProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The image and video holders are inner classes, so they read the adapter's image manager,
 * executor, activity and current cancellation token directly.
 */
final class ProcedureViewMediaAdapter extends ListAdapter<Resource, ProcedureViewMediaAdapter.ProcedureMediaViewHolder> {
    private final Activity activity;
    private final Executor asyncIoExecutor;

    private final HttpHeaderProvider httpHeaderProvider;
    private final DPImageManager dpImageManager;
    private final LifecycleOwner lifecycleOwner;
    /**
     * Replaced on each setMedia call; holders read it when a load starts, so loads started after
     * setMedia use the newest token.
     */
    private CancellationToken cancellationToken;
    //Avoid repeat dialogs for the same error
    private static boolean errorNetworkConnection = false;


    /**
     * Walks only the child views currently laid out in the RecyclerView, so holders that are
     * scrolled off or cached are not told. Each video holder pauses or resumes, and on losing
     * focus rewinds to the start.
     */
    static void setInFocus(@NonNull RecyclerView recyclerView, boolean isInFocus) {
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof ProcedureVideoViewHolder) {
                ProcedureVideoViewHolder videoViewHolder = (ProcedureVideoViewHolder) viewHolder;
                videoViewHolder.setInFocus(isInFocus);
            }
        }
    }

    /**
     * Same walk as setInFocus, but passes a hidden state that keeps attached videos paused while
     * hidden and restores their earlier play or pause state when shown.
     */
    static void setHiddenState(@NonNull RecyclerView recyclerView, boolean hidden) {
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof ProcedureVideoViewHolder) {
                ProcedureVideoViewHolder videoViewHolder = (ProcedureVideoViewHolder) viewHolder;
                videoViewHolder.setVideoHidden(hidden);
            }
        }
    }

    /**
     * All collaborators except the lifecycle owner come from the image manager, so video players
     * use the same activity, IO executor and header provider as image loads.
     */
    ProcedureViewMediaAdapter(@NonNull DPImageManager dpImageManager, @NonNull LifecycleOwner lifecycleOwner) {
        super(MediaItemDiffUtil.instance);
        this.activity = dpImageManager.getActivity();
        this.asyncIoExecutor = dpImageManager.getAsyncIoExecutor();
        this.httpHeaderProvider = dpImageManager.getHttpHeaderProvider();
        this.dpImageManager = dpImageManager;
        this.lifecycleOwner = lifecycleOwner;
    }

    @NonNull
    @Override
    public ProcedureMediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the ResourceType ordinal from getItemViewType; a type other than Image,
        // Video or Context fails here with IllegalArgumentException instead of producing a blank
        // card.
        ResourceType resourceType = ResourceType.toResourceType(viewType);
        ProcedureMediaViewHolder viewHolder;
        View itemView;
        switch (resourceType) {
            case Image:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_procedure_panel_card_image_item, parent, false);
                viewHolder = new ProcedureImageViewHolder(itemView);
                break;
            case Video:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_procedure_panel_card_video_item, parent, false);
                viewHolder = new ProcedureVideoViewHolder(itemView);
                break;
            case Context:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_procedure_panel_card_3d_context_item, parent, false);
                viewHolder = new Procedure3DViewHolder(itemView);
                break;
            default:
                throw new IllegalArgumentException("Request to create view holder for unsupported resource type: " + resourceType);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the enum ordinal lets onCreateViewHolder map the view type back to a
        // ResourceType.
        return getItem(position).resourceType.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull ProcedureMediaViewHolder holder, int position) {
        holder.onBindViewHolder(getItem(position));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ProcedureMediaViewHolder holder) {
        // Attach, detach, recycle and failed-recycle events are forwarded so each holder type
        // decides its own reaction; only the video holder, which owns a player, overrides them.
        holder.onViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ProcedureMediaViewHolder holder) {
        holder.onViewDetachedFromWindow();
    }

    @Override
    public void onViewRecycled(@NonNull ProcedureMediaViewHolder holder) {
        holder.onViewRecycled();
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ProcedureMediaViewHolder holder) {
        return holder.onFailedToRecycleView();
    }

    void setMedia(List<Resource> media, CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
        // A null list is submitted as empty so all cards are removed; the token is set before
        // submitting so binds caused by this list load with it.
        submitList(media == null ? Collections.emptyList() : media);
    }

    /**
     * Views shared by all card layouts plus per-holder load state: currentMediaUrl is what a retry
     * reloads, and errorLoadingMedia marks a failed load that taps may retry.
     */
    abstract static class ProcedureMediaViewHolder extends RecyclerView.ViewHolder {
        final CardView mediaCardItemHolder;
        final View mediaItemView;
        final ProgressBar progressBar;
        final View mediaLoadErrorView;
        final Button mediaReloadButton;
        protected String currentMediaUrl;
        protected boolean errorLoadingMedia;
        protected boolean initInCompactView;
        protected boolean isCompactViewFocus;
        private final ConstraintLayout cardLayout;

        ProcedureMediaViewHolder(@NonNull View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.procedure_card_media_layout);
            mediaCardItemHolder = itemView.findViewById(R.id.procedure_card_media_holder_card);
            mediaItemView = itemView.findViewById(R.id.procedure_card_media_item);
            progressBar = itemView.findViewById(R.id.procedure_card_media_progress_bar);
            mediaLoadErrorView = itemView.findViewById(R.id.error_loading_media);
            mediaReloadButton = itemView.findViewById(R.id.procedure_card_reload_button);
            // Retry clears the shared dialog flag first so a still-missing network shows its
            // dialog again, then reloads through the subclass's setMediaUrl.
            mediaReloadButton.setOnClickListener(v -> {
                errorNetworkConnection = false;
                setMediaUrl(currentMediaUrl);
            });
        }

        void onBindViewHolder(@NonNull Resource mediaItem) {
            setMediaUrl(mediaItem.uri.toString());
        }

        /**
         * Only records compact-view focus here; the video holder reads isCompactViewFocus to
         * decide whether its controller is shown and faded.
         */
        void setCompactView(boolean isInCompactView, boolean isInFocus) {
            //Subclasses may additionally change the layout based on Compact view mode.
            isCompactViewFocus = isInFocus;
        }

        void onViewAttachedToWindow() {
            //Do nothing by default, subclasses should register listeners here
        }

        void onViewDetachedFromWindow() {
            //Do nothing by default, subclasses should unregister listeners here
        }

        /**
         * Loading null clears the error views and lets each subclass blank or unload its media.
         */
        void onViewRecycled() {
            setMediaUrl(null);
        }

        boolean onFailedToRecycleView() {
            return false;
        }

        /**
         * Resets the error UI and stores the URL for later retries; each subclass calls this
         * before starting its own load.
         */
        void setMediaUrl(String studioMediaUrl) {
            mediaLoadErrorView.setVisibility(View.GONE);
            mediaReloadButton.setVisibility(View.GONE);
            currentMediaUrl = studioMediaUrl;
        }

        protected void checkForNetworkError() {
            // Shows the dialog only if none is outstanding and the device reports no network.
            // Setting the shared flag suppresses it for every other card until a retry or a
            // successful online load resets it.
            if ( !errorNetworkConnection && !DPUtilities.isNetworkAvailable(cardLayout.getContext())) {
                errorNetworkConnection = true;
                new AlertDialog.Builder(cardLayout.getContext())
                        .setTitle(R.string.dp_dialog_error)
                        .setMessage(R.string.dp_network_currently_unavailable)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Shows an image in a zoomable PhotoView, loaded through the adapter's image manager at a size
     * taken from the longest screen side.
     */
    private final class ProcedureImageViewHolder extends ProcedureMediaViewHolder {
        private final PhotoView mediaImageView;
        private final float SCALE_MIN = 1.0f;
        private final float SCALE_MAX = 4.0f;

        ProcedureImageViewHolder(@NonNull View itemView) {
            super(itemView);
            mediaImageView = itemView.findViewById(R.id.procedure_card_media_item);
            // PhotoView takes minimum, medium and maximum scales: pinching reaches 5x, while the
            // double-tap handler below toggles only between 1x and 4x.
            mediaImageView.setScaleLevels(SCALE_MIN, SCALE_MAX, 5.0f);
            mediaImageView.setOnDoubleTapListener(new DoubleTapListener());
            // A transparent placeholder with the media aspect ratio gives the card its size before
            // any image arrives.
            applyPlaceholder();
        }

        private void applyPlaceholder() {
            Resources resources = mediaImageView.getResources();
            Drawable placeholder = DPUtilities.newTransparentPlaceholderDrawable(resources.getInteger(R.integer.proc_media_width_ratio), resources.getInteger(R.integer.proc_media_height_ratio));
            mediaImageView.setImageDrawable(placeholder);
        }

        @Override
        void setMediaUrl(String imageUrl) {
            super.setMediaUrl(imageUrl);
            // Requests the longest screen side as the image size and ties the load to the
            // adapter's current cancellation token.
            DPCompletableFuture<Void> imageFuture = dpImageManager.setImage(mediaImageView, imageUrl, -1, getDetailImageSize(), false, cancellationToken);
            // Clearing the error flag and the gray error background undoes a previous failure
            // before the new attempt.
            errorLoadingMedia = false;
            mediaImageView.setBackground(null);
            // A load that has already finished keeps what it set. Otherwise, or when there is no
            // URL, the placeholder holds the card's size.
            if (!imageFuture.isDone() || imageUrl == null) {
                applyPlaceholder();
            }
            //Add progress view until the image is loaded.
            DPUtilities.showProgressView(dpImageManager.getActivity(), progressBar, imageFuture);

            if (imageUrl != null) {
                // A successful load while not in offline mode shows the network works, so the
                // shared dialog flag is cleared.
                imageFuture.thenRun(() -> {
                    if (!DPUtilities.isOfflineMode()) {
                        errorNetworkConnection = false;
                    }
                });
            }

            // Runs through runOnUiThread because it changes views. Cancellation is ignored. Any
            // other failure gray-fills the image, shows the reload controls and enables
            // tap-to-retry, and an IOException also triggers the network check.
            imageFuture.exceptionallyAsync((Throwable throwable) -> {
                if (DPUtilities.isCausedByCancellation(throwable)) {
                    //Do nothing on cancellation.
                    return null;
                }

                //Check for network error and display dialog if appropriate
                if (DPUtilities.isCausedBy(throwable, IOException.class)) {
                    checkForNetworkError();
                }
                mediaImageView.setBackgroundColor(mediaImageView.getContext().getColor(android.R.color.darker_gray));
                mediaLoadErrorView.setVisibility(View.VISIBLE);
                mediaReloadButton.setVisibility(View.VISIBLE);
                errorLoadingMedia = true;
                return null;
            }, activity::runOnUiThread);
        }

        /**
         * Returns the longer screen dimension, e.g. 1080 by 2340 gives 2340, so the same size is
         * requested in portrait and landscape.
         */
        private int getDetailImageSize () {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            int width = point.x;
            int height = point.y;

            return Math.max(width, height);
        }

        private final class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // After a failed load a single tap retries; returning false leaves the tap
                // unconsumed.
                if (errorLoadingMedia){
                    errorNetworkConnection = false;
                    setMediaUrl(currentMediaUrl);
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Any zoom above 1x resets to 1x, and at 1x the tap zooms to 4x, both animated
                // around the tapped point; returning true consumes the double tap.
                if (mediaImageView.getScale() > SCALE_MIN) {
                    mediaImageView.setScale(SCALE_MIN, event.getX(), event.getY(), true);
                }
                else {
                    mediaImageView.setScale(SCALE_MAX, event.getX(), event.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        }
    }

    /**
     * Plays a video in a PlayerView through a DPVideoPlayer created on first bind and released on
     * recycle. isFocusPaused remembers whether playback should stay paused on reattach or unhide.
     * isHidden records setHiddenState. lastKnownVideoPosition lets a retry resume where a playback
     * error stopped.
     */
    private final class ProcedureVideoViewHolder extends ProcedureMediaViewHolder {
        private final RelativeLayout mediaControlLayout;
        private final PlayerView mediaVideoView;
        private final ImageView placeholderView;
        private DPVideoPlayer dpVideoPlayer;
        private boolean isFocusPaused;
        private boolean isHidden;
        private long lastKnownVideoPosition;

        ProcedureVideoViewHolder(@NonNull View itemView) {
            super(itemView);
            mediaControlLayout = itemView.findViewById(R.id.video_controller_layout);
            mediaVideoView = itemView.findViewById(R.id.procedure_card_media_item);
            // Fast-forward and rewind each jump 10000 ms; the controller hides after 3000 ms and
            // never appears on its own.
            mediaVideoView.setControlDispatcher(new DefaultControlDispatcher(10000, 10000));
            mediaVideoView.setControllerShowTimeoutMs(3000);
            mediaVideoView.hideController();
            mediaVideoView.setControllerAutoShow(false);
            Resources resources = itemView.getResources();
            placeholderView = itemView.findViewById(R.id.placeholder);
            placeholderView.setImageDrawable(DPUtilities.newTransparentPlaceholderDrawable(resources.getInteger(R.integer.proc_media_width_ratio),
                    resources.getInteger(R.integer.proc_media_height_ratio)));
            updateOnClickListener();
        }

        /**
         * In compact focus, fades the control layout along with the controller. The tag marks a
         * fade in progress. When the controller hides, it is shown again so it stays visible while
         * the layout fades out over 350 ms, and only the end action hides it. hideController runs
         * before the tag is cleared, so its callback is ignored and starts no new fade.
         */
        private void onVideoViewVisibilityChange(int visibility) {
            if (!isCompactViewFocus) {
                //Don't respond to any visibility changes when we aren't in compact view focus mode.
                return;
            }

            if (mediaControlLayout.getTag(R.id.dp_video_controls_fade) != "FADING") {
                if (visibility == View.VISIBLE) {
                    mediaControlLayout.animate().alpha(1.0f).setDuration(350).start();
                } else {
                    mediaVideoView.showController();
                    mediaControlLayout.setTag(R.id.dp_video_controls_fade, "FADING");
                    mediaControlLayout.animate().alpha(0.0f).setDuration(350)
                            .withEndAction(() -> {
                                mediaVideoView.hideController();
                                mediaControlLayout.setTag(R.id.dp_video_controls_fade, "");
                            }).start();
                }
            }
        }

        /**
         * Both the video and its placeholder retry after a failed load, since the placeholder is
         * shown while in error.
         */
        private void updateOnClickListener() {
            View.OnClickListener onClickListener = (v) -> {
                if (errorLoadingMedia) {
                    errorNetworkConnection = false;
                    setMediaUrl(currentMediaUrl);
                }
            };
            mediaVideoView.setOnClickListener(onClickListener);
            placeholderView.setOnClickListener(onClickListener);
        }

        @Override
        void onBindViewHolder(@NonNull Resource mediaItem) {
            // Created lazily because onViewRecycled releases and clears the player. It must exist
            // before super.onBindViewHolder, which calls setMediaUrl and uses it. New players
            // start paused and unmuted.
            if (dpVideoPlayer == null) {
                dpVideoPlayer = new DPVideoPlayer(activity, lifecycleOwner, asyncIoExecutor, httpHeaderProvider);

                dpVideoPlayer.setMuted(false);
                dpVideoPlayer.setPaused(true);
                // On an event from this listener the holder checks the network, saves the playback
                // position for the retry seek, shows the error UI and unloads the video.
                dpVideoPlayer.setEventListener(() -> {
                    checkForNetworkError();
                    lastKnownVideoPosition = dpVideoPlayer.getPlayer().getCurrentPosition();
                    placeholderView.setVisibility(View.VISIBLE);
                    mediaLoadErrorView.setVisibility(View.VISIBLE);
                    mediaReloadButton.setVisibility(View.VISIBLE);
                    dpVideoPlayer.setVideoUri(null, cancellationToken);
                    errorLoadingMedia = true;
                });
            }
            // A newly bound video is not marked as paused by the user, so attaching it unpauses
            // the player.
            isFocusPaused = false;
            super.onBindViewHolder(mediaItem);
        }

        @Override
        void setMediaUrl(String studioMediaUrl) {
            super.setMediaUrl(studioMediaUrl);
            // The placeholder stays visible until the player is ready; with a null URL, as on
            // recycle, it stays shown.
            placeholderView.setVisibility(View.VISIBLE);
            Activity playerActivity = dpVideoPlayer.getActivity();
            DPCompletableFuture<Void> completableFuture = dpVideoPlayer.setVideoUri(studioMediaUrl == null ? null : Uri.parse(studioMediaUrl), cancellationToken)
                    .thenCompose((Void aVoid) -> dpVideoPlayer.getReadyToPlayFuture())
                    .thenRun(() -> {
                        if (!DPUtilities.isOfflineMode()) {
                            errorNetworkConnection = false;
                        }
                        if (studioMediaUrl != null) {
                            // Only a retry after a playback error with a saved position above 0
                            // seeks back, e.g. an error at 42000 ms resumes at 42000 ms instead of
                            // 0.
                            if (errorLoadingMedia && lastKnownVideoPosition > 0) {
                                dpVideoPlayer.getPlayer().seekTo(lastKnownVideoPosition);
                            }
                            errorLoadingMedia = false;
                            lastKnownVideoPosition = 0L;
                            placeholderView.setVisibility(View.GONE);
                        }

                        // The controller is shown only for a loaded video in compact-view focus.
                        if (studioMediaUrl != null && isCompactViewFocus) {
                            mediaVideoView.showController();
                        } else {
                            mediaVideoView.hideController();
                        }
                    });

            // The progress view tracks the handled future, which also completes after a failure
            // once the error UI has been set.
            DPUtilities.showProgressView(playerActivity, progressBar, completableFuture.exceptionallyAsync((Throwable throwable) -> {
                if (DPUtilities.isCausedByCancellation(throwable)) {
                    //Do nothing on cancellation.
                    return null;
                }

                //Check for network error and display dialog if appropriate
                if (DPUtilities.isCausedBy(throwable, IOException.class)) {
                    checkForNetworkError();
                }
                mediaLoadErrorView.setVisibility(View.VISIBLE);
                mediaReloadButton.setVisibility(View.VISIBLE);
                // Clearing the URI leaves the player empty until the reload button or a tap
                // retries currentMediaUrl.
                dpVideoPlayer.setVideoUri(null, cancellationToken);
                errorLoadingMedia = true;
                return null;
            }, activity::runOnUiThread));
        }


        @Override
        void onViewAttachedToWindow() {
            // Binds the player to this view and resumes it unless it was paused before detaching.
            // The controller listener is registered only while attached.
            dpVideoPlayer.attachPlayerToView(mediaVideoView);
            dpVideoPlayer.setPaused(isFocusPaused);
            mediaVideoView.setControllerVisibilityListener(this::onVideoViewVisibilityChange);
        }


        @Override
        void onViewDetachedFromWindow() {
            // While hidden, setVideoHidden has already saved the paused state and forced a pause,
            // so reading it now would record that forced pause as a user pause.
            if (!isHidden) {
                isFocusPaused = !dpVideoPlayer.getPlayer().isPlaying();
            }
            dpVideoPlayer.setPaused(true);
            mediaVideoView.setControllerVisibilityListener(null);
        }

        @Override
        void onViewRecycled() {
            // super calls setMediaUrl(null), which still uses the player, so release must come
            // after it.
            super.onViewRecycled();
            if (dpVideoPlayer != null) {
                dpVideoPlayer.release();
                dpVideoPlayer = null;
            }
            errorLoadingMedia = false;
            lastKnownVideoPosition = 0L;
        }

        @Override
        boolean onFailedToRecycleView() {
            // Clears any animation on the player view and returns true so RecyclerView recycles
            // the holder despite transient state.
            mediaVideoView.clearAnimation();
            return true;
        }

        /**
         * Losing focus rewinds to 0 and forgets any user pause, so the video plays from the start
         * when it regains focus.
         */
        void setInFocus(boolean isInFocus) {
            if (!isInFocus) {
                // If the video is not the focus, we will reset the video to start after it regains focus.
                dpVideoPlayer.getPlayer().seekTo(0L);
                isFocusPaused = false;
            }

            // The player changes only when the wanted paused state differs from its current one,
            // and a hidden card stays paused. E.g. focused but hidden gives isPaused false against
            // a paused player, so setPaused(true) keeps it paused.
            boolean isPaused = !isInFocus;
            if (isPaused != dpVideoPlayer.isPaused()) {
                dpVideoPlayer.setPaused(isHidden || isPaused);
            }
        }

        void setVideoHidden(boolean hide) {
            // Repeated calls with the same value do nothing. Hiding saves whether playback was
            // already paused, then pauses; unhiding resumes only if it was playing before.
            if (isHidden != hide) {
                isHidden = hide;
                if (hide) {
                    isFocusPaused = !dpVideoPlayer.getPlayer().isPlaying();
                }
                dpVideoPlayer.setPaused(isHidden || isFocusPaused);
            }
        }
    }

    /**
     * Static, so it reads no adapter state; it starts with initInCompactView set and only adjusts
     * its guide text for compact view.
     */
    private static final class Procedure3DViewHolder extends ProcedureMediaViewHolder {
        private final TextView returnToLiveGuideText;

        Procedure3DViewHolder(@NonNull View itemView) {
            super(itemView);
            returnToLiveGuideText = itemView.findViewById(R.id.procedure_live_guide_text);
            this.initInCompactView = true;
        }

        @Override
        void setCompactView(boolean isInCompactView, boolean isInFocus) {
            super.setCompactView(isInCompactView, isInFocus);
            // INVISIBLE rather than GONE keeps the text's space in the layout.
            returnToLiveGuideText.setVisibility(isInCompactView ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        void setMediaUrl(String studioMediaUrl) {
            super.setMediaUrl(studioMediaUrl);
        }
    }

    /**
     * Items match when type and URI are equal, with null URIs equal through Objects.equals.
     * Contents are never reported equal, so each matched item is rebound on every submitList and
     * reloads with the current cancellation token.
     */
    public static final class MediaItemDiffUtil extends DiffUtil.ItemCallback<Resource> {
        static final MediaItemDiffUtil instance = new MediaItemDiffUtil();

        @Override
        public boolean areItemsTheSame(@NonNull Resource oldItem, @NonNull Resource newItem) {
            return oldItem.resourceType == newItem.resourceType && Objects.equals(oldItem.uri, newItem.uri);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Resource oldItem, @NonNull Resource newItem) {
            return false;
        }
    }
}
