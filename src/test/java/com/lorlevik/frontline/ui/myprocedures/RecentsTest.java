/*
 * Drives the recents part of My procedures on a Robolectric device against the stub server: the
 * step each procedure was left at, resuming it in the player, removing a recent, and the empty,
 * failed and offline states. Each test records visits the way the player does, through
 * PlayerCalls.visit, which blocks until the server answers. It then reloads the tab by switching
 * away and back, because that switch is what fetches the recents. serverRecents reads the server
 * through the app's RecentService, and fragmentOptions takes apart the launch URL's fragment to
 * check the options handed to the player.
 */
package com.lorlevik.frontline.ui.myprocedures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.HomeScreen;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.RecentService;
import com.lorlevik.frontline.ui.library.LibraryFragment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Device;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J13: the recents tab shows where the user left each procedure, resumes there and forgets it. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

    /**
     * Simulated host used to wait for conditions, settle work, launch activities and toggle the
     * network.
     */
    private Device device;
    /**
     * Assigned by each test; the rotation test replaces it with the recreated activity so tearDown
     * closes the live one.
     */
    private MainActivity main;
    /**
     * Procedure URLs in org-north, rebuilt after every server reset.
     */
    private String pump;
    private String alarm;

    @Before
    public void setUp() {
        // The server is started before the reset, and both happen before the URLs are built.
        StubServer.start();
        StubServer.reset();
        device = new Device();
        pump = StubServer.experienceUrl("org-north", "pump-inspection");
        alarm = StubServer.experienceUrl("org-north", "alarm-panel");
    }

    @After
    public void tearDown() {
        // Closes whichever activity main refers to when the test ends.
        HomeScreen.close(device, main);
    }

    @Test
    public void recentsShowTheStepReachedAndATapResumesThere() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(alarm, 3, 0, null);
        // The alarm is visited with stepIndex 0 and no session; the pump with stepIndex 2 and
        // "session-1". The pump is visited last and listed first.
        PlayerCalls.visit(pump, 4, 2, "session-1");
        RecyclerView list = reloadRecents(2);

        assertEquals(List.of("Pump inspection", "alarm panel check"), HomeScreen.texts(list, R.id.title));
        // A stepIndex of 2 counted from 0 shows as "Resume step 3 of 4"; the alarm, left at index
        // 0, shows only its step count.
        assertEquals(List.of("Resume step 3 of 4", "3 steps"), HomeScreen.texts(list, R.id.stepCountTextView));
        View card = HomeScreen.row(list, R.id.title, "Pump inspection");
        // The card's thumbnail is awaited before the tap.
        device.waitUntil(() -> card.findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);

        card.performClick();

        Uri launched = device.waitFor(ProcedurePlayerActivity.class).getIntent().getData();
        // Dropping the fragment leaves the bare procedure URL, so the options are checked
        // separately below.
        assertEquals(pump, launched.buildUpon().fragment(null).build().toString());
        Map<String, String> options = fragmentOptions(launched);
        // The player gets the zero-based index 2, not the 3 shown on the card.
        assertEquals("2", options.get("ProcedureAtom.InitialStepIndex"));
        assertEquals("session-1", options.get("ProcedureAtom.ExecutionSessionId"));
        // The publish date sent with the visit comes back as the date of the last visit.
        assertEquals(PlayerCalls.PUBLISH_DATE, options.get("ProcedureAtom.ProcedurePublishDateLastVisit"));
        assertEquals("recents", options.get("ProcedureAtom.NavigationOrigin"));
    }

    @Test
    public void longPressRemovesTheRecentOnTheServer() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        RecyclerView list = reloadRecents(1);

        // A long press on the only row asks to remove the recent.
        HomeScreen.rows(list).get(0).performLongClick();
        assertEquals(main.getString(R.string.remove_recent_procedure), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        // Removing the last recent brings the empty view back, and the server list is then empty
        // as well.
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_recent_procedures), statusText());
        assertEquals(List.of(), serverRecents());
    }

    @Test
    public void emptyRecentsOfferTheLibrary() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // Recents are what the home screen shows right after start, so no tab switch is needed to
        // see the empty view.
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_recent_procedures), statusText());

        emptyView().findViewById(R.id.browseLibraryButton).performClick();
        // Lets the fragment switch finish before the library fragment's visibility is read.
        device.settle();

        assertFalse(main.getSupportFragmentManager().findFragmentByTag(LibraryFragment.class.getName()).isHidden());
    }

    @Test
    public void removingARecentAlreadyRemovedSaysSo() throws Exception {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        RecyclerView list = reloadRecents(1);
        // removed meanwhile from another device
        APIService.getInstance().deleteRecent(pump).get();

        // The row is still on screen even though the server no longer has it.
        HomeScreen.rows(list).get(0).performLongClick();
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        device.waitUntil(() -> HomeScreen.dialog() != null);
        assertEquals(main.getString(R.string.recent_has_already_been_removed), HomeScreen.dialogMessage());
        // Dismissing the error dialog is followed by the stale row going, which brings the empty
        // view back.
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineARecentStays() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        RecyclerView list = reloadRecents(1);
        // Turned off only after the recents loaded, so the removal is what meets the missing
        // network.
        device.setNetworkOn(false);

        HomeScreen.rows(list).get(0).performLongClick();
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.network_currently_unavailable), HomeScreen.dialogMessage());
        assertEquals(List.of(pump), serverRecents());
        // Both the server and the screen still hold the pump.
        assertEquals(List.of("Pump inspection"), HomeScreen.texts(list, R.id.title));
    }

    @Test
    public void aWithdrawnProcedureLeavesTheRecents() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(alarm, 3, 1, "session-2");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        // Withdrawn after both visits were stored, so the reload's fetch meets it.
        StubServer.withdraw(alarm);

        RecyclerView list = reloadRecents(1);

        assertEquals(List.of("Pump inspection"), HomeScreen.texts(list, R.id.title));
        // Awaited rather than asserted: the server's own list must come to hold only the pump, not
        // just the screen.
        device.waitUntil(() -> serverRecents().equals(List.of(pump)));
    }

    @Test
    public void aFailedFetchShowsAnErrorAndTheEmptyState() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // Stopped after sign-in, so only the fetch made on returning to the tab fails.
        StubServer.stop();

        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);

        device.waitUntil(() -> HomeScreen.dialog() != null);
        assertEquals(main.getString(R.string.error_retrieving_recents), HomeScreen.dialogMessage());
        // After the failure the empty view is shown along with the error dialog.
        assertEquals(View.VISIBLE, emptyView().getVisibility());
    }

    @Test
    public void offlineTheEmptyStateSaysTheNetworkIsUnavailable() {
        main = HomeScreen.start(device, "alice@frontline.test");
        device.setNetworkOn(false);

        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);

        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        // Offline, the empty view states that the network is unavailable instead of that there are
        // no recents.
        assertEquals(main.getString(R.string.network_currently_unavailable), statusText());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsRecentsInThreeColumns() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        RecyclerView list = reloadRecents(1);

        // On sw600dp the recents are laid out in three columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTurnedTabletKeepsShowingTheRecents() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.visit(pump, 4, 1, "session-1");
        reloadRecents(1);

        // "+land" adds landscape to the current qualifiers, so the recreated activity is a
        // landscape tablet.
        RuntimeEnvironment.setQualifiers("+land");
        main.recreate();
        device.settle();
        // Recreation gives a new activity instance, so main is replaced with the top one before
        // any views are read.
        main = (MainActivity) device.top();

        // The list is looked up in the new activity; the old reference belongs to the destroyed
        // one.
        RecyclerView list = HomeScreen.list(main.findViewById(R.id.recents_content_view));
        device.waitUntil(() -> list.getChildCount() == 1);
        // The visit's stepIndex 1 counted from 0 shows as step 2 of 4 after the rotation as well.
        assertEquals(List.of("Resume step 2 of 4"), HomeScreen.texts(list, R.id.stepCountTextView));
        assertEquals(View.GONE, emptyView().getVisibility());
    }

    /** Back from elsewhere to My procedures, which fetches the recents from the server. */
    private RecyclerView reloadRecents(int count) {
        // Switching to the library and back to My procedures makes the tab fetch the recents
        // again.
        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);
        RecyclerView list = HomeScreen.list(main.findViewById(R.id.recents_content_view));
        // The count must match the recents the server holds, or the wait never succeeds.
        device.waitUntil(() -> list.getChildCount() == count);
        return list;
    }

    private View emptyView() {
        return main.findViewById(R.id.empty_recents_view);
    }

    private String statusText() {
        return ((TextView) emptyView().findViewById(R.id.procedureStatusText)).getText().toString();
    }

    /** The recents the server keeps for the user, read as the app reads them. */
    private List<String> serverRecents() {
        // The true argument is passed through to the service as given.
        return PlayerCalls.serverUrls((result, error) -> RecentService.getInstance().getRecentsList(true, result, error));
    }

    /** The player options the app puts in the launch URL's fragment. */
    private static Map<String, String> fragmentOptions(Uri uri) {
        // Later keys overwrite earlier ones in the map.
        Map<String, String> options = new HashMap<>();
        // The encoded fragment is split first and decoded after, so an encoded '&' or '=' inside a
        // value cannot break a pair apart.
        for (String pair : uri.getEncodedFragment().split("&")) {
            // A limit of 2 splits only at the first '=', so "ProcedureAtom.InitialStepIndex=2"
            // gives the key and "2", and a value that itself contains '=' stays whole.
            String[] parts = pair.split("=", 2);
            options.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return options;
    }
}
