/*
 * Binds each download to a simple list row (title, status text, progress bar and button) and
 * handles swipe-to-delete. Each bind builds a DownloadStatusHelper that drives the row's progress
 * UI and reports actions through successCallback. removeItem checks with OfflineProceduresHelper
 * before showing a delete dialog, then always reports back so the collection refetches.
 */
package com.lorlevik.frontline.ui.myprocedures.module.downloads;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;

import java.util.List;

import java9.util.function.BiConsumer;

public class DownloadsListViewAdapter extends RecyclerView.Adapter<DownloadsListViewAdapter.ListViewHolder>
        implements CollectionFragment.DeleteItemListener, CollectionFragment.Adapter {
    private final Activity activity;
    private final BiConsumer<String, Boolean> successCallback;
    /**
     * Replaced wholesale by setFilterViewItemList; a null list counts as zero rows.
     */
    private List<FilterViewItem> filterViewItemList;

    DownloadsListViewAdapter(List<FilterViewItem> filterViewItemList, MainActivity activity, BiConsumer<String, Boolean> successCallback) {
        this.filterViewItemList = filterViewItemList;
        this.activity = activity;
        this.successCallback = successCallback;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                (R.layout.downloads_list_item), parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        // The helper is given the application's current activity, not the activity this adapter
        // was built with.
        FrontlineActivity activity = FrontlineApplication.getCurrentActivity();
        FilterViewItem viewItem = this.filterViewItemList.get(position);

        // informational fields
        TextView titleView = holder.view.findViewById(R.id.downloadsTitle);
        TextView sizeStatusTextView = holder.view.findViewById(R.id.downloadsSubtitle);
        ImageButton downloadButton = holder.view.findViewById(R.id.downloadButton);
        ProgressBar downloadProgressBar = holder.view.findViewById(R.id.downloadProgressBar);
        DownloadItem item = (DownloadItem) viewItem.payload;
        if (item == null) return;
        titleView.setText(item.title);
        sizeStatusTextView.setText("");
        DownloadStatusHelper downloadStatusHelper = new DownloadStatusHelper(activity,
                viewItem.url, downloadProgressBar,
                sizeStatusTextView, downloadButton, item.title,
                item.procedureResourceId, successCallback, item.localProcUrl, holder.view, item.status,
                item.progressPercent, false);
        // No thumbnail callback is passed because list rows have no image.
        downloadStatusHelper.initializeDownloadsProgressStatusUI(null, false);
    }

    @Override
    public int getItemCount() {
        return this.filterViewItemList == null ? 0 : this.filterViewItemList.size();
    }


    @Override
    public void setFilterViewItemList(List<FilterViewItem> filterViewItemList, boolean isListFiltered) {
        this.filterViewItemList = filterViewItemList;
    }

    @Override
    public void removeItem(int position) {
        FilterViewItem viewItem = this.filterViewItemList.get(position);
        boolean isProcedurePartiallyDownloaded;
        String experienceUrl = viewItem.url;
        // A procedure that is being updated cannot be deleted; the user sees an informational
        // message instead of the dialog.
        if (!OfflineProceduresHelper.getInstance(activity).isProcedureBeingUpdated(experienceUrl)) {
            // Anything not fully DOWNLOADED counts as partially downloaded, which changes how the
            // delete dialog is shown.
            isProcedurePartiallyDownloaded = OfflineProceduresHelper.getInstance(activity).getOfflineProcedure(experienceUrl).getProcedureStatus() != OfflineProceduresDao.ProcedureStatus.DOWNLOADED;
            // Only confirming the dialog passes the URL on, which makes onSuccessCallback delete
            // the download.
            OfflineProceduresHelper.getInstance(activity).showDeleteDialog(activity, viewItem.value, isProcedurePartiallyDownloaded, () -> successCallback.accept(experienceUrl, false));
        } else {
            FrontlineUtils.showError(activity, R.string.info,
                    R.string.procedure_update_in_progress_cannot_delete);
        }
        // Passing null makes onSuccessCallback skip deletion and only refetch, which rebinds the
        // swiped row whatever the user chooses.
        successCallback.accept(null, false);
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so that onBindViewHolder can look up the row's widgets on each bind.
         */
        public final View view;

        ListViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
