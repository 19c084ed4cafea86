package com.lorlevik.frontline.service;

import android.util.Log;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.myprocedures.module.recents.RecentsItem;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecentService} encapsulates APIs related to Recents.
 */
public final class RecentService {

    private static final FrontlineLogger log = new FrontlineLogger(RecentService.class);

    /**
     * Single shared instance; the constructor is private.
     */
    private static final RecentService recentService = new RecentService();
    /**
     * Guarded by synchronizing on the list itself. Every read and write of the cache happens
     * inside that lock.
     */
    private final List<FilterViewItem> filterViewCacheItems = new ArrayList<>();
    /**
     * Starts at 10 and only ever grows, in syncRecentList.
     */
    private int maxRecent = 10;
    /**
     * Once set, getRecentsItem answers from the cache instead of the server list.
     */
    private boolean filterViewCacheItemsSynced;
    /**
     * Volatile because getRecentsList writes it outside the lock.
     */
    private volatile DPCompletableFuture<JSONObject> lastRecentsFuture;

    private RecentService() {
    }

    /**
     * @return an instance of {@link RecentService}.
     */
    public static RecentService getInstance() {
        return recentService;
    }

    /**
     * Create a string payload of the JSONObject formed by all recents details
     *
     * @param url                    the url of the procedure
     * @param contentPublishDate     the content publish date of the procedure
     * @param totalSteps             the total steps of the procedure
     * @param procedureMetadata      the {@link SxslJsonMetadata} of a procedure
     * @param recentStepIndex        the recent step index of the procedure
     * @param recentsExecSessionUUID the execution session id of the procedure
     * @return a string payload of the JSONObject for recents
     */
    private String createRecentMessage(String url, String contentPublishDate, int totalSteps, SxslJsonMetadata procedureMetadata,
                                       int recentStepIndex, String recentsExecSessionUUID) {

        // procedureMetadata must not be null.
        String name = procedureMetadata.getName();
        String thumbnailUrl = procedureMetadata.getThumbnailUrl();

        try {
            JSONObject messageObj = new JSONObject();
            // A null thumbnail or session id is sent as "". A null contentPublishDate removes the
            // key, because JSONObject.put with a null value drops the mapping.
            messageObj.put("url", url)
                    .put("title", name)
                    .put("thumbnail", thumbnailUrl == null ? "" : thumbnailUrl)
                    .put("sessionid", recentsExecSessionUUID == null ? "" : recentsExecSessionUUID)
                    .put("recentstep", recentStepIndex)
                    .put("contentpublishdate", contentPublishDate)
                    .put("totalsteps", totalSteps);

            return messageObj.toString();
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not handle JSONException.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param url of the procedure to check recent details for
     * @return index in cache if exists the item with the given Url otherwise -1
     */
    private int itemPositionInCache(String url){
        // Urls match case-insensitively and the first match wins. Callers already holding the lock
        // can call this, because Java monitors are reentrant.
        synchronized (filterViewCacheItems) {
            for (int i = 0; i < filterViewCacheItems.size(); i++) {
                if (filterViewCacheItems.get(i).url.equalsIgnoreCase(url)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Removes the item from the Frontline Application cache
     *
     * @param url of the procedure to check recent details for
     */
    private void removeItemInCache(String url){
        synchronized (filterViewCacheItems) {
            int removeIndex = itemPositionInCache(url);
            if (removeIndex != -1) {
                filterViewCacheItems.remove(removeIndex);
            }
        }
    }

    /**
     * Delete recent object locally
     * @param url of the procedure whose recent is marked as deleted
     */
    private void deleteRecentInCache(String url) {
        updateRecent(url, true);
    }


    /**
     * Restore recent object
     * @param url of the procedure whose recent is restored
     */
    private void undoRecentObject(String url) {
        updateRecent(url, false);
    }

    /**
     * update recent object
     * @param url of the procedure whose recent is updated
     * @param deleteLocally should be set to true when locally deleting the recents
     */
    private void updateRecent(String url, boolean deleteLocally) {
        synchronized (filterViewCacheItems) {
            int index = itemPositionInCache(url);
            if (index != -1) {
                filterViewCacheItems.get(index).setDeleteLocally(deleteLocally);
            }
        }
    }

    /**
     * After user delete recent object we mark them as deleted locally to prevent from preparing the UI for
     * marked recents to be deleted
     * @return the Recents objects list the user has access to
     */
    public List<FilterViewItem> getRecentListFromCache() {
        // Returns a new list, so callers can iterate it without the lock. The items themselves are
        // shared with the cache.
        synchronized (filterViewCacheItems) {
            List<FilterViewItem> recentItems = new ArrayList<>();
            for (FilterViewItem item : filterViewCacheItems) {
                if(!item.isDeleteLocally()){ recentItems.add(item);}
            }
            return recentItems;
        }
    }

    /**
     * Create/Update a recent payload and submit a creation/update API request {@code APIService#createUpdateRecent(String)}.
     *
     * @param url                    the url of the procedure
     * @param contentPublishDate     the content publish date of the procedure
     * @param totalSteps             the total steps of the procedure
     * @param recentStepIndex        the recent step index of the procedure
     * @param sessionId              execution session id of the procedure
     * @param procedureMetadata      the {@link SxslJsonMetadata} of a procedure
     * @param positiveHandler        the positive callback function
     * @param failureHandler         the failure callback function
     */

    public void createUpdateRecent(String url, String contentPublishDate, int totalSteps, int recentStepIndex, String sessionId,
                                   SxslJsonMetadata procedureMetadata, Consumer<Integer> positiveHandler,
                                   Consumer<ErrorCode> failureHandler) {
        // On success the entry for url moves to the top of the cache. For example, with 10 entries
        // and a new url the list reaches 11 and the last entry is dropped. An existing url is
        // moved and the size stays the same.
        APIService.getInstance()
                .createUpdateRecent(createRecentMessage(url, contentPublishDate, totalSteps, procedureMetadata, recentStepIndex, sessionId))
                .whenComplete((mystuffId, throwable) -> {
                    if (throwable == null) {
                        log.log(Log.DEBUG, "created/updated recent %s for experience name %s", mystuffId, procedureMetadata.getName());
                        // Updates application cache recents object
                        synchronized (filterViewCacheItems) {
                            removeItemInCache(url);
                            RecentsItem recentItem = new RecentsItem(totalSteps, mystuffId.intValue(), recentStepIndex, sessionId, procedureMetadata.getThumbnailUrl(), contentPublishDate);

                            // Add new item to the top of the list in cache.
                            filterViewCacheItems.add(0, new FilterViewItem(procedureMetadata.getName(), url, recentItem));

                            // Keep the cache within the maximum number of recents.
                            if (filterViewCacheItems.size() > maxRecent) {
                                filterViewCacheItems.remove(filterViewCacheItems.size() - 1);
                            }
                            // postValue can be called from the completion thread.
                            FrontlineApplication.isRecentsCacheDirty.postValue(true);
                        }
                        positiveHandler.accept(mystuffId);
                    } else {
                        log.log(Log.ERROR, throwable, "Failed to create/update recent for %s", url);
                        failureHandler.accept(ErrorCode.getErrorCode(throwable));
                    }
                });

    }

    /**
     * Delete a recent list entry for the given url.
     *
     * @param url                        of the procedure to delete.
     * @param recentDeleteSuccessHandler run once the recent is marked as deleted locally, can be {@code null}.
     * @param resultHandler              function to notify.
     * @param errorHandler               function to notify in case of error.
     */
    public void deleteRecent(String url, Runnable recentDeleteSuccessHandler , Consumer<Boolean> resultHandler, Consumer<Object> errorHandler) {
        // Checked before any local change, so nothing is marked deleted when offline.
        if (!FrontlineUtils.isNetworkAvailable()) {
            errorHandler.accept(ErrorCode.NETWORK_UNAVAILABLE);
            return;
        }
        // The entry is hidden locally before the request is sent. Success removes it and failure
        // unmarks it. The success handler runs while the lock is held.
        synchronized (filterViewCacheItems) {
            deleteRecentInCache(url);
            if(recentDeleteSuccessHandler!=null) { recentDeleteSuccessHandler.run();}
            FrontlineApplication.isRecentsCacheDirty.postValue(true);
        }
        APIService.getInstance().deleteRecent(url)
                .whenComplete((aVoid, throwable) -> {
                    if (throwable == null) {
                        removeItemInCache(url);
                        resultHandler.accept(true);
                    } else {
                        log.log(Log.ERROR, throwable, "Failed to delete recent for %s", url);
                        // in case of error, we undo changes (i.e mark recent object as okay)
                        undoRecentObject(url);
                        errorHandler.accept(ErrorCode.getErrorCode(throwable));
                    }
                });
    }

    /**
     * Get recents list.
     *
     * @param force         whether to force refreshing the list of recents.
     * @param resultHandler function to notify.
     * @param errorHandler  function to notify in case of error.
     */
    public void getRecentsList(boolean force, Consumer<JSONObject> resultHandler, Consumer<ErrorCode> errorHandler) {
        (lastRecentsFuture = APIService.getInstance()
                .getRecentsList(force))
                .whenComplete((jsonObject, throwable) -> {
                    // The returned future is also kept in lastRecentsFuture so getRecentsItem can
                    // reuse the request in flight.
                    if (throwable == null) {
                        resultHandler.accept(jsonObject);
                    } else {
                        log.log(Log.ERROR, throwable, "Failed to get recents list");
                        errorHandler.accept(ErrorCode.getErrorCode(throwable));
                    }
                });
    }

    /**
     * Sync the recents list with the given list.
     *
     * @param recentList the new list of recents.
     */
    public void syncRecentList(List<FilterViewItem> recentList) {
        // Replaces the cache wholesale. maxRecent rises to the list size, so a later
        // createUpdateRecent does not trim below it. For example, syncing 14 items sets maxRecent
        // to 14. The pending future is dropped because the cache now answers lookups.
        synchronized (filterViewCacheItems) {
            this.filterViewCacheItems.clear();
            filterViewCacheItems.addAll(recentList);
            if (recentList.size() > maxRecent) {
                maxRecent = recentList.size();
            }
            this.filterViewCacheItemsSynced = true;
            this.lastRecentsFuture = null;
        }
    }

    /**
     * Asynchronously get the Recents item for a given url.
     *
     * @param url to get Recents item from.
     */
    public DPCompletableFuture<RecentsItem> getRecentsItem(String url) {
        DPCompletableFuture<JSONObject> recentsJsonFuture;
        synchronized (filterViewCacheItems) {
            // Only the synced flag and the pending future are read under the lock. The network
            // request is issued outside it.
            if (this.filterViewCacheItemsSynced) {
                return DPCompletableFuture.completedFuture(getRecentsItemFromCache(url));
            } else {
                recentsJsonFuture = this.lastRecentsFuture;
            }
        }

        // With nothing in flight, a new non-forced request is made.
        if (recentsJsonFuture == null) {
            recentsJsonFuture = APIService.getInstance().getRecentsList(false);
        }
        return recentsJsonFuture.thenApply((recentsJson) -> {
            // A response without "items" gives null. Urls match case-insensitively and the first
            // match wins. A missing "recentstep" becomes -2, an explicit null "sessionid" becomes
            // null, and a missing "contentpublishdate" becomes "".
            JSONArray items = recentsJson.optJSONArray("items");
            if (items == null) {
                return null;
            }
            for (int idx = 0, count = items.length(); idx < count; ++idx) {
                JSONObject item = items.optJSONObject(idx);
                if (item != null) {
                    String itemUrl = item.optString("url");
                    if (itemUrl.equalsIgnoreCase(url)) {
                        String sessionId = item.isNull("sessionid") ? null : item.optString("sessionid");
                        return new RecentsItem(item.optInt("recentstep", -2),
                                               sessionId,
                                               item.optString("contentpublishdate"));
                    }
                }
            }
            return null;
        });
    }

    /**
     * Get Recents item from local recents cache.
     *
     * @param url to get Recents item from.
     * @return Recents item from local recents cache or {@code null} if not found.
     */
    private RecentsItem getRecentsItemFromCache(String url) {
        FilterViewItem item;
        synchronized (filterViewCacheItems) {
            item = filterViewCacheItems.stream().filter(filterViewItem -> filterViewItem.url.equalsIgnoreCase(url)).findFirst().orElse(null);
        }
        // Cache entries must carry a RecentsItem payload, otherwise this cast throws.
        return item != null ? (RecentsItem) item.payload : null;
    }
}
