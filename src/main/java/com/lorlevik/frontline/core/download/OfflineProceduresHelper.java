/*
 * Downloads procedures for offline use and keeps each one's project directory on disk and its
 * database rows in step. updateOrDownloadProcedure claims the experience URL in a synchronized set
 * and starts a thread that fetches the offline metadata and the procedure config; the detailed
 * _updateOrDownloadProcedure then syncs the database row, cleans the project directory, writes the
 * procedure and experience JSON files, checks free space, and downloads, renames or deletes each
 * asset. Progress and status for each URL are published through LiveData maps whose values are set
 * on the UI thread. The outcome handlers remove the URL from the claimed set so that a later
 * request can start again. Dialog helpers let the user cancel, delete or update a download.
 */
package com.lorlevik.frontline.core.download;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FileUtils;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.MiscUtils;
import com.lorlevik.frontline.core.URLUtils;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.AssetStatus;
import com.lorlevik.frontline.core.database.OfflineProceduresDao.ProcedureStatus;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.HeaderProvider;
import com.lorlevik.frontline.service.NetworkUnavailableException;
import com.lorlevik.frontline.service.ProcedureMetaDataExtractorService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normally one instance per process, created by getInstance, which owns the DAO, the root project
 * directory and the per-URL maps; both thread pools are static and so are shared by every
 * instance.
 */
public class OfflineProceduresHelper {
    /**
     * Name of the subdirectory, under the app's files directory, that holds one subdirectory per
     * offline project, such as project1 or project2.
     */
    private static final String OFFLINE_PROJECTS_DIR = "offlineProcedureProjects";

    private static final FrontlineLogger log = new FrontlineLogger(OfflineProceduresHelper.class);
    /**
     * Carries every network request this class sends through APIService: the procedure config, the
     * offline metadata, conditional HEAD checks and asset GETs.
     */
    private static final ThreadPoolExecutor networkRequestExecutor;

    static {
        // Has a fixed size of four threads and an unbounded queue, so a fifth request waits in the
        // queue instead of being rejected.
        networkRequestExecutor = new ThreadPoolExecutor(4, 4, 500,
                MILLISECONDS, new LinkedBlockingQueue<>(),
                DPUtilities.getNamedThreadFactory(
                "OfflineProceduresHelper.networkRequestExecutor"));

        // Core size equals maximum size here, so without this call the four threads would never
        // time out; with it, idle threads end after 500 ms and an idle pool holds no threads.
        networkRequestExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Every database read and write for procedures, assets, ETags and project numbers goes through
     * this DAO.
     */
    private final OfflineProceduresDao offlineProceduresDao = new OfflineProceduresDao();
    /**
     * Set on the first getInstance call; later calls return it and ignore the context they pass.
     */
    private static OfflineProceduresHelper instance;
    private static final ThreadPoolExecutor generalExecutor;

    static {
        // Five threads with a one-second idle timeout; in this class it only runs _resumeDownload,
        // so resuming never blocks the caller's thread on database reads.
        generalExecutor = new ThreadPoolExecutor(5,5, 1, SECONDS,
                new LinkedBlockingQueue<>(), DPUtilities.getNamedThreadFactory(
                "OfflineProcedureWorker"));

        generalExecutor.allowCoreThreadTimeOut(true);
    }
    /**
     * Experience URLs that currently have a download or delete in progress;
     * checkIfProcedureIsBeingUpdated tests and adds under the set's own monitor, and each outcome
     * handler removes the URL again.
     */
    private final Set<String> downloadingExperience = Collections.synchronizedSet(new HashSet<>());

    /**
     * Percent progress per experience URL; -1 is posted when a download ends for a reason other
     * than network loss and when a procedure is deleted, and means no progress should be shown.
     */
    private final Map<String, MutableLiveData<Integer>> procedureProgressMap = new HashMap<>();
    /**
     * Latest DownloadStatus per experience URL; the download code also reads it back to tell a
     * resumed download (DOWNLOAD_STARTED or NETWORK_ERROR) from a fresh one.
     */
    private final Map<String, MutableLiveData<DownloadStatus>> procedureProgressStatusMap = new HashMap<>();
    /**
     * Canonical root for all project directories; getFileInsideDirectory compares canonical paths
     * against directories beneath it.
     */
    private final File offlineProjectsDir;

    // Used to cancel pending procedure downloads.
    private final Map<String, Cancellable> cancellableProcedureMap = new HashMap<>();

    /**
     * Caps the HEAD request threads in isInsufficientStorage: a list of 40 assets gets 16 threads,
     * a list of 3 gets 3.
     */
    private static final int storageCheckMaxConcurrency = 16;

    /**
     * If the container directory cannot be created, the failure is only logged; later mkdirs or
     * write calls then fail and are reported as storage errors by the download code.
     */
    protected OfflineProceduresHelper(final Context context, final String offlineProjectDirectoryName) {
        final File offlineProjectsContainerDirectory = new File(context.getFilesDir(),
                offlineProjectDirectoryName);

        if (!offlineProjectsContainerDirectory.exists() &&
                !offlineProjectsContainerDirectory.mkdirs()) {

            log.e("Failed to create offline projects directory");
        }

        // Stored in canonical form so that the prefix checks in getFileInsideDirectory compare
        // paths of the same form.
        this.offlineProjectsDir = FrontlineUtils.getCanonicalFile(offlineProjectsContainerDirectory);

        log.log(DEBUG, "Offline projects directory: %s", offlineProjectsDir);
    }

    /**
     * Builds the instance on the first call with the default directory name; the protected
     * constructor lets a subclass use another directory name.
     */
    public static OfflineProceduresHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new OfflineProceduresHelper(context, OFFLINE_PROJECTS_DIR);
        }
        return instance;
    }

    /**
     * Free bytes for this app = available blocks × block size; for example 1,000 free blocks of
     * 4,096 bytes give 4,096,000 bytes.
     */
    private long getAvailableSpaceOnDisk(File directory) {
        StatFs statFs = new StatFs(directory.getPath());

        return statFs.getAvailableBlocksLong() *
                statFs.getBlockSizeLong();
    }

    /**
     * Gets an asset's size from a HEAD request without downloading the body, using 5-second
     * connect and read timeouts and the shared header provider; the cancellation token lets
     * isInsufficientStorage abandon requests still in flight.
     */
    private long getContentLength(final String url, final CancellationToken cancellationToken)
            throws IOException, InterruptedException, ExecutionException {

        final URLConnection conn = DPUtilities.openConnection(
                url,
                HeaderProvider.getInstance(),
                cancellationToken,
                (connection, token) -> {
                    // Only HTTP connections can be switched to HEAD; any other URLConnection keeps
                    // its default request.
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).setRequestMethod("HEAD");
                    }

                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                });

        // The response status is checked before the length header is read, so a failed response
        // surfaces as an exception from this method instead of as a size.
        DPUtilities.throwOnNonSuccessResponse(conn);

        return DPUtilities.getContentLength(conn);
    }

    /**
     * Runs on the download thread and does the actual work for one procedure. resultStatus starts
     * as SUCCESS; a single asset that fails sets OTHER_EXCEPTION but the loop carries on with the
     * other assets, while a thrown exception stops the loop and is mapped to a status by the catch
     * clauses. The early returns call updateProcedureStatusAndReleaseLock themselves; every other
     * path reaches the call at the end, so the URL is always released from downloadingExperience.
     */
    private void _updateOrDownloadProcedure(
            final String currentUserId,
            final URL experienceUrl,
            final String title,
            final String description,
            final URL thumbnailUrl,
            final String orgId,
            final String experienceJsonUrlString,
            final String eTag,
            final long procedureLastModified,
            final OfflineProcedureMetadata offlineProcedureMetadata,
            final String resourceId) {

        final String experienceUrlString = experienceUrl.toString();

        // Stays null if a failure occurs before a directory is chosen; the release call then
        // passes null to the DAO.
        String projectDirectoryName = null;
        DownloadStatus resultStatus = DownloadStatus.SUCCESS;

        try {
            String thumbnailFileName = null;
            // A local thumbnail file name is recorded only when the server supplied a thumbnail
            // URL; otherwise null is stored in the row.
            if (thumbnailUrl != null) {
                thumbnailFileName = ProcedureItemBuilder.getLocalThumbnailFileName();
            }

            log.log(VERBOSE, "OfflineProcedure: Downloading procedure | ExperienceUrl %s, " +
                    "Title %s, Description %s, Thumbnail %s, experienceJsonUrl %s ",
                    experienceUrlString, title, description, thumbnailFileName,
                    experienceJsonUrlString);

            // getOfflineProcedure prefers an entry that is not yet downloaded, so an interrupted
            // download resumes in its own directory; when the only entry is a downloaded one, the
            // update reuses that entry's directory.
            ProcedureExperienceItem existingOfflineProcedure =
                    getOfflineProcedure(experienceUrlString);

            if (existingOfflineProcedure != null) {
                projectDirectoryName = existingOfflineProcedure.getLocalDirectoryName();

                if (existingOfflineProcedure.getProcedureStatus() ==
                        ProcedureStatus.DOWNLOADED) {

                    log.log(VERBOSE, "OfflineProcedure: Got downloaded procedure needing an update at %s ",
                            projectDirectoryName);
                } else {
                    log.log(VERBOSE, "OfflineProcedure: Got existing in progress procedure at %s ",
                            projectDirectoryName);
                }
            }

            // A new procedure gets the next numbered directory, for example project7 when the DAO
            // counter moves from 6 to 7.
            if (projectDirectoryName == null) {
                projectDirectoryName = getNextOfflineProjectDirName();

                log.log(VERBOSE, "OfflineProcedure: creating new procedure at %s ",
                        projectDirectoryName);
            }

            // Deletes partial asset files and any file not recorded as a downloaded asset before
            // the new download begins, so that stale data from an earlier attempt is never counted
            // as finished.
            File projectDir = new File(getOfflineProjectsDir(), projectDirectoryName);

            // Remove leftovers of an earlier, incomplete download from the project directory.
            cleanUpProcedure(experienceUrlString, projectDir, projectDirectoryName);

            // Writes or refreshes the procedure row and its asset rows from the asset mapping; the
            // last argument tells the DAO whether a row already existed. Total memory is stored as
            // 0 here.
            final boolean procedureSynced = offlineProceduresDao
                    .syncProcedure(
                            new ProcedureItemBuilder()
                                    .setExperienceUrl(experienceUrlString)
                                    .setTitle(title)
                                    .setResourceId(resourceId)
                                    .setDescription(description)
                                    .setJsonUrl(experienceJsonUrlString)
                                    .setThumbnailUrl(thumbnailFileName)
                                    .setDirectoryName(projectDirectoryName)
                                    .setTotalMemory(0L)
                                    .setStepCount(
                                            offlineProcedureMetadata.stepCount)
                                    .build(),
                            orgId,
                            offlineProcedureMetadata.assetMapping,
                            existingOfflineProcedure != null
                    );

            // If the sync fails, nothing has been written to disk yet, so the lock is released
            // with OTHER_EXCEPTION and no ETag or last-modified value.
            if (!procedureSynced) {
                log.log(VERBOSE, "OfflineProcedure: Got error in project sync");

                updateProcedureStatusAndReleaseLock(
                        currentUserId,
                        experienceUrlString,
                        DownloadStatus.OTHER_EXCEPTION,
                        null,
                        null,
                        projectDirectoryName
                );

                return;
            }

            // Marks the application-wide downloads cache flag as dirty once the database row has
            // changed.
            FrontlineApplication.isDownloadsCacheDirty = true;

            // A status of DOWNLOAD_STARTED or NETWORK_ERROR means this run resumes an earlier
            // attempt: the start analytics event is skipped and the last posted percentage is
            // kept, falling back to 0 if none was posted; any other status is a fresh start at 0
            // percent.
            final DownloadStatus currentStatus =
                    getDownloadStatusProgress(experienceUrlString).getValue();

            if (currentStatus != DownloadStatus.NETWORK_ERROR &&
                    currentStatus != DownloadStatus.DOWNLOAD_STARTED) {

                AnalyticsService.getInstance()
                        .sendStartDownloadingProcedureEvent(experienceUrlString, true,
                                resourceId);

                setDownloadProgress(0, experienceUrlString);
            }
            else {
                final Integer currentProgress = getDownloadProgress(experienceUrlString).getValue();

                setDownloadProgress(currentProgress != null ? currentProgress : 0,
                        experienceUrlString);
            }

            // Posted after the progress value so observers see the start status with a progress
            // value already set.
            setDownloadStatus(DownloadStatus.DOWNLOAD_STARTED, experienceUrlString);

            // A failed mkdirs shows the insufficient-storage message and throws
            // StorageWriteException, which the catch below turns into STORAGE_WRITE_EXCEPTION.
            if (!projectDir.exists() && !projectDir.mkdirs()) {
                log.log(ERROR, "OfflineProcedure: Error in creating project directory %s",
                        projectDir);

                FrontlineActivity activity = FrontlineApplication.getCurrentActivity();

                // The wording depends on whether a downloaded copy already exists: update wording
                // if so, download wording otherwise.
                FrontlineUtils.showError(activity, null,
                        getInstance(activity)
                                .isProcedureAlreadyDownloaded(experienceUrlString) ?
                                R.string.insufficient_storage_space_to_update_this_procedure :
                                R.string.insufficient_storage_space_to_download_this_procedure
                );

                throw new StorageWriteException(projectDir,
                        new IOException("Failed to create directory " + projectDir));
            }

            // Set the last modified date right away.
            saveFileToLocalStorage(
                    offlineProcedureMetadata.updatedProcedureConfigJSON,
                    ProcedureItemBuilder.getProcedureFileName(),
                    projectDir,
                    offlineProcedureMetadata.getLastModifiedDate());

            // The experience JSON names the procedure file, the thumbnail, the title and the
            // resource id; see getExperienceJSON for its layout.
            saveFileToLocalStorage(
                    getExperienceJSON(
                            ProcedureItemBuilder.getProcedureFileName(),
                            offlineProcedureMetadata.thumbnail,
                            title,
                            resourceId),

                    ProcedureItemBuilder.getJSONFileName(),
                    projectDir,
                    offlineProcedureMetadata.getLastModifiedDate());

            // Counts assets already in place, so the percentage reflects earlier work on a resumed
            // download.
            int progress = 0;

            projectDir = FrontlineUtils.getCanonicalFile(projectDir);

            // Read after cleanUpProcedure and syncProcedure, so it holds the rows left by cleanup
            // together with whatever the sync wrote.
            final List<ProcedureAsset> procedureAssets =
                    offlineProceduresDao.getProcedureAssets(
                            experienceUrlString,
                            projectDirectoryName
                    );

            // The percentage denominator is the number of entries in the asset mapping; when the
            // mapping is empty, the storage check and the initial percentage are skipped.
            final int procedureAssetsCount = offlineProcedureMetadata.assetMapping.size();

            if (procedureAssetsCount > 0) {
                // Only assets in DOWNLOADING state are sized; if their combined size exceeds free
                // space, the download stops before any asset is fetched and the row is marked
                // ERROR through the release call with INSUFFICIENT_MEMORY.
                if (isInsufficientStorage(experienceUrl, projectDir, procedureAssets)) {
                    FrontlineActivity activity = FrontlineApplication.getCurrentActivity();

                    FrontlineUtils.showError(activity, null,
                            getInstance(activity)
                                    .isProcedureAlreadyDownloaded(
                                            experienceUrlString) ?
                                    R.string.insufficient_storage_space_to_update_this_procedure :
                                    R.string.insufficient_storage_space_to_download_this_procedure
                    );

                    log.log(ERROR, "OfflineProcedure: Insufficient storage on device while " +
                                    "downloading procedure: %s",
                            experienceUrl);

                    updateProcedureStatusAndReleaseLock(
                            currentUserId,
                            experienceUrlString,
                            DownloadStatus.INSUFFICIENT_MEMORY,
                            null,
                            null,
                            projectDirectoryName
                    );

                    return;
                }

                // UPDATED assets already exist locally and only need renaming, so they count as
                // done; for example 3 UPDATED assets out of 10 in the mapping give 30 percent.
                progress = (int)procedureAssets.stream()
                        .filter(asset -> asset.getAssetStatus() == AssetStatus.UPDATED)
                        .count();

                setDownloadProgress(
                        (progress * 100) / procedureAssetsCount,
                        experienceUrlString
                );
            }

            // A thumbnail that fails to download is only logged and does not change resultStatus.
            if (thumbnailUrl != null) {
                if (downloadFile(
                        thumbnailUrl.toString(),
                        ProcedureItemBuilder.getLocalThumbnailFileName(),
                        projectDir
                )) {

                    log.log(VERBOSE, "OfflineProcedure: Downloaded thumbnail asset %s",
                            thumbnailUrl.toString());

                    // THUMBNAIL_DOWNLOADED is posted and then replaced by DOWNLOAD_STARTED, so
                    // observers get a thumbnail event while the status stays as started.
                    setDownloadStatus(DownloadStatus.THUMBNAIL_DOWNLOADED,
                            experienceUrlString);

                    setDownloadStatus(DownloadStatus.DOWNLOAD_STARTED,
                            experienceUrlString);
                }
                else {
                    log.log(ERROR,
                            "OfflineProcedure: Unable to download thumbnail asset %s",
                            thumbnailUrl.toString());
                }
            }

            // Iterate through the procedure assets stored for this project.
            for (final ProcedureAsset asset : procedureAssets) {
                // Logs the list size again on each pass through the loop.
                log.log(VERBOSE, "OfflineProcedure: Got procedure assets %d",
                        procedureAssets.size());

                // REMOVED assets are no longer in the procedure: the file is deleted only if its
                // path resolves inside the project directory, and the row is deleted in either
                // case.
                if (asset.getAssetStatus().equals(AssetStatus.REMOVED)) {
                    // Remove assets which are no longer part of the procedure
                    log.log(VERBOSE, "OfflineProcedure: Deleting asset %s", asset.getLocalFilePath());

                    final File removedAssetFile =
                            getFileInsideDirectory(projectDir, asset.getLocalFilePath());

                    if (removedAssetFile != null) {
                        FileUtils.deleteFiles(
                                log,
                                new File[]{removedAssetFile}
                        );
                    }

                    offlineProceduresDao.deleteProcedureAsset(
                            asset.getLocalFilePath(),
                            experienceUrlString,
                            projectDirectoryName);

                    log.log(VERBOSE, "OfflineProcedure: Deleted asset %s",
                            asset.getLocalFilePath());
                }
                else if (asset.getAssetStatus().equals(AssetStatus.UPDATED)) {
                    // Rename the already present asset to its new name
                    final String newFileName = offlineProcedureMetadata.assetMapping
                            .get(asset.getRemoteUrl());
                    // UPDATED assets keep their content but take the new local name that the
                    // mapping gives for their remote URL; a URL missing from the mapping leaves
                    // newFileName null, which fails the step below.
                    final String oldFileName = asset.getLocalFilePath();

                    log.log(VERBOSE, "OfflineProcedure: Updating asset name from %s to %s",
                            oldFileName, newFileName);

                    // Both paths must resolve inside the project directory; a null from
                    // getFileInsideDirectory leads to the failure branch without touching the
                    // disk.
                    final File assetFile = getFileInsideDirectory(projectDir, oldFileName);
                    final File newAssetFile = newFileName != null ?
                            getFileInsideDirectory(projectDir, newFileName) : null;

                    // If either path is null or renameTo fails, the old file stays where it was,
                    // resultStatus becomes OTHER_EXCEPTION and the loop moves on to the next
                    // asset.
                    if (assetFile != null && newAssetFile != null &&
                            assetFile.renameTo(newAssetFile)) {
                        asset.setAssetStatus(AssetStatus.DOWNLOADED);
                        asset.setLocalFilePath(newFileName);

                        // The row keyed by the old path is deleted before the asset is saved under
                        // its new path.
                        offlineProceduresDao.deleteProcedureAsset(
                                oldFileName,
                                experienceUrlString,
                                projectDirectoryName
                        );

                        offlineProceduresDao.updateProcedureAsset(asset,
                                experienceUrlString, orgId, false,
                                projectDirectoryName);

                        log.log(VERBOSE, "OfflineProcedure: Updated asset %s to %s",
                                asset.getRemoteUrl(), newFileName);
                    }
                    else {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(VERBOSE, "OfflineProcedure: Failed to update asset %s to %s",
                                asset.getRemoteUrl(),
                                newFileName);
                    }
                }
                else if (asset.getAssetStatus().equals(AssetStatus.DOWNLOADING)) {
                    // DOWNLOADING assets are fetched; the stored remote URL is resolved against
                    // the experience URL, so a relative path such as assets/x.png replaces the
                    // last path segment of the experience URL.
                    URL assetUrl = null;

                    try {
                        log.log(VERBOSE, "OfflineProcedure: Downloading asset %s",
                                asset.getRemoteUrl());

                        assetUrl = new URL(experienceUrl,
                                asset.getRemoteUrl());
                    }
                    catch (MalformedURLException e) {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(ERROR, e, "OfflineProcedure: Failed to resolve asset URL string " +
                                        "from %s, %s",
                                experienceUrlString,
                                asset.getRemoteUrl());
                    }

                    // A false result, or a URL that could not be resolved, marks only this asset
                    // as failed; InterruptedException and StorageWriteException thrown by
                    // downloadFile leave the loop and reach the catch clauses.
                    if (assetUrl != null && downloadFile(
                            assetUrl.toString(),
                            asset.getLocalFilePath(),
                            projectDir)) {

                        log.log(VERBOSE, "OfflineProcedure: Downloaded asset %s",
                                asset.getRemoteUrl());

                        // Mark downloading as success
                        asset.setAssetStatus(AssetStatus.DOWNLOADED);
                        // The row is saved as DOWNLOADED straight after the file is complete, so
                        // cleanUpProcedure on a later run keeps this file.
                        offlineProceduresDao.updateProcedureAsset(asset,
                                experienceUrl.toString(), orgId, true,
                                projectDirectoryName);

                        // For example, with 8 entries in the mapping, 2 UPDATED and this the first
                        // download, progress becomes 3 and the posted value is 300 / 8 = 37
                        // percent.
                        progress++;

                        setDownloadProgress((progress * 100) / procedureAssetsCount,
                                experienceUrlString);
                    }
                    else {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(VERBOSE, "OfflineProcedure: Unable to " +
                                "downloaded asset %s", asset.getRemoteUrl());
                        // The row is marked ERROR, so cleanUpProcedure on the next attempt deletes
                        // the partial file and the row, and the sync can then add the asset again.
                        asset.setAssetStatus(AssetStatus.ERROR);
                        offlineProceduresDao.updateProcedureAsset(asset,
                                experienceUrl.toString(), orgId, true,
                                projectDirectoryName);
                    }
                }
            }
        }
        catch (final InterruptedIOException |
                InterruptedException e) {

            // An interrupt while the network is up is taken as a user cancel; with the network
            // down it becomes NETWORK_ERROR, which is stored as NETWORK_UNAVAILABLE and keeps the
            // progress value, so _resumeDownload can restart it later.
            if (FrontlineUtils.isNetworkAvailable()) {
                resultStatus = DownloadStatus.CANCELLED;
            }
            else {
                resultStatus = DownloadStatus.NETWORK_ERROR;
            }

            log.log(ERROR, e, "OfflineProcedure: Thread Interrupted while downloading procedure: %s",
                    experienceUrl);
        }
        catch (final StorageWriteException e) {
            // This clause must stay above the IOException clause because StorageWriteException
            // extends IOException.
            FrontlineActivity activity = FrontlineApplication.getCurrentActivity();

            FrontlineUtils.showError(activity, null,
                    getInstance(activity)
                            .isProcedureAlreadyDownloaded(experienceUrlString) ?
                            R.string.insufficient_storage_space_to_update_this_procedure :
                            R.string.insufficient_storage_space_to_download_this_procedure
            );

            resultStatus = DownloadStatus.STORAGE_WRITE_EXCEPTION;
            log.log(ERROR, e, "OfflineProcedure: Storage exception while downloading procedure: %s",
                    experienceUrl);
        }
        catch (final IOException e) {
            // Other I/O failures, such as the JSON file writes, end as OTHER_EXCEPTION.
            resultStatus = DownloadStatus.OTHER_EXCEPTION;
            log.log(ERROR, e, "OfflineProcedure: Unable to write data to disk while downloading procedure: %s",
                    experienceUrl);
        }
        catch (final Throwable t) {
            // Any other Throwable is passed to FrontlineUtils.interruptThreadIfAppropriate before
            // being reported as OTHER_EXCEPTION.
            FrontlineUtils.interruptThreadIfAppropriate(t);

            resultStatus = DownloadStatus.OTHER_EXCEPTION;
            log.log(ERROR, t, "OfflineProcedure: Unknown error while downloading procedure: %s",
                    experienceUrl);
        }

        // Stores the final status, ETag and last-modified value and releases the URL; on success
        // the row becomes DOWNLOADED.
        updateProcedureStatusAndReleaseLock(
                currentUserId,
                experienceUrlString,
                resultStatus,
                eTag,
                procedureLastModified,
                projectDirectoryName
        );
    }

    /**
     * Sends concurrent HEAD requests for every DOWNLOADING asset and adds up their sizes. The
     * answer completes true as soon as the running total exceeds free space, and false once every
     * request has finished without reaching it, including when some requests failed. The calling
     * download thread blocks on the answer; afterwards the finally block cancels any requests
     * still pending and stops the private pool.
     */
    private boolean isInsufficientStorage(
            final URL experienceUrl,
            final File projectDir,
            final List<ProcedureAsset> updatedProcedureAssetList) throws ExecutionException, InterruptedException {

        log.log(VERBOSE, "Checking for sufficient storage for %s", experienceUrl);

        // This will be marked as complete when the check is complete. If it completes
        // with true, then the download can be stopped before it really fails due to
        // a space issue.
        final DPCompletableFuture<Boolean> future = new DPCompletableFuture<>();

        final AtomicLong totalAssetMemoryRequired = new AtomicLong(0L);
        final AtomicBoolean hadCancellation = new AtomicBoolean(false);
        final CancellationToken cancellationToken = CancellationToken.newToken();

        // Sized from the whole list, including assets that will not be sized, and capped at
        // storageCheckMaxConcurrency.
        final int threadCount = Math.min(updatedProcedureAssetList.size(), storageCheckMaxConcurrency);

        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threadCount,
                threadCount,
                50, MILLISECONDS,
                new LinkedBlockingQueue<>(),
                DPUtilities.getNamedThreadFactory("OfflineProceduresHelper.procedureSizeCheckExecutor"));

        // Lets the private pool's threads end shortly after going idle, on top of the shutdownNow
        // in the finally block.
        executor.allowCoreThreadTimeOut(true);

        // Free space is read once, before any request starts, and every asset size is compared
        // against this snapshot.
        final long availableSpaceBytes = getAvailableSpaceOnDisk(projectDir);

        final List<DPCompletableFuture<Long>> requestTimes = updatedProcedureAssetList.stream()
                .filter(asset -> asset.getAssetStatus() == AssetStatus.DOWNLOADING)
                .map(asset ->
                        DPCompletableFuture.supplyAsync(
                                DPUtilities.asSupplier(() -> {
                                    // Tasks still waiting in the queue after the answer is known
                                    // see the cancelled token and stop before opening a
                                    // connection.
                                    CancellationToken.throwIfCancelled(cancellationToken);

                                    final URL url = new URL(experienceUrl, asset.getRemoteUrl());

                                    final long startTime = System.nanoTime();

                                    final long assetContentLength = getContentLength(
                                            url.toString(),
                                            cancellationToken);

                                    final long elapsedTime = System.nanoTime() - startTime;

                                    // Sizes of zero or less are not added, so an asset with no
                                    // reported length never triggers the stop. For example, with
                                    // 100 MB free, assets of 60 MB and 50 MB bring the atomic
                                    // total to 110 MB and complete the answer with true, whichever
                                    // finishes first.
                                    if (assetContentLength > 0L &&
                                            totalAssetMemoryRequired.addAndGet(assetContentLength) >
                                                    availableSpaceBytes) {

                                        // complete is first-wins: once true is set, the false from
                                        // the allOf handler has no effect.
                                        future.complete(true);
                                    }

                                    return elapsedTime;
                                }),
                                executor)
                                .whenComplete((ignored, throwable) -> {
                                    // Remembers that at least one request ended because of
                                    // cancellation; only the log message below uses this.
                                    if (DPUtilities.isCausedByCancellation(throwable)) {
                                        hadCancellation.set(true);
                                    }
                                }))
                .collect(Collectors.toList());

        // Runs after every request has finished, normally or exceptionally; a false from
        // complete(false) means true was already set by an oversized total.
        DPCompletableFuture.allOf(requestTimes.toArray(new DPCompletableFuture[0]))
                .whenComplete((ignored, throwable) -> {
                    if (!future.complete(false)) {
                        log.log(DEBUG, "isInsufficientStorage: not enough storage for %s; " +
                                        "returning true",
                                experienceUrl);
                    }
                    else if (throwable == null) {
                        log.log(DEBUG, "isInsufficientStorage: returning false for %s; " +
                                        "storage required: %s, storage available: %s",
                                experienceUrl,
                                totalAssetMemoryRequired,
                                availableSpaceBytes);
                    }
                    else if (hadCancellation.get()) {
                        log.log(DEBUG, "isInsufficientStorage: check for %s cancelled",
                                experienceUrl);
                    }
                    else {
                        // Counts the failed requests for the log; the storage answer is still
                        // false, so a failed HEAD request does not block the download.
                        final long failedCount = requestTimes.stream()
                                .filter(DPCompletableFuture::isCompletedExceptionally)
                                .count();

                        log.log(DEBUG, "isInsufficientStorage: received error for %s of " +
                                        "%s content length request, but returning false for %s",
                                experienceUrl,
                                failedCount,
                                requestTimes.size());
                    }

                    // just log time spent.
                    final long averageTime = requestTimes.stream()
                            .filter(request ->
                                    request.isDone() && !request.isCompletedExceptionally())
                            .map(request -> DPUtilities.asSupplier(() -> request.get()).get())
                            .reduce(0L, Long::sum) / requestTimes.size();

                    // The sum of successful request times is divided by all requests, failed ones
                    // included; for example, successes of 40 ms and 60 ms among four requests log
                    // 25 ms.
                    log.log(VERBOSE, "isInsufficientStorage: %s assets; average request time: %s ms",
                            requestTimes.size(),
                            TimeUnit.NANOSECONDS.toMillis(averageTime));
                });

        try {
            // ExecutionException and InterruptedException from this wait propagate to
            // _updateOrDownloadProcedure, where an interrupt is mapped to CANCELLED or
            // NETWORK_ERROR.
            return future.get();
        }
        finally {
            // Runs whatever the answer was, so that no HEAD request keeps running after the
            // decision is made.
            cancellationToken.cancel();
            executor.shutdownNow();
        }
    }

    /**
     * Creates the LiveData on the calling thread if it is missing, then sets the value through
     * runOnUiThreadIfNotDestroyed on the current activity, or on the player activity from
     * FrontlineApplication when there is no current activity, because LiveData.setValue must run
     * on the main thread. -1 means no progress should be shown.
     */
    public void setDownloadProgress(final int downloadPercentage,
                                    final String procedureUrl) {

        procedureProgressMap.computeIfAbsent(procedureUrl, url -> new MediatorLiveData<>());

        Activity activity = FrontlineApplication.getCurrentActivity();

        if (activity == null &&
                FrontlineApplication.getDaltonPlayerActivity() != null) {

            activity = FrontlineApplication.getDaltonPlayerActivity();
        }

        FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () ->
                procedureProgressMap.get(procedureUrl).setValue(downloadPercentage));
    }

    /**
     * Works like setDownloadProgress but for the status map, with the same choice of activity and
     * the same UI-thread hop.
     */
    public void setDownloadStatus(
            final DownloadStatus downloadStatus,
            final String procedureUrl)
    {
        procedureProgressStatusMap.computeIfAbsent(procedureUrl, url -> new MediatorLiveData<>());

        Activity activity = FrontlineApplication.getCurrentActivity();

        if (activity == null &&
                FrontlineApplication.getDaltonPlayerActivity() != null) {

            activity = FrontlineApplication.getDaltonPlayerActivity();
        }

        FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () ->
                procedureProgressStatusMap.get(procedureUrl).setValue(downloadStatus));
    }

    /**
     * Maps the run's DownloadStatus to a stored ProcedureStatus: SUCCESS becomes DOWNLOADED,
     * NETWORK_ERROR becomes NETWORK_UNAVAILABLE and anything else becomes ERROR; the ETag and
     * last-modified value are passed along in every case. A failure in the analytics or database
     * calls posts OTHER_EXCEPTION instead, but the URL is still released.
     */
    private void updateProcedureStatusAndReleaseLock(
            final String currentUserId,
            final String procedureUrlString,
            final DownloadStatus downloadStatus,
            final String eTag,
            final Long procedureLastModified,
            final String projectDirectoryName)
    {
        // Stays null if an exception occurs before it is assigned; null differs from
        // NETWORK_UNAVAILABLE, so progress is still reset below.
        ProcedureStatus newStatus = null;

        try {
            log.log(VERBOSE, "OfflineProcedure: Download of procedure %s " +
                            "for procedure with url: %s",
                    downloadStatus == DownloadStatus.SUCCESS ? " Succeeded " : " Failed ",
                    procedureUrlString);

            if (downloadStatus == DownloadStatus.SUCCESS) {
                AnalyticsService.getInstance()
                        .sendStopDownloadingProcedureEvent(procedureUrlString, true);
                newStatus = ProcedureStatus.DOWNLOADED;
                offlineProceduresDao.updateProcedureStatusAndETag(
                        currentUserId,
                        procedureUrlString,
                        newStatus,
                        eTag,
                        procedureLastModified,
                        projectDirectoryName
                );
            }
            else {
                AnalyticsService.getInstance()
                        .sendStopDownloadingProcedureEvent(procedureUrlString, false);

                newStatus = DownloadStatus.NETWORK_ERROR == downloadStatus ?
                        ProcedureStatus.NETWORK_UNAVAILABLE : ProcedureStatus.ERROR;

                offlineProceduresDao.updateProcedureStatusAndETag(
                        currentUserId,
                        procedureUrlString,
                        newStatus,
                        eTag,
                        procedureLastModified,
                        projectDirectoryName
                );
            }

            setDownloadStatus(downloadStatus, procedureUrlString);
        }
        catch (Exception e) {
            log.log(ERROR, e, "OfflineProcedure: Unable to update procedure status for " +
                            "procedure url: %s",
                    procedureUrlString);

            setDownloadStatus(DownloadStatus.OTHER_EXCEPTION,
                    procedureUrlString);
        }

        // Sits outside the try block so the URL is released even when the database update throws.
        downloadingExperience.remove(procedureUrlString);

        // After a network loss the last percentage stays visible, so a resumed download continues
        // from it instead of from an empty bar.
        if (newStatus != ProcedureStatus.NETWORK_UNAVAILABLE) {
            setDownloadProgress(-1, procedureUrlString);
        }
    }

    /**
     * Passes a null project directory, leaving the DAO to decide which rows a null directory
     * selects.
     */
    public void updateInProgressProcedureStatus(
            final String userId,
            final String procedureUrl,
            final ProcedureStatus status)
    {
        updateProcedureStatus(userId, procedureUrl, status, null);
    }

    public void updateProcedureStatus(final String userId,
                                      final String procedureUrl,
                                      final ProcedureStatus status,
                                      final String projectDirectory) {

        // A null userId falls back to the logged-in user.
        String targetUserId = userId != null ? userId : UserInfoService.getInstance().getLoggedInUserId();

        offlineProceduresDao.updateProcedureStatusAndETag(
                targetUserId,
                procedureUrl,
                status,
                null,
                null,
                projectDirectory
        );
    }

    /**
     * Makes a project directory match the downloaded asset rows before a new attempt. First, every
     * asset row not in DOWNLOADED state has its file (if it resolves inside the directory) and its
     * row deleted. Then every top-level entry in the directory whose name is not the local path of
     * a kept asset is deleted, which includes the procedure and experience JSON files and the
     * thumbnail; the download writes those again straight afterwards.
     */
    private void cleanUpProcedure(final String experienceUrlString,
                                  final File offlineProcedureDir,
                                  final String directoryName) {

        final List<ProcedureAsset> procedureAssets =
                offlineProceduresDao.getProcedureAssets(experienceUrlString, directoryName);

        final Set<String> assetFileNames = new HashSet<>();

        // Remove procedure assets which were not completely downloaded.
        for (final ProcedureAsset asset : procedureAssets) {
            if (asset.getAssetStatus() != AssetStatus.DOWNLOADED) {
                log.log(VERBOSE,
                        "OfflineProcedure: Got procedure assets which was not completely " +
                                "downloaded %s, %s",
                        asset.getLocalFilePath(),
                        asset.getRemoteUrl());

                final File incompleteAssetFile =
                        getFileInsideDirectory(offlineProcedureDir, asset.getLocalFilePath());

                if (incompleteAssetFile != null) {
                    FileUtils.deleteFiles(
                            log,
                            new File[]{incompleteAssetFile}
                    );
                }

                offlineProceduresDao.deleteProcedureAsset(
                        asset.getLocalFilePath(),
                        experienceUrlString,
                        directoryName);

                log.log(VERBOSE, "OfflineProcedure: Deleted asset %s",
                        asset.getLocalFilePath());
            }
            else {
                assetFileNames.add(asset.getLocalFilePath());
            }
        }

        // Now remove files which were not downloaded as part of this procedure.
        if (offlineProcedureDir.exists()) {
            // listFiles returns null when the path is not a readable directory; the sweep is then
            // skipped.
            File[] filesToBeDeleted = offlineProcedureDir.listFiles();

            if (filesToBeDeleted != null) {
                for (File file : filesToBeDeleted) {
                    if (!assetFileNames.contains(file.getName())) {
                        FileUtils.deleteFiles(log, new File[]{file});
                    }
                }
            }
        }
    }

    /**
     * Removes every matching entry, downloaded or not.
     */
    public boolean deleteOfflineExperience(final String experienceUrl,
                                           final String projectDirectoryName) {
        return deleteOfflineExperience(experienceUrl, projectDirectoryName, false);
    }

    /**
     * Removes only entries that are not DOWNLOADED, so cancelling an update leaves the earlier
     * downloaded copy in place.
     */
    public boolean cancelOfflineExperience(
            String experienceUrl,
            String projectDirectoryName)
    {
        return deleteOfflineExperience(experienceUrl, projectDirectoryName, true);
    }

    /**
     * Returns false without changing anything if the URL is already claimed by a download or
     * delete; otherwise it claims the URL, resets progress to -1, deletes the matching directories
     * and rows, and releases the URL. A null projectDirectoryName matches every entry for the URL.
     */
    public boolean deleteOfflineExperience(
            final String experienceUrl,
            final String projectDirectoryName,
            final boolean downloadingExperienceOnly) {

        if (checkIfProcedureIsBeingUpdated(experienceUrl)) {
            return false;
        }

        setDownloadProgress(-1, experienceUrl);

        final List<ProcedureExperienceItem> offlineProcedures =
                offlineProceduresDao.getOfflineProcedures(experienceUrl);

        // An empty result means there is nothing to delete, so the claim is released and the call
        // still counts as successful.
        if (offlineProcedures != null && offlineProcedures.size() == 0) {
            log.log(WARN, "OfflineProcedure: No such procedure found in database for url: %s",
                    experienceUrl);
            downloadingExperience.remove(experienceUrl);
            return true;
        }

        for (final ProcedureExperienceItem offlineProcedure : offlineProcedures) {
            final String directoryName = offlineProcedure.getLocalDirectoryName();

            // For example, cancelling with a null directory where project3 is DOWNLOADED and
            // project5 is DOWNLOADING deletes only project5 and its row.
            if ((projectDirectoryName == null ||
                    Objects.equals(directoryName, projectDirectoryName)) &&
                    !(downloadingExperienceOnly &&
                            offlineProcedure.getProcedureStatus() == ProcedureStatus.DOWNLOADED)) {

                final File projectDirectory = new File(getOfflineProjectsDir(),
                        directoryName);

                //delete project directory
                FileUtils.deleteFiles(log, new File[]{projectDirectory});

                log.log(VERBOSE, "OfflineProcedure: Deleting procedure directory at %s",
                        projectDirectory);

                //delete the offline procedure entry for this directory
                offlineProceduresDao.deleteProcedure(offlineProcedure.getJsonUrl(),
                        directoryName);
            }
        }

        downloadingExperience.remove(experienceUrl);

        return true;
    }

    public ProcedureExperienceItem getOfflineProcedure(String experienceUrl) {
        // With several entries, the first one is returned unless it is
        // already downloaded; then the second one is returned.
        List<ProcedureExperienceItem> offlineProcedures =
                offlineProceduresDao.getOfflineProcedures(experienceUrl);

        // Returns null when there is no entry for the URL.
        if (offlineProcedures.size() == 1) {
            return offlineProcedures.get(0);
        }
        else if (offlineProcedures.size() > 0) {
            if (offlineProcedures.get(0).getProcedureStatus() != ProcedureStatus.DOWNLOADED) {
                return offlineProcedures.get(0);
            }
            else {
                return offlineProcedures.get(1);
            }
        }

        return null;
    }

    /**
     * True if any entry for the URL is DOWNLOADED; callers use it to choose update wording over
     * download wording in messages.
     */
    public boolean isProcedureAlreadyDownloaded(String experienceUrl) {
        boolean result = false;
        List<ProcedureExperienceItem> offlineProcedures =
                offlineProceduresDao.getOfflineProcedures(experienceUrl);

        for (ProcedureExperienceItem procedure : offlineProcedures) {
            if (procedure.getProcedureStatus() == ProcedureStatus.DOWNLOADED) {
                result = true;
                break;
            }
        }

        return result;
    }

    /*
    * Creates a file, writes the string data, closes the file
    * and sets the last modified date
    */
    private void saveFileToLocalStorage(
            final String stringData,
            final String fileName,
            final File directory,
            final Long lastModifiedDate) throws IOException {

        // The file is overwritten, not appended to, since FileWriter opens it fresh; the text is
        // encoded with the platform default charset.
        final File file = FrontlineUtils.getCanonicalFile(new File(directory, fileName));

        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.append(stringData);
            fileWriter.flush();
        }

        // Set only after the writer is closed; writing after this call would replace the timestamp
        // with the current time.
        file.setLastModified(lastModifiedDate);
    }

    /*
     Downloads a file into the project directory, creating it if not present in the local
     file system. Returns false if the download failed.
    */

    private boolean downloadFile(
            final String assetUrlString,
            final String fileName,
            final File projectDir
    ) throws IOException, InterruptedException {

        // Returns false for a path outside the project directory, a connection that could not be
        // opened or a read error while the network is up. It throws InterruptedException when the
        // network is lost or the thread is interrupted, and StorageWriteException when the file
        // cannot be opened or written; the caller maps these to NETWORK_ERROR or CANCELLED, and to
        // STORAGE_WRITE_EXCEPTION.
        try {
            final File assetFile = getFileInsideDirectory(projectDir, fileName);

            if (assetFile == null) {
                log.log(ERROR, "OfflineProcedure: File name %s resolves outside of %s",
                        fileName, projectDir);

                return false;
            }

            // The GET request runs on the shared network pool; this thread only waits for the
            // connection.
            final DPCompletableFuture<URLConnection> connectionFuture = APIService.getInstance()
                    .doGetRequest(
                            assetUrlString,
                            true,
                            null,
                            networkRequestExecutor);

            final URLConnection conn;

            try {
                conn = connectionFuture.get();
            }
            catch (final ExecutionException e) {
                log.log(ERROR, e, "downloadFile: failed to get connection for %s", assetUrlString);

                // A missing network is turned into InterruptedException so the caller stops the
                // whole procedure with NETWORK_ERROR instead of marking just this asset as failed.
                if (DPUtilities.isCausedBy(e, NetworkUnavailableException.class)) {
                    throw new InterruptedException();
                }

                return false;
            }
            catch (final InterruptedException e) {
                // Cancels the pending request so it does not keep running after this thread gives
                // up.
                connectionFuture.cancel(true);
                throw e;
            }

            try (InputStream inputStream = DPUtilities.getInputStream(conn)) {

                // Opening the output file truncates any earlier content; newFileOutputStream wraps
                // an open failure as StorageWriteException.
                try (FileOutputStream outputStream = newFileOutputStream(assetFile)) {
                    int bytesRead;
                    // Copies the stream in 8 KB chunks until read returns -1.
                    byte[] data = new byte[8192];

                    while ((bytesRead = inputStream.read(data)) != -1 ) {
                        try {
                            // Only write failures are wrapped as storage errors; read failures
                            // stay plain IOExceptions and go through the network check below.
                            outputStream.write(data, 0, bytesRead);
                        }
                        catch (IOException e) {
                            // Report write failures as storage errors
                            throw new StorageWriteException(assetFile, e);
                        }
                    }
                }
            }

            return true;
        }
        catch (final InterruptedIOException | InterruptedException e) {
            // This clause sits above the IOException clause because InterruptedIOException extends
            // IOException; rethrowing lets the caller pick CANCELLED or NETWORK_ERROR.
            log.log(ERROR, e, "OfflineProcedure: Interrupted Exception while downloading file from: %s",
                    assetUrlString);
            throw e;
        }
        catch (final StorageWriteException e) {
            log.log(ERROR, e, "OfflineProcedure: Out of space while downloading file from: %s",
                    assetUrlString);
            throw e;
        }
        catch (final IOException e) {
            // Non-timeout interrupted I/O is logged at INFO and everything else at ERROR; either
            // way the network check below decides the outcome.
            if (FrontlineUtils.isNonTimeoutInterruptedIOException(e)) {
                log.log(INFO, e, "OfflineProcedure: IOException non-timeout while downloading file from: %s",
                        assetUrlString);
            }
            else {
                log.log(ERROR, e, "OfflineProcedure: Interrupted IOException while downloading file from: %s",
                        assetUrlString);
            }

            // Waits half a second before checking connectivity; an interrupt during this wait
            // throws InterruptedException out of the method.
            Thread.sleep(500L);

            if (!FrontlineUtils.isNetworkAvailable()) {
                log.log(ERROR, e, "OfflineProcedure: Connection interrupted while downloading file due to " +
                                "network error: %s",
                        assetUrlString);

                throw new InterruptedException();
            }
            else {
                return false;
            }
        }
    }
    /**
     * This method gets OfflineProjectsDirName incrementally
     * So Every new offline project directory will have incremented
     * OfflineProjectsDirName. i.e. New Offline project Dir Name can be:
     * project1, project2, project3 ...
     *
     * @return the next offline project dir name
     */
    private String getNextOfflineProjectDirName() {
        // Numbers come from a counter kept by the DAO, so a directory name is not reused when a
        // project is deleted.
        return "project" + offlineProceduresDao.incrementAndGetNextProjectNumber();
    }

    /**
     * Resolves a file name against a directory.
     *
     * @return the canonical file, or null if it does not lie within the directory
     */
    private static File getFileInsideDirectory(final File directory, final String fileName) {
        // Both paths are canonicalized, so ".." segments and symbolic links are resolved before
        // the comparison.
        final String basePath = FrontlineUtils.getCanonicalFile(directory).getPath();
        // The trailing separator stops a sibling with a longer name from matching: base /files/p1
        // gives prefix /files/p1/, which /files/p10/x does not start with.
        final String prefix = basePath.endsWith(File.separator) ?
                basePath : basePath + File.separator;
        final File file = FrontlineUtils.getCanonicalFile(new File(basePath, fileName));

        // For example, "img/a.png" resolves to /files/p1/img/a.png and is returned, while
        // "../p2/a.png" resolves to /files/p2/a.png and gives null. The directory itself does not
        // start with the prefix, so an empty name also gives null.
        return file.getPath().startsWith(prefix) ? file : null;
    }

    /**
     * Builds the list shown for the current organization with one entry per experience where
     * possible. A first pass records which URLs have a pending (not DOWNLOADED) row and keeps the
     * downloaded row for each URL; the second pass drops a downloaded row whenever a pending row
     * exists for the same URL, and the pending row borrows the downloaded row's title, thumbnail,
     * step count and directory. For example, a downloaded row and a DOWNLOADING update for the
     * same URL come out as one DOWNLOADING item with the downloaded title.
     */
    public List<ProcedureExperienceItem> getOfflineExperiences() {
        List<ProcedureExperienceItem> procedureExperiences =
                offlineProceduresDao.getOfflineProceduresForCurrentOrg();

        final Set<String> pendingProcedureExperiences = new HashSet<>();
        final Map<String, ProcedureExperienceItem> downloadedProcedureItemMap = new HashMap<>();

        for (final ProcedureExperienceItem item : procedureExperiences) {
            // Experiences that are downloading, paused, or previously failed.
            if (item.getProcedureStatus() != ProcedureStatus.DOWNLOADED) {
                pendingProcedureExperiences.add(item.getExperienceUrl());
            }
            else {
                downloadedProcedureItemMap.put(item.getExperienceUrl(), item);
            }
        }

        final List<ProcedureExperienceItem> filteredProcedureItems = new ArrayList<>();

        for (final ProcedureExperienceItem item : procedureExperiences) {
            // Skip the downloaded entry when a pending entry exists for the same experience
            if (pendingProcedureExperiences.contains(item.getExperienceUrl()) &&
                    item.getProcedureStatus() == ProcedureStatus.DOWNLOADED) {

                // The pending row for this URL stands in for it and carries its details.
                continue;
            }

            if (item.getProcedureStatus() == ProcedureStatus.DOWNLOADED) {
                // Records the item's own directory as the last downloaded one, for opening it
                // offline.
                item.setLastDownloadedDirectoryName(item.getLocalDirectoryName());
            }
            else {
                // A pending item takes its display details from the downloaded version,
                // if there is one
                final ProcedureExperienceItem downloadedItem =
                        downloadedProcedureItemMap
                                .get(item.getExperienceUrl());

                // Only pending items with a downloaded counterpart reach this branch; those
                // without one fall through with their own details.
                if (downloadedItem != null) {
                    item.setLastDownloadedDirectoryName(downloadedItem.getLocalDirectoryName());
                    item.setTitle(downloadedItem.getTitle());
                    item.setThumbnailUrl(downloadedItem.getThumbnailUrl());
                    item.setStepCount(downloadedItem.getStepCount());

                    if (item.getProcedureStatus() == ProcedureStatus.NETWORK_UNAVAILABLE ||
                            item.getProcedureStatus() == ProcedureStatus.DOWNLOADING) {

                        // Only in-progress or network-paused items get a stored percentage,
                        // computed from their own directory's asset rows.
                        item.setProgressPercentage(
                                getDownloadPercentage(
                                        item.getExperienceUrl(),
                                        item.getLocalDirectoryName()));
                    }

                    filteredProcedureItems.add(item);

                    continue;
                }
            }

            if (item.getProcedureStatus() == ProcedureStatus.NETWORK_UNAVAILABLE ||
                    item.getProcedureStatus() == ProcedureStatus.DOWNLOADING) {

                item.setProgressPercentage(
                        getDownloadPercentage(item.getExperienceUrl(),
                                item.getLocalDirectoryName()));
            }

            filteredProcedureItems.add(item);
        }

        return filteredProcedureItems;
    }

    /**
     * Sums a whole-number share of 100 per DOWNLOADED asset in the directory. With no directory
     * given, it uses the last entry for the URL that is not DOWNLOADED and returns 0 if there is
     * none. For example, 3 assets with 2 done give 33 + 33 = 66, and all 3 done give 99, not 100;
     * a directory with no asset rows gives 0.
     */
    public Integer getDownloadPercentage(String experienceUrl, String projectDirectoryName) {
        int progress = 0;

        if (projectDirectoryName == null) {
            final List<ProcedureExperienceItem> offlineProcedures =
                    offlineProceduresDao.getOfflineProcedures(experienceUrl);

            // Use the directory of an offline procedure which is not downloaded.
            for (final ProcedureExperienceItem offlineProcedure : offlineProcedures) {
                if (offlineProcedure.getProcedureStatus() != ProcedureStatus.DOWNLOADED) {
                    projectDirectoryName = offlineProcedure.getLocalDirectoryName();
                }
            }

            if (projectDirectoryName == null) {
                // Nothing to do.
                return progress;
            }
        }

        final List<ProcedureAsset> procedureAssets =
                offlineProceduresDao.getProcedureAssets(experienceUrl, projectDirectoryName);

        for (final ProcedureAsset procedureAsset : procedureAssets) {
            if (AssetStatus.DOWNLOADED == procedureAsset.getAssetStatus()) {
                progress = progress + 100 / procedureAssets.size();
            }
        }

        return progress;
    }

    /**
     * Runs on the thread started by updateOrDownloadProcedure. It posts DOWNLOAD_QUEUED unless a
     * download is being resumed, tags the analytics attributes with a fresh correlation id, and
     * fetches the procedure config with a 10-second limit. The result array holds the config JSON,
     * the ETag string and the Long last-modified value, or just an ErrorCode when the request
     * failed.
     */
    private void _updateOrDownloadProcedure(final String currentUserId,
                                            final String experienceUrlString,
                                            final OfflineProcedureMetadata offlineProcedureMetadata) {

        DownloadStatus downloadStatus = getDownloadStatusProgress(experienceUrlString).getValue();

        if (downloadStatus != DownloadStatus.NETWORK_ERROR &&
                downloadStatus != DownloadStatus.DOWNLOAD_STARTED) {
            // A resumed download keeps its STARTED or NETWORK_ERROR status so observers do not see
            // it drop back to queued.
            setDownloadStatus(DownloadStatus.DOWNLOAD_QUEUED, experienceUrlString);
        }

        final UUID downloadProcedureCorrelationUUID = UUID.randomUUID();

        final Map<String, String> attributes = AnalyticsService.getInstance()
                .getAnalyticsMapByExperienceURL(experienceUrlString);

        attributes.put(
                AnalyticsService.CorrelationIDAttributeKeys.DownloadProcedureCorrelationUUIDKey.toString(),
                downloadProcedureCorrelationUUID.toString());

        AnalyticsService.getInstance().storeAttribute(experienceUrlString, attributes);

        final APIService apiService = APIService.getInstance();

        final CompletableFuture<Object[]> futureProcedureResult = apiService
                .getProcedureConfigData(experienceUrlString, null, networkRequestExecutor)
                .chainWithCancellation(f -> f
                        .exceptionally(t -> {
                            // Turns a failure into a one-element array holding an ErrorCode, so
                            // get() returns a value for the check below instead of throwing.
                            log.log(ERROR, t, "Failed to get procedure config data for %s", experienceUrlString);
                            return new Object[]{ ErrorCode.getErrorCode(t) };
                        }));

        try {
            final Object[] procedureResult = futureProcedureResult.get(10, TimeUnit.SECONDS);

            if (procedureResult[0] instanceof ErrorCode) {
                onProcedureConfigResultError(
                        currentUserId,
                        (ErrorCode) procedureResult[0],
                        experienceUrlString
                );
            }
            else {
                onProcedureConfigResultSuccess(
                        currentUserId,
                        procedureResult,
                        experienceUrlString,
                        offlineProcedureMetadata);
            }
        }
        catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Cancels the request on interrupt, failure or timeout; an interrupt is reported as
            // CANCELLED and a timeout or other failure as UNKNOWN_ERROR.
            futureProcedureResult.cancel(true);

            onProcedureConfigResultError(currentUserId,
                    e instanceof InterruptedException ?
                            ErrorCode.CANCELLED : ErrorCode.UNKNOWN_ERROR,
                    experienceUrlString
            );
        }
    }

    /**
     * Handles a fetched config: extracts the name, description, thumbnail, sxsl URL and unique id,
     * and fetches the offline metadata from the sxsl URL if none was passed in. Missing metadata
     * of either kind is reported as UNKNOWN_ERROR. Otherwise the URLs are normalized, the
     * thumbnail is resolved against the experience URL and _updateOrDownloadProcedure runs; a
     * malformed experience URL instead stores ERROR and releases the URL.
     */
    private void onProcedureConfigResultSuccess(final String currentUserId,
                                                final Object[] procedureResult,
                                                final String experienceUrlString,
                                                  OfflineProcedureMetadata offlineProcedureMetadata) {

        String normalizedExperienceUrlString = experienceUrlString;

        JSONObject experienceJson = (JSONObject) procedureResult[0];
        SxslJsonMetadata experienceMetadata =
                new ProcedureMetaDataExtractorService().extractProcedureConfigMetaData(
                        experienceUrlString,
                        experienceJson
                );

        if(experienceMetadata != null) {
            if (offlineProcedureMetadata == null) {
                offlineProcedureMetadata = extractOfflineProcedureMetadata(
                        experienceMetadata.getSxslURL().toString()
                );
            }

            if (offlineProcedureMetadata == null) {
                onProcedureConfigResultError(currentUserId,
                        ErrorCode.UNKNOWN_ERROR,
                        experienceUrlString
                );
            }
            else {
                try {
                    // The server's last-modified value from the config response becomes the
                    // timestamp of the procedure files written to disk.
                    offlineProcedureMetadata.setLastModifiedDate((Long) procedureResult[2]);

                    normalizedExperienceUrlString = URLUtils.normalizeUrl(experienceUrlString);

                    final String normalizedThumbnailUrl = URLUtils.normalizeUrl(
                            experienceMetadata.getThumbnailUrl());

                    URL experienceUrl = new URL(normalizedExperienceUrlString);
                    URL thumbnailUrl = null;

                    // A thumbnail URL that cannot be resolved is only logged; the download goes
                    // ahead with a null thumbnail.
                    if (normalizedThumbnailUrl != null) {
                        try {
                            thumbnailUrl = new URL(experienceUrl, normalizedThumbnailUrl);
                        }
                        catch (MalformedURLException e) {
                            log.log(DEBUG, e, "Failed to resolve thumbnail URL string from %s, %s",
                                    experienceUrl, normalizedThumbnailUrl);
                        }
                    }

                    _updateOrDownloadProcedure(
                            currentUserId,
                            experienceUrl,
                            experienceMetadata.getName(),
                            experienceMetadata.getDescription(),
                            thumbnailUrl,
                            FrontlineUtils.getProcedureOrgId(normalizedExperienceUrlString),
                            experienceMetadata.getSxslURL().toString(),
                            (String) procedureResult[1],
                            ((Long) procedureResult[2]).longValue(),
                            offlineProcedureMetadata,
                            experienceMetadata.getUniqueId());
                }
                catch (MalformedURLException e) {
                    log.log(ERROR, e, "OfflineProcedure: Procedure is not downloaded for Url: %s because of error",
                            normalizedExperienceUrlString);

                    AnalyticsService.getInstance().sendStartDownloadingProcedureEvent(
                            normalizedExperienceUrlString,
                            false,
                            normalizedExperienceUrlString);

                    // Records the failure with the ETag and last-modified value from the config
                    // response and no project directory.
                    offlineProceduresDao.updateProcedureStatusAndETag(
                            currentUserId,
                            URLUtils.normalizeUrl(normalizedExperienceUrlString),
                            ProcedureStatus.ERROR,
                            procedureResult[1].toString(),
                            Long.parseLong(procedureResult[2].toString()),
                            null
                    );

                    downloadingExperience.remove(normalizedExperienceUrlString);

                    setDownloadStatus(DownloadStatus.OTHER_EXCEPTION,
                            normalizedExperienceUrlString);
                }
            }
        }
        else {
            onProcedureConfigResultError(currentUserId, ErrorCode.UNKNOWN_ERROR, experienceUrlString);
        }
    }

    /**
     * Reports a config failure and releases the URL. PAGE_NOT_FOUND and the two authentication
     * errors store DELETED and post DELETED; CANCELLED only releases the URL and posts CANCELLED
     * without touching the database; NETWORK_UNAVAILABLE stores NETWORK_UNAVAILABLE so the
     * download can be resumed. Any other code, and a null code, stores ERROR and posts
     * OTHER_EXCEPTION.
     */
    private void onProcedureConfigResultError(String currentUserId,
                                              ErrorCode errorCode,
                                              String experienceUrlString) {

        AnalyticsService.getInstance()
                .sendStartDownloadingProcedureEvent(
                        experienceUrlString,
                        false,
                        experienceUrlString
                );

        FrontlineActivity frontlineActivity = FrontlineApplication.getCurrentActivity();

        // Checked before any status change here, so the wording reflects whether a downloaded copy
        // existed before this failure.
        boolean isProcedureUpdateAvailable = getInstance(frontlineActivity)
                .isProcedureAlreadyDownloaded(experienceUrlString);

        if (errorCode != null) {
            switch (errorCode) {
                case PAGE_NOT_FOUND:
                    log.log(WARN, "OfflineProcedure: Procedure is deleted on server for url: %s",
                            experienceUrlString);

                    offlineProceduresDao.updateProcedureStatusAndETag(
                            currentUserId,
                            URLUtils.normalizeUrl(experienceUrlString),
                            ProcedureStatus.DELETED,
                            null,
                            null,
                            null
                    );

                    downloadingExperience.remove(experienceUrlString);

                    FrontlineUtils.showError(frontlineActivity,
                            null,
                            isProcedureUpdateAvailable ?
                                    R.string.unable_to_update_procedure :
                                    R.string.unable_to_complete_download
                    );

                    setDownloadStatus(DownloadStatus.DELETED,experienceUrlString);

                    return;
                case USER_NOT_AUTHENTICATED:
                case USER_NOT_AUTHORIZED:
                    log.log(WARN, "OfflineProcedure: User not authorized for Url: %s", experienceUrlString);

                    offlineProceduresDao.updateProcedureStatusAndETag(
                            currentUserId,
                            URLUtils.normalizeUrl(experienceUrlString),
                            ProcedureStatus.DELETED,
                            null,
                            null,
                            null
                    );

                    downloadingExperience.remove(experienceUrlString);

                    FrontlineUtils.showError(frontlineActivity,
                            null,
                            isProcedureUpdateAvailable ?
                                    R.string.you_are_not_authorized_to_update_this_procedure :
                                    R.string.you_are_not_authorized_to_download_this_procedure
                    );

                    setDownloadStatus(DownloadStatus.DELETED,experienceUrlString);

                    return;
                case CANCELLED:
                    log.log(WARN, "OfflineProcedure: Download cancelled for Url: %s", experienceUrlString);

                    downloadingExperience.remove(experienceUrlString);
                    setDownloadStatus(DownloadStatus.CANCELLED, experienceUrlString);

                    return;
                case NETWORK_UNAVAILABLE:
                    log.log(WARN, "OfflineProcedure: Network unavailable while downloading procedure " +
                            "for Url: %s", experienceUrlString);

                    offlineProceduresDao.updateProcedureStatusAndETag(
                            currentUserId,
                            URLUtils.normalizeUrl(experienceUrlString),
                            ProcedureStatus.NETWORK_UNAVAILABLE,
                            null,
                            null,
                            null
                    );

                    downloadingExperience.remove(experienceUrlString);

                    setDownloadStatus(DownloadStatus.NETWORK_ERROR, experienceUrlString);

                    return;

                // Unlisted codes fall through to the generic error handling after the switch.
                default:
                    break;
            }
        }

        log.log(ERROR, "OfflineProcedure: Procedure is not updated for Url: %s because of error: %s",
                experienceUrlString,
                errorCode);

        offlineProceduresDao.updateProcedureStatusAndETag(
                currentUserId,
                URLUtils.normalizeUrl(experienceUrlString),
                ProcedureStatus.ERROR,
                null,
                null,
                null
        );

        downloadingExperience.remove(experienceUrlString);
        setDownloadStatus(DownloadStatus.OTHER_EXCEPTION, experienceUrlString);
    }

    /**
     * Builds the experience descriptor written next to the procedure: experienceType
     * "singleProcedure", the procedure file name, a metadata object with title and thumbnail, and
     * a procedures array holding one object whose name is the unique id. If building the JSON
     * fails, the empty string is returned and written as an empty file.
     */
    private String getExperienceJSON (String procedureFileName, String thumbnailFileName,
                                      String experienceTitle, String uniqueId) {
        String experienceJSONString = "";

        JSONObject experienceJSON = new JSONObject();
        JSONObject metaDataJSON = new JSONObject();
        JSONArray proceduresJSONArray = new JSONArray();

        try {
            experienceJSON.put("experienceType", "singleProcedure");
            experienceJSON.put("procedure", procedureFileName);

            metaDataJSON.put("title", experienceTitle);
            metaDataJSON.put("thumbnail", thumbnailFileName);
            experienceJSON.put("metadata", metaDataJSON);

            JSONObject procedurePayloadObject = new JSONObject();
            procedurePayloadObject.put("name", uniqueId);
            proceduresJSONArray.put(procedurePayloadObject);

            experienceJSON.put("procedures", proceduresJSONArray);

            // Serialized with a two-space indent.
            experienceJSONString = experienceJSON.toString(2);
        }
        catch (JSONException e) {
            log.e("Failed to Offline Experience JSON.");
        }

        return experienceJSONString;
    }

    /**
     * Sends a conditional HEAD request with the stored ETag and last-modified value. A 304 error
     * code means the local copy is current and gives true; a normal response, any other error or
     * an interrupt gives false, so callers treat an uncertain answer as modified.
     */
    public boolean isProcedureNotModified(final String experienceUrlString) {

        Object[] eTagAndLastModified = getProcedureETagAndLastModified(experienceUrlString);

        final CompletableFuture<Boolean> future = APIService.getInstance()
                .doHeadRequest(experienceUrlString, true, eTagAndLastModified, networkRequestExecutor)
                .chainWithCancellation(f ->
                        f.thenApply(urlConnection -> false)
                                .exceptionally(throwable -> {
                                    if (DPUtilities.getHttpErrorCode(throwable) == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                        return true;
                                    }

                                    log.log(ERROR, throwable,
                                            "Attempt to check if procedure %s is modified failed",
                                            experienceUrlString);

                                    return false;
                                }));

        try {
            return future.get();
        }
        catch (InterruptedException | ExecutionException e) {
            future.cancel(true);

            log.log(ERROR, e, "OfflineProcedure: Error while evaluating is ProcedureModified for " +
                    "experience Url %s", experienceUrlString);
        }

        return false;
    }

    /**
     * Looks up the config URL of the first stored entry, sends a HEAD request for it, and sets the
     * local procedure file's timestamp to the server's Last-Modified value.
     * URLConnection.getLastModified returns 0 when the header is missing, and the file is then
     * left alone. The work runs asynchronously and failures are only logged.
     */
    private void attemptToCorrectLastModifiedDate(final String experienceUrlString) {

        final List<ProcedureExperienceItem> existingProcedures =
                offlineProceduresDao.getOfflineProcedures(experienceUrlString);

        if (existingProcedures.size() > 0) {
            final ProcedureExperienceItem existingProcedure = existingProcedures.get(0);
            final String configUrl = existingProcedure.getJsonUrl();

            APIService.getInstance().doHeadRequest(
                    configUrl,
                    true,
                    null,
                    networkRequestExecutor).thenAccept(connection -> {
                        final long lastModified = connection.getLastModified();

                        if (lastModified == 0) {
                            return;
                        }

                        final File projectDirectory = new File(getOfflineProjectsDir(),
                                existingProcedure.getLocalDirectoryName());

                        final File procedureFile = FrontlineUtils.getCanonicalFile(
                                new File(projectDirectory, ProcedureItemBuilder.getProcedureFileName()));

                        if (procedureFile.exists()) {
                            procedureFile.setLastModified(lastModified);
                        }
                    }).exceptionally(t -> {
                        log.log(ERROR, t, "Failed to correct last modified date for %s", experienceUrlString);

                        return null;
                    });
        }
    }

    /**
     * Returns the stored values that isProcedureNotModified sends as the ETag and last-modified
     * condition.
     */
    private Object[] getProcedureETagAndLastModified(String experienceUrlString) {
        return offlineProceduresDao.getProcedureETagAndLastModified(experienceUrlString);
    }

    /**
     * Fetches the offline description from the sxsl URL plus "/offline" with a 10-second limit and
     * reads the procedure object, an optional thumbnail (empty string if missing),
     * metadata.stepCount and the resourceMap. Any failure, including a timeout or a missing field,
     * is logged, cancels the request and gives null, which callers report as UNKNOWN_ERROR.
     */
    private OfflineProcedureMetadata extractOfflineProcedureMetadata(String sxslUrlString) {
        OfflineProcedureMetadata offlineProcedureMetadata = null;

        if (sxslUrlString == null) {
            return null;
        }

        String jsonSxslUrlString = sxslUrlString + "/offline";
        DPCompletableFuture<JSONObject> offlineProcedureRequest = APIService.getInstance()
                .getOfflineProcedure(jsonSxslUrlString, true, networkRequestExecutor);

        try {
            final JSONObject offlineProcedureJSONObject = offlineProcedureRequest.get(10, TimeUnit.SECONDS);

            final JSONObject procedureJSONObject = offlineProcedureJSONObject.getJSONObject("procedure");

            // thumbnail can be missing in JSON
            final String thumbnail = procedureJSONObject.has("thumbnail") ?
                    procedureJSONObject.getString("thumbnail") : "";

            final int stepCount = offlineProcedureJSONObject
                    .getJSONObject("metadata").getInt("stepCount");

            final Map<String, String> assetMapping = new HashMap<>();
            final JSONObject jsonAssetMappingObj = offlineProcedureJSONObject
                    .getJSONObject("resourceMap");

            for (Iterator<String> iterator = jsonAssetMappingObj.keys(); iterator.hasNext(); ) {
                final String assetUrl = iterator.next();

                // resourceMap keys are stored URL-decoded, for example "a%20b.png" becomes "a
                // b.png", while the mapped local names are kept as sent.
                assetMapping.put(URLDecoder.decode(assetUrl, StandardCharsets.UTF_8.name()),
                        jsonAssetMappingObj.getString(assetUrl));
            }

            offlineProcedureMetadata = new OfflineProcedureMetadata(
                    procedureJSONObject.toString(),
                    assetMapping,
                    stepCount,
                    thumbnail);
        }
        catch (Throwable throwable) {
            log.e("Error while parsing offline JSON response.", throwable);

            offlineProcedureRequest.cancel(true);
            if (throwable instanceof InterruptedException) {
                // Catching InterruptedException clears the interrupt flag, so it is set again for
                // the code that runs after this method.
                Thread.currentThread().interrupt();
            }
        }

        return offlineProcedureMetadata;
    }

    /**
     * Returns at once if the URL is already claimed; otherwise it claims the URL and starts a
     * dedicated thread that fetches the offline metadata and then runs the download. A Cancellable
     * that interrupts that thread is stored under the URL for the cancel dialog.
     */
    public void updateOrDownloadProcedure(
            final String currentUserId,
            final String experienceUrlString,
            final String sxslUrlString)
    {
        if (checkIfProcedureIsBeingUpdated(experienceUrlString)) {
            return;
        }

        final Thread procedureDownloadThread =
                new Thread(() -> _updateOrDownloadProcedure(
                        currentUserId, experienceUrlString,
                        extractOfflineProcedureMetadata(sxslUrlString)));

        procedureDownloadThread.start();

        final Cancellable cancellable = () -> {
            // if the thread wasn't done, interrupt it and return true, indicating so to
            // the caller. (We're just saying we made an effort; there are many failure
            // modes, such as I/O that won't respond to interrupts.)
            if (procedureDownloadThread.isAlive() &&
                    !procedureDownloadThread.isInterrupted()) {

                procedureDownloadThread.interrupt();
                log.log(DEBUG, "Caller attempted to cancel download of offline experience %s",
                        experienceUrlString);
                return true;
            }

            // the thread was either done or already interrupted, so return false to
            // indicate to the caller that the cancel operation had no further effect.
            return false;
        };

        // Replaces any earlier entry for the same URL, so the cancel dialog always reaches the
        // newest thread.
        cancellableProcedureMap.put(experienceUrlString, cancellable);
    }

    /**
     * Restarts every stored entry whose status is DOWNLOADING or NETWORK_UNAVAILABLE, passing its
     * config JSON URL as the sxsl URL; updateOrDownloadProcedure skips any URL that is already
     * claimed.
     */
    private void _resumeDownload() {
        List<ProcedureExperienceItem> offlineProcedures = offlineProceduresDao.getOfflineProcedures(null);

        String currentUserId = UserInfoService.getInstance().getLoggedInUserId();

        for (ProcedureExperienceItem procedureExperienceItem : offlineProcedures) {
            if (procedureExperienceItem.getProcedureStatus() == ProcedureStatus.DOWNLOADING
                    || procedureExperienceItem.getProcedureStatus() == ProcedureStatus.NETWORK_UNAVAILABLE) {
                AnalyticsService.getInstance().addAnalyticsDownloadAttributes(procedureExperienceItem.getExperienceUrl(),null, null);
                updateOrDownloadProcedure(
                        currentUserId,
                        procedureExperienceItem.getExperienceUrl(),
                        procedureExperienceItem.getJsonUrl());
            }
        }
    }

    public void resumeDownload() {
        // Runs on the shared worker pool so the caller does not wait on the database reads.
        generalExecutor.submit(this::_resumeDownload);
    }

    /**
     * Returns true when the URL is already claimed, in which case the caller must not start;
     * otherwise it claims the URL and returns false. Holding the set's own monitor, the same lock
     * Collections.synchronizedSet uses, makes the test and the add one step for other callers.
     */
    private boolean checkIfProcedureIsBeingUpdated(
            final String experienceUrl)
    {
        synchronized (downloadingExperience) {
            if (isProcedureBeingUpdated(experienceUrl)) {
                return true;
            }

            downloadingExperience.add(experienceUrl);
        }

        return false;
    }

    /**
     * Looks up the normalized form of the URL.
     */
    public boolean isProcedureBeingUpdated(final String experienceUrl) {
        final String normalizedUrl = URLUtils.normalizeUrl(experienceUrl);

        return downloadingExperience.contains(normalizedUrl);
    }

    public File getOfflineProjectsDir() {
        return offlineProjectsDir;
    }

    /**
     * Constructing a FileOutputStream throws FileNotFoundException, a subclass of IOException,
     * when the file cannot be opened; wrapping it makes an unwritable target count as a storage
     * failure.
     */
    protected static FileOutputStream newFileOutputStream(final File file)
            throws StorageWriteException {

        try {
            return new FileOutputStream(file);
        }
        catch (final IOException e) {
            throw new StorageWriteException(file, e);
        }
    }

    /**
     * Creates the LiveData on first request so observers can subscribe before any download has
     * posted a value.
     */
    public LiveData<Integer> getDownloadProgress(final String procedureUrl) {
        procedureProgressMap.computeIfAbsent(procedureUrl, k -> new MediatorLiveData<>());

        return procedureProgressMap.get(procedureUrl);
    }

    /**
     * Same lazy creation as getDownloadProgress, for the status map.
     */
    public LiveData<DownloadStatus> getDownloadStatusProgress(final String procedureUrl) {
        procedureProgressStatusMap.computeIfAbsent(procedureUrl, k -> new MediatorLiveData<>());

        return procedureProgressStatusMap.get(procedureUrl);
    }

    /**
     * Builds the confirmation on the UI thread. Yes calls the stored Cancellable for the URL and
     * shows a toast when it reports no further effect; with no stored Cancellable it just
     * dismisses. The dialog is shown only if the activity has not been destroyed.
     */
    public void showCancelDialog(final Activity activity,
                                 final String title,
                                 final String experienceUriString)
    {
        activity.runOnUiThread(
                () -> {
                    AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                            .setTitle(FrontlineUtils.getString(activity, R.string.cancel_download))
                            .setMessage(FrontlineUtils.getString(activity, R.string.procedure_name,
                                    FrontlineUtils.getTruncatedUpperCaseTitle(title)))
                            .setPositiveButton(
                                    R.string.yes_cancel_download,
                                    (dialogInterface, which) -> {
                                        final Cancellable cancellable = cancellableProcedureMap.get(experienceUriString);

                                        if (cancellable != null) {
                                            if (!cancellable.cancel()) {
                                                MiscUtils.showToast(
                                                        activity,
                                                        R.string.unable_to_cancel_download_message,
                                                        Toast.LENGTH_LONG);
                                            }
                                        }

                                        dialogInterface.dismiss();
                                    })
                            .setNegativeButton(
                                    R.string.not_now,
                                    (dialogInterface, which) -> dialogInterface.dismiss())
                            .setCancelable(false)
                            .create();
                    if (!activity.isDestroyed()) {
                        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
                        dialog.show();
                    }
                });
    }

    /**
     * The wording switches between cancelling a download and removing a downloaded procedure; the
     * confirm button runs callBack before dismissing.
     */
    public void showDeleteDialog(final Activity activity,
                                 final String title,
                                 boolean isDownloading,
                                 final Runnable callBack)
    {
        activity.runOnUiThread(
                () -> {
                    int titleStringResId = isDownloading ? R.string.cancel_download :
                            R.string.remove_downloaded_procedure;
                    int positiveStringResId = isDownloading ? R.string.yes_cancel_download :
                            R.string.yes_remove;
                    int negativeStringResId = isDownloading ? R.string.not_now :
                            R.string.cancel;

                    AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                            .setTitle(titleStringResId)
                            .setMessage(FrontlineUtils.getString(activity, R.string.procedure_name,
                                    FrontlineUtils.getTruncatedUpperCaseTitle(title)))
                            .setPositiveButton(
                                    FrontlineUtils.getString(activity, positiveStringResId),
                                    (dialogInterface, which) -> {
                                        callBack.run();
                                        dialogInterface.dismiss();
                                    })
                            .setNegativeButton(
                                    FrontlineUtils.getString(activity, negativeStringResId),
                                    (dialogInterface, which) ->
                                        dialogInterface.dismiss())
                            .setCancelable(false)
                            .create();
                    if (!activity.isDestroyed()) {
                        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
                        dialog.show();
                    }
                });
    }

    /**
     * The wording depends on whether a local entry still exists for the URL; OK runs callBack and
     * then dismisses.
     */
    public void showProcedureRemovedDialog(final String experienceUrlString,
                                           final Activity activity,
                                           final Runnable callBack) {
        FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () -> {
            final boolean hasOfflineProcedure =
                    getOfflineProcedure(experienceUrlString) != null;

            int titleStringResId = hasOfflineProcedure ? R.string.offline_procedure_removed :
                    R.string.procedure_unavailable;
            int messageStringResId = hasOfflineProcedure ?
                    R.string.this_procedure_is_no_longer_available_for_viewing :
                    R.string.this_procedure_is_no_longer_available_for_viewing_and_will_be_removed;

            AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(titleStringResId)
                    .setMessage(messageStringResId)
                    .setPositiveButton(
                            FrontlineUtils.getString(activity, R.string.ok),
                            (dialogInterface, which) -> {
                                callBack.run();
                                dialogInterface.dismiss();
                            })
                    .setCancelable(false)
                    .create();

            FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
            dialog.show();
        });
    }

    /**
     * Offers update, remove and cancel for a downloaded procedure. Update needs a network
     * connection: offline, it shows an error and leaves the dialog open; online, it records the
     * analytics origin (Downloads without a viewing session, Overview with one) and starts
     * updateOrDownloadProcedure for the logged-in user.
     */
    public void showUpdateAndDeleteOptionDialog(
            final Activity activity,
            final String title,
            final String experienceUrlString,
            final String sxslUrlString,
            final String viewingSessionId,
            final Runnable deleteCallBack)
    {
        activity.runOnUiThread(
                () -> {
                    View updateDeleteDialogView = LayoutInflater.from(activity).inflate(
                            R.layout.update_remove_dialog,
                            null,
                            false);

                    final AlertDialog dialog =
                            new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                                    .setTitle(FrontlineUtils.getTruncatedUpperCaseTitle(title))
                                    .setView(updateDeleteDialogView)
                                    .setCancelable(false)
                                    .create();

                    // The check comes after create but before show, so a destroyed activity never
                    // gets a dialog window.
                    if (activity.isDestroyed()) {
                        return;
                    }

                    FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);

                    dialog.show();

                    updateDeleteDialogView.findViewById(R.id.updateButton).setOnClickListener(
                            v -> {
                                if (!FrontlineUtils.isNetworkAvailable()) {
                                    FrontlineUtils.showError(activity,
                                            -1,
                                            R.string.you_must_be_online_to_download_a_procedure,
                                            null);
                                }
                                else {

                                    AnalyticsService.getInstance().addAnalyticsDownloadAttributes(
                                            experienceUrlString,
                                            viewingSessionId == null ?
                                                    AnalyticsService.DownloadNavigateOrigin.Downloads.toString() :
                                                    AnalyticsService.DownloadNavigateOrigin.Overview.toString(),
                                            viewingSessionId);

                                    // Returns at once if the URL is already being downloaded or
                                    // deleted; the dialog still closes.
                                    updateOrDownloadProcedure(
                                            UserInfoService.getInstance().getLoggedInUserId(),
                                            experienceUrlString,
                                            sxslUrlString);

                                    dialog.dismiss();
                                }
                            });

                    updateDeleteDialogView.findViewById(R.id.removeButton).setOnClickListener(
                            v -> {
                                deleteCallBack.run();
                                dialog.dismiss();
                            });

                    // Set onClickListener on cancel button. Cancel Button will just dismiss the dialog.
                    updateDeleteDialogView.findViewById(R.id.cancelButton).setOnClickListener(
                            v -> dialog.dismiss());
                });
    }

    /**
     * Captures the free blocks and bytes, via StatFs on the failing path, at the moment the
     * exception is created, and includes them in the message. As an IOException subclass, it must
     * be caught before IOException wherever both are handled.
     */
    public static final class StorageWriteException extends IOException {
        public final long availableStorageBlocks;
        public final long availableStorageBytes;

        protected StorageWriteException(final File file, final IOException cause) {
            this(file.getPath(), cause);
        }

        protected StorageWriteException(final String path, final IOException cause) {
            super(cause);

            // StatFs reports on the file system that contains the path.
            final StatFs stats = new StatFs(path);

            this.availableStorageBlocks = stats.getAvailableBlocksLong();
            this.availableStorageBytes = stats.getAvailableBytes();
        }

        @Override
        public String getMessage() {
            return "Storage write failed; " +
                    "available storage blocks=" + availableStorageBlocks + "; " +
                    "available storage bytes=" + availableStorageBytes;
        }
    }

    /**
     * Values posted through the status LiveData. This class sets DOWNLOAD_QUEUED,
     * DOWNLOAD_STARTED, THUMBNAIL_DOWNLOADED, CANCELLED, NETWORK_ERROR, SUCCESS,
     * STORAGE_WRITE_EXCEPTION, INSUFFICIENT_MEMORY, DELETED and OTHER_EXCEPTION; the rest are not
     * set by this class.
     */
    public enum DownloadStatus {
        NOT_DOWNLOADED,
        DOWNLOAD_QUEUED,
        THUMBNAIL_DOWNLOADED,
        DOWNLOAD_STARTED,
        CANCELLED,
        NETWORK_ERROR,
        SUCCESS,
        UNKNOWN,
        STORAGE_WRITE_EXCEPTION,
        INSUFFICIENT_MEMORY,
        DELETED,
        UPDATE_AVAILABLE,
        DOWNLOADED,
        OTHER_EXCEPTION
    }

    /**
     * The only implementation here, made in updateOrDownloadProcedure, interrupts the download
     * thread and returns false when that thread has already finished or was already interrupted.
     */
    public interface Cancellable {
        /**
         * Attempt to cancel an operation.
         * @return false if the caller should know that the operation is already complete or in
         * the process of concluding, which may require some action on behalf of the caller
         * outside of invocation of this method.
         */
        boolean cancel();
    }
}
