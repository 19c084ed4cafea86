/*
 * Shows the user's downloaded procedures and keeps each one's download status in step with the
 * server. The outer fragment toggles between an empty view and a content view; a child collection
 * fragment that it adds once and then reuses does the loading. On each fetch, getDownloadsList
 * builds the list from the locally stored offline experiences and hands it straight to the
 * collection's result callback. In parallel it asks the server which downloads are stale or
 * unavailable, and processDownloadStatus writes those outcomes back through
 * OfflineProceduresHelper. Row actions from either adapter come back through onSuccessCallback,
 * which cancels or deletes the download and then refetches.
 */
package com.lorlevik.frontline.ui.myprocedures.module.downloads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.URLUtils;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.CollectionFragment;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.myprocedures.module.MyProcedureBaseFragment;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java9.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsFragment extends MyProcedureBaseFragment {
    /**
     * Inflated once and reused, so returning to this fragment keeps the same view hierarchy and
     * child fragment container.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view already has its child fragment and callback wired, so it is returned
        // without inflating again.
        if (this.view != null) {
            return this.view;
        }
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        this.emptyProcedureView = view.findViewById(R.id.empty_downloads_view);
        this.proceduresView = view.findViewById(R.id.downloads_content_view);
        // Restores the data flag saved in onSaveInstanceState, so the right view shows before the
        // first row count arrives.
        if (savedInstanceState != null) {
            this.isDataAvailable = savedInstanceState.getBoolean("isDownloadsDataAvailable");
        }
        if (this.isDataAvailable != null) {
            changeUIStateVisibility();
        }
        // Looks the child up by its class-name tag so that after recreation the restored instance
        // is reused rather than a second one being added.
        DownloadsCollectionFragment collectionFragment =
                (DownloadsCollectionFragment) getChildFragmentManager()
                        .findFragmentByTag(DownloadsCollectionFragment.class.getName());
        if (collectionFragment == null) {
            collectionFragment = new DownloadsCollectionFragment();
            getChildFragmentManager().beginTransaction().add(R.id.downloads_content_view,
                    collectionFragment, DownloadsCollectionFragment.class.getName()).commit();
        }
        // Set on every call, including for a restored child, so row counts always reach this
        // instance.
        collectionFragment.setRowCountCallback((count) -> updateRowCount(count));
        return this.view;
    }

    /**
     * Posts to the UI thread so the visibility change happens there whatever thread reports the
     * count; a count of 0 shows the empty view.
     */
    private void updateRowCount(final int rowCount) {
        getCurrentActivity().runOnUiThread(() -> {
            isDataAvailable = rowCount > 0;
            changeUIStateVisibility();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the content view is visible; a null view saves false.
        outState.putBoolean("isDownloadsDataAvailable", proceduresView != null &&
                proceduresView.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getFragmentResource() {
        return R.layout.downloads_fragment;
    }

    @Override
    public int getProcedureNotFoundErrorMessageId() {
        return R.string.no_downloaded_procedures;
    }

    public static class DownloadsCollectionFragment extends CollectionFragment {

        @Override
        protected void onDataChange() {
            // Clears the application-wide dirty flag once fresh data has been applied, so
            // isCacheDirty reports clean until something sets it again.
            FrontlineApplication.isDownloadsCacheDirty = false;
        }

        @Override
        protected boolean isCacheDirty() {
            return FrontlineApplication.isDownloadsCacheDirty;
        }

        @Override
        protected String getDeleteDialogTitle() {
            return getString(R.string.remove_downloaded_procedure);
        }

        @Override
        protected List<FilterViewItem> createFilterItemList(JSONObject doc,
                                                            JSONObject requestStatusListDoc) throws JSONException {
            // Maps each JSON entry built by experienceItemToJson into a row whose payload is a
            // DownloadItem.
            List<FilterViewItem> filterViewItemList = new LinkedList<>();
            JSONArray results = doc.getJSONArray("items");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String title = result.optString("title");
                // A blank or whitespace-only title is shown as a placeholder, e.g. "  " becomes
                // "<Untitled>".
                if (Objects.equals(title.trim(), "")) {
                    title = "<Untitled>";
                }
                String url = result.optString("url");
                String downloadStatus = result.optString("status");
                String localProcUrl = result.optString("localProcUrl");
                // Empty strings are turned into null so that later code can test for a missing
                // launch path or thumbnail with a null check.
                if (Objects.equals(localProcUrl, "")) {
                    localProcUrl = null;
                }
                Integer totalSteps = result.optInt("stepCount", 0);
                String thumbnailUrl = result.optString("thumbnailUrl");
                if (Objects.equals(thumbnailUrl, "")) {
                    thumbnailUrl = null;
                }
                Integer progressPercent = result.optInt("progressPercent", 0);
                String procedureResourceId = result.optString("procedureResourceId", null);
                DownloadItem downloadItem = new DownloadItem(
                        title,
                        procedureResourceId,
                        OfflineProceduresDao.ProcedureStatus.valueOf(downloadStatus),
                        localProcUrl,
                        totalSteps,
                        URLUtils.isUrlValid(thumbnailUrl) ?
                                thumbnailUrl :
                                null,
                        progressPercent);
                filterViewItemList.add(new FilterViewItem(title, url,
                        downloadItem));
            }
            // Reports the full number of entries read, one per local offline experience.
            setCurrentDataCount(results.length());
            return filterViewItemList;
        }

        @Override
        protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter(List<FilterViewItem> filterViewItemList) {
            // Grid mode gets the thumbnail adapter and any other mode gets the list adapter; both
            // route row actions to onSuccessCallback.
            if (getCollectionType().equals(CollectionType.GRID)) {
                return new DownloadsGridViewAdapter(requireActivity(), filterViewItemList, (url, isCancelOperation) -> onSuccessCallback(url, isCancelOperation));
            }
            return new DownloadsListViewAdapter(filterViewItemList, getCurrentActivity(), (url, isCancelOperation) -> onSuccessCallback(url, isCancelOperation));
        }

        /**
         * A null URL skips any cancel or delete and only refetches, which the list adapter uses
         * after every swipe-to-delete. A cancel stops an in-progress download, while a delete
         * removes the stored experience and resets its status to NOT_DOWNLOADED.
         */
        private void onSuccessCallback(String procedureUrlToDelete, Boolean isCancelOperation) {
            if (procedureUrlToDelete != null) {
                if (isCancelOperation) {
                    OfflineProceduresHelper.getInstance(getCurrentActivity()).cancelOfflineExperience(procedureUrlToDelete, null);
                } else {
                    OfflineProceduresHelper.getInstance(getCurrentActivity()).deleteOfflineExperience(procedureUrlToDelete,
                            null);
                    OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadStatus(OfflineProceduresHelper.DownloadStatus.NOT_DOWNLOADED, procedureUrlToDelete);
                }
            }
            // Refetches in every case so the rows match the helper's new state.
            fetchContentData(false, false);
        }

        @Override
        protected void callResourceData(boolean networkErrorAlreadyShown, boolean forceRefresh) {
            // forceRefresh is not passed on, because the list always comes from local storage.
            getDownloadsList(getResultCallback(), getErrorCallback(networkErrorAlreadyShown), getCurrentActivity());
        }

        /**
         * Produces the JSON shape that createFilterItemList reads back, with the same keys.
         */
        private JSONObject experienceItemToJson(ProcedureExperienceItem item) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("title", item.getTitle());
            json.put("url", item.getExperienceUrl());
            json.put("status", item.getProcedureStatus());
            json.put("stepCount", item.getStepCount());
            json.put("progressPercent", item.getProgressPercentage());
            json.put("localProcUrl", item.getProcedureLaunchUrlPath());
            json.put("thumbnailUrl", item.getThumbnailUrlPath());
            json.put("procedureResourceId", item.getResourceId());
            return json;
        }

        void getDownloadsList(Consumer<JSONObject> callback,
                              Consumer<ErrorCode> error, Context context) {
            OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(getCurrentActivity());
            List<ProcedureExperienceItem> downloadedProcedureList = helper.getOfflineExperiences();
            String userId = UserInfoService.getInstance().getLoggedInUserId();

            Map<String, ProcedureExperienceItem> contextToExperienceMap = new HashMap<>();
            for (ProcedureExperienceItem procedureExperienceItem : downloadedProcedureList) {
                try {
                    URL contextUrl = new URL(procedureExperienceItem.getExperienceUrl());
                    contextToExperienceMap.put(contextUrl.getPath(), procedureExperienceItem);
                } catch (MalformedURLException e) {
                    log.log(Log.ERROR, e, "Unable to parse procedure experience URL %s", procedureExperienceItem.getExperienceUrl());
                }
            }
            try {
                // A null payload means no entry qualified, so no request is sent.
                String payload = convertToProceduresRequestPayload(downloadedProcedureList);
                if (payload != null) {
                    // Runs asynchronously: status changes from the server are applied after the
                    // callback below has already received the local list.
                    APIService.getInstance().getProcedureListStatus(payload).whenComplete((json, err) -> {
                        if (err == null) {
                            try {
                                JSONArray experiences = json.getJSONArray("items");
                                int len = experiences.length();
                                for (int i = 0; i < len; i++) {
                                    processDownloadStatus(context, userId, contextToExperienceMap, experiences.getJSONObject(i));
                                }
                            } catch (JSONException e) {
                                log.log(Log.ERROR, e, "Unable to parse procedure status response %s",
                                        json.toString());
                            }

                        } else {
                            log.e("Unable to fetch offline procedure update status", err);
                        }

                    });
                }
            } catch (JSONException | MalformedURLException e) {
                log.log(Log.ERROR, e, "Unable to create request message for offline procedure updates " +
                        "status");
            }

            // Always delivers the local list right away, whether or not a status request was sent
            // or succeeds.
            try {
                JSONObject result = new JSONObject();
                JSONArray results = new JSONArray();
                for (ProcedureExperienceItem procedureExperienceItem : downloadedProcedureList) {
                    results.put(experienceItemToJson(procedureExperienceItem));
                }
                result.put("items", results);
                callback.accept(result);
            } catch (JSONException e) {
                log.log(Log.ERROR, e, "Unable to parse request procedure status json");
                // The error callback is reached only if converting the local items to JSON fails.
                error.accept(ErrorCode.UNKNOWN_ERROR);
            }
        }

        private void processDownloadStatus(Context context, String userId,
                                           Map<String, ProcedureExperienceItem> contextToExperienceMap,
                                           JSONObject experienceData) {
            String procedureStatus = experienceData.optString("status", "");
            String contextUrl = experienceData.optString("url", "");
            log.log(Log.INFO, "Got status: %s for url: %s ", procedureStatus, contextUrl);
            // Matches the server's path-only "url" against the keys built in getDownloadsList; an
            // unknown path is ignored.
            ProcedureExperienceItem match = contextToExperienceMap.get(contextUrl);

            if (match != null) {
                String experienceUrl = match.getExperienceUrl();
                OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(context);
                OfflineProceduresHelper.DownloadStatus status = helper.getDownloadStatusProgress(experienceUrl).getValue();
                // A "stale" status is acted on only for a fully downloaded procedure, which is
                // then marked UPDATE_AVAILABLE.
                if (Objects.equals("stale", procedureStatus) && status == OfflineProceduresHelper.DownloadStatus.DOWNLOADED) {
                    helper.setDownloadStatus(OfflineProceduresHelper.DownloadStatus.UPDATE_AVAILABLE, experienceUrl);
                } else if (Objects.equals("unavailable", procedureStatus)
                        && (status == OfflineProceduresHelper.DownloadStatus.DOWNLOADED
                        || status == OfflineProceduresHelper.DownloadStatus.OTHER_EXCEPTION
                        || status == OfflineProceduresHelper.DownloadStatus.UPDATE_AVAILABLE)) {
                    // For "unavailable", both the in-memory download status and the stored
                    // procedure status become DELETED, the latter under this user and the entry's
                    // local directory.
                    helper.setDownloadStatus(OfflineProceduresHelper.DownloadStatus.DELETED, experienceUrl);
                    helper.updateProcedureStatus(userId, experienceUrl, OfflineProceduresDao.ProcedureStatus.DELETED,
                            match.getLocalDirectoryName());

                }
            }
        }

        private String convertToProceduresRequestPayload(List<ProcedureExperienceItem> offlineProceduresList) throws JSONException, MalformedURLException {
            JSONObject proceduresStatusRequestPayload = new JSONObject();
            JSONArray proceduresStatusRequestArray = new JSONArray();
            for (ProcedureExperienceItem procedureExperienceItem : offlineProceduresList) {
                // Only DOWNLOADED or ERROR entries that have both a non-blank eTag and a non-blank
                // lastModified are queried, since the request carries both values.
                if (procedureExperienceItem.getProcedureStatus() == OfflineProceduresDao.ProcedureStatus.DOWNLOADED || procedureExperienceItem.getProcedureStatus() == OfflineProceduresDao.ProcedureStatus.ERROR) {
                    JSONObject statusRequestItem = new JSONObject();
                    String eTag = procedureExperienceItem.geteTag();
                    String lastModified = procedureExperienceItem.getLastModified();
                    if (eTag != null && lastModified != null && !Objects.equals(eTag.trim(), "") && !Objects.equals(lastModified.trim(), "")) {
                        // lastModified is stored as a number and parsed as a long before being
                        // formatted as an ISO 8601 date.
                        statusRequestItem.put("lastModified", DPUtilities.getISO8601DateFormat().format(Long.parseLong(lastModified)));
                        statusRequestItem.put("etag", eTag);
                        URL contextUrl = new URL(procedureExperienceItem.getExperienceUrl());
                        statusRequestItem.put("url", contextUrl.getPath());
                        proceduresStatusRequestArray.put(statusRequestItem);
                    }
                }
            }
            // Returns null rather than an empty "items" array when nothing qualified.
            if (proceduresStatusRequestArray.length() > 0) {
                proceduresStatusRequestPayload.put("items", proceduresStatusRequestArray);
                return proceduresStatusRequestPayload.toString();
            }
            return null;
        }

        @Override
        protected String getFetchingDataText() {
            return FrontlineUtils.getString(getCurrentActivity(),
                    R.string.loading_procedures);
        }

        @Override
        protected int getColumnCount() {
            return getResources().getInteger(R.integer.fla_column_count_downloads);
        }

        @Override
        protected boolean enableSearchFeature() {
            // The collection framework shows this list without search, sections or sorting, so
            // rows keep the local storage order.
            return false;
        }


        @Override
        protected int getDataErrorMessageId() {
            return R.string.error_checking_for_downloads_updates;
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
