/*
 * Shows favourites as list rows, each holding a title and a favourite icon. Tapping the title
 * launches the procedure, and tapping the icon sends the url and title to the delete callback. The
 * holder keeps only its root view, so each bind looks up the child views again.
 */
package com.lorlevik.frontline.ui.myprocedures.module.favourites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;

import java.util.List;

public class FavouritesListViewAdapter extends RecyclerView.Adapter<FavouritesListViewAdapter.ListViewHolder> implements CollectionFragment.Adapter {

    private List<FilterViewItem> filterViewItemList;
    private final MainActivity activity;
    private final Consumer<Object[]> deleteCallback;

    @Override
    public void setFilterViewItemList(List<FilterViewItem> newItemList, boolean isListFiltered) {
        // isListFiltered is ignored, and no change notification is sent here, so the new list
        // appears only once the adapter is notified or rebound.
        this.filterViewItemList = newItemList;
    }

    public FavouritesListViewAdapter(List<FilterViewItem> filterViewItemList, MainActivity activity, Consumer<Object[]> deleteCallback) {
        this.filterViewItemList = filterViewItemList;
        this.activity = activity;
        this.deleteCallback = deleteCallback;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View favouritesItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_list_item_view, parent, false);
        return new ListViewHolder(favouritesItemView);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        FilterViewItem item = filterViewItemList.get(position);
        // The title view is looked up on every bind because the holder does not cache it.
        TextView textView = holder.view.findViewById(R.id.titleTextBox);
        textView.setText(item.value);
        // Only the title text is clickable for launching, not the whole row; the listener is reset
        // on each bind, so a reused row launches its current item.
        textView.setOnClickListener(view ->
                ProcedureService.launchProcedure(item.url, item.value, AnalyticsService.ProcedureNavigationOrigin.Bookmarks, activity)
        );
        ImageView imageView = holder.view.findViewById(R.id.favouriteSelection);
        imageView.setOnClickListener(view -> {
            // The array holds the url first and the title second, which is the order the
            // fragment's delete callback reads.
            deleteCallback.accept(new Object[]{item.url, item.value});
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return filterViewItemList != null ? filterViewItemList.size() : 0;
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ListViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
