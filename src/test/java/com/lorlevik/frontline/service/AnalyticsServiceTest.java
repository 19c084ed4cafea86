/*
 * Checks the analytics events sent at sign-in and around a procedure download by reading them back
 * from the Robolectric log rather than from any network traffic. The test signs in, then repeats
 * what the player's download button does: it fetches the procedure metadata, registers download
 * attributes for the URL, and starts the download through the offline helper. It then waits for a
 * stop event and compares the start and stop payloads. Every assertion goes through sent, so all
 * of them depend on log messages of the form "Sent event <name> to ...: <json>".
 */
package com.lorlevik.frontline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.data.SxslJsonMetadata;

import host.Device;
import server.StubServer;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J32: the sign-in and download events, as the analytics stand-in sends them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    /**
     * The user id the stub server is expected to report for the signed-in account; the user.id of
     * every event checked here is compared to it.
     */
    private static final String ALICE_ID = "7f1c2a90-0001-4c1e-9a01-a11ce0000001";

    private Device device;

    @Before
    public void setUp() {
        // The stub server is started and then reset, so each test begins from the same stub data
        // whatever an earlier test changed.
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    /** The last event of that name that the analytics stand-in logged as sent. */
    private static Optional<JSONObject> sent(String event) {
        // The trailing " to " stops a name such as signIn from also matching a longer event name
        // that starts with it.
        String prefix = "Sent event " + event + " to ";
        // reduce keeps only the last match, so an event logged twice returns its newest payload;
        // with no match the Optional is empty.
        return ShadowLog.getLogsForTag("AnalyticsMessenger").stream()
                .map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix))
                .reduce((first, second) -> second)
                .map(msg -> {
                    try {
                        // The payload is everything after the first ": " in the message. Without
                        // it, indexOf gives -1, the substring starts at index 1, and the parse
                        // fails.
                        return new JSONObject(msg.substring(msg.indexOf(": ") + 2));
                    } catch (JSONException e) {
                        // The checked parse error becomes an assertion failure that carries the
                        // raw log message.
                        throw new AssertionError(msg, e);
                    }
                });
    }

    @Test
    public void signInAndDownloadEvents() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // get() fails the test if sign-in logged no signIn event.
        JSONObject signIn = sent("signIn").get();
        assertEquals(ALICE_ID, signIn.getJSONObject("user").getString("id"));
        // Only presence is checked, because the correlation value differs from run to run.
        assertFalse(signIn.getJSONObject("event").getString("correlation").isEmpty());

        // what the player toolbar's download button does (the player's overview is not reachable here)
        String url = StubServer.experienceUrl("org-north", "alarm-panel");
        SxslJsonMetadata metadata = ProcedureService.extractProcedureMetadata(url).get();
        // The attributes are registered before the download starts, as the player does, so the
        // events for this URL can carry the origin and viewing session checked below.
        AnalyticsService.getInstance().addAnalyticsDownloadAttributes(url, AnalyticsService.DownloadNavigateOrigin.Overview.toString(), "viewing-1");
        OfflineProceduresHelper.getInstance(main).updateOrDownloadProcedure(ALICE_ID, url, metadata.getSxslURL().toString());
        // The download finishes off the test thread, so the test polls until the stop event is
        // logged.
        device.waitUntil(() -> sent("stopDownloadingProcedure").isPresent());

        JSONObject start = sent("startDownloadingProcedure").get();
        JSONObject stop = sent("stopDownloadingProcedure").get();
        assertEquals("success", start.getJSONObject("event").getString("result"));
        assertEquals("success", stop.getJSONObject("event").getString("result"));
        // A shared session value ties each start event to its stop event.
        assertEquals(start.getJSONObject("event").getString("session"), stop.getJSONObject("event").getString("session"));
        for (JSONObject event : new JSONObject[] {start, stop}) {
            assertEquals("alarm-panel", event.getJSONObject("subject").getString("id"));
            assertEquals("org-north", event.getJSONObject("subject").getString("org"));
            assertEquals(ALICE_ID, event.getJSONObject("user").getString("id"));
            assertEquals("viewing-1", event.getJSONObject("custom").getString("viewingSessionId"));
        }
        // The enum constant Overview appears in the event as the lowercase "overview".
        assertEquals("overview", start.getJSONObject("custom").getString("navigateOrigin"));

        // a download without a viewing session sends its events too
        String pump = StubServer.experienceUrl("org-north", "pump-inspection");
        // An empty viewing session id is passed to show that it does not block the events.
        AnalyticsService.getInstance().addAnalyticsDownloadAttributes(pump, AnalyticsService.DownloadNavigateOrigin.Overview.toString(), "");
        OfflineProceduresHelper.getInstance(main).updateOrDownloadProcedure(ALICE_ID, pump,
                ProcedureService.extractProcedureMetadata(pump).get().getSxslURL().toString());
        // A stop event from the first download is already logged, and sent returns the latest one,
        // so the wait ends only once the stop event for pump-inspection arrives.
        device.waitUntil(() -> "pump-inspection".equals(sent("stopDownloadingProcedure").get().optJSONObject("subject").optString("id")));
    }
}
