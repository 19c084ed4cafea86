// Host stand-in for the native side of com.lorlevik.vuforia.customerEvents.CustomerEventService
// (the CustomerEvents native library): a Robolectric shadow keeping what configure hands in, the
// user id, the paused flag and the recorded events, in memory. There is no event server here: a
// recorded event counts as sent unless sending is paused, and work waiting for the sending runs
// when sending resumes. Event queries are not offered.
package host;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@Implements(className = "com.lorlevik.vuforia.customerEvents.CustomerEventService", isInAndroidSdk = false)
public class ShadowCustomerEventService {

    private static final String LOG_TAG = "CustomerEvents";

    private boolean configured;
    private String appSessionId;
    private String storageDirPath;
    private String baseServiceUri;
    private String userId;
    private boolean sendingPaused;
    private final List<String> recordedEvents = new ArrayList<>();
    private final List<Runnable> waitingForSending = new ArrayList<>();

    @Implementation
    protected void init() {
    }

    @Implementation
    protected synchronized void configure(String appSessionId, String storageDirPath, String baseServiceUri,
            Function<String, Map<String, String>> httpHeaderProvider, Consumer<Throwable> errorCallback) {
        this.appSessionId = appSessionId;
        this.storageDirPath = storageDirPath;
        this.baseServiceUri = baseServiceUri;
        configured = true;
        Log.i(LOG_TAG, "configured: session " + appSessionId + ", server " + baseServiceUri);
    }

    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected synchronized boolean isConfigured() {
        return configured;
    }

    @Implementation
    protected synchronized String getAppSessionIdInternal() {
        return appSessionId;
    }

    @Implementation
    protected synchronized String getAttachmentsDirPath() {
        return storageDirPath != null ? new File(storageDirPath, "attachments").getAbsolutePath() : null;
    }

    @Implementation
    protected synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    @Implementation
    protected synchronized boolean isSendingPaused() {
        return sendingPaused;
    }

    @Implementation
    protected void setSendingPaused(boolean paused) {
        final List<Runnable> toRun = new ArrayList<>();
        synchronized (this) {
            sendingPaused = paused;
            if (!paused) {
                toRun.addAll(waitingForSending);
                waitingForSending.clear();
            }
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    @Implementation
    protected void whenAllEventsSent(Runnable callback) {
        afterSending(callback);
    }

    @Implementation
    protected void getEventsAsString(String orgId, String subjectId,
            @ClassName("com.lorlevik.vuforia.customerEvents.Canceller") Object canceller,
            BiConsumer<String, Throwable> continuation) {
        continuation.accept(null, new UnsupportedOperationException("event queries are not offered on this host"));
    }

    @Implementation
    protected void getLocalEventsAsString(String orgId, String userId, String eventType, String notExistsEventType,
            boolean lastEvent, boolean sortResults, String attrsToReturnAsJson,
            @ClassName("com.lorlevik.vuforia.customerEvents.Canceller") Object canceller,
            BiConsumer<String, Throwable> continuation) {
        continuation.accept(null, new UnsupportedOperationException("event queries are not offered on this host"));
    }

    @Implementation
    protected void deleteAttachmentOnceSent(String attachmentName) {
        afterSending(() -> deleteAttachment(attachmentName));
    }

    @Implementation
    protected void deleteSubjectAttachmentsOnceSent(String orgId, String subjectId) {
        final List<String> names = new ArrayList<>();
        synchronized (this) {
            for (String event : recordedEvents) {
                try {
                    final JSONObject json = new JSONObject(event);
                    final JSONObject attachments = json.optJSONObject("attachments");
                    if (attachments != null && orgId.equals(json.optString("orgId"))
                            && subjectId.equals(json.optString("subjectId"))) {
                        for (Iterator<String> it = attachments.keys(); it.hasNext(); ) {
                            names.add(it.next());
                        }
                    }
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Recorded event is not JSON: " + event, e);
                }
            }
        }
        afterSending(() -> names.forEach(this::deleteAttachment));
    }

    @Implementation
    protected synchronized void record(String json) {
        recordedEvents.add(json);
        Log.i(LOG_TAG, "recorded event for user " + userId + ": " + json);
    }

    /**
     * @return the events recorded so far, as the JSON strings handed in
     */
    public synchronized List<String> getRecordedEvents() {
        return new ArrayList<>(recordedEvents);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getBaseServiceUri() {
        return baseServiceUri;
    }

    private void afterSending(Runnable runnable) {
        synchronized (this) {
            if (sendingPaused) {
                waitingForSending.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    private void deleteAttachment(String attachmentName) {
        final String dirPath = getAttachmentsDirPath();
        if (dirPath != null) {
            final File file = new File(dirPath, attachmentName);
            if (file.exists() && !file.delete()) {
                Log.w(LOG_TAG, "Failed to delete attachment " + file);
            }
        }
    }
}
