// Stand-in for the maker's analytics SDK (not served here). Keeps the attributes that
// AnalyticsService caches, assembles each event as a JSON object from the attributes added to it,
// and on sendEvent logs the event as sent and clears it. init also initializes the default
// FirebaseApp.
package com.lorlevik.analytics_sdk;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AnalyticsMessenger {

    private static final String LOG_TAG = AnalyticsMessenger.class.getSimpleName();

    /**
     * The analytics servers events can go to.
     */
    public enum AnalyticsEndpoints {
        PRODUCTION("https://production.analytics.invalid/"),
        DEVELOPMENT("https://development.analytics.invalid/"),
        TESTA("https://testa.analytics.invalid/"),
        TESTB("https://testb.analytics.invalid/");

        private final String uri;

        AnalyticsEndpoints(String uri) {
            this.uri = uri;
        }
    }

    private static final Map<String, Object> info = new HashMap<>();

    // Event name to the event assembled so far.
    private static final Map<String, JSONObject> events = new HashMap<>();

    private static AnalyticsEndpoints currentEndpoint = AnalyticsEndpoints.DEVELOPMENT;

    private static String correlationUUID;

    private AnalyticsMessenger() {
    }

    /**
     * Initializes the default FirebaseApp, selects the endpoint and starts a new correlation id
     * for this app launch.
     */
    public static synchronized void init(Context context, String appName, String eventSchemaFileName, AnalyticsEndpoints endpoint) {
        FirebaseApp.initializeApp(context);
        currentEndpoint = endpoint;
        correlationUUID = UUID.randomUUID().toString();
        Log.i(LOG_TAG, "init: app " + appName + ", schema " + eventSchemaFileName + ", endpoint " + endpoint
                + ", correlation " + correlationUUID);
    }

    /**
     * @return the correlation id of this app launch, or null before init
     */
    public static synchronized String getCorrelationUUID() {
        return correlationUUID;
    }

    public static synchronized void switchToServer(AnalyticsEndpoints endpoint) {
        Log.i(LOG_TAG, "switchToServer: " + endpoint);
        currentEndpoint = endpoint;
    }

    public static void switchToDevServer() {
        switchToServer(AnalyticsEndpoints.DEVELOPMENT);
    }

    public static synchronized String getCurrentAnalyticsEndpointUri() {
        return currentEndpoint.uri;
    }

    public static synchronized void cacheInfo(String key, Object value) {
        info.put(key, value);
    }

    public static synchronized Object getInfo(String key) {
        return info.get(key);
    }

    public static synchronized void flushInfo(String key) {
        info.remove(key);
    }

    /**
     * Sets an attribute of the named event. The path is a JSON pointer ("/event/session" sets
     * "session" inside the "event" object, creating that object when needed) or a plain key.
     * Without overwrite, a value already at that place is kept.
     */
    public static synchronized void addAttributeToEvent(String eventName, String path, Object value, boolean overwrite) {
        JSONObject target = events.get(eventName);
        if (target == null) {
            target = new JSONObject();
            events.put(eventName, target);
        }
        final String[] tokens = path.startsWith("/") ? path.substring(1).split("/", -1) : new String[]{path};
        try {
            for (int i = 0; i < tokens.length - 1; i++) {
                final String token = unescape(tokens[i]);
                JSONObject child = target.optJSONObject(token);
                if (child == null) {
                    child = new JSONObject();
                    target.put(token, child);
                }
                target = child;
            }
            final String name = unescape(tokens[tokens.length - 1]);
            if (overwrite || !target.has(name)) {
                target.put(name, JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "addAttributeToEvent: cannot set " + path + " of " + eventName, e);
        }
    }

    /**
     * Sends the named event as assembled so far (here: logs it as sent) and clears it. The flag
     * (false from every caller) changes nothing here.
     */
    public static synchronized void sendEvent(String eventName, boolean flag) {
        JSONObject event = events.remove(eventName);
        if (event == null) {
            event = new JSONObject();
        }
        Log.i(LOG_TAG, "Sent event " + eventName + " to " + currentEndpoint.uri + ": " + event);
    }

    private static String unescape(String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }
}
