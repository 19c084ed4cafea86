/*
 * Shows favourites as grid cards with a title, a step count and a thumbnail. Tapping a card
 * launches the procedure, while a long press or a tap on the favourite icon passes the url and
 * title to the delete callback. One DPImageManager per adapter loads every thumbnail under a
 * shared cancellation token. cancelLoads cancels that token and replaces it, so binds made
 * afterwards load under the new token. Recycled holders reset their thumbnail through the image
 * manager.
 */
package com.lorlevik.frontline.ui.myprocedures.module.favourites;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.core.ThumbnailUtils;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;

import java.util.List;

public class FavouritesGridViewAdapter extends RecyclerView.Adapter<FavouritesGridViewAdapter.GridViewHolder> implements
        CollectionFragment.Adapter,
        CollectionFragment.SupportsLoadCancellation
{
    private final Activity activity;
    private final DPImageManager imageService;
    private List<FilterViewItem> filterViewItemList;
    private final Consumer<Object[]> deleteCallback;
    /**
     * Each bind passes the current token, so one cancel reaches every thumbnail load started since
     * the last cancelLoads.
     */
    private CancellationToken cancellationToken = CancellationToken.newToken();

    FavouritesGridViewAdapter(Activity activity, List<FilterViewItem> filterViewItemList, Consumer<Object[]> deleteCallback) {
        this.activity = activity;
        this.filterViewItemList = filterViewItemList;
        this.deleteCallback = deleteCallback;
        imageService = new DPImageManager(activity, true, FrontlineUtils.getUiWorkerExecutor(), FrontlineUtils.getHttpHeaderService());
    }

    @Override
    public void setFilterViewItemList(List<FilterViewItem> newItemList, boolean isListFiltered) {
        // isListFiltered is ignored, and no change notification is sent here, so the new list
        // appears only once the adapter is notified or rebound.
        this.filterViewItemList = newItemList;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View favouritesItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_grid_item_view, parent, false);
        return new GridViewHolder(favouritesItemView);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        FilterViewItem item = filterViewItemList.get(position);
        holder.onBind(item);
    }

    @Override
    public void onViewRecycled(GridViewHolder holder) {
        holder.onViewRecycled();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return filterViewItemList == null ? 0 : filterViewItemList.size();
    }

    @Override
    public void cancelLoads() {
        cancellationToken.cancel();
        // The cancelled token is replaced, so binds after this call use a token the earlier cancel
        // does not touch.
        cancellationToken = CancellationToken.newToken();
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        final ImageView heroImageView;
        final View imageProgressBarLayout;
        final ImageView thumbnailImageView;
        final TextView titleView;
        final TextView stepCountView;
        final ImageView favouriteImageView;

        GridViewHolder(View view) {
            super(view);
            heroImageView = view.findViewById(R.id.hero_image_view);
            imageProgressBarLayout = itemView.findViewById(R.id.imageProgressSpinnerLayout);
            thumbnailImageView = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            stepCountView = itemView.findViewById(R.id.stepCountTextView);
            favouriteImageView = itemView.findViewById(R.id.favouriteselection);
        }

        void onBind(FilterViewItem viewItem) {
            titleView.setText(viewItem.value);

            FavouritesItem payload = (FavouritesItem) viewItem.payload;
            // When an item has no FavouritesItem payload, only its title is set.
            if (payload == null) return;

            stepCountView.setText(FrontlineUtils.getTotalStepsString(activity, payload.stepCount));

            ThumbnailUtils.loadThumbnailImage(
                    payload.thumbnailUrlString, imageProgressBarLayout, thumbnailImageView, heroImageView, imageService, cancellationToken);
            itemView.setOnClickListener(view ->
                    ProcedureService.launchProcedure(viewItem.url, viewItem.value, AnalyticsService.ProcedureNavigationOrigin.Bookmarks, activity)
            );
            itemView.setOnLongClickListener(view -> {
                // The array holds the url first and the title second, which is the order the
                // fragment's delete callback reads.
                deleteCallback.accept(new Object[]{viewItem.url, viewItem.value});
                // Returning true consumes the long press, so it is not also handled as a click
                // that launches the procedure.
                return true;
            });

            favouriteImageView.setOnClickListener(view -> {
                deleteCallback.accept(new Object[]{viewItem.url, viewItem.value});
            });
        }

        void onViewRecycled() {
            // Resets the thumbnail view through the image manager when the card leaves the screen
            // for reuse.
            imageService.setImage(thumbnailImageView, null, -1, -1, false, null);
        }
    }
}
