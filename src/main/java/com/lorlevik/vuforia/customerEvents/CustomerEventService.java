/*
 * Java front end for one native event service: the private constructor of the single static
 * instance calls init, and most methods forward to native code. configure has to run with a
 * Context first; it creates the storage directory under the app's files directory and then the
 * attachments directory whose path native code reports. Each query pairs a native call with a
 * Canceller and a continuation that parses the returned JSON text and completes a
 * CompletableFuture. Completing that future in any way cancels and closes the Canceller. The
 * session id and the attachments directory are cached after the first non-null native result.
 */
package com.lorlevik.vuforia.customerEvents;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerEventService
{
    /**
     * Calling this forces LibraryLoader's static initializer to run, so the library can be loaded
     * before this class is first used.
     */
    public static void loadNativeLibrary()
    {
        LibraryLoader.loadNativeLibrary();
    }

    static
    {
        LibraryLoader.loadNativeLibrary();
    }

    private long nativePtr;

    public static final class GetEventsResult
    {
        public final JSONObject eventJson;
        public final Throwable throwable;

        public GetEventsResult(JSONObject eventJson, Throwable throwable) {
            this.eventJson = eventJson;
            this.throwable = throwable;
        }
    }

    private String _appSessionId;
    private File _attachmentsDir;

    /**
     * Static initializers run in textual order, so the static block above has loaded the library
     * before this constructor calls the native init.
     */
    private static final CustomerEventService instance = new CustomerEventService();

    private CustomerEventService()
    {
        init();
    }

    private native void init();

    public static CustomerEventService getInstance()
    {
        return instance;
    }

    public static String newUniqueId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Generates a random UUID to use as the session id.
     */
    public void configure(Context context, String baseServiceUri, Function<String, Map<String, String>> httpHeaderProvider, Consumer<Throwable> errorCallback)
    {
        String appSessionId = newUniqueId();
        configure(context, appSessionId, baseServiceUri, httpHeaderProvider, errorCallback);
    }

    public void configure(Context context, String appSessionId, String baseServiceUri, Function<String, Map<String, String>> httpHeaderProvider, Consumer<Throwable> errorCallback)
    {
        // A second call returns early, so the first session id, URI and callbacks stay in place.
        if (isConfigured()) {
            return;
        }

        File dir = new File(context.getFilesDir(), "customerEventStorage");
        // The final exists check covers the directory being created by someone else between the
        // checks. A failure is only logged, and configuration continues.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            Log.d("CustomerEvents", "Failed to created storage directory " + dir);
        }
        configure(appSessionId, dir.getAbsolutePath(), baseServiceUri, httpHeaderProvider, errorCallback);

        // The attachments path comes from native code and is read only after the native configure
        // call above.
        dir = getAttachmentsDir();
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
            Log.d("CustomerEvents", "Failed to created attachments directory " + dir);
        }
    }

    private native void configure(String appSessionId, String storageDirPath, String baseServiceUri, Function<String, Map<String, String>> httpHeaderProvider, Consumer<Throwable> errorCallback);

    @Override
    protected native void finalize();

    public native boolean isConfigured();

    public String getAppSessionId()
    {
        // A null native result is not cached, so the next call asks native code again.
        if (_appSessionId == null) {
            _appSessionId = getAppSessionIdInternal();
        }
        return _appSessionId;
    }

    private native String getAppSessionIdInternal();

    public File getAttachmentsDir()
    {
        // Like the session id, a null path is not cached and is looked up again on the next call.
        if (_attachmentsDir == null) {
            String path = getAttachmentsDirPath();
            if (path != null) {
                _attachmentsDir = new File(path);
            }
        }

        return _attachmentsDir;
    }

    private native String getAttachmentsDirPath();

    public native void setUserId(String userId);

    public native boolean isSendingPaused();

    public native void setSendingPaused(boolean paused);

    public CustomerEvent newEvent()
    {
        return new CustomerEvent(this);
    }

    /**
     * Adapts the native callback into a future that completes with null. This method never
     * completes the future exceptionally.
     */
    public CompletableFuture<Void> whenAllEventsSent()
    {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        whenAllEventsSent(() -> {
            future.complete(null);
        });
        return future;
    }

    public native void whenAllEventsSent(Runnable callback);

    public CompletableFuture<GetEventsResult> getEvents(String orgId, String subjectId)
    {
        final CompletableFuture<GetEventsResult> future = new CompletableFuture<>();

        final Canceller canceller = new Canceller();
        // Runs on any completion, including a caller's cancel(), so cancelling the future also
        // cancels the native request.
        future.whenComplete((eventsJson, throwable) -> {
            canceller.cancelAndClose();
        });

        getEventsAsString(orgId, subjectId, canceller, wrapGetEventsContinuation((eventsJson, throwable) -> {
            // Fails only when there is no JSON. If data and an error both arrive, the result
            // carries both.
            if (throwable != null && eventsJson == null) {
                future.completeExceptionally(throwable);
            } else {
                future.complete(new GetEventsResult(eventsJson, throwable));
            }
        }));

        return future;
    }

    private native void getEventsAsString(String orgId, String subjectId, Canceller canceller, BiConsumer<String, Throwable> continuation);

    /**
     * A null or empty string yields null JSON. A parse error becomes the throwable, or is added as
     * suppressed to an existing one. For example, ("", null) reaches the continuation as (null,
     * null), so getEvents completes with a GetEventsResult holding two nulls.
     */
    private static BiConsumer<String, Throwable> wrapGetEventsContinuation(BiConsumer<JSONObject, Throwable> continuation)
    {
        return (eventsString, throwable) -> {
            JSONObject eventsJson = null;
            if (eventsString != null && !eventsString.isEmpty()) {
                try {
                    eventsJson = new JSONObject(eventsString);
                } catch (Throwable jsonThrowable) {
                    if (throwable != null) {
                        throwable.addSuppressed(jsonThrowable);
                    } else {
                        throwable = jsonThrowable;
                    }
                }
            }
            continuation.accept(eventsJson, throwable);
        };
    }

    public CompletableFuture<JSONObject> getLocalEvents(
        String orgId, String userId, String eventType, String notExistsEventType, boolean lastEvent, boolean sortResults, Collection<String> attrsToReturn)
    {
        final CompletableFuture<JSONObject> future = new CompletableFuture<>();

        final Canceller canceller = new Canceller();
        future.whenComplete((eventsJson, throwable) -> {
            canceller.cancelAndClose();
        });

        // Unlike getEvents, any throwable fails this future, even when JSON was parsed.
        getLocalEventsAsString(orgId, userId, eventType, notExistsEventType, lastEvent, sortResults, toJsonArrayString(attrsToReturn), canceller, wrapGetEventsContinuation(getCompletingContinuation(future)));

        return future;
    }

    private native void getLocalEventsAsString(
        String orgId, String userId, String eventType, String notExistsEventType, boolean lastEvent, boolean sortResults, String attrsToReturnAsJson, Canceller canceller, BiConsumer<String, Throwable> continuation);

    /**
     * Returns null for a null collection. Otherwise it returns JSON array text; for example, [a,
     * b] becomes ["a","b"], and an empty collection becomes [].
     */
    private static String toJsonArrayString(Collection<String> attrsToReturn) {
        String attrsToReturnAsJson;
        if (attrsToReturn == null) {
            attrsToReturnAsJson = null;
        } else {
            JSONArray jsonAttrs = new JSONArray();
            for (String attr : attrsToReturn) {
                jsonAttrs.put(attr);
            }
            attrsToReturnAsJson = jsonAttrs.toString();
        }
        return attrsToReturnAsJson;
    }

    private static <T> BiConsumer<T, Throwable> getCompletingContinuation(CompletableFuture<T> future) {
        return (result, throwable) -> {
            if (throwable != null) {
                future.completeExceptionally(throwable);
            } else {
                future.complete(result);
            }
        };
    }

    public native void deleteAttachmentOnceSent(String attachmentName);

    public native void deleteSubjectAttachmentsOnceSent(String orgId, String subjectId);

    /**
     * Sends the event as a string, so the native side never sees the JSONObject itself.
     */
    void record(JSONObject json)
    {
        try {
            String jsonString = json.toString(0);
            record(jsonString);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private native void record(String json);
}
