/*
 * Shows the procedure library as a list on top of CollectionFragment. callResourceData asks
 * APIService for the library procedure list and passes the outcome to handleProcedureInfoResult.
 * createFilterItemList turns a CMS response into FilterViewItem entries, and getAdapter binds them
 * with a LibraryListViewAdapter while registering a row-count callback. The remaining overrides
 * fix the presentation: full screen except on tablets, a list without vertical dividers, and the
 * library's error message.
 */
package com.lorlevik.frontline.ui.library;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.core.LibraryListViewAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends CollectionFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected boolean useFullScreen() {
        return !FrontlineUtils.isTabletDevice(getResources());
    }

    @Override
    protected List<FilterViewItem> createFilterItemList(JSONObject cmsResults, JSONObject mystuffResults) throws JSONException {
        // In library every resolution is added, without checks for duplicates.
        List<FilterViewItem> libraryFilterItemList = new LinkedList<>();
        // Only cmsResults is read; mystuffResults is ignored. A missing resolutions array makes
        // getJSONArray throw a JSONException, which propagates to the caller.
        JSONArray resolutionArray = cmsResults.getJSONArray("resolutions");
        for (int i = 0; i < resolutionArray.length(); i++) {
            JSONObject resolution = resolutionArray.getJSONObject(i);
            String name = resolution.optString("title");
            // optString yields an empty string for a missing title, so both absent and
            // whitespace-only titles become <Untitled>. A title such as " Pump check " keeps its
            // spaces, because only the comparison trims.
            if (Objects.equals(name.trim(), "")) {
                //if procedure has no name, replace with <Untitled>
                name = "<Untitled>";
            }
            String url = resolution.optString("value");
            // The payload is null, so two entries with the same title and url are equal as
            // FilterViewItem objects.
            FilterViewItem item = new FilterViewItem(name, url, null);
            libraryFilterItemList.add(item);
        }
        return libraryFilterItemList;
    }

    @Override
    public void callResourceData(boolean networkErrorAlreadyShown, boolean forceRefresh) {
        APIService apiService = APIService.getInstance();
        // forceRefresh is passed straight through, and networkErrorAlreadyShown is carried into
        // the result handler along with the result or the exception.
        apiService.getLibraryProcedureList(forceRefresh)
                .whenComplete((result, ex) -> handleProcedureInfoResult(networkErrorAlreadyShown, null, result, ex)
                );
    }

    @Override
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter(List<FilterViewItem> filterViewItemList) {
        // The row-count callback is registered each time an adapter is built, so every new adapter
        // comes with the empty-list network check.
        setRowCountCallback(this::updateRowCount);
        return new LibraryListViewAdapter(filterViewItemList);
    }

    private void updateRowCount(final int count) {
        // Only an empty list is acted on: when online it is left as is, and when offline a network
        // error is shown. Any non-zero count does nothing.
        if (count == 0) {
            if (FrontlineUtils.isNetworkAvailable()) {
                return;
            } else {
                log.log(Log.WARN, "Network not available to get data");
                FrontlineUtils.showError(getCurrentActivity(), -1, R.string.network_currently_unavailable);
            }
        }
    }

    @Override
    public CollectionType getCollectionType() {
        return CollectionType.LIST;
    }

    @Override
    protected boolean addVerticalDivider() {
        return false;
    }

    @Override
    protected String getDeleteDialogTitle() {
        // The library list supplies an empty delete dialog title.
        return "";
    }

    @Override
    protected int getDataErrorMessageId() {
        return R.string.error_retrieving_procedures;
    }

}
