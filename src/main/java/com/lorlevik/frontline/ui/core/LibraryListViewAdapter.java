/*
 * Binds a list of FilterViewItem entries to RecyclerView rows inflated from
 * library_list_item_view. Each row shows the item's title and either its group label or a filter
 * icon, depending on whether a filter is applied. The owning collection fragment swaps in a new
 * list and filter flag through setFilterViewItemList, and every later bind reads those two fields.
 * Tapping a row checks connectivity and, when online, hands the item's url and title to
 * ProcedureService to open the procedure from the library, using the activity the application
 * reports as current.
 */
package com.lorlevik.frontline.ui.core;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;

import java.util.List;

public class LibraryListViewAdapter extends RecyclerView.Adapter<LibraryListViewAdapter.ListViewHolder> implements CollectionFragment.Adapter {
    private static final FrontlineLogger log = new FrontlineLogger(LibraryListViewAdapter.class);
    private List<FilterViewItem> filterViewItemList;
    private boolean isListFiltered; //true if a filter is currently applied to the procedure file list

    @Override
    public void setFilterViewItemList(final List<FilterViewItem> filterViewItemList, boolean isListFiltered) {
        // Only the list reference and the flag are replaced here; rows already on screen keep
        // their old content until they are bound again.
        this.filterViewItemList = filterViewItemList;
        this.isListFiltered = isListFiltered;
    }

    public LibraryListViewAdapter(final List<FilterViewItem> filterViewItemList) {
        // isListFiltered starts false, so until the first setFilterViewItemList call rows can show
        // group labels but never the filter icon.
        this.filterViewItemList = filterViewItemList;
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View procedureView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_list_item_view, parent, false);
        return new ListViewHolder(procedureView);
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        FilterViewItem item = filterViewItemList.get(position);
        holder.titleTextView.setText(item.value);
        // The icon and the group label never show together: the icon needs a filter applied and
        // the item flagged, while the label needs no filter and a non-empty group. For example,
        // with a filter on and showFilterIcon true, showFilteredIcon is true and showGroup is
        // false.
        boolean showFilteredIcon = isListFiltered && item.showFilterIcon;
        boolean showGroup = !isListFiltered && item.group != null && !item.group.isEmpty();
        holder.groupTextView.setText(item.group);
        // A hidden group label is INVISIBLE rather than GONE, so it still keeps its space in the
        // row.
        holder.groupTextView.setVisibility(showGroup ? View.VISIBLE : View.INVISIBLE);
        holder.filteredImageView.setVisibility(showFilteredIcon ? View.VISIBLE : View.GONE);
        // The padding box keeps its space (INVISIBLE) whenever a label or icon is shown, and
        // collapses (GONE) when neither is.
        holder.paddingBox.setVisibility(showGroup | showFilteredIcon ? View.INVISIBLE : View.GONE);

        // The listener captures this bind's item, and a recycled holder gets a new listener on
        // each bind, so a tap opens the item currently shown.
        holder.layout.setOnClickListener((view) -> {
            // Connectivity is checked at tap time, not at bind time; when offline the procedure is
            // not launched and an error is shown instead.
            if (!FrontlineUtils.isNetworkAvailable()) {
                log.log(Log.ERROR, "Network unavailable to load procedure from library");
                FrontlineUtils.showError(getCurrentActivity(), -1, R.string.network_currently_unavailable);
                return;
            }
            ProcedureService.launchProcedure(item.url, item.value, AnalyticsService.ProcedureNavigationOrigin.Library, getCurrentActivity());
        });
    }

    @Override
    public int getItemCount() {
        return filterViewItemList.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets text and
     * visibility.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout layout;
        public final TextView titleTextView;
        public final TextView groupTextView;
        public final ImageView filteredImageView;
        public final View paddingBox;

        public ListViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.procedureItemLayout);
            paddingBox = itemView.findViewById(R.id.procedurePaddingBox);
            titleTextView = itemView.findViewById(R.id.procedureNameTextBox);
            groupTextView = itemView.findViewById(R.id.procedureGroupTextBox);
            filteredImageView = itemView.findViewById(R.id.procedureFilterIcon);
        }
    }

    /**
     * Takes the activity from the application rather than from a view's context, so the click
     * handler uses whichever activity is current at tap time.
     */
    private FrontlineActivity getCurrentActivity() {
        return FrontlineApplication.getCurrentActivity();
    }
}
