/*
 * Shows a searchable, sorted and optionally sectioned list or grid of FilterViewItem entries in a
 * RecyclerView with pull-to-refresh, and leaves fetching, JSON parsing, the adapter and message
 * texts to subclasses. Lifecycle events (onResume, onHiddenChanged, swipe refresh, restored state)
 * call fetchContentData, which hands off to the subclass's callResourceData. Results come back
 * through the callbacks built here: getResultCallback turns JSON into items, populateData sorts
 * them and copies them into the filtered list, and the current search query narrows that copy.
 * displayExperienceList then groups the items and pushes them into an adapter that is created
 * once. Results for saved items take an extra step through processMystuffResultCallback, which
 * asks APIService for procedure info before the normal result callback runs.
 */
package com.lorlevik.frontline.ui.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.service.APIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for searchable collection fragments.
 */
public abstract class CollectionFragment extends Fragment {
    /**
     * Static, so a single logger serves every subclass instance.
     */
    protected static final FrontlineLogger log = new FrontlineLogger(CollectionFragment.class);

    /**
     * Picks the layout manager: GRID uses a GridLayoutManager with getColumnCount columns, and
     * LIST uses a LinearLayoutManager and, by default, a row divider.
     */
    public enum CollectionType {
        LIST,
        GRID
    }
    /**
     * Must be set before setCurrentDataCount is first called, because that method calls accept on
     * it with no null check.
     */
    private Consumer<Integer> rowCountCallback;
    /**
     * Read by showError: when offline, the network message is shown only if rows are already
     * displayed, that is, when this is above zero.
     */
    private int currentDataCount;
    protected void setCurrentDataCount(int currentDataCount) {
        this.currentDataCount = currentDataCount;
        rowCountCallback.accept(currentDataCount);
    }
    public void setRowCountCallback(Consumer<Integer> rowCountCallback) {
        this.rowCountCallback = rowCountCallback;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance across configuration changes, so the cached root view and
        // the data lists survive and onCreateView can hand back the same view.
        setRetainInstance(true);
    }
    protected MainActivity getCurrentActivity() {
        return (MainActivity) getActivity();
    }
    /**
     * Adapters that implement this get every new list. isListFiltered is true while the search
     * query is non-empty.
     */
    public interface Adapter {
        void setFilterViewItemList(List<FilterViewItem> filterViewItemList, boolean isListFiltered);
    }

    /**
     * When the adapter implements this, swipe-to-delete is attached and removeItem gets the
     * binding adapter position of the swiped row.
     */
    public interface DeleteItemListener {
        void removeItem(int position);
    }

    private SwipeRefreshLayout pullToRefreshListView;
    private Button pullToRefreshListViewVoiceCommandButtonForRw;
    private SearchView searchView;
    private RelativeLayout searchViewLayout;

    private RecyclerView experienceRecyclerView;

    private RecyclerView.Adapter<? extends RecyclerView.ViewHolder> recyclerAdapter;

    /**
     * Full list after sorting. populateData may replace it with a fixed-size list backed by the
     * sorted array, so filtering always builds new lists instead of changing this one.
     */
    private List<FilterViewItem> sortedExperienceData;
    /**
     * Subset of the sorted list that matches the current query. It is null before the first load,
     * and the lifecycle methods use that to decide whether to show a progress bar.
     */
    private List<FilterViewItem> filteredExperienceData;
    private TextView searchText;
    private ImageView cancelIcon;
    private ImageView searchIcon;
    /**
     * Cached so that later onCreateView calls return the same view with its listeners and adapter
     * already attached.
     */
    private View root;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance can get onCreateView again. Returning the cached root skips wiring
        // listeners and decorations a second time.
        if (root != null) {
            return root;
        }
        root = inflater.inflate(R.layout.search_list_fragment, container, false);

        View searchTextCard = root.findViewById(R.id.searchTextCard);

        experienceRecyclerView = root.findViewById(R.id.expereinceListView);
        pullToRefreshListView = root.findViewById(R.id.pullToRefreshListView);
        pullToRefreshListViewVoiceCommandButtonForRw = root.findViewById(R.id.pullToRefreshListViewVoiceCommandForRw);

        // These are internal views of the platform SearchView, found by their framework ids by
        // name. They are restyled on day/night changes, and the magnifier icon doubles as a back
        // button that clears the search.
        searchIcon = root.findViewById(root.getResources().getIdentifier("android:id/search_mag_icon", null, null));
        searchIcon.setOnClickListener((view) -> resetSearchText());
        searchText = root.findViewById(root.getResources().getIdentifier("android:id/search_src_text", null, null));
        cancelIcon = root.findViewById(root.getResources().getIdentifier("android:id/search_close_btn", null, null));
        experienceRecyclerView.setHasFixedSize(true);
        // The layout manager type is fixed here. Later configuration changes only update the grid
        // span count.
        experienceRecyclerView.setLayoutManager(getLayoutManager());

        searchTextCard.setVisibility(enableSearchFeature() ? View.VISIBLE : View.GONE);

        // Added once, and only in LIST mode by default, because the cached root stops this code
        // from running again.
        if (addVerticalDivider()) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(experienceRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
            experienceRecyclerView.addItemDecoration(dividerItemDecoration);
        }

        searchView = root.findViewById(R.id.searchEditText);
        searchViewLayout = root.findViewById(R.id.searchViewLayout);
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        // On focus change, the icon switches and pull-to-refresh is turned on or off without
        // waiting for typing.
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> changeUIOnSearchTextChange(hasFocus));

        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchText) {
                // Each keystroke filters the full sorted list again, not the previous result, so
                // deleting characters widens the match.
                filterExperienceList(searchText);
                changeUIOnSearchTextChange(searchView.hasFocus());
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling. Filtering has
                // already been done on each text change.
                return false;
            }
        });

        // Replaces the layout params with MATCH_PARENT in both dimensions, which drops any
        // positioning rules the layout file gave these views.
        if (useFullScreen()) {
            pullToRefreshListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            searchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        if (FrontlineUtils.isOnRealWearDevice()) {
            //On RealWear, refresh and search are triggered through voice command buttons
            enableRefreshVoiceCommandForRealWear(true);
            // Opens the search field by un-iconifying it, the voice-command equivalent of tapping
            // it.
            Button searchViewVoiceCommandButtonForRw = root.findViewById(R.id.searchTextVoiceCommandButtonForRw);
            searchViewVoiceCommandButtonForRw.setOnClickListener((v) -> searchView.setIconified(false));
        }

        // Clears both lists and the query, then fetches with the network flag set and no progress
        // bar, since the swipe spinner already shows progress.
        pullToRefreshListView.setOnRefreshListener(() -> {
            resetExperienceList();
            fetchContentData(true, false);
        });

        // After recreation from saved state with no data in memory, loads right away with the
        // progress bar, using the current network status.
        if (savedInstanceState != null && filteredExperienceData == null) {
            fetchContentData(FrontlineUtils.isNetworkAvailable(), true);
        }

        return root;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only in grid mode: it recomputes the span count for the new configuration, such as
        // a rotation.
        RecyclerView.LayoutManager layoutManager = experienceRecyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(getColumnCount());
            experienceRecyclerView.refreshDrawableState();
        }
    }
    /**
     * The hooks from here to shouldSectionData give default behaviour that subclasses override.
     * Each is read when the matching step runs.
     */
    protected boolean useFullScreen() {
        return true;
    }
    protected boolean enableSearchFeature() {
        return true;
    }
    protected boolean sortCollection() {
        return true;
    }

    protected boolean addVerticalDivider() {
        return getCollectionType().equals(CollectionType.LIST);
    }
    /**
     * Two grid columns by default. The value is applied again in onResume and
     * onConfigurationChanged.
     */
    protected int getColumnCount() {
        return 2;
    }
    private RecyclerView.LayoutManager getLayoutManager() {
        if (getCollectionType().equals(CollectionType.GRID)) {
            return new GridLayoutManager(getContext(), getColumnCount());
        }
        return new LinearLayoutManager(getCurrentActivity());
    }
    /**
     * Null unless overridden. It is passed as the progress bar text.
     */
    protected String getFetchingDataText() {
        return null;
    }
    /**
     * Returning true makes resume or unhide show the progress bar even when items are already
     * loaded.
     */
    protected boolean isCacheDirty() {
        return false;
    }
    /**
     * When true, displayExperienceList runs groupList to set section headers before handing the
     * list to the adapter.
     */
    protected boolean shouldSectionData() {
        return true;
    }
    private List<FilterViewItem> getFilteredExperienceData() {
        return filteredExperienceData;
    }

    /**
     * Search mode means focused or holding text. For example, an unfocused field with the query
     * "ab" is still in search mode. In that mode the icon becomes a back arrow and refresh is
     * switched off, through the swipe layout on ordinary devices and through the RealWear voice
     * button otherwise.
     */
    private void changeUIOnSearchTextChange(boolean isFocused) {
        boolean isSearchTextPresent = searchView.getQuery().length() > 0;
        boolean changeInternalSearchIcon = isFocused || isSearchTextPresent;
        setSearchIconMode(changeInternalSearchIcon);

        if (!FrontlineUtils.isOnRealWearDevice()) {
            pullToRefreshListView.setEnabled(!changeInternalSearchIcon);
        } else {
            enableRefreshVoiceCommandForRealWear(!changeInternalSearchIcon);
        }
    }

    private void setSearchIconMode(boolean isBackArrowIcon) {
        // Only the back arrow is clickable, and its click runs resetSearchText. The plain search
        // icon ignores taps.
        searchIcon.setImageDrawable(ResourcesCompat.getDrawable(searchView.getResources(), isBackArrowIcon ? R.drawable.ic_back : R.drawable.ic_search, searchView.getContext().getTheme()));
        searchIcon.setClickable(isBackArrowIcon);
    }
    private void resetExperienceList() {
        // Both fields point at the same new empty list. Passing false keeps the refresh spinner
        // running until the fetch that follows finishes.
        filteredExperienceData = sortedExperienceData = new ArrayList<>();
        displayExperienceList(false);
        resetSearchText();
    }
    /**
     * Lets a subclass supply items directly, skipping the JSON callbacks. They are still sorted,
     * filtered by the current query and displayed.
     */
    protected void setData(List<FilterViewItem> sortedExperienceData) {
        this.sortedExperienceData = sortedExperienceData;
        populateData();
    }
    private void enableRefreshVoiceCommandForRealWear(boolean enabled) {
        // The disabled state blanks the button text and removes its click listener. The enabled
        // state restores the localized refresh label.
        pullToRefreshListViewVoiceCommandButtonForRw.setText(enabled ? FrontlineUtils.getString(requireContext(), R.string.refresh) : "");
        pullToRefreshListViewVoiceCommandButtonForRw.setOnClickListener(enabled ? v -> {
            // Sets the spinner by hand, because this path is started by a button rather than by a
            // swipe gesture.
            getCurrentActivity().runOnUiThread(() -> pullToRefreshListView.setRefreshing(true));
            resetExperienceList();
            fetchContentData(true, false);
        } : null);
    }

    private void resetSearchText() {
        // Passing false sets the text without submitting. The query text listener then sees an
        // empty query and restores the full list.
        searchView.setQuery("", false);
        searchView.clearFocus();
        changeUIOnSearchTextChange(searchView.hasFocus());
    }

    /**
     * isNetworkAvailable is what the caller expects. If it expects a network but none is present
     * now, the error is shown here once and the fetch goes ahead offline. For example, caller true
     * with the device offline gives callResourceData(true, false). Caller false gives
     * callResourceData(false, false) with no message.
     */
    protected void fetchContentData(boolean isNetworkAvailable, boolean showProgressBar) {

        if (showProgressBar) {
            // The result and error callbacks hide this again through displayExperienceList or
            // their own UI-thread step.
            getCurrentActivity().displayProgressBar(true, getFetchingDataText(), this);
        }

        boolean isNetworkUnavailableWhenNetworkAvailable = isNetworkAvailable && !FrontlineUtils.isNetworkAvailable();
        if (isNetworkUnavailableWhenNetworkAvailable) {
            FrontlineUtils.showError(getCurrentActivity(), -1, R.string.network_currently_unavailable);
            isNetworkAvailable = false;
        }
        callResourceData(isNetworkUnavailableWhenNetworkAvailable, isNetworkAvailable);

    }
    /**
     * Reads result.items. For each item, the url suffix from "/ExperienceService" onward goes into
     * a request list, and the full url maps to the original item. For example,
     * "x/ExperienceService/p1" becomes "/ExperienceService/p1". A non-empty list is sent to
     * APIService as {"items":[{"url":...}]} and continues in handleProcedureInfoResult. An empty
     * list passes the empty map straight to the result callback.
     */
    protected Consumer<JSONObject> processMystuffResultCallback(boolean networkErrorAlreadyShown) {
        return (result) -> {

            JSONArray collectionList = new JSONArray();
            try {
                JSONArray myStuffDataList = result.getJSONArray("items");
                JSONObject mystuffDataMap = new JSONObject();
                for (int i = 0; i < myStuffDataList.length(); i++) {
                    JSONObject myStuffData = myStuffDataList.getJSONObject(i);
                    JSONObject collectionData = new JSONObject();
                    String fullUrl = myStuffData.optString("url");
                    // Each url needs to contain "/ExperienceService". indexOf otherwise returns
                    // -1, and substring throws an exception that the JSONException handler below
                    // does not catch.
                    String urlPart = fullUrl.substring(fullUrl.indexOf("/ExperienceService"));
                    collectionData.put("url", urlPart);
                    collectionList.put(collectionData);
                    mystuffDataMap.put(fullUrl, myStuffData);
                }
                JSONObject collectionsJson = new JSONObject();
                if (collectionList.length() > 0) {
                    collectionsJson.put("items", collectionList);
                    APIService.getInstance().getProcedureInfoFromCMS(collectionsJson.toString()).whenComplete((collectionListWithInfo, error) -> handleProcedureInfoResult(networkErrorAlreadyShown, mystuffDataMap, collectionListWithInfo, error));
                } else {
                    getResultCallback().accept(mystuffDataMap);
                }
            } catch (JSONException e) {
                log.log(Log.ERROR, e, "Error while parsing Json data");
                FrontlineUtils.showError(getCurrentActivity(), -1, -1);
                getCurrentActivity().runOnUiThread(() -> {
                    getCurrentActivity().displayProgressBar(false, null, CollectionFragment.this);
                    pullToRefreshListView.setRefreshing(false);
                });
            }
        };
    }
    /**
     * On success, the CMS response is parsed together with the saved-items map. On failure, the
     * throwable becomes an ErrorCode for the error callback, which carries the flag so a network
     * message already shown is not repeated.
     */
    protected void handleProcedureInfoResult(boolean networkErrorAlreadyShown, JSONObject mystuffDataObject, JSONObject collectionListWithInfo, Throwable error) {
        if (error == null) {
            getResultCallback(mystuffDataObject).accept(collectionListWithInfo);
        } else {
            log.log(Log.ERROR, error, "Failed to obtain info for procedures");
            getErrorCallback(networkErrorAlreadyShown).accept(ErrorCode.getErrorCode(error));
        }
    }
    /**
     * The subclass builds the items and populateData displays them. If parsing fails, a generic
     * error is shown instead, but the UI-thread step below still runs, so progress indicators stop
     * either way.
     */
    protected Consumer<JSONObject> getResultCallback(JSONObject mystuffDataMap) {
        return result -> {
            try {
                this.sortedExperienceData = createFilterItemList(result, mystuffDataMap);
                populateData();
            } catch (JSONException e) {
                log.log(Log.ERROR, e, "Error while parsing Json data");
                FrontlineUtils.showError(getCurrentActivity(), -1, -1);
            }
            getCurrentActivity().runOnUiThread(() -> {
                getCurrentActivity().displayProgressBar(false, null, CollectionFragment.this);
                pullToRefreshListView.setRefreshing(false);
                notifyDataSetChange();
            });
        };
    }
    /**
     * Variant with no saved-items map: createFilterItemList then receives null as its second
     * argument.
     */
    protected Consumer<JSONObject> getResultCallback() {
        return getResultCallback(null);
    }
    /**
     * Converts a response into display items. mystuffResult is null unless the result came through
     * processMystuffResultCallback with at least one item.
     */
    protected abstract List<FilterViewItem> createFilterItemList(JSONObject result, JSONObject mystuffResult) throws JSONException;
    /**
     * Starts the subclass's load. forceRefresh is true only when the network is believed
     * available, and networkErrorAlreadyShown tells later callbacks not to repeat the offline
     * message.
     */
    protected abstract void callResourceData(boolean networkErrorAlreadyShown, boolean forceRefresh);

    /**
     * The sort result is a fixed-size list backed by the sorted array. The filtered list is a
     * separate mutable copy. Any active query is then applied again on the UI thread, so a refresh
     * during a search keeps showing only matching items.
     */
    private void populateData() {
        if (sortCollection()) {
            // sortExperienceList sorts the array made by toArray in place and returns that same
            // array.
            sortedExperienceData = Arrays.asList(sortExperienceList(sortedExperienceData.toArray(new FilterViewItem[0])));
        }
        filteredExperienceData = new ArrayList<>();
        filteredExperienceData.addAll(sortedExperienceData);
        requireActivity().runOnUiThread(() -> {
            if (searchView.getQuery().length() > 0) {
                changeUIOnSearchTextChange(searchView.hasFocus());
                filterExperienceList(searchView.getQuery().toString());
            } else {
                displayExperienceList(true);
            }
        });
    }
    /**
     * The current list is always displayed again, which also hides progress. The error message is
     * skipped when fetchContentData has already reported the network as unavailable.
     */
    protected Consumer<ErrorCode> getErrorCallback(boolean networkErrorAlreadyShown) {
        return (error) -> {
            if (!networkErrorAlreadyShown) {
                getCurrentActivity().runOnUiThread(() -> showError(error));
            }
            displayExperienceList(true);
        };
    }
    /**
     * String resource shown for generic fetch failures and for error codes with no special
     * handling.
     */
    protected abstract int getDataErrorMessageId();
    /**
     * The offline check comes first. When offline, a message appears only if rows are already
     * showing, and with zero rows nothing is shown. Otherwise the error code picks the response.
     */
    private void showError(Object response) {
        if (!FrontlineUtils.isNetworkAvailable()) {
            log.log(Log.WARN, "Network not available to get data");
            if (currentDataCount > 0) {
                FrontlineUtils.showError(getCurrentActivity(), -1, R.string.network_currently_unavailable);
            }
            return;
        }

        if (response instanceof ErrorCode) {
            switch ((ErrorCode) response) {
                case USER_NOT_AUTHENTICATED:
                    log.log(Log.ERROR, "User is not authenticated: %s", response);
                    AuthenticationServiceProvider.AuthenticationService authenticationService = AuthenticationServiceProvider.getInstance().getAuthenticationService();
                    if (authenticationService == null) {
                        return;
                    }
                    // Logout runs asynchronously. On success, the login screen opens with the
                    // access-denied flag and this activity finishes. On failure, only a log entry
                    // is written.
                    authenticationService.logoutUser(result -> {
                        if (result) {
                            Intent intent = IntentFactory.createLoginActivityIntent(getCurrentActivity());
                            intent.putExtra("show_access_denied_message", "true");
                            // The home screen finishes, so Back does not return to it.
                            getCurrentActivity().runOnUiThread(() -> {
                                startActivity(intent);
                                getCurrentActivity().finish();
                            });
                        } else {
                            log.log(Log.ERROR, "Unable to forcefully logout user due to error");
                        }
                    });
                    break;
                case USER_NOT_AUTHORIZED:
                    log.log(Log.ERROR, "User is not authorized to see data: %s", response);
                    FrontlineUtils.showError(getCurrentActivity(), -1, R.string.you_are_not_authorized_to_view_procedures);
                    break;
                case STORAGE_READ_PERMISSION_ERROR:
                    // The activity shows its own permission UI instead of a message here.
                    getCurrentActivity().showStoragePermissionDeniedUI();
                    break;
                default:
                    log.log(Log.ERROR, "Error occurred while fetching data: %s", response);
                    FrontlineUtils.showError(getCurrentActivity(), null, getDataErrorMessageId());
            }
        } else {
            log.log(Log.ERROR, "Error occurred while fetching data: %s", response);
            FrontlineUtils.showError(getCurrentActivity(), null, getDataErrorMessageId());
        }
    }

    /**
     * Case-insensitive substring match on item.value over the full sorted list, so results keep
     * the sorted order. For example, "pu" matches "Pump check" and "Setup". An empty query matches
     * every item, because contains("") is true. Before any data has loaded the call does nothing.
     */
    private void filterExperienceList(String queryText) {
        if (sortedExperienceData == null) {
            return;
        }
        List<FilterViewItem> filteredExperienceList;
        filteredExperienceList = new ArrayList<>();
        for (FilterViewItem item : sortedExperienceData) {
            if (item.value.toLowerCase().contains(queryText.toLowerCase())) {
                filteredExperienceList.add(item);
            }
        }
        filteredExperienceData = filteredExperienceList;
        displayExperienceList(true);
    }

    /**
     * The list is computed on the calling thread and applied on the UI thread. The adapter is
     * created only on the first call, through getAdapter. Later calls push new lists only to
     * adapters that implement Adapter. Others keep the list they were built with.
     */
    private void displayExperienceList(boolean hideProgress) {
        List<FilterViewItem> experienceList = shouldSectionData() ? groupList() : filteredExperienceData;
        FrontlineUtils.runOnUiThreadIfNotDestroyed(getCurrentActivity(), () -> {
            if(hideProgress) {
                getCurrentActivity().displayProgressBar(false, null, this);
                pullToRefreshListView.setRefreshing(false);
            }

            // The null check covers calls made before onCreateView has found the RecyclerView.
            if (experienceRecyclerView != null && recyclerAdapter == null) {
                recyclerAdapter = getAdapter(experienceList);
                experienceRecyclerView.setAdapter(recyclerAdapter);
                if (recyclerAdapter instanceof DeleteItemListener) {
                    enableSwipeToDelete(getContext(), experienceRecyclerView, (DeleteItemListener) recyclerAdapter);
                }
            }

            if (recyclerAdapter instanceof Adapter) {
                ((Adapter) recyclerAdapter).setFilterViewItemList(experienceList, searchView.getQuery().length() > 0);
                notifyDataSetChange();
            }
        });
    }
    /**
     * RecyclerView throws IllegalStateException if notified during layout or scroll. The local
     * copy makes the posted call use the adapter that was current at that moment.
     */
    private void notifyDataSetChange() {
        if (recyclerAdapter != null) {
            try {
                recyclerAdapter.notifyDataSetChanged();
            } catch (IllegalStateException ex) {
                //Thrown while RecyclerView is computing a layout or scrolling, so notify on the next pass
                RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerAdapter;
                experienceRecyclerView.post(adapter::notifyDataSetChanged);
            }
        }
    }
    protected abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter(List<FilterViewItem> experienceList);
    /**
     * Items are ordered first by group header, taken from the value after dropping spaces and
     * leading symbols, then by the full lowercase value. Headers compare as strings except that
     * "&" (no usable text) goes before "#" (leading digit). Letter headers come after both because
     * uppercase letters sort above them. Ties that differ only in case are broken with
     * swapStringCase, which puts "abc" before "ABC".
     */
    private FilterViewItem[] sortExperienceList(FilterViewItem[] experienceList) {
        Arrays.sort(experienceList, (firstItem, secondItem) -> {

            String firstTrimmedValue = truncateInitialSpecialCharacters(firstItem.value);
            String secondTrimmedValue = truncateInitialSpecialCharacters(secondItem.value);
            String firstGroupHeader = getGroupHeader(firstTrimmedValue);
            String secondGroupHeader = getGroupHeader(secondTrimmedValue);

            if (!Objects.equals(firstGroupHeader, secondGroupHeader)) {
                if ((firstGroupHeader.equals("&") && secondGroupHeader.equals("#")) || (firstGroupHeader.equals("#") && secondGroupHeader.equals("&"))) {
                    // "#" sorts below "&" as a plain string, so reversing this pair places the "&"
                    // group first.
                    return secondGroupHeader.compareTo(firstGroupHeader);
                }
                return firstGroupHeader.compareTo(secondGroupHeader);
            }

            String firstLowerCaseValue = firstItem.value.toLowerCase();
            String secondLowerCaseValue = secondItem.value.toLowerCase();
            // The check for a non-empty value skips the case-swap step when both values are empty.
            // Those then compare equal below.
            if (Objects.equals(firstLowerCaseValue, secondLowerCaseValue) && !Objects.equals(firstLowerCaseValue, "")) {
                return swapStringCase(firstItem.value).compareTo(swapStringCase(secondItem.value));
            }
            return firstLowerCaseValue.compareTo(secondLowerCaseValue);
        });
        return experienceList;
    }

    /**
     * Swaps case for ASCII letters only: 'A' to 'Z' (65 to 90) gain 32 and 'a' to 'z' (97 to 122)
     * lose 32, and every other character stays the same. For example, "aB1" becomes "Ab1".
     */
    private String swapStringCase(String str) {
        StringBuilder changedCaseStr = new StringBuilder(str);

        for (int i = 0; i < str.length(); i++) {
            int change = 0;
            char character = str.charAt(i);
            if (character > 64 && character < 91) {
                change = 32;
            } else if (character > 96 && character < 123) {
                change = -32;
            }
            changedCaseStr.setCharAt(i, (char) (str.charAt(i) + change));
        }
        return changedCaseStr.toString();
    }

    /**
     * Removes every space, not only leading ones, then skips leading characters that match neither
     * \w nor \s, plus underscores. For example, "  _#pump 2" becomes "_#pump2" and then "pump2". A
     * string made only of such characters becomes "".
     */
    private String truncateInitialSpecialCharacters(String str) {
        str = str.replace(" ", "");
        if (str.isEmpty()) {
            return "";
        }
        String subString = str.substring(0, 1);

        //trim the initial special characters
        int index = 0;
        // Java's default \w covers only ASCII letters, digits and underscore, so leading accented
        // letters are skipped here too.
        while (Pattern.matches("[^\\w\\s]", subString) || Pattern.matches("[_]", subString)) {
            index++;
            if (index >= str.length()) {
                return "";
            }
            subString = str.substring(index, index + 1);
        }
        subString = str.substring(index);
        return subString.trim();
    }
    /**
     * Sets showFilterIcon on the first item only, and only while a query is present. With no
     * query, group is set only on the first item of each run of equal headers, and other items'
     * group field is left untouched. Runs match headers only when the list is sorted. For example,
     * "Alpha", "apple", "Beta" gives "A" on Alpha and "B" on Beta.
     */
    private List<FilterViewItem> groupList() {
        List<FilterViewItem> resultList = new ArrayList<>();
        if (filteredExperienceData == null) {
            return resultList;
        }
        // Changes items in place, and they are the same objects held in the sorted list.
        boolean showFilterIcon = searchView.getQuery().length() > 0;
        String currentGroup = null;

        for (FilterViewItem filterViewItem : filteredExperienceData) {
            String searchTxt = searchView.getQuery().toString();

            filterViewItem.showFilterIcon = showFilterIcon;
            showFilterIcon = false;

            if (Objects.equals(searchTxt, "")) {
                String value = filterViewItem.value;
                value = truncateInitialSpecialCharacters(value);
                String group = getGroupHeader(value);
                // Check the first element in the filteredExperienceData list
                if (currentGroup == null) {
                    filterViewItem.group = group;
                    currentGroup = group;
                } else {
                    //check for the divider of the next elements in the filteredExperienceData list
                    if (!Objects.equals(group, currentGroup)) {
                        filterViewItem.group = group;
                        currentGroup = group;
                    }
                }
            }
            resultList.add(filterViewItem);
        }
        return resultList;
    }

    /**
     * Empty text maps to "&", a leading digit to "#", and anything else to its first character in
     * uppercase. For example, "pump" gives "P" and "3way" gives "#".
     */
    private String getGroupHeader(String value) {
        String header = !Objects.equals(value, "") ? value.substring(0, 1) : null;

        if (header == null) {
            header = "&";
        } else if (Pattern.matches("[0-9]", header)) {
            header = "#";
        } else {
            header = header.toUpperCase();
        }
        return header;
    }

    /**
     * Any visible progress bar is hidden first. When the fragment is shown again, it fetches
     * again, with a progress bar if the cache is dirty or nothing is loaded. Focus returns to the
     * search field only when it holds a query.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(getCurrentActivity().isProgressBarVisible()) {
            getCurrentActivity().displayProgressBar(false);
        }
        if(!hidden) {
            List<FilterViewItem> filterViewItems = getFilteredExperienceData();
            fetchContentData(FrontlineUtils.isNetworkAvailable(), isCacheDirty() || filterViewItems == null || filterViewItems.size() == 0);
        }
        if (!hidden && searchView != null && searchView.getQuery().length() > 0) {
            searchView.requestFocus();
        } else {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    }

    /**
     * Stops the progress bar and asks the adapter to cancel its loads, if the adapter supports
     * that.
     */
    @Override
    public void onPause() {
        super.onPause();
        getCurrentActivity().displayProgressBar(false, null, this);
        cancelLoads();
        searchView.clearFocus();
    }
    private void setColumnCount(int columnCount) {
        RecyclerView.LayoutManager layoutManager = experienceRecyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(columnCount);
        }
    }

    /**
     * Null until the first onResume records the current night mode. It is later compared to detect
     * day/night switches.
     */
    private Boolean wasDarkMode;
    /**
     * Resets the span count and fetches again with the same progress rule as onHiddenChanged.
     * Adapters that support cancellation get every item rebound, because onPause cancelled their
     * loads.
     */
    @Override
    public void onResume() {
        super.onResume();
        setColumnCount(getColumnCount());
        List<FilterViewItem> filterViewItems = getFilteredExperienceData();
        fetchContentData(FrontlineUtils.isNetworkAvailable(), isCacheDirty() || filterViewItems == null || filterViewItems.size() == 0);
        onDataChange();
        if (recyclerAdapter instanceof SupportsLoadCancellation) {
            recyclerAdapter.notifyItemRangeChanged(0, recyclerAdapter.getItemCount());
        }

        handleDarkLightModeChange();
    }

    /**
     * The first call only records the mode. When the mode differs from the recorded one, setting
     * the same adapter again makes the RecyclerView recreate its item views with the current
     * theme, and the SearchView internals are recoloured one by one.
     */
    private void handleDarkLightModeChange() {
        boolean isDarkMode = (requireActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (wasDarkMode == null) {
            wasDarkMode = isDarkMode;
        }
        if (!wasDarkMode.equals(isDarkMode)) {
            if (experienceRecyclerView != null) {
                experienceRecyclerView.setAdapter(recyclerAdapter);
            }

            if (searchView != null) {
                searchView.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.day_night_search_box));
                searchText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.text_color_daynight_60));
                searchText.setHintTextColor(ContextCompat.getColor(requireActivity(), R.color.text_color_daynight_60));
                searchIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.text_color_daynight_60)));
                cancelIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.text_color_daynight_60)));
                searchViewLayout.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.background_color));
            }
            wasDarkMode = isDarkMode;
        }
    }
    protected void onDataChange() {

    }
    /**
     * Tablets get GRID and everything else gets LIST. Before the fragment has a context it falls
     * back to LIST.
     */
    public CollectionType getCollectionType() {
        if (getContext() == null) {
            return CollectionType.LIST;
        }
        return FrontlineUtils.isTabletDevice(getResources())
                ? CollectionType.GRID
                : CollectionType.LIST;
    }

    /**
     * Adapters that implement this have their loads cancelled in onPause, and all their items
     * rebound in onResume.
     */
    public interface SupportsLoadCancellation {
        void cancelLoads();
    }

    public void cancelLoads() {
        if (recyclerAdapter instanceof SupportsLoadCancellation) {
            ((SupportsLoadCancellation) recyclerAdapter).cancelLoads();
        }
    }

    /**
     * Swiping a row passes its binding adapter position to the listener. Removing the item and
     * updating the view are left to the listener.
     */
    private void enableSwipeToDelete(Context context, RecyclerView recyclerView, DeleteItemListener deleteItemListener) {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(context) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getBindingAdapterPosition();
                deleteItemListener.removeItem(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    protected abstract String getDeleteDialogTitle();
    /**
     * Uses the subclass's title and passes contentName and onDelete to the shared FrontlineUtils
     * dialog.
     */
    protected void showDeleteDialog(String contentName, Runnable onDelete) {
        FrontlineUtils.showDeleteDialog(getCurrentActivity(), getDeleteDialogTitle(), contentName, onDelete);
    }
}
