/*
 * Tests the downloads tab against the stub server, with real downloads through
 * OfflineProceduresHelper. It covers the listing with sizes and state icons, opening the offline
 * copy, stale and withdrawn marks, updating, removal by swipe on a phone or by long press on a
 * tablet, the progress and cancelling of a running download, and the empty state. Most tests sign
 * in, download through download (which waits for the job to finish), then open the tab with
 * openDownloads and wait for the expected row count. A row's state is read from the drawable
 * resource id of its download button. removeDownloads deletes every offline experience after each
 * test that set main.
 */
package com.lorlevik.frontline.ui.myprocedures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.HomeScreen;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.core.download.ProcedureItemBuilder;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.library.LibraryFragment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import host.Device;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** J15: the downloads tab lists the procedures kept on the phone, with their state, and manages them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private Device device;
    /**
     * Stays null when a test fails before signing in. removeDownloads then skips deleting and
     * passes null to HomeScreen.close.
     */
    private MainActivity main;
    private String alarm;
    private String conveyor;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
        // the phone's free storage
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        alarm = StubServer.experienceUrl("org-north", "alarm-panel");
        conveyor = StubServer.experienceUrl("org-north", "conveyor-belt");
    }

    @After
    public void removeDownloads() {
        // the app's statics, and with them its database, outlive a test of this class
        if (main != null) {
            // Each offline experience is deleted through the helper, which also removes its
            // database entry, so the next test starts with an empty tab.
            for (ProcedureExperienceItem item : helper().getOfflineExperiences()) {
                helper().deleteOfflineExperience(item.getExperienceUrl(), null);
            }
        }
        HomeScreen.close(device, main);
    }

    @Test
    public void downloadsAreListedWithTheirStateAndATapOpensTheOfflineCopy() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(alarm);
        download(conveyor);

        RecyclerView list = openDownloads(2);

        // Rows sort as in the library, with "#2 Conveyor belt" before "alarm panel check".
        assertEquals(List.of("#2 Conveyor belt", "alarm panel check"), HomeScreen.texts(list, R.id.downloadsTitle));
        for (String url : List.of(alarm, conveyor)) {
            View row = HomeScreen.row(list, R.id.downloadsTitle, helper().getOfflineProcedure(url).getTitle());
            // A size above zero shows that files were written. The subtitle must be the platform's
            // file-size text for that same number.
            long size = helper().getOfflineProcedure(url).getTotalMemory();
            assertTrue(size > 0);
            assertEquals(Formatter.formatFileSize(main, size), text(row, R.id.downloadsSubtitle));
            // ic_downloaded marks a finished download that is still current.
            assertEquals(R.drawable.ic_downloaded, icon(row));
        }
        HomeScreen.row(list, R.id.downloadsTitle, "alarm panel check").performClick();

        // Opening an offline copy first shows a toast warning that no live data will be available.
        assertEquals(main.getString(R.string.no_live_data_will_be_available_in_this_procedure_toast_message), ShadowToast.getTextOfLatestToast());
        String launched = device.waitFor(ProcedurePlayerActivity.class).getIntent().getData().toString();
        String copy = helper().getOfflineExperiences().stream().filter(item -> item.getExperienceUrl().equals(alarm))
                .findFirst().get().getProcedureLaunchUrlPath();
        // The launched copy is a file: URL under the offlineProcedureProjects folder, not the
        // server address.
        assertTrue(copy, copy.startsWith("file:") && copy.contains("/offlineProcedureProjects/"));
        // The launch URL is the local copy with a fragment naming downloads as the navigation
        // origin.
        assertEquals(copy + "#ProcedureAtom.NavigationOrigin=downloads", launched);
    }

    @Test
    public void staleAndWithdrawnDownloadsAreMarked() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(alarm);
        download(conveyor);
        // Both changes happen on the stub server after the downloads. The tab learns of them only
        // when it checks the server, so the icons below change asynchronously.
        StubServer.markChanged(alarm);
        StubServer.withdraw(conveyor);

        RecyclerView list = openDownloads(2);

        View stale = HomeScreen.row(list, R.id.downloadsTitle, "alarm panel check");
        View withdrawn = HomeScreen.row(list, R.id.downloadsTitle, "#2 Conveyor belt");
        // ic_cloud_reload marks a stale download, and ic_bin marks one that was withdrawn from the
        // server.
        device.waitUntil(() -> icon(stale) == R.drawable.ic_cloud_reload && icon(withdrawn) == R.drawable.ic_bin);
        assertEquals(main.getString(R.string.please_update_procedure), text(stale, R.id.downloadsSubtitle));
        assertEquals(main.getString(R.string.removed), text(withdrawn, R.id.downloadsSubtitle));

        // The withdrawn row's button offers to remove the local copy.
        withdrawn.findViewById(R.id.downloadButton).performClick();
        device.settle();
        assertEquals(main.getString(R.string.offline_procedure_removed), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        device.waitUntil(() -> HomeScreen.texts(list, R.id.downloadsTitle).equals(List.of("alarm panel check")));
        // Confirming removes the DAO entry as well as the row.
        assertNull(helper().getOfflineProcedure(conveyor));
    }

    @Test
    public void aWithdrawnRowShownAgainStillSaysItWasRemoved() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(conveyor);
        StubServer.withdraw(conveyor);
        RecyclerView list = openDownloads(1);
        device.waitUntil(() -> icon(HomeScreen.rows(list).get(0)) == R.drawable.ic_bin);

        // Switching to the library and back makes the tab bind the row again.
        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);
        // The test lets the tab's server check land, so the rebound row has its state before it is
        // tapped.
        HomeScreen.letFetchLand(device);
        // Tapping the row itself, not its button, must still show the removed dialog.
        HomeScreen.rows(list).get(0).performClick();
        device.settle();

        assertEquals(main.getString(R.string.offline_procedure_removed), HomeScreen.dialogTitle());
    }

    @Test
    public void updateDownloadsAStaleProcedureAgain() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(alarm);
        // The old eTag is kept so the test can show that the update fetched a new version.
        String oldETag = helper().getOfflineProcedure(alarm).geteTag();
        StubServer.markChanged(alarm);
        RecyclerView list = openDownloads(1);
        View row = HomeScreen.rows(list).get(0);
        device.waitUntil(() -> icon(row) == R.drawable.ic_cloud_reload);

        row.findViewById(R.id.downloadButton).performClick();
        device.settle();
        // The dialog offers an update button, which starts the download again.
        HomeScreen.dialog().findViewById(R.id.updateButton).performClick();

        // Both conditions are needed: the helper must have stopped updating, and the row must show
        // ic_downloaded again.
        device.waitUntil(() -> !helper().isProcedureBeingUpdated(alarm) && icon(HomeScreen.rows(list).get(0)) == R.drawable.ic_downloaded);
        ProcedureExperienceItem updated = helper().getOfflineProcedure(alarm);
        assertEquals(ProcedureStatus.DOWNLOADED, updated.getProcedureStatus());
        // A different eTag proves that new data replaced the old copy.
        assertFalse(oldETag.equals(updated.geteTag()));
    }

    @Test
    public void aSwipeRemovesADownloadOnAPhone() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(alarm);
        RecyclerView list = openDownloads(1);

        swipe(list, HomeScreen.rows(list).get(0));
        assertEquals(main.getString(R.string.remove_downloaded_procedure), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        assertRemoved(alarm);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aLongPressRemovesADownloadOnATablet() {
        main = HomeScreen.start(device, "alice@frontline.test");
        download(alarm);
        RecyclerView list = openDownloads(1);
        // The sw600dp qualifier gives the tablet layout, a grid with three columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        View cell = HomeScreen.rows(list).get(0);
        assertEquals("alarm panel check", text(cell, R.id.title));
        // The step count comes from the downloaded alarm-panel procedure, which has three steps in
        // the stub data.
        assertEquals("3 steps", text(cell, R.id.stepCountTextView));
        // The thumbnail appears only after it loads, so the test waits for it.
        device.waitUntil(() -> cell.findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);

        cell.performLongClick();
        assertEquals(main.getString(R.string.remove_downloaded_procedure), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);

        assertRemoved(alarm);
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndCanBeCancelled() {
        main = HomeScreen.start(device, "alice@frontline.test");
        // The tab opens empty, then the running entry is added behind it.
        RecyclerView list = openDownloads(0);
        running(alarm, 40);
        // Leaving the tab and coming back makes it read the database again and show the new row.
        HomeScreen.tapTab(device, main, R.id.navigation_library_menu);
        HomeScreen.tapTab(device, main, R.id.navigation_my_procedures_menu);
        device.waitUntil(() -> list.getChildCount() == 1);
        View row = HomeScreen.rows(list).get(0);
        ProgressBar progress = row.findViewById(R.id.downloadProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar and the subtitle both show the 40 percent passed to running.
        assertEquals(40, progress.getProgress());
        assertEquals(main.getString(R.string.downloading_progress, 40), text(row, R.id.downloadsSubtitle));
        // ic_downloading marks a download in progress.
        assertEquals(R.drawable.ic_downloading, icon(row));

        row.findViewById(R.id.downloadButton).performClick();
        device.settle();
        assertEquals(main.getString(R.string.cancel_download), HomeScreen.dialogTitle());
        HomeScreen.pressDialogButton(device, DialogInterface.BUTTON_POSITIVE);
        // the interrupted download job reports its end
        helper().setDownloadStatus(OfflineProceduresHelper.DownloadStatus.CANCELLED, alarm);

        assertRemoved(alarm);
    }

    @Test
    public void emptyDownloadsOfferTheLibrary() {
        main = HomeScreen.start(device, "alice@frontline.test");
        openDownloads(0);
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_downloaded_procedures), text(emptyView(), R.id.procedureStatusText));

        emptyView().findViewById(R.id.browseLibraryButton).performClick();
        device.settle();

        assertFalse(main.getSupportFragmentManager().findFragmentByTag(LibraryFragment.class.getName()).isHidden());
    }

    /** The row, its files and its database entry are gone, and the empty state shows. */
    private void assertRemoved(String url) {
        device.waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        assertNull(helper().getOfflineProcedure(url));
        // The adapter's item count is checked, not just the visible children, so no item is hidden
        // off screen.
        assertEquals(0, HomeScreen.list(main.findViewById(R.id.downloads_content_view)).getAdapter().getItemCount());
    }

    /**
     * A download under way, as the download job leaves it (that job is another one's): its row in
     * the database, written through the app's DAO, and its state and progress as the job reports them.
     */
    private void running(String url, int percent) {
        // A new DAO writes to the same database the helper reads, so the tab sees this row as a
        // real download.
        OfflineProceduresDao dao = new OfflineProceduresDao();
        dao.syncProcedure(new ProcedureItemBuilder()
                        .setExperienceUrl(url)
                        .setTitle("alarm panel check")
                        .setJsonUrl(url.replace("experience.json", "procedure"))
                        .setDirectoryName("project" + dao.incrementAndGetNextProjectNumber())
                        .setTotalMemory(0L)
                        .setStepCount(3)
                        .build(),
                "org-north", Map.of(), false);
        // Progress and status are set through the helper, as the download job would report them.
        helper().setDownloadProgress(percent, url);
        helper().setDownloadStatus(OfflineProceduresHelper.DownloadStatus.DOWNLOAD_STARTED, url);
        device.settle();
    }

    /** A finger swipes the row to the right across the list. */
    private void swipe(RecyclerView list, View row) {
        long time = SystemClock.uptimeMillis();
        // The swipe runs along the row's vertical centre and starts 10 pixels from the left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves go in 30-pixel steps from x = 40 while still inside the list's width.
        for (int x = 40; x < list.getWidth(); x += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release comes 5 pixels inside the right edge, timed after the last move, so the
        // swipe crosses almost the whole list.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + list.getWidth() + 10, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        // A completed swipe ends with the remove dialog, which the caller then answers.
        device.waitUntil(() -> HomeScreen.dialog() != null);
    }

    private View emptyView() {
        return main.findViewById(R.id.empty_downloads_view);
    }

    /** The player's download button, as MenuToolbarController calls it; waits until the job ends. */
    private void download(String url) {
        String sxsl;
        try {
            // The metadata future gets 20 seconds. A timeout, an interruption or a failed fetch
            // fails the test.
            sxsl = ProcedureService.extractProcedureMetadata(url).get(20, TimeUnit.SECONDS).getSxslURL().toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The download runs for the user id that UserInfoService holds for the signed-in account.
        helper().updateOrDownloadProcedure(UserInfoService.getInstance().getLoggedInUserId(), url, sxsl);
        // The test polls until the helper no longer reports this URL as updating, then requires
        // the stored status to be DOWNLOADED.
        device.waitUntil(() -> !helper().isProcedureBeingUpdated(url));
        assertEquals(ProcedureStatus.DOWNLOADED, helper().getOfflineProcedure(url).getProcedureStatus());
    }

    /** Opens the downloads tab, which reads the downloads from the phone's database. */
    private RecyclerView openDownloads(int count) {
        // Page index 2 of the home screen is the downloads tab.
        HomeScreen.tapPage(device, main, 2);
        RecyclerView list = HomeScreen.list(main.findViewById(R.id.downloads_content_view));
        // The test waits for exactly count rows, so it also works for 0 with an empty tab.
        device.waitUntil(() -> list.getChildCount() == count);
        return list;
    }

    private OfflineProceduresHelper helper() {
        // The helper is a singleton for main's context, so every call reaches the same downloads
        // and database.
        return OfflineProceduresHelper.getInstance(main);
    }

    private static int icon(View row) {
        // Robolectric's shadow gives the resource id the button's drawable was created from, so
        // icons compare as R.drawable ids.
        return shadowOf(((ImageButton) row.findViewById(R.id.downloadButton)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
