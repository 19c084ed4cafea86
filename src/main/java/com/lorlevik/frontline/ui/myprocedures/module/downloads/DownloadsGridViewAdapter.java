/*
 * Binds each download to a grid cell that shows its title, step count, download progress controls
 * and a thumbnail. Each cell builds a DownloadStatusHelper for its progress UI, and that helper
 * can call back to load the thumbnail later. Thumbnail loads carry the adapter's current
 * cancellation token, and a per-holder counter guards them, so a load that finishes for an old
 * binding does not reach a reused cell. Row actions go to the successCallback supplied by the
 * collection fragment.
 */
package com.lorlevik.frontline.ui.myprocedures.module.downloads;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.core.ThumbnailUtils;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;

import java.util.List;

import java9.util.function.BiConsumer;

public class DownloadsGridViewAdapter extends RecyclerView.Adapter<DownloadsGridViewAdapter.GridViewHolder> implements CollectionFragment.Adapter, CollectionFragment.SupportsLoadCancellation {
    private final DPImageManager imageService;
    private final Activity activity;
    private List<FilterViewItem> filterViewItemList;
    private final BiConsumer<String, Boolean> successCallback;
    /**
     * Replaced by cancelLoads; each bind captures whichever token is current at that moment.
     */
    private CancellationToken cancellationToken = CancellationToken.newToken();

    DownloadsGridViewAdapter(Activity activity, List<FilterViewItem> filterViewItemList,
                             BiConsumer<String, Boolean> successCallback) {
        this.activity = activity;
        this.filterViewItemList = filterViewItemList;
        this.successCallback = successCallback;
        // One image manager is shared by all cells of this adapter.
        this.imageService = new DPImageManager(activity, true,
                FrontlineUtils.getUiWorkerExecutor(), FrontlineUtils.getHttpHeaderService());
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                R.layout.downloads_grid_item_view, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        holder.onBind(this.filterViewItemList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return this.filterViewItemList == null ? 0 : this.filterViewItemList.size();
    }

    /**
     * This only swaps the list and makes no notify call; the filter flag is not used.
     */
    @Override
    public void setFilterViewItemList(List<FilterViewItem> filterViewItemList, boolean isListFiltered) {
        this.filterViewItemList = filterViewItemList;
    }

    @Override
    public void onViewRecycled(GridViewHolder gridViewHolder) {
        gridViewHolder.onViewRecycled();
    }
    @Override
    public void cancelLoads() {
        // Cancels loads started under the old token, then swaps in a fresh one so that binds after
        // this can load again.
        cancellationToken.cancel();
        cancellationToken = CancellationToken.newToken();
    }
    public class GridViewHolder extends RecyclerView.ViewHolder {
        final View imageProgressBarLayout;
        final ImageView heroImageView;
        final ImageView thumbnailImageView;
        final TextView titleView;
        final TextView stepCountView;
        final TextView sizeStatusTextView;
        final ImageButton downloadButton;
        final ProgressBar downloadProgressBar;
        /**
         * Incremented on every bind and recycle; a deferred load compares its captured value with
         * this to know whether the cell still shows the same item.
         */
        long bindAndRecycleCount;

        GridViewHolder(View itemView) {
            super(itemView);
            this.heroImageView = itemView.findViewById(R.id.hero_image_view);
            this.imageProgressBarLayout = itemView.findViewById(R.id.imageProgressSpinnerLayout);
            this.thumbnailImageView = itemView.findViewById(R.id.thumbnail);
            this.titleView = itemView.findViewById(R.id.title);
            this.stepCountView = itemView.findViewById(R.id.stepCountTextView);
            this.downloadButton = itemView.findViewById(R.id.downloadButton);
            this.sizeStatusTextView = itemView.findViewById(R.id.sizeStatusTextView);
            this.downloadProgressBar = itemView.findViewById(R.id.downloadProgressBar);
        }

        void onBind(FilterViewItem viewItem) {
            bindAndRecycleCount++;
            DownloadItem item = (DownloadItem) viewItem.payload;
            // A row without a DownloadItem payload is left as is.
            if (item == null) { return; }
            this.titleView.setText(item.title);
            this.sizeStatusTextView.setText("");
            String steps = FrontlineUtils.getTotalStepsString(activity, item.totalSteps);
            this.stepCountView.setText(steps);
            String thumbnailUrl = item.thumbnailUrl;
            DownloadStatusHelper downloadStatusHelper = new DownloadStatusHelper(activity,
                    viewItem.url, downloadProgressBar,
                    sizeStatusTextView, downloadButton,
                    item.title, item.procedureResourceId, successCallback, item.localProcUrl, itemView,
                    item.status, item.progressPercent, true);
            // A finished download has its thumbnail loaded at once; other states rely on the
            // callback below.
            if (item.status == OfflineProceduresDao.ProcedureStatus.DOWNLOADED) {
                loadThumbnail(thumbnailUrl, cancellationToken);
            }
            // Captured now so that the deferred load uses this binding's token and counter, not
            // values from a later bind.
            CancellationToken token = cancellationToken;
            long bindAndRecycleCount = this.bindAndRecycleCount;
            downloadStatusHelper.initializeDownloadsProgressStatusUI(() -> {
                loadThumbnail(thumbnailUrl, bindAndRecycleCount, token);
            }, true);
        }

        void loadThumbnail(String thumbnailUrlString, CancellationToken ct) {
            ThumbnailUtils.loadThumbnailImage(thumbnailUrlString, this.imageProgressBarLayout,
                    this.thumbnailImageView, this.heroImageView, DownloadsGridViewAdapter.this.imageService, ct);
        }

        void loadThumbnail(String thumbnailUrlString, long bindAndRecycleCount, CancellationToken ct) {
            // Skips the load if the holder was rebound or recycled since the capture, e.g. a
            // captured 3 against a current 4.
            if (bindAndRecycleCount == this.bindAndRecycleCount) {
                loadThumbnail(thumbnailUrlString, ct);
            }
        }

        void onViewRecycled() {
            // Invalidates pending deferred loads and clears the thumbnail so a reused cell does
            // not show the previous image.
            this.bindAndRecycleCount++;
            imageService.setImage(this.thumbnailImageView, null, -1, -1, false, null);
        }
    }
}
