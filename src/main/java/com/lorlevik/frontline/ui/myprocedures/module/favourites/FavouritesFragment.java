/*
 * Shows the user's favourite procedures: the outer fragment switches between an empty-state view
 * and a content view, and a nested collection fragment loads, parses and lists the favourites. The
 * child reports its row count through a callback set in onCreateView, which sets isDataAvailable
 * before changeUIStateVisibility runs. Rows come either from FavouriteService's fetch, parsed in
 * createFilterItemList, or from the service's cache whenever the shared
 * FrontlineApplication.isFavouritesCacheDirty flag is set on resume. Deleting starts in the
 * adapters, passes through a confirmation dialog and FavouriteService, and a successful delete
 * reloads the list from the cache.
 */
package com.lorlevik.frontline.ui.myprocedures.module.favourites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.URLUtils;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.FavouriteService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.myprocedures.module.MyProcedureBaseFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends MyProcedureBaseFragment {
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view reuses the same hierarchy on later onCreateView calls, so the
        // view lookups and child-fragment setup below run only on the first creation of this
        // instance.
        if (this.view != null) return this.view;
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        emptyProcedureView = view.findViewById(R.id.empty_favourite_view);
        proceduresView = view.findViewById(R.id.favourite_content_view);

        // Restores the flag written by onSaveInstanceState; with no saved state, isDataAvailable
        // keeps its current value, which may be null.
        if (savedInstanceState != null) {
            isDataAvailable = savedInstanceState.getBoolean("isFavouritesDataAvailable");
        }

        // A null flag means no row count is known yet, so visibility is left alone until
        // updateRowCount runs.
        if (isDataAvailable != null) {
            changeUIStateVisibility();
        }

        // The child is found by its class-name tag so that one the fragment manager already holds
        // is reused instead of a second one being added.
        FavouritesCollectionFragment fragment = (FavouritesCollectionFragment) getChildFragmentManager().findFragmentByTag(FavouritesCollectionFragment.class.getName());
        if (fragment == null) {
            fragment = new FavouritesCollectionFragment();
            getChildFragmentManager().beginTransaction().add(R.id.favourite_content_view, fragment, FavouritesCollectionFragment.class.getName()).commit();
        }

        // The callback is set on every pass, including for a reused child, so that the child
        // reports its counts to this instance.
        fragment.setRowCountCallback(count -> updateRowCount(count));
        return this.view;
    }

    private void updateRowCount(final int rowCount) {
        // The visibility change is posted through the UI-thread helper with the current activity;
        // any positive count, such as 3, sets isDataAvailable to true, and 0 sets it to false.
        FrontlineUtils.runOnUiThreadIfNotDestroyed(getCurrentActivity(), () -> {
            isDataAvailable = rowCount > 0;
            changeUIStateVisibility();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This saves what is actually on screen rather than isDataAvailable, which may still be
        // null. It saves false when the content view is missing.
        outState.putBoolean("isFavouritesDataAvailable", proceduresView != null &&
                proceduresView.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getFragmentResource() {
        return R.layout.favourites_fragment;
    }

    @Override
    public int getProcedureNotFoundErrorMessageId() {
        return R.string.no_favourited_procedures;
    }

    public static class FavouritesCollectionFragment extends CollectionFragment {

        @Override
        public void onResume() {
            // When the cache is marked dirty, the list reloads from the cache before the base
            // class resumes.
            if (FrontlineApplication.isFavouritesCacheDirty) {
                loadDataFromCache();
            }
            super.onResume();
        }

        private void loadDataFromCache() {
            // onDataChange clears the shared dirty flag first, so a later onResume or isCacheDirty
            // check treats the cache as current.
            onDataChange();
            List<FilterViewItem> filterViewItems = FavouriteService.getInstance().getFavouritesListFromCache();
            setData(filterViewItems);
            // The reported count is the size of the cached list, which is 0 for an empty cache.
            setCurrentDataCount(filterViewItems.size());
        }

        @Override
        protected void onDataChange() {
            FrontlineApplication.isFavouritesCacheDirty = false;
        }

        @Override
        protected boolean isCacheDirty() {
            return FrontlineApplication.isFavouritesCacheDirty;
        }

        /**
         * Builds rows from the "items" array of cmsResults and never reads mystuffResults. An
         * empty cmsResults gives an empty list, but a non-empty one without "items" makes
         * getJSONArray throw JSONException. Only entries whose status is "ok" become rows. Entries
         * marked "unavailable", and those with any other status, are logged and skipped, so the
         * row count can be lower than the array length.
         */
        @Override
        protected List<FilterViewItem> createFilterItemList(JSONObject cmsResults, JSONObject mystuffResults) throws JSONException {
            List<FilterViewItem> filterViewItemList = new LinkedList<>();
            if (cmsResults.length() > 0) {
                JSONArray results = cmsResults.getJSONArray("items");

                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    switch (item.optString("status")) {
                        case "ok":
                            FavouritesItem favItem;
                            String apiServer = ConfigService.getInstance().getAPIServer();

                            // get the title
                            String title = item.optString("title");
                            // A title that is blank or only whitespace is shown as the
                            // placeholder.
                            if (title.trim().isEmpty()) {
                                title = "<Untitled>";
                            }

                            // resolve url
                            String resourceUrlString = apiServer + item.optString("url");

                            // resolve thumbnail URL
                            URL thumbnailUrl = null;
                            String thumbnailUrlString = item.optString("thumbnail");
                            String resolvedThumbnailUrl = null;
                            // optString returns an empty string for a missing key, so a missing
                            // thumbnail leaves resolvedThumbnailUrl null and no thumbnail URL is
                            // built.
                            if (thumbnailUrlString != null && !thumbnailUrlString.isEmpty()) {
                                resolvedThumbnailUrl = apiServer + thumbnailUrlString;
                            }

                            // get the favorite ID
                            int favoriteId = item.optInt("id");

                            // A missing id or totalsteps value becomes 0 through optInt.
                            int totalSteps = item.optInt("totalsteps");

                            try {
                                if (URLUtils.isUrlValid(resolvedThumbnailUrl)) {
                                    // The thumbnail is resolved against the procedure URL. Both
                                    // strings start with the same API server prefix, so an
                                    // absolute thumbnail string replaces the base entirely.
                                    thumbnailUrl = new URL(new URL(resourceUrlString), resolvedThumbnailUrl);
                                }
                            } catch (MalformedURLException e) {
                                // If parsing fails, thumbnailUrl stays null and the row is still
                                // added, just without a thumbnail.
                                log.log(Log.ERROR, e, "Unable to parse thumbnail url: %s", resolvedThumbnailUrl);
                            }

                            favItem = new FavouritesItem(totalSteps, favoriteId, thumbnailUrl != null ? thumbnailUrl.toString() : null);
                            filterViewItemList.add(new FilterViewItem(title, resourceUrlString, favItem));
                            break;
                        case "unavailable":
                            log.log(Log.DEBUG, "Favourite procedure unavailable: %s", item.optString("url"));
                            break;
                        default:
                            log.log(Log.DEBUG, "Unexpected status code %s for procedure %s", item.optString("status"), item.optString("url"));
                            break;

                    }

                }
            }
            // The reported count is the number of "ok" entries, not the raw length of the "items"
            // array.
            setCurrentDataCount(filterViewItemList.size());
            // Every parsed network result is also handed to FavouriteService, with true, before
            // the rows are returned for display.
            FavouriteService.getInstance().syncFavouritesList(filterViewItemList, true);
            return filterViewItemList;
        }

        @Override
        protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter(List<FilterViewItem> filterViewItems) {
            // Both adapters get the same delete callback, which reads a two-element array as url
            // and then title; the adapters must pack the values in that order.
            if (getCollectionType().equals(CollectionType.GRID)) {
                return new FavouritesGridViewAdapter(requireActivity(), filterViewItems, urlAndTitle -> {
                    String url = (String) urlAndTitle[0];
                    String title = (String) urlAndTitle[1];
                    // The delete runs only through the dialog's callback, with the url captured
                    // from the tapped row.
                    showDeleteDialog(title, () -> deleteFavourite(url));
                });
            } else {
                return new FavouritesListViewAdapter(filterViewItems, getCurrentActivity(), urlAndTitle -> {
                    String url = (String) urlAndTitle[0];
                    String title = (String) urlAndTitle[1];
                    showDeleteDialog(title, () -> deleteFavourite(url));
                });
            }
        }

        @Override
        protected void callResourceData(final boolean networkErrorAlreadyShown, final boolean forceRefresh) {
            // On error, the data count is set to 0 before the base error callback runs, so a
            // failed fetch reports no rows.
            FavouriteService.getInstance().getFavouritesList(forceRefresh, processMystuffResultCallback(networkErrorAlreadyShown),
                    utilError -> {
                        setCurrentDataCount(0);
                        getErrorCallback(networkErrorAlreadyShown).accept(utilError);
                    });
        }


        @Override
        protected String getFetchingDataText() {
            return FrontlineUtils.getString(getCurrentActivity(), R.string.loading_procedures);
        }

        @Override
        protected int getColumnCount() {
            return getResources().getInteger(R.integer.fla_column_count_favourites);
        }

        @Override
        protected boolean enableSearchFeature() {
            return false;
        }

        @Override
        protected String getDeleteDialogTitle() {
            return getString(R.string.remove_favourite_procedure);
        }

        /**
         * After a successful delete, the list reloads from FavouriteService's cache. A false
         * result shows an "already removed" warning. Network-unavailable and not-found errors show
         * warnings whose actions refetch without forcing a refresh, and the not-found case passes
         * true for networkErrorAlreadyShown.
         */
        private void deleteFavourite(String url) {
            FavouriteService.getInstance().deleteFavourite(
                    url,
                    () -> loadDataFromCache(),
                    result -> {
                        if (!result) {
                            FrontlineUtils.showError(
                                    getCurrentActivity(),
                                    R.string.warning,
                                    R.string.favourite_has_already_been_removed,
                                    null
                            );
                        }
                    },
                    (utilError) -> {
                        // Errors that are not ErrorCode values, and ErrorCode values other than
                        // the two below, fall through to the generic error message.
                        if (utilError instanceof ErrorCode) {
                            switch ((ErrorCode) utilError) {
                                case NETWORK_UNAVAILABLE:
                                    FrontlineUtils.showError(
                                            getActivity(),
                                            R.string.warning,
                                            R.string.network_currently_unavailable,
                                            () -> fetchContentData(false, false)
                                    );
                                    // Returning here keeps the generic error from also being
                                    // shown.
                                    return;

                                case PAGE_NOT_FOUND:
                                    FrontlineUtils.showError(
                                            getCurrentActivity(),
                                            R.string.warning,
                                            R.string.favourite_has_already_been_removed,
                                            () -> fetchContentData(true, false)
                                    );
                                    return;
                            }
                        }

                        FrontlineUtils.showError(
                                getCurrentActivity(),
                                R.string.error,
                                R.string.unknown_favourites_delete_error
                        );
                    }
            );
        }

        @Override
        protected int getDataErrorMessageId() {
            return R.string.error_retrieving_favorites;
        }

        @Override
        protected boolean shouldSectionData() {
            return false;
        }
    }
}
