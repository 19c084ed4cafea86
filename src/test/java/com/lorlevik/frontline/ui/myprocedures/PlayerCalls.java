package com.lorlevik.frontline.ui.myprocedures;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.service.FavouriteService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.service.RecentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the player's toolbar (MenuToolbarController) sends while a procedure plays, through the same
 * services: the step reached (recents) and the favourite button. Each call waits for the server.
 * serverUrls reads back what the server keeps, as the app reads it.
 */
final class PlayerCalls {

    static final String PUBLISH_DATE = "2024-03-04T10:15:00.000Z";

    private PlayerCalls() {
    }

    /** The player shows step stepIndex (from 0) of a procedure of stepCount steps. */
    static void visit(String url, int stepCount, int stepIndex, String sessionId) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        RecentService.getInstance().createUpdateRecent(url, PUBLISH_DATE, stepCount, stepIndex, sessionId,
                metadata(url), done::complete, error -> done.completeExceptionally(new AssertionError(error)));
        await(done);
    }

    /** The favourite button of the player is tapped on a procedure of stepCount steps. */
    static void favourite(String url, int stepCount) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        FavouriteService.getInstance().createUpdateFavourite(url, stepCount, metadata(url),
                done::complete, error -> done.completeExceptionally(new AssertionError(error)), false);
        await(done);
    }

    private static SxslJsonMetadata metadata(String url) {
        return await(ProcedureService.extractProcedureMetadata(url));
    }

    private static <T> T await(Future<T> future) {
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The URLs of the items of a list the app fetches from the server with these callbacks. */
    static List<String> serverUrls(BiConsumer<Consumer<JSONObject>, Consumer<ErrorCode>> fetch) {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        fetch.accept(answer::complete, error -> answer.completeExceptionally(new AssertionError(error)));
        try {
            JSONArray items = answer.get(20, TimeUnit.SECONDS).getJSONArray("items");
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                urls.add(items.getJSONObject(i).getString("url"));
            }
            return urls;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
