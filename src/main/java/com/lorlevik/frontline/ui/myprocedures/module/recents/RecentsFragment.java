/*
 * Shows the user's recently opened procedures. The outer fragment switches between an empty view
 * and a content view, and hosts a child collection fragment that fetches, parses and caches the
 * list. The child joins two JSON results: an "items" array of procedure entries, and an object
 * keyed by the full procedure URL that holds each entry's progress. It reports its row count back
 * through a callback. The application-wide isRecentsCacheDirty flag triggers a reload from
 * RecentService's cache, which is put off until onResume while the child is not resumed.
 */
package com.lorlevik.frontline.ui.myprocedures.module.recents;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.URLUtils;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.RecentService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.myprocedures.module.MyProcedureBaseFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import java9.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentsFragment extends MyProcedureBaseFragment {

  private View view;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Later calls return the cached view, so the lookups and child-fragment setup below run once
    // per fragment instance.
    if (view != null) {
      return view;
    }
    view = super.onCreateView(inflater, container, savedInstanceState);
    emptyProcedureView = view.findViewById(R.id.empty_recents_view);
    proceduresView = view.findViewById(R.id.recents_content_view);

    // The key must match the one written in onSaveInstanceState.
    if (savedInstanceState != null) {
      isDataAvailable = savedInstanceState.getBoolean("isRecentsDataAvailable");
    }

    // isDataAvailable stays null until a saved state or a row count gives it a value, and until
    // then visibility is left as inflated.
    if (isDataAvailable != null) {
      changeUIStateVisibility();
    }
    // Looking the child up by its class-name tag reuses a child restored by the child fragment
    // manager instead of adding a second one.
    RecentsCollectionFragment fragment = (RecentsCollectionFragment) getChildFragmentManager().findFragmentByTag(RecentsCollectionFragment.class.getName());
    if (fragment == null) {
      fragment = new RecentsCollectionFragment();
      getChildFragmentManager().beginTransaction().add(R.id.recents_content_view, fragment, RecentsCollectionFragment.class.getName()).commit();
    }

    // This is set on both a found and a new child, so counts from a restored child still reach
    // this fragment.
    fragment.setRowCountCallback(count -> updateRowCount(count));

    return view;
  }

  /**
   * The state change is handed to the UI-thread helper with the current activity. A count of 0
   * marks the list empty, and any positive count marks data available.
   */
  private void updateRowCount(final int rowCount) {
    FrontlineUtils.runOnUiThreadIfNotDestroyed(getCurrentActivity(), () -> {
      isDataAvailable = rowCount > 0;
      changeUIStateVisibility();
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // This saves whether the content view is visible, not isDataAvailable itself, and saves false
    // if the view was never created.
    outState.putBoolean("isRecentsDataAvailable", proceduresView != null && proceduresView.getVisibility() == View.VISIBLE);
    super.onSaveInstanceState(outState);
  }

  @Override
  public int getFragmentResource() {
    return R.layout.recents_fragment;
  }

  @Override
  public int getProcedureNotFoundErrorMessageId() {
    return R.string.no_recent_procedures;
  }

  public static class RecentsCollectionFragment extends CollectionFragment {

    /**
     * This is set when the cache turns dirty while the child is below RESUMED, so the reload waits
     * for onResume, which clears it.
     */
    private boolean needsReloadFromCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Observing with the view lifecycle owner ties the observer to this view's lifetime. A false
      // value does nothing.
      FrontlineApplication.isRecentsCacheDirty.observe(getViewLifecycleOwner(), isDirty -> {
        if (isDirty) {
          if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            loadDataFromCache();
          } else {
            needsReloadFromCache = true;
          }
        }
      });
      return view;
    }

    @Override
    public void onResume() {
      super.onResume();
      if (needsReloadFromCache) {
        loadDataFromCache();
        needsReloadFromCache = false;
      }
    }

    /**
     * onDataChange runs first to clear the dirty flag. The list then comes from RecentService's
     * cache, not the network.
     */
    private void loadDataFromCache() {
      onDataChange();
      List<FilterViewItem> list = RecentService.getInstance().getRecentListFromCache();
      setData(list);
      setCurrentDataCount(list.size());
    }

    @Override
    protected void onDataChange() {
      FrontlineApplication.isRecentsCacheDirty.setValue(false);
    }

    @Override
    protected boolean isCacheDirty() {
      // Objects.equals makes a null value count as not dirty.
      return Objects.equals(FrontlineApplication.isRecentsCacheDirty.getValue(), true);
    }

    @Override
    protected List<FilterViewItem> createFilterItemList(JSONObject results, JSONObject mystuffResults) throws JSONException {
      List<FilterViewItem> items = new LinkedList<>();

      // An empty results object gives an empty list, but the count is still set to 0 and the empty
      // list is still synced.
      if (results.length() > 0) {
        JSONArray experienceGraphArray = results.getJSONArray("items");

        for (int itemIndex = 0; itemIndex < experienceGraphArray.length(); ++itemIndex) {
          JSONObject experienceGraphObject = experienceGraphArray.getJSONObject(itemIndex);
          String onlineStatus = experienceGraphObject.optString("status");
          String server = ConfigService.getInstance().getAPIServer();
          String experienceUrl = server + experienceGraphObject.optString("url");
          // Only "ok" entries that also have a key in mystuffResults become items. "unavailable"
          // entries are sent for deletion on the server and skipped, and any other status is only
          // logged.
          switch (onlineStatus) {
            case "ok":
              if (mystuffResults.has(experienceUrl)) {
                JSONObject recentObject = mystuffResults.optJSONObject(experienceUrl);
                String title = experienceGraphObject.optString("title");
                if (title.trim().isEmpty()) {
                  title = "<Untitled>";
                }
                String thumbnailUrlString = experienceGraphObject.optString("thumbnail");
                String resolvedThumbnailUrl = null;
                // optString returns "" for a missing key. In that case resolvedThumbnailUrl stays
                // null and the item gets no thumbnail.
                if (thumbnailUrlString != null && !thumbnailUrlString.isEmpty()) {
                  resolvedThumbnailUrl = server + thumbnailUrlString;
                }
                int recentId = experienceGraphObject.optInt("id");

                int stepCount = experienceGraphObject.optInt("totalsteps");

                // optInt gives 0 when "recentstep" is missing.
                int recentStepIndex = recentObject.optInt("recentstep");
                String myStuffPublishDate = recentObject.optString("contentpublishdate");
                // isNull is also true for a missing key, so both a JSON null and an absent
                // sessionid give null.
                String executionSessionId = recentObject.isNull("sessionid") ? null : recentObject.getString("sessionid");

                URL thumbNailURL = null;
                try {
                  if (URLUtils.isUrlValid(resolvedThumbnailUrl)) {
                    // The thumbnail is resolved against the procedure URL, and its string form is
                    // what the item stores.
                    thumbNailURL = new URL(new URL(experienceUrl), resolvedThumbnailUrl);
                  }
                } catch (MalformedURLException e) {
                  log.log(Log.ERROR, e, "Unable to parse thumbnail url: %s", resolvedThumbnailUrl);
                }
                RecentsItem recentsItem = new RecentsItem(stepCount, recentId, recentStepIndex, executionSessionId, thumbNailURL != null ? thumbNailURL.toString() : null, myStuffPublishDate);
                items.add(new FilterViewItem(title, experienceUrl, recentsItem));
              }
              break;
            case "unavailable":
              log.log(Log.DEBUG, "Procedure unavailable, removing on mystuff: %s", experienceUrl);
              if (!FrontlineUtils.isNetworkAvailable()) {
                log.log(Log.ERROR, "Network unavailable, unable to delete unavailable recent: %s", experienceUrl);
              } else {
                // The deletion is not awaited and its result is only logged; the entry is left out
                // of this list either way.
                APIService.getInstance().deleteRecent(experienceUrl).whenComplete((aVoid, throwable) -> {
                   if (throwable == null) {
                     log.log(Log.DEBUG, "Unavailable procedure removed on mystuff");
                   } else {
                     log.log(Log.ERROR, throwable, "Failed to delete recent for %s", experienceUrl);
                  }
                });
              }
              break;
            default:
              log.log(Log.DEBUG, "Unexpected status code %s for procedure %s", onlineStatus, experienceUrl);
              break;
          }
        }
      }
      // Count and sync are taken from the finished list after all entries are processed.
      setCurrentDataCount(items.size());
      RecentService.getInstance().syncRecentList(items);
      return items;
    }

    @Override
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter(List<FilterViewItem> list) {
      // The adapter passes {url, title}: the title goes to the delete dialog, and the url reaches
      // deleteRecent through the Runnable given to showDeleteDialog.
      return new RecentsGridViewAdapter(requireActivity(), list, urlAndTitle -> showDeleteDialog((String) urlAndTitle[1], () -> deleteRecent((String) urlAndTitle[0])));
    }

    @Override
    protected void callResourceData(boolean networkErrorAlreadyShown, boolean forceRefresh) {
      // On error the count is set to 0 before the shared error callback runs, so the outer
      // fragment switches to its empty view.
      RecentService.getInstance().getRecentsList(forceRefresh, processMystuffResultCallback(networkErrorAlreadyShown), errorCode -> {
        setCurrentDataCount(0);
        getErrorCallback(networkErrorAlreadyShown).accept(errorCode);
      });
    }

    @Override
    protected String getFetchingDataText() {
      return FrontlineUtils.getString(getCurrentActivity(), R.string.loading_procedures);
    }

    @Override
    protected int getColumnCount() {
      return getResources().getInteger(R.integer.fla_column_count_recents);
    }

    @Override
    protected boolean enableSearchFeature() {
      return false;
    }

    @Override
    protected String getDeleteDialogTitle() {
      return getString(R.string.remove_recent_procedure);
    }

    private void deleteRecent(String experienceUrl) {
      // A successful delete reloads from the cache. A false result means the recent was already
      // removed. A failure is cast to ErrorCode to choose a dialog.
      RecentService.getInstance().deleteRecent(experienceUrl,
          this::loadDataFromCache,
          (Boolean isDeleteSuccess) -> {
            if (!isDeleteSuccess) {
              FrontlineUtils.showError(getCurrentActivity(), R.string.warning, R.string.recent_has_already_been_removed, null);
            }
          },
          throwable -> {
            switch ((ErrorCode) throwable) {
              case NETWORK_UNAVAILABLE:
                // The two known errors show a dialog whose callback refetches the list, with
                // different first arguments. The default case reloads from the cache at once.
                FrontlineUtils.showError(getActivity(), R.string.warning, R.string.network_currently_unavailable, () -> fetchContentData(false, false));
                break;
              case PAGE_NOT_FOUND:
                FrontlineUtils.showError(getCurrentActivity(), R.string.warning, R.string.recent_has_already_been_removed, () -> fetchContentData(true, false));
                break;
              default:
                FrontlineUtils.showError(getCurrentActivity(), R.string.error, R.string.unknown_recent_delete_error);
                loadDataFromCache();
                break;
            }
          }
      );
    }

    @Override
    protected boolean addVerticalDivider() {
      return false;
    }

    @Override
    protected int getDataErrorMessageId() {
      return R.string.error_retrieving_recents;
    }

    @Override
    protected boolean shouldSectionData() {
      return false;
    }

    @Override
    protected boolean sortCollection() {
      return false;
    }
  }
}
