/*
 * Shows a list of media Resource items as preview cards with a thumbnail, a type icon, a progress
 * bar and an error view. setMedia stores the cancellation token that every later image load uses,
 * then submits the list, and the diff callback passed to super decides which cards rebind. Each
 * bind picks the URL to load, colours the card by selection, sets icons by compact mode, and calls
 * the details opener for selected items. setMediaUrl loads through DPImageManager, and a failed
 * load marks the holder so that a tap retries it. errorNetworkConnection is static, so all
 * instances share one network-dialog flag.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Resource;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.ResourceType;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import java9.util.function.Consumer;

final class ProcedureViewPreviewMediaAdapter
        extends ListAdapter<Resource, ProcedureViewPreviewMediaAdapter.ProcedurePreviewMediaViewHolder> {

    /**
     * Does the image loading for every card, and also supplies the activity whose UI thread runs
     * failure handling.
     */
    private final DPImageManager dpImageManager;
    private final Activity activity;
    private final Consumer<ProcedurePreviewMediaViewHolder> detailsViewOpener;
    /**
     * Replaced on each setMedia call and passed to every setImage call, including the loads
     * started when a view is recycled.
     */
    private CancellationToken cancellationToken;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so posted
     * notify calls run there after the current pass.
     */
    private final Handler handler = new Handler();
    /**
     * Starts true and is read on every bind, so changing it only shows after a rebind.
     */
    private boolean inCompactMode = true;

    /**
     * Static, so all adapters and holders share it. It is set when the network dialog is shown and
     * cleared after a load succeeds while online, which limits the dialog to once between
     * successful online loads.
     */
    private static boolean errorNetworkConnection = false;

    ProcedureViewPreviewMediaAdapter(DPImageManager dpImageManager, LifecycleOwner lifecycleOwner, Consumer<ProcedurePreviewMediaViewHolder> detailsViewOpener) {
        super(ProcedureViewMediaAdapter.MediaItemDiffUtil.instance);
        this.activity = dpImageManager.getActivity();
        this.dpImageManager = dpImageManager;
        this.detailsViewOpener = detailsViewOpener;
    }

    /**
     * Returns early when the mode is unchanged, so a full rebind only happens on a real change.
     * notifyDataSetChanged rebinds every card, which refreshes the icon visibility.
     */
    public void setInCompactMode(boolean compactMode) {
        if (this.inCompactMode == compactMode) {
            // No need to update
            return;
        }
        this.inCompactMode = compactMode;
        try {
            notifyDataSetChanged();
        }
        catch (IllegalStateException e) {
            // This can blow up if called from a callback
            handler.post(() -> notifyDataSetChanged());
        }
    }

    @NonNull
    @Override
    public ProcedurePreviewMediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_procedure_panel_card_preview_item, parent, false);
        return new ProcedurePreviewMediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProcedurePreviewMediaViewHolder holder, int position) {
        holder.onBindViewHolder(getItem(position));
    }

    /**
     * The token is stored before submitList so that binds caused by this list already load with
     * it. A null list becomes empty, which clears all cards.
     */
    void setMedia(List<Resource> media, CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
        submitList(media != null ? media : Collections.emptyList());
    }


    /**
     * An out-of-range index is ignored. The flag is written onto the Resource object in the
     * current list; with updateHolder false nothing is redrawn until that item is next bound.
     */
    public void setMediaSelected(int index, boolean selected, boolean updateHolder) {
        List<Resource> mediaList = getCurrentList();
        if (index >= 0 && index < mediaList.size()) {
            Resource item = mediaList.get(index);
            item.isSelected = selected;
            if (updateHolder) {
                try {
                    notifyItemChanged(index);
                }
                catch(IllegalStateException e) {
                    //it gets triggered through callback it blows up
                    handler.post(() -> notifyItemChanged(index));}
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull ProcedurePreviewMediaViewHolder holder) {
        // The holder reloads with a null URL, which puts the placeholder back so a reused card
        // does not keep the old picture.
        holder.onViewRecycled();
    }

    /**
     * Inner class, so it reads the adapter's inCompactMode, cancellationToken, dpImageManager and
     * detailsViewOpener directly.
     */
    final class ProcedurePreviewMediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mediaThumbnail;
        final ProgressBar progressBar;
        private final ImageView mediaTypeCompact;
        private final ImageView mediaTypeFull;
        final View mediaLoadErrorView;
        final CardView mediaCardItemHolder;
        private final CardView mediaCardView;
        private final ConstraintLayout cardLayout;
        private final ConstraintLayout mediaARFullLayout;


        /**
         * Both are copied from the item on each bind. isARContent must be set before setMediaUrl
         * runs, because that method checks it.
         */
        protected boolean isARContent;
        protected int mediaIndex;

        /**
         * track current URL so in case if error if user press again to reload
         */
        protected String currentMediaUrl;

        /**
         * if there was eror loading this media
         */
        protected boolean errorLoadingMedia;


        ProcedurePreviewMediaViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mediaThumbnail = itemView.findViewById(R.id.procedure_card_media_thumbnail);
            // Only the thumbnail takes clicks. The aspect ratio is set once here because it comes
            // from resource integers, not from item data.
            this.mediaThumbnail.setOnClickListener(v -> onClickHandler());
            this.cardLayout = itemView.findViewById(R.id.procedure_card_media_preview_layout);
            this.mediaCardView = itemView.findViewById(R.id.procedure_card_media_cardview);
            this.mediaCardItemHolder = itemView.findViewById(R.id.procedure_card_media_holder_card);
            this.mediaTypeCompact = itemView.findViewById(R.id.procedure_card_compact_type_icon);
            this.mediaTypeFull = itemView.findViewById(R.id.procedure_card_full_type_icon);
            this.mediaARFullLayout = itemView.findViewById(R.id.procedure_ar_full_layout);
            this.progressBar = itemView.findViewById(R.id.procedure_card_media_progress_bar);
            this.mediaLoadErrorView = itemView.findViewById(R.id.error_loading_media);
            setAspectRatio();
        }

        /**
         * A failed card first starts a new load of the same URL, and the details opener runs
         * either way.
         */
        private void onClickHandler() {
            if (errorLoadingMedia) {
                // Try to load again
                setMediaUrl(currentMediaUrl);
            }
            detailsViewOpener.accept(this);
        }

        /**
         * Copies the layout's constraints, changes only the card view's ratio, and applies them
         * back to the same layout.
         */
        void setAspectRatio() {
            ConstraintSet set = new ConstraintSet();
            set.clone(cardLayout);
            Resources resources = itemView.getResources();
            // The ratio is width to height, and H makes the height follow the width. A width ratio
            // of 16 and a height ratio of 9 gives "H,16:9". Locale.ROOT keeps the digits ASCII
            // whatever the device locale.
            String aspectRatio = String.format(Locale.ROOT, "H,%d:%d", resources.getInteger(R.integer.proc_media_width_ratio), resources.getInteger(R.integer.proc_media_height_ratio));
            set.setDimensionRatio(R.id.procedure_card_media_cardview, aspectRatio);
            set.applyTo(cardLayout);
        }

        /**
         * A selected item calls the details opener on every bind, including rebinds caused by
         * setMediaSelected and setInCompactMode. The URL is chosen as the thumbnail if there is
         * one, else the full uri for images, else null, which leaves only the placeholder.
         */
        void onBindViewHolder(Resource mediaItem) {
            this.isARContent = mediaItem.isARContent;
            this.mediaIndex = mediaItem.mediaIndex;
            setCompactView(mediaItem.isSelected);
            if (mediaItem.isSelected) {
                //automatically click on it
                detailsViewOpener.accept(this);
            }

            // Thumbnail for low resolution
            if (mediaItem.thumbnailUri != null) {
                setMediaUrl(mediaItem.thumbnailUri.toString());
            }
            // Use uri for hi resolution if image
            else if (mediaItem.resourceType == ResourceType.Image) {
                setMediaUrl(mediaItem.uri.toString());
            }
            // Else video without thumbnails
            else {
                setMediaUrl(null);
            }

            // AR cards use the waypoint icon and hide the full-mode type icon. The AR layout shows
            // only in full mode, and INVISIBLE keeps its space in the layout.
            if (isARContent) {
                mediaTypeCompact.setImageResource(R.drawable.dp_waypoint);
                mediaThumbnail.setBackgroundResource(R.color.dp_ar_card_color);
                mediaTypeFull.setVisibility(View.GONE);
                mediaARFullLayout.setVisibility(inCompactMode ? View.INVISIBLE : View.VISIBLE);
            }
            else {
                mediaTypeCompact.setImageResource(mediaItem.resourceType == ResourceType.Video ? R.drawable.dp_media_type_video : R.drawable.dp_media_type_image);
                mediaTypeFull.setImageResource(mediaItem.resourceType == ResourceType.Video ? R.drawable.dp_media_type_video : R.drawable.dp_media_type_image);
                mediaARFullLayout.setVisibility(View.GONE);
                mediaTypeFull.setVisibility(inCompactMode ? View.INVISIBLE : View.VISIBLE);
            }

            // The compact icon shows only in compact mode, whatever the item's type.
            mediaTypeCompact.setVisibility(inCompactMode ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The larger side of the thumbnail. A 320 by 180 view gives 320. Before the first layout
         * pass both sides are 0.
         */
        private int getPreviewImageSize() {
            return Math.max(mediaThumbnail.getWidth(), mediaThumbnail.getHeight());
        }

        /**
         * The placeholder is built from the same two ratio integers as setAspectRatio.
         */
        private void applyPlaceholder() {
            Resources resources = mediaThumbnail.getResources();
            Drawable placeholder = DPUtilities.newTransparentPlaceholderDrawable(resources.getInteger(R.integer.proc_media_width_ratio), resources.getInteger(R.integer.proc_media_height_ratio));
            mediaThumbnail.setImageDrawable(placeholder);
        }

        void setMediaUrl(String mediaUrl) {
            // AR content has no media to load here
            if (isARContent) {
                return;
            }
            //hide on error
            mediaLoadErrorView.setVisibility(View.GONE);

            currentMediaUrl = mediaUrl;
            DPCompletableFuture<Void> imageFuture = dpImageManager
                    .setImage(mediaThumbnail, currentMediaUrl, -1, getPreviewImageSize(), false, cancellationToken);
            // The flag is reset before the failure handler is attached, so a failure always sets
            // it back to true afterwards.
            errorLoadingMedia = false;

            // A load that has already finished keeps whatever setImage put in the view. A pending
            // load or a null URL gets the placeholder.
            if (!imageFuture.isDone() || mediaUrl == null) {
                applyPlaceholder();
            }

            DPUtilities.showProgressView(dpImageManager.getActivity(), progressBar, imageFuture);

            if (mediaUrl != null) {
                // Runs only when the load succeeds. The shared flag is cleared only outside
                // offline mode, which lets the dialog appear again later.
                imageFuture.thenRun(() -> {
                    // Reset the network error once content has loaded while online
                    if (!DPUtilities.isOfflineMode()) {
                        errorNetworkConnection = false;
                    }
                });
            }

            // Runs on the UI thread through runOnUiThread because it changes views. Failures
            // caused by cancellation return without showing anything. Other failures turn the
            // thumbnail grey, show the error view and set the flag that onClickHandler uses to
            // retry. IOException failures also go through the network check.
            imageFuture.exceptionallyAsync(throwable -> {
                   if (DPUtilities.isCausedByCancellation(throwable)) {
                       return null;
                   }

                   if (DPUtilities.isCausedBy(throwable, IOException.class)) {
                       checkForNetworkError();
                   }

                   mediaThumbnail.setBackgroundColor(mediaThumbnail.getContext().getColor(android.R.color.darker_gray));
                   mediaLoadErrorView.setVisibility(View.VISIBLE);
                   errorLoadingMedia = true;
                   return null;
            }, activity::runOnUiThread);
        }

        int getMediaIndex() {
            return mediaIndex;
        }

        /**
         * inFocus picks the card background: the focused border colour or the normal card
         * colour.
         */
        void setCompactView(boolean inFocus) {
            int bgColor = mediaCardView.getResources().getColor(inFocus ? R.color.dp_step_compactview_focused_border : R.color.dp_stepcard_background_color,
                    null);
            mediaCardView.setCardBackgroundColor(bgColor);
        }

        protected void checkForNetworkError() {
            // The flag is set before the dialog is shown, so other cards that fail at the same
            // time see it and do not open more dialogs.
            if (!errorNetworkConnection && !DPUtilities.isNetworkAvailable(cardLayout.getContext())) {
                errorNetworkConnection = true;
                new AlertDialog.Builder(cardLayout.getContext())
                        .setTitle(R.string.dp_dialog_error)
                        .setMessage(R.string.dp_network_currently_unavailable)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }

        void onViewRecycled() {
            setMediaUrl(null);
        }
    }

}
