/*
 * Drives the home screen through its bottom navigation and checks the fragment shown, the title
 * bar and the scan button for each tab. It also checks that the scan button starts ScannerActivity
 * and that orientation is locked to portrait on a phone but left free on a tablet. A tablet keeps
 * its tab when turned. Each test starts the signed-in home screen through HomeScreen and keeps the
 * activity in main, and tearDown closes it with HomeScreen.close. assertHome holds the shared
 * checks.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorlevik.frontline.ui.library.LibraryFragment;
import com.lorlevik.frontline.ui.myprocedures.MyProceduresFragment;
import com.lorlevik.frontline.ui.settings.SettingsFragment;

import host.Device;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J11: the bottom navigation shows one fragment per tab, with its title and the scan button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Device device;
    /**
     * Reassigned by each test, and again after a recreate, so tearDown closes whichever
     * MainActivity was last in use.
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
    public void tabsShowTheirFragmentTitleAndScanButton() {
        main = HomeScreen.start(device, "alice@frontline.test");
        assertHome(main, MyProceduresFragment.class, "My procedures", true);
        // lifted above the bottom navigation
        assertTrue(main.findViewById(R.id.scanButton).getBottom() <= main.findViewById(R.id.nav_view).getTop());

        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        // The library tab hides the title bar but keeps the scan button, while settings below
        // shows a title and hides the scan button.
        assertHome(main, LibraryFragment.class, null, true);

        HomeScreen.tapTab(device, main, R.id.navigation_settings_menu);
        assertHome(main, SettingsFragment.class, "Settings", false);

        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);
        // Returning to the first tab shows that switching back restores the same state rather than
        // only the initial one.
        assertHome(main, MyProceduresFragment.class, "My procedures", true);
    }

    @Test
    public void scanButtonOpensTheScanner() {
        main = HomeScreen.start(device, "alice@frontline.test");
        main.findViewById(R.id.scanButton).performClick();
        // the launch is the result here (the scanner is another job's): the request is taken from
        // the system before the phone starts it
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same launch is also queued among plain started activities, so it is taken from that
        // queue too and both records are removed.
        shadowOf(main).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void phoneStaysUpright() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // Without a qualifier the test runs as a phone, so orientation must be locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletTurnsFreely() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // sw600dp gives a smallest width of 600dp, which the app treats as a tablet and leaves the
        // orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void turningATabletKeepsTheTab() {
        main = HomeScreen.start(device, "alice@frontline.test");
        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);

        // "+land" adds landscape to the current qualifiers and keeps sw600dp, so the recreated
        // activity is still a tablet.
        RuntimeEnvironment.setQualifiers("+land");
        main.recreate();
        device.settle();

        // recreate replaces the activity instance, so the old reference is stale and the new one
        // is read from the top of the device.
        main = (MainActivity) device.top();
        assertHome(main, LibraryFragment.class, null, true);
        // Tapping after recreation checks that the rebuilt navigation still works, not only that
        // the restored tab shows.
        HomeScreen.tapTab(device, main, R.id.navigation_settings_menu);
        assertHome(main, SettingsFragment.class, "Settings", false);
    }

    /** One fragment shown, the other two hidden; a null title means the title bar is hidden. */
    private static void assertHome(MainActivity main, Class<? extends Fragment> shown, String title, boolean scanButton) {
        // Each of the three fragments must exist under its class name as tag, or isHidden fails
        // with a null fragment. For example, with shown = LibraryFragment, MyProcedures and
        // Settings are expected hidden and Library is expected visible.
        for (Class<?> type : new Class<?>[] {MyProceduresFragment.class, LibraryFragment.class, SettingsFragment.class}) {
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(type.getName());
            assertEquals(type.getSimpleName() + " hidden", type != shown, fragment.isHidden());
        }
        TextView titleView = main.findViewById(R.id.titleView);
        if (title == null) {
            assertEquals(View.GONE, titleView.getVisibility());
        } else {
            assertEquals(View.VISIBLE, titleView.getVisibility());
            assertEquals(title, titleView.getText().toString());
        }
        assertEquals(scanButton ? View.VISIBLE : View.GONE, main.findViewById(R.id.scanButton).getVisibility());
        // The bottom navigation stays on screen and the activity stays alive on every tab,
        // whatever the tab hides.
        assertTrue(main.findViewById(R.id.nav_view).isShown());
        assertFalse(main.isFinishing());
    }
}
