/*
 * Binds recent procedures to grid cards that show a title, a step header and a thumbnail. Tapping
 * a card launches the procedure at its recorded step and session, and a long press passes {url,
 * title} to the delete callback. All thumbnail loads share one cancellation token. cancelLoads
 * cancels it and installs a fresh one, so cards bound afterwards load normally.
 */
package com.lorlevik.frontline.ui.myprocedures.module.recents;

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

public class RecentsGridViewAdapter extends RecyclerView.Adapter<RecentsGridViewAdapter.GridViewHolder> implements CollectionFragment.Adapter, CollectionFragment.SupportsLoadCancellation {

  private final Activity activity;
  private List<FilterViewItem> filterViewItemList;
  private final DPImageManager imageService;
  private final Consumer<Object[]> deleteCallback;
  /**
   * onBind reads this field each time, so cards bound after cancelLoads use the new token.
   */
  private CancellationToken cancellationToken = CancellationToken.newToken();

  RecentsGridViewAdapter(Activity activity, List<FilterViewItem> filterViewItemList, Consumer<Object[]> onLongPress) {
    this.activity = activity;
    this.filterViewItemList = filterViewItemList;
    this.deleteCallback = onLongPress;
    // One image manager per adapter is shared by every holder for loading and clearing thumbnails.
    imageService = new DPImageManager(activity, true, FrontlineUtils.getUiWorkerExecutor(), FrontlineUtils.getHttpHeaderService());
  }

  @Override
  public void setFilterViewItemList(List<FilterViewItem> filterViewItemList, boolean isListFiltered) {
    // The list is swapped without notifying RecyclerView, and isListFiltered is not used, so the
    // caller must trigger the refresh.
    this.filterViewItemList = filterViewItemList;
  }

  @Override
  public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_grid_item_view, parent, false);
    return new GridViewHolder(view);
  }

  @Override
  public void onBindViewHolder(GridViewHolder holder, int position) {
    holder.onBind(filterViewItemList.get(position));
  }

  @Override
  public void onViewRecycled(GridViewHolder holder) {
    holder.onViewRecycled();
  }

  @Override
  public int getItemCount() {
    // A null list shows no cards.
    return filterViewItemList == null ? 0 : filterViewItemList.size();
  }

  @Override
  public void cancelLoads() {
    // Cancelling before replacing stops loads started under the old token without affecting later
    // ones.
    cancellationToken.cancel();
    cancellationToken = CancellationToken.newToken();
  }

  public class GridViewHolder extends RecyclerView.ViewHolder {

    final View imageProgressBarLayout;
    final ImageView thumbnailImageView;
    final ImageView heroImageView;
    final TextView titleView;
    final TextView stepCountView;

    GridViewHolder(View itemView) {
      super(itemView);
      imageProgressBarLayout = itemView.findViewById(R.id.imageProgressSpinnerLayout);
      thumbnailImageView = itemView.findViewById(R.id.thumbnail);
      heroImageView = itemView.findViewById(R.id.hero_image_view);
      titleView = itemView.findViewById(R.id.title);
      stepCountView = itemView.findViewById(R.id.stepCountTextView);
    }

    void onBind(final FilterViewItem item) {
      titleView.setText(item.value);
      RecentsItem recentsItem = (RecentsItem) item.payload;
      // Without a payload only the title is bound, and what the holder showed and did for its
      // previous item is cleared.
      if (recentsItem == null) {
        stepCountView.setText("");
        itemView.setOnClickListener(null);
        itemView.setOnLongClickListener(null);
        return;
      }
      String header;
      // With no step progress and no session, show the total step count instead of a resume point.
      if (recentsItem.recentStepIndex <= 0 && recentsItem.executionSessionId == null) {
        header = FrontlineUtils.getTotalStepsString(activity, recentsItem.stepCount);
      } else {
        header = FrontlineUtils.getString(activity, R.string.resume_step_x_of_y, Math.max(1, recentsItem.recentStepIndex + 1), recentsItem.stepCount);
      }

      stepCountView.setText(header);
      ThumbnailUtils.loadThumbnailImage(recentsItem.thumbnailUrlString, imageProgressBarLayout, thumbnailImageView, heroImageView, imageService, cancellationToken);

      // The launch uses the item's stored step index, session id and publish date, so a tap
      // resumes where the recent left off.
      itemView.setOnClickListener(v -> ProcedureService.launchProcedure(item.url, item.value, AnalyticsService.ProcedureNavigationOrigin.Recents, activity, recentsItem.recentStepIndex, recentsItem.executionSessionId, recentsItem.publishDateString, null));
      itemView.setOnLongClickListener(v -> {
        deleteCallback.accept(new Object[]{item.url, item.value});
        return true;
      });
    }


    void onViewRecycled() {
      // The thumbnail is cleared through the image manager so a recycled card does not show the
      // previous item's image.
      imageService.setImage(thumbnailImageView, null, -1, -1, false, null);
    }
  }
}
