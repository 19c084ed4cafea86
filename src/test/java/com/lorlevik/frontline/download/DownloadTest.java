/*
 * Covers a full offline download from the player toolbar and a download that must fail. The
 * failing case calls OfflineProceduresHelper directly with a URL whose config has no metadata and
 * expects OTHER_EXCEPTION once the helper stops updating. The full case records every progress
 * value and waits for the done icon. It then checks the files under project1, the stored config
 * and procedure, the helper's item and asset rows, the progress sequence, the start and stop
 * events, and the file URIs of the offline listing. A second procedure sharing two media names is
 * then downloaded into project2, which must hold its own copies.
 */
package com.lorlevik.frontline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.AssetStatus;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper.DownloadStatus;
import com.lorlevik.frontline.core.download.ProcedureAsset;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.player.Player;
import com.lorlevik.frontline.service.UserInfoService;

import host.Device;
import server.StubServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J16: the player toolbar's download button saves the procedure for offline use: its files under
 * filesDir/offlineProcedureProjects/project1, its rows, progress while it runs, DOWNLOADED at the
 * end and the start and stop events; the copy opens from its files. A second procedure keeps its
 * own copy of a file of the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Device device;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
    }

    @Test
    public void configWithoutProcedureMetadataEndsTheDownload() {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        // the procedure document where the experience config is expected: no metadata to read
        String url = StubServer.experienceUrl("org-north", "pump-inspection").replace("experience.json", "procedure");
        OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(main);
        helper.updateOrDownloadProcedure(UserInfoService.getInstance().getLoggedInUserId(), url, null);
        // isProcedureBeingUpdated turning false marks the end of the download, whether it
        // succeeded or not.
        device.waitUntil(() -> !helper.isProcedureBeingUpdated(url));
        assertEquals(DownloadStatus.OTHER_EXCEPTION, helper.getDownloadStatusProgress(url).getValue());
    }

    @Test
    public void downloadButtonSavesTheProcedureForOfflineUse() throws Exception {
        MainActivity main = SignedInApp.start(device, "alice@frontline.test");
        String url = StubServer.experienceUrl("org-north", "pump-inspection");
        OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(main);
        List<Integer> progress = new ArrayList<>();
        // observeForever needs no lifecycle owner and is added before the download, so the first
        // value, 0, is captured too.
        helper.getDownloadProgress(url).observeForever(progress::add);

        ProcedurePlayerActivity player = Player.openFromLibrary(device, main, "Pump inspection");
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download);
        Offline.tap(device, Offline.button(player));
        Offline.waitForIcon(device, player, R.drawable.ic_toolbar_download_done);

        File project = Offline.project(main, 1);
        // The expected path is made canonical so it compares equal to the folder Offline.project
        // returns.
        assertEquals(new File(main.getFilesDir(), "offlineProcedureProjects/project1").getCanonicalFile(), project);
        // Seven media files, one with a space in its name, must arrive byte for byte as the server
        // serves them.
        for (String media : new String[]{"red-circle.png", "teal-cross.png", "yellow triangle.png", "clip.mp4",
                "clip-poster.png", "navy-ellipse.png", "grey-octagon.png"}) {
            assertArrayEquals(media, Offline.media(media), Offline.bytes(new File(project, media)));
        }
        // The thumbnail is saved under the fixed name thumbnailFile as a copy of red-circle.png.
        assertArrayEquals(Offline.media("red-circle.png"), Offline.bytes(new File(project, "thumbnailFile")));
        JSONObject experience = new JSONObject(new String(Offline.bytes(new File(project, "experienceConfigFile")), StandardCharsets.UTF_8));
        // The stored config points its procedure at the local name procedureFile rather than at
        // the server.
        assertEquals("procedureFile", experience.getString("procedure"));
        assertEquals("Pump inspection", experience.getJSONObject("metadata").getString("title"));
        JSONObject procedure = new JSONObject(new String(Offline.bytes(new File(project, "procedureFile")), StandardCharsets.UTF_8));
        assertEquals("Pump inspection", procedure.getString("title"));
        assertEquals(4, procedure.getJSONArray("steps").length());

        ProcedureExperienceItem item = helper.getOfflineProcedure(url);
        assertEquals(ProcedureStatus.DOWNLOADED, item.getProcedureStatus());
        assertEquals("project1", item.getLocalDirectoryName());
        assertEquals("Pump inspection", item.getTitle());
        assertEquals(Integer.valueOf(4), item.getStepCount());
        // The eTag keeps the double quotes that HTTP ETag values carry.
        assertEquals("\"pump-inspection-1\"", item.geteTag());
        Map<String, AssetStatus> assets = new OfflineProceduresDao().getProcedureAssets(url, "project1").stream()
                .collect(Collectors.toMap(ProcedureAsset::getLocalFilePath, ProcedureAsset::getAssetStatus, (a, b) -> a, TreeMap::new));
        // Seven rows, one for each media file above, so no file is missing a row or has an extra
        // one.
        assertEquals(7, assets.size());
        assertTrue(assets.toString(), assets.values().stream().allMatch(s -> s == AssetStatus.DOWNLOADED));

        // Progress starts at 0, passes 100 and ends at -1, the value left once the download is
        // over.
        assertEquals(0, (int) progress.get(0));
        assertTrue(progress.toString(), progress.contains(100));
        assertEquals(-1, (int) progress.get(progress.size() - 1));

        // Exactly one start and one stop event, both successful, for this subject, and sharing one
        // session value so they pair up.
        List<JSONObject> started = Offline.sentEvents("startDownloadingProcedure");
        List<JSONObject> stopped = Offline.sentEvents("stopDownloadingProcedure");
        assertEquals(1, started.size());
        assertEquals(1, stopped.size());
        assertEquals("success", started.get(0).getJSONObject("event").getString("result"));
        assertEquals("pump-inspection", started.get(0).getJSONObject("subject").getString("id"));
        assertEquals("overview", started.get(0).getJSONObject("custom").getString("navigateOrigin"));
        assertEquals("success", stopped.get(0).getJSONObject("event").getString("result"));
        assertEquals(started.get(0).getJSONObject("event").getString("session"),
                stopped.get(0).getJSONObject("event").getString("session"));

        // The offline listing opens from file URIs of the local config and thumbnail, not from
        // server URLs.
        ProcedureExperienceItem listed = helper.getOfflineExperiences().get(0);
        assertEquals(new File(project, "experienceConfigFile"), new File(URI.create(listed.getProcedureLaunchUrlPath())));
        assertEquals(new File(project, "thumbnailFile"), new File(URI.create(listed.getThumbnailUrlPath())));

        // the conveyor belt's steps show red-circle.png and navy-ellipse.png too; its copy keeps its own
        Offline.tap(device, player.findViewById(com.lorlevik.vuforia.dpuc.R.id.dp_exit_procedure_button));
        device.waitFor(MainActivity.class);
        // The second procedure downloaded in this test gets project2.
        Offline.download(device, main, "#2 Conveyor belt");
        List<ProcedureAsset> conveyor = new OfflineProceduresDao()
                .getProcedureAssets(StubServer.experienceUrl("org-north", "conveyor-belt"), "project2");
        for (String media : new String[]{"red-circle.png", "navy-ellipse.png"}) {
            // Each shared name needs its own DOWNLOADED row under project2 and its own file there
            // with the server's bytes.
            assertTrue(media, conveyor.stream().anyMatch(asset -> asset.getLocalFilePath().equals(media)
                    && asset.getAssetStatus() == AssetStatus.DOWNLOADED));
            assertArrayEquals(media, Offline.media(media), Offline.bytes(new File(Offline.project(main, 2), media)));
        }
    }
}
