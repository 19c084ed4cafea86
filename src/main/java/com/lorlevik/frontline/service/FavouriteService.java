/*
 * Keeps an in-memory map of favourite procedures keyed by URL and mirrors changes made through the
 * remote API, with every method that touches the map holding a lock on it. Creating, updating and
 * deleting change the cache before the API call is made, and some failures undo that change when
 * the call completes. syncFavouritesList replaces the cache with a list from the server and
 * reports whether anything changed, while getFavouritesListFromCache returns only entries not
 * marked as deleted locally. Several paths also set the global favourites-dirty flag on
 * FrontlineApplication, and callers reach the single shared instance through getInstance.
 */
package com.lorlevik.frontline.service;

import android.util.Log;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.ui.core.FilterViewItem;
import com.lorlevik.frontline.ui.myprocedures.module.favourites.FavouritesItem;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class FavouriteService
{
    private static final FrontlineLogger log = new FrontlineLogger(FavouriteService.class);
    private static final FavouriteService favouriteService = new FavouriteService();
    /**
     * Keyed by item url; entries marked as deleted locally stay in the map, hidden from cache
     * reads, until the next sync replaces the whole map. The map also serves as the lock object.
     */
    private final Map<String, FilterViewItem> filterViewCache = new HashMap<>();

    private FavouriteService()
    {
    }

    public static FavouriteService getInstance()
    {
        return favouriteService;
    }

    private void deleteFavouriteInCache(String experienceUriString)
    {
        updateFavourite(experienceUriString, true);
    }

    private void undoDeleteFavourite(String experienceUriString)
    {
        updateFavourite(experienceUriString, false);
    }

    /**
     * Marks rather than removes the entry, so a later call with false can restore it; a url not in
     * the cache is silently ignored.
     */
    private void updateFavourite(String experienceUriString, boolean shouldDelete)
    {
        synchronized (filterViewCache)
        {
            FilterViewItem filterViewItem = filterViewCache.get(experienceUriString);
            if (filterViewItem != null)
            {
                filterViewItem.setDeleteLocally(shouldDelete);
            }
        }
    }

    /**
     * Syncs the incoming list of favourites with the filterViewCache.
     * Returns if the current favourites list is dirty or not.
     * <p>
     * This method iterates over the incoming filter view items list and builds
     * a new filter view item map, noting if anything is changed from last time.
     * Once done, it checks the cached items that are missing from the incoming list;
     * any such item that is not marked as locally deleted makes the list dirty.
     * The cache is then replaced with the incoming items.
     */
    public boolean syncFavouritesList(List<FilterViewItem> incomingList, boolean forceRefresh)
    {
        // Worked example: cache {a, b marked deleted locally}, incoming [a equal to cached a],
        // forceRefresh false; a is removed from the old map, leaving only b, which is deleted
        // locally, so the result is false and the cache becomes {a}.
        synchronized (filterViewCache)
        {
            Map<String, FilterViewItem> newFilterViewCache = new HashMap<>();
            for (FilterViewItem currentFilterViewItem : incomingList)
            {
                // Once forceRefresh is true, comparisons and removals stop, and the second pass
                // below is skipped because the result is already decided.
                if (!forceRefresh)
                {
                    FilterViewItem existingFilterViewItem = filterViewCache.get(currentFilterViewItem.url);
                    // Removing each matched url leaves in the old map only the entries absent from
                    // the incoming list, which the second pass then inspects.
                    filterViewCache.remove(currentFilterViewItem.url);

                    // A url not in the cache gives a null existing item, so any new favourite
                    // counts as a change.
                    if (!Objects.equals(currentFilterViewItem, existingFilterViewItem))
                    {
                        forceRefresh = true;
                    }
                }
                newFilterViewCache.put(currentFilterViewItem.url, currentFilterViewItem);
            }
            if (!forceRefresh)
            {
                for (FilterViewItem currentFilterViewItem : filterViewCache.values())
                {
                    if (!currentFilterViewItem.isDeleteLocally())
                    {
                        forceRefresh = true;
                        break;
                    }
                }
            }
            // Clears and refills the map in place rather than replacing it, because the field is
            // final and is the object every method locks on.
            filterViewCache.clear();
            filterViewCache.putAll(newFilterViewCache);
        }
        return forceRefresh;
    }

    public List<FilterViewItem> getFavouritesListFromCache()
    {
        // The result is built as a copy under the lock, so callers can iterate it without holding
        // the lock; its order follows the HashMap and is not defined.
        List<FilterViewItem> filteredList = new ArrayList<>();
        synchronized (filterViewCache)
        {
            for (FilterViewItem filterViewItem : filterViewCache.values())
            {
                if (!filterViewItem.isDeleteLocally())
                {
                    filteredList.add(filterViewItem);
                }
            }
        }
        return filteredList;
    }

    public void createUpdateFavourite(String uriString,
                                      int totalSteps,
                                      SxslJsonMetadata sxslJsonMetadata,
                                      Consumer<Integer> resultCallback,
                                      Consumer<Object> errorCallback,
                                      boolean isUpdate)
    {
        synchronized (filterViewCache)
        {
            FrontlineApplication.isFavouritesCacheDirty = true;

            // New favourites get -1 as their id; an update reuses the id held in the cached item,
            // and falls back to -1 if the url is not cached.
            int mystuffId = -1;
            if (isUpdate)
            {
                FilterViewItem filterViewItem = filterViewCache.get(uriString);
                if (filterViewItem != null)
                {
                    // Assumes the cached payload is a FavouritesItem; another payload type would
                    // throw a ClassCastException here.
                    mystuffId = ((FavouritesItem) filterViewItem.payload).favouriteId;
                }
            }
            FavouritesItem favouritesItem = new FavouritesItem(totalSteps, mystuffId, sxslJsonMetadata.getThumbnailUrl());
            FilterViewItem filterViewItem = new FilterViewItem(sxslJsonMetadata.getName(), uriString, favouritesItem);
            // Inserted before the server answers, so the UI can show it at once; if the call
            // fails, a new favourite is marked as deleted locally, while a failed update keeps the
            // new values in the cache.
            filterViewCache.put(uriString, filterViewItem);
        }
        // The API call is made outside the lock, so the lock is not held while the request is in
        // progress.
        APIService.getInstance().
                createUpdateFavourite(createFavouriteMessage(uriString, totalSteps, sxslJsonMetadata)).
                whenComplete((result, throwable) ->
                {
                    if (throwable == null)
                    {
                        resultCallback.accept(result);
                    }
                    else
                    {
                        log.log(Log.ERROR, throwable, "Failed to create/update favorite %s", uriString);
                        if (!isUpdate)
                        {
                            deleteFavouriteInCache(uriString);
                        }
                        errorCallback.accept(ErrorCode.getErrorCode(throwable));
                    }

                });
    }

    /**
     * Builds the request body from url, title, thumbnail and step count; a null thumbnail is sent
     * as an empty string, and a JSONException is rethrown unchecked.
     */
    private String createFavouriteMessage(String uriString,
                                          int totalSteps,
                                          SxslJsonMetadata sxslJsonMetadata)
    {
        JSONObject json;
        try
        {
            String sxslTitle = sxslJsonMetadata.getName();
            String thumbnail = sxslJsonMetadata.getThumbnailUrl();
            if (thumbnail == null)
            {
                thumbnail = "";
            }
            json = new JSONObject()
                    .put("url", uriString)
                    .put("title", sxslTitle)
                    .put("thumbnail", thumbnail)
                    .put("totalsteps", totalSteps);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    public void deleteFavourite(String experienceUri,
                                Runnable deleteAcceptedCallback,
                                Consumer<Boolean> resultCallback,
                                Consumer<Object> errorCallback)
    {
        // Without a network the request fails at once with NETWORK_UNAVAILABLE and the cache is
        // left untouched.
        boolean isNetworkAvailable = FrontlineUtils.isNetworkAvailable();
        if (!isNetworkAvailable)
        {
            errorCallback.accept(ErrorCode.NETWORK_UNAVAILABLE);
            return;
        }
        synchronized (filterViewCache)
        {
            deleteFavouriteInCache(experienceUri);
            FrontlineApplication.isFavouritesCacheDirty = true;
            // The accepted callback runs while the lock is held and after the entry is hidden, so
            // it sees the cache already without that favourite.
            if (deleteAcceptedCallback != null)
            {
                deleteAcceptedCallback.run();
            }
        }

        APIService.getInstance().
                deleteFavourite(experienceUri).
                whenComplete((result, throwable) ->
                {
                    if (throwable == null)
                    {
                        resultCallback.accept(result);
                    }
                    else
                    {
                        log.log(Log.ERROR, throwable, "Failed to delete favorite %s", experienceUri);
                        // Restores the hidden entry so the cache again matches the server after a
                        // failed delete.
                        undoDeleteFavourite(experienceUri);
                        errorCallback.accept(ErrorCode.getErrorCode(throwable));
                    }

                });
    }

    /**
     * Goes straight to the API and hands back the raw JSON; the local map is neither read nor
     * updated here.
     */
    public void getFavouritesList(boolean ignoreCache, Consumer<JSONObject> resultCallback, Consumer<ErrorCode> errorCallback)
    {
        APIService.getInstance().
                getFavouritesList(ignoreCache).
                whenComplete((result, throwable) ->
                {
                    if (throwable == null)
                    {
                        resultCallback.accept(result);
                    }
                    else
                    {
                        log.log(Log.ERROR, throwable, "Failed to list favorites");
                        errorCallback.accept(ErrorCode.getErrorCode(throwable));
                    }

                });
    }

    public DPCompletableFuture<Integer> isProcedureFavourite(String url)
    {
        return APIService.getInstance().
                isProcedureFavourite(url).
                chainWithCancellation(future -> future.
                    thenApply(mystuffId ->
                        {
                            // an id of 0 means that we have a cache inconsistency
                            if (mystuffId == 0)
                            {
                                FrontlineApplication.isFavouritesCacheDirty = true;
                                deleteFavouriteInCache(url);
                            }
                            return mystuffId;
                        }
                    ).
                    exceptionally(throwable -> {
                        log.log(Log.ERROR, throwable, "Failed to determine if procedure %s is a favorite", url);
                        // Logs the failure and passes it on through rethrowFromContinuation, so
                        // callers of the returned future still see the error.
                        DPUtilities.rethrowFromContinuation(throwable);
                        return null;
                    })
                );
    }
}
