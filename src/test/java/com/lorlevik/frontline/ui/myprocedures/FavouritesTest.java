/*
 * Drives the favourites tab of the signed-in home screen on a Robolectric device against the stub
 * server, checking the list, the confirmation and error dialogs, and what the server keeps
 * afterwards. Each test seeds favourites the way the player does, through PlayerCalls.favourite,
 * which blocks until the server has answered. Only then does it open the tab, because the fetch
 * that opening starts is what fills the list. serverFavourites reads the server back through the
 * app's own FavouriteService, so a test can compare the screen with the stored state.
 */
package com.lorlevik.frontline.ui.myprocedures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.HomeScreen;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.FavouriteService;
import com.lorlevik.frontline.service.HeaderProvider;
import com.lorlevik.frontline.ui.library.LibraryFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import host.Device;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J14: the favourites tab lists the user's favourites A-Z, opens one and removes one. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Simulated host shared by the tests and the helpers: it waits for conditions, settles queued
     * work and reports launched activities.
     */
    private Device device;
    /**
     * Assigned by each test when it starts the home screen, and handed to tearDown to close.
     */
    private MainActivity main;
    /**
     * Procedure URLs in the org-north organisation, rebuilt in every setUp after the server reset.
     */
    private String pump;
    private String alarm;
    private String conveyor;

    @Before
    public void setUp() {
        // The server is started before it is reset, and both happen before any URL is built, so
        // each test begins from the server's reset state.
        StubServer.start();
        StubServer.reset();
        device = new Device();
        pump = StubServer.experienceUrl("org-north", "pump-inspection");
        alarm = StubServer.experienceUrl("org-north", "alarm-panel");
        conveyor = StubServer.experienceUrl("org-north", "conveyor-belt");
    }

    @After
    public void tearDown() {
        // Closes the activity the test started; the next test builds a fresh Device and activity.
        HomeScreen.close(device, main);
    }

    @Test
    public void favouritesAreListedAToZAndATapOpensOne() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        PlayerCalls.favourite(conveyor, 3);
        // Seeded out of alphabetical order, pump then conveyor then alarm, so the expected order
        // cannot come from insertion order.
        PlayerCalls.favourite(alarm, 3);

        RecyclerView list = openFavourites(3);

        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        // The order ignores case: by code point, '#' (35) comes before 'a' (97), but 'P' (80)
        // would also come before 'a', so a case-sensitive sort would place "Pump inspection" ahead
        // of "alarm panel check".
        assertEquals(List.of("#2 Conveyor belt", "alarm panel check", "Pump inspection"), HomeScreen.texts(list, R.id.titleTextBox));
        // The click goes to the title text view inside the row, not to the row itself.
        HomeScreen.row(list, R.id.titleTextBox, "Pump inspection").findViewById(R.id.titleTextBox).performClick();

        // The player is launched with the procedure URL plus a fragment that records the
        // favourites tab as the origin.
        assertEquals(pump + "#ProcedureAtom.NavigationOrigin=bookmark",
                device.waitFor(ProcedurePlayerActivity.class).getIntent().getData().toString());
    }

    @Test
    public void unfavouritingRemovesTheFavouriteOnTheServer() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        PlayerCalls.favourite(alarm, 3);
        RecyclerView list = openFavourites(2);

        // On a phone, the star-like favourite control inside the row asks for removal, and a
        // dialog confirms it.
        HomeScreen.row(list, R.id.titleTextBox, "Pump inspection").findViewById(R.id.favouriteSelection).performClick();
        assertEquals(main.getString(R.string.remove_favourite_procedure), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        // The server is checked first and the screen second. The same list object is polled, so
        // its rows change in place rather than being replaced.
        device.waitUntil(() -> serverFavourites().equals(List.of(alarm)));
        device.waitUntil(() -> HomeScreen.texts(list, R.id.titleTextBox).equals(List.of("alarm panel check")));
    }

    @Test
    public void unfavouritingAFavouriteAlreadyRemovedSaysSo() throws Exception {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        RecyclerView list = openFavourites(1);
        // removed meanwhile from another device
        removeOnServer(pump);

        // With exactly one favourite loaded, the first row is the pump.
        HomeScreen.rows(list).get(0).findViewById(R.id.favouriteSelection).performClick();
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        // Pressing the positive button closes the confirmation, so any dialog shown after it is
        // the one answering the failed delete.
        device.waitUntil(() -> HomeScreen.dialog() != null);
        assertEquals(main.getString(R.string.favourite_has_already_been_removed), HomeScreen.dialogMessage());
    }

    @Test
    public void emptyFavouritesOfferTheLibrary() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // Page 1 is the favourites tab; openFavourites is not used because an empty list never
        // reaches a positive child count.
        HomeScreen.tapPage(device, main, 1);
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_favourited_procedures), statusText());

        emptyView().findViewById(R.id.browseLibraryButton).performClick();
        // Lets the fragment switch requested by the button finish before its state is read.
        device.settle();

        // The library fragment is found by its class-name tag; not hidden means the button brought
        // it forward.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag(LibraryFragment.class.getName()).isHidden());
    }

    @Test
    public void offlineAFavouriteStays() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        RecyclerView list = openFavourites(1);
        // Set only after the list has loaded, so the fetch succeeds and the removal is what meets
        // the missing network.
        device.setNetworkOn(false);

        HomeScreen.rows(list).get(0).findViewById(R.id.favouriteSelection).performClick();
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.network_currently_unavailable), HomeScreen.dialogMessage());
        // The pump is still stored on the server, so nothing was deleted.
        assertEquals(List.of(pump), serverFavourites());
    }

    @Test
    public void aWithdrawnProcedureIsLeftOut() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        PlayerCalls.favourite(alarm, 3);
        // Withdrawn after it was favourited but before the tab opens, so the tab's fetch is what
        // drops it, leaving one row.
        StubServer.withdraw(alarm);

        RecyclerView list = openFavourites(1);

        assertEquals(List.of("Pump inspection"), HomeScreen.texts(list, R.id.titleTextBox));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsAGridAndLongPressUnfavourites() {
        main = HomeScreen.start(device, "alice@frontline.test");
        PlayerCalls.favourite(pump, 4);
        PlayerCalls.favourite(alarm, 3);

        RecyclerView list = openFavourites(2);

        // On sw600dp the list is a three-column grid, and the cards use R.id.title instead of
        // titleTextBox.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(List.of("alarm panel check", "Pump inspection"), HomeScreen.texts(list, R.id.title));
        // The step counts come from the stepCount passed when favouriting: 3 for alarm and 4 for
        // pump.
        assertEquals(List.of("3 steps", "4 steps"), HomeScreen.texts(list, R.id.stepCountTextView));
        // On a tablet a long press on the card asks for removal instead of the in-row control.
        HomeScreen.row(list, R.id.title, "Pump inspection").performLongClick();
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);
        device.waitUntil(() -> serverFavourites().equals(List.of(alarm)));
    }

    /** Opens the favourites tab, which fetches the favourites from the server. */
    private RecyclerView openFavourites(int count) {
        HomeScreen.tapPage(device, main, 1);
        // The RecyclerView is looked up inside the favourites content view, apart from the other
        // tabs' lists.
        RecyclerView list = HomeScreen.list(main.findViewById(R.id.favourite_content_view));
        // the fetch that the tab starts ends before the test goes on: its answer would replace the list
        device.waitUntil(() -> list.getChildCount() == count && !main.isProgressBarVisible());
        // Called only after the list has reached count rows and the progress bar has gone, so the
        // tab's fetch has landed before the test interacts.
        HomeScreen.letFetchLand(device);
        return list;
    }

    /**
     * Looked up afresh from main on every call rather than cached.
     */
    private View emptyView() {
        return main.findViewById(R.id.empty_favourite_view);
    }

    private String statusText() {
        return ((TextView) emptyView().findViewById(R.id.procedureStatusText)).getText().toString();
    }

    /** Another device of the user removes the favourite: DELETE on the server with the user's token. */
    private static void removeOnServer(String url) throws Exception {
        // The favourite's numeric id is needed to build the bookmark URL that the DELETE targets.
        int id = FavouriteService.getInstance().isProcedureFavourite(url).get();
        String bookmark = "https://" + StubServer.API_HOST + "/mystuff/org-north/bookmarks/" + id;
        // The same headers the app would send for that URL, so the delete is made as the signed-in
        // user.
        Map<String, String> headers = HeaderProvider.getInstance().apply(bookmark).get();
        HttpURLConnection connection = (HttpURLConnection) new URL(bookmark).openConnection();
        connection.setRequestMethod("DELETE");
        headers.forEach(connection::setRequestProperty);
        // A status other than 204 fails here, before the test goes on as though the favourite were
        // gone.
        assertEquals(204, connection.getResponseCode());
    }

    /** The favourites the server keeps for the user, read as the app reads them. */
    private static List<String> serverFavourites() {
        // The true argument is passed through to the service as given.
        return PlayerCalls.serverUrls((result, error) -> FavouriteService.getInstance().getFavouritesList(true, result, error));
    }
}
