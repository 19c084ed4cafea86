/*
 * Drives the library tab of a signed-in home screen against the stub server: the A-Z listing,
 * search, pull-to-refresh, opening a procedure, and the dialogs shown when the network is off or
 * the server is down. Each test calls openLibrary, which starts the home screen, switches to the
 * library tab, waits for the four stub procedures and sets main for tearDown to close. libraryView
 * looks up the fragment by its class-name tag on every call instead of keeping a view reference.
 */
package com.lorlevik.frontline.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorlevik.frontline.HomeScreen;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;

import java.lang.reflect.Method;
import java.util.List;

import host.Device;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the library lists the organisation's procedures A-Z, filters them and opens one. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Device device;
    /**
     * Set by openLibrary. It stays null if a test fails before that call and is passed to
     * HomeScreen.close as it is.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @After
    public void tearDown() {
        HomeScreen.close(device, main);
    }

    @Test
    public void libraryListsProceduresAToZAndARowOpensThePlayer() {
        RecyclerView list = openLibrary();
        // In the expected order, the "#" group comes before the letters, names sort without regard
        // to case ("alarm" before "Pump"), and the row shown as <Untitled> comes last under U.
        assertEquals(List.of("#2 Conveyor belt", "alarm panel check", "Pump inspection", "<Untitled>"), names(list));
        assertEquals(List.of("#", "A", "P", "U"), HomeScreen.texts(list, R.id.procedureGroupTextBox));
        // Each of the four rows starts a new group, so every row shows its group letter.
        for (View row : HomeScreen.rows(list)) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.procedureGroupTextBox).getVisibility());
        }

        HomeScreen.row(list, R.id.procedureNameTextBox, "Pump inspection").performClick();

        ProcedurePlayerActivity player = device.waitFor(ProcedurePlayerActivity.class);
        // The player is launched with the experience URL plus a fragment that names the library as
        // the navigation origin.
        assertEquals(StubServer.experienceUrl("org-north", "pump-inspection") + "#ProcedureAtom.NavigationOrigin=library",
                player.getIntent().getData().toString());
    }

    @Test
    public void searchKeepsTheRowsWhoseNameHoldsTheQuery() {
        RecyclerView list = openLibrary();
        SearchView search = libraryView().findViewById(R.id.searchEditText);

        // Matching ignores case: "PA" occurs in "alarm panel check" and in none of the other three
        // names.
        search.setQuery("PA", false);
        device.waitUntil(() -> names(list).size() == 1);
        assertEquals(List.of("alarm panel check"), names(list));
        View row = HomeScreen.rows(list).get(0);
        // In filtered results a filter icon is shown, and the group letter is made INVISIBLE, so
        // it keeps its space without being drawn.
        assertEquals(View.VISIBLE, row.findViewById(R.id.procedureFilterIcon).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.procedureGroupTextBox).getVisibility());

        // the magnifier turned back arrow ends the search
        View back = search.findViewById(search.getResources().getIdentifier("android:id/search_mag_icon", null, null));
        // The icon must be clickable for performClick to end the search.
        assertTrue(back.isClickable());
        back.performClick();
        // Ending the search brings back all four rows and empties the query.
        device.waitUntil(() -> names(list).size() == 4);
        assertEquals("", search.getQuery().toString());
    }

    @Test
    public void pullToRefreshFetchesTheListAgain() {
        RecyclerView list = openLibrary();
        // Withdrawing the procedure only changes the stub server; the list still shows it until a
        // refresh fetches again.
        StubServer.withdraw(StubServer.experienceUrl("org-north", "alarm-panel"));

        pullDown(libraryView().findViewById(R.id.pullToRefreshListView));

        device.waitUntil(() -> names(list).size() == 3);
        assertEquals(List.of("#2 Conveyor belt", "Pump inspection", "<Untitled>"), names(list));
        // After the fetch lands, the spinner must be stopped as well.
        assertEquals(false, ((SwipeRefreshLayout) libraryView().findViewById(R.id.pullToRefreshListView)).isRefreshing());
    }

    @Test
    public void offlineARowSaysTheNetworkIsUnavailable() {
        RecyclerView list = openLibrary();
        device.setNetworkOn(false);

        HomeScreen.row(list, R.id.procedureNameTextBox, "Pump inspection").performClick();
        // The test settles before reading the dialog so the click's handling has run.
        device.settle();

        assertEquals(main.getString(R.string.network_currently_unavailable), HomeScreen.dialogMessage());
        // No activity was started, and MainActivity is still on top.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals(MainActivity.class, device.top().getClass());
    }

    @Test
    public void offlinePullToRefreshSaysTheNetworkIsUnavailable() {
        openLibrary();
        device.setNetworkOn(false);

        pullDown(libraryView().findViewById(R.id.pullToRefreshListView));

        assertEquals(main.getString(R.string.network_currently_unavailable), HomeScreen.dialogMessage());
    }

    @Test
    public void aFailedFetchShowsAnErrorDialog() {
        openLibrary();
        // With the server stopped, the refresh's fetch fails.
        StubServer.stop();

        pullDown(libraryView().findViewById(R.id.pullToRefreshListView));

        // The failure arrives asynchronously, so the test polls for the dialog.
        device.waitUntil(() -> HomeScreen.dialog() != null);
        assertEquals(main.getString(R.string.error_retrieving_procedures), HomeScreen.dialogMessage());
    }

    private RecyclerView openLibrary() {
        main = HomeScreen.start(device, "alice@frontline.test");
        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        RecyclerView list = HomeScreen.list(libraryView());
        // The test waits until rows for all four stub procedures are laid out before any test
        // reads them.
        device.waitUntil(() -> list.getChildCount() == 4);
        return list;
    }

    private View libraryView() {
        // The fragment is found on each call by the tag made from its class name.
        return main.getSupportFragmentManager().findFragmentByTag(LibraryFragment.class.getName()).getView();
    }

    private static List<String> names(RecyclerView list) {
        return HomeScreen.texts(list, R.id.procedureNameTextBox);
    }

    /** A finger drags the list down from its top and lets go. */
    private void pullDown(View view) {
        // All events share one down time, and each event time is an offset from it.
        long time = SystemClock.uptimeMillis();
        // The touch starts near the top of the view, at y = 10.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves go in 30-pixel steps, y = 30, 60, ... 390, which is 13 moves. The release then
        // comes at 400 after 500 ms.
        for (int y = 30; y <= 400; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        device.settle();
        // Refreshing must already be on after the release, or the drag was not taken as a pull.
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        // The spinner starts the refresh when its move animation ends, which a view learns while
        // it is drawn; Robolectric runs the animation without drawing, so that end is delivered
        // here as the display would.
        try {
            // The spinner child is matched by its simple class name, so this depends on the
            // swipe-refresh library keeping that name.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getClass().getSimpleName().equals("CircleImageView")) {
                    // View.onAnimationEnd is protected, so it is reached through reflection with
                    // setAccessible.
                    Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
                    onAnimationEnd.setAccessible(true);
                    onAnimationEnd.invoke(child);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The test settles again so that the work started by the refresh can run.
        device.settle();
    }
}
