/*
 * Keeps one procedure row in sync with the download state that OfflineProceduresHelper keeps per
 * experience URL. initializeDownloadsProgressStatusUI first builds the click listeners. It then
 * registers a progress observer and a status observer on the current activity. Finally, if no
 * status is live yet, it seeds one from the stored ProcedureStatus. That order matters because the
 * status observer hands those listeners to the button. Each status update becomes a button icon,
 * tint, click action and status text. Some statuses are not drawn but are rewritten by setting a
 * follow-up status. successCallback reports dialog results, cancellations and finished downloads
 * to the caller.
 */
package com.lorlevik.frontline.ui.myprocedures.module.downloads;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.MiscUtils;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;

import java9.util.function.BiConsumer;

class DownloadStatusHelper {
    /**
     * Used for the update-in-progress check, some status rewrites and the error dialogs; most
     * other calls go through getCurrentActivity instead.
     */
    private final Activity activity;
    private final ProgressBar downloadProgressBar;
    private final TextView sizeStatusTextView;
    private final ImageButton downloadButton;
    private final View view;
    private final String title;
    private final String experienceUrlString;
    private final String procedureResourceId;
    /**
     * Receives (url, false) after a delete, update or removed-procedure dialog completes, (url,
     * true) when a download is cancelled and (null, false) when one succeeds.
     */
    private final BiConsumer<String, Boolean> successCallback;
    private final String localProcedureUrl;
    private final OfflineProceduresDao.ProcedureStatus status;
    /**
     * Stored progress, pushed into the live progress only when initializeDownloadButtons seeds a
     * DOWNLOADING or NETWORK_UNAVAILABLE status.
     */
    private final int progressPercent;
    private final boolean isGridView;

    /**
     * Built in initializeDownloadsProgressStatusUI and null until then; the status observer and
     * the long-click handler read them, so they must exist before the observers are registered.
     */
    private View.OnClickListener onCancelListener, onDeleteListener, onUpdateOrDeleteListener, onProcedureRemovedListener, onDeleteExistingDownloadListener;

    private static final FrontlineLogger log = new FrontlineLogger(DownloadStatusHelper.class);

    DownloadStatusHelper(Activity activity, String experienceUrlString, ProgressBar downloadProgressBar, TextView sizeStatusTextView, ImageButton downloadButton,
                         String title, String procedureResourceId, BiConsumer<String, Boolean> successCallback, String localProcedureUrl,
                         View view, OfflineProceduresDao.ProcedureStatus status, int progressPercent, boolean isGridView) {
        this.activity = activity;
        this.experienceUrlString = experienceUrlString;
        this.downloadProgressBar = downloadProgressBar;
        this.sizeStatusTextView = sizeStatusTextView;
        this.downloadButton = downloadButton;
        this.title = title;
        this.procedureResourceId = procedureResourceId;
        this.successCallback = successCallback;
        this.localProcedureUrl = localProcedureUrl;
        this.view = view;
        this.status = status;
        this.progressPercent = progressPercent;
        this.isGridView = isGridView;
    }

    /**
     * Call this once per bound row. loadThumbnailImageCallback may be null and is run on
     * THUMBNAIL_DOWNLOADED. isDeleteDownloadRequired decides whether the DOWNLOADED and
     * NETWORK_ERROR buttons get a delete action or none.
     */
    void initializeDownloadsProgressStatusUI(Runnable loadThumbnailImageCallback, boolean isDeleteDownloadRequired) {
        onDeleteListener = v -> {
            // Deleting is refused with an info dialog while this procedure is being updated.
            if (OfflineProceduresHelper.getInstance(activity).isProcedureBeingUpdated(experienceUrlString)) {
                FrontlineUtils.showError(activity, R.string.info, R.string.procedure_update_in_progress_cannot_delete);
                return;
            }
            OfflineProceduresHelper.getInstance(getCurrentActivity()).showDeleteDialog(getCurrentActivity(), title, false, () ->
                    successCallback.accept(experienceUrlString, false));
        };

        // Same delete dialog, but without the update-in-progress check and with true passed to
        // showDeleteDialog; only the NETWORK_ERROR button uses it.
        onDeleteExistingDownloadListener = v -> {
            OfflineProceduresHelper.getInstance(getCurrentActivity()).showDeleteDialog(getCurrentActivity(), title, true, () ->
                    successCallback.accept(experienceUrlString, false));
        };

        onCancelListener = v -> OfflineProceduresHelper.getInstance(getCurrentActivity())
                .showCancelDialog(getCurrentActivity(), title, experienceUrlString);
        onUpdateOrDeleteListener = v -> {
            OfflineProceduresHelper.getInstance(activity).showUpdateAndDeleteOptionDialog(getCurrentActivity(), title,
                    experienceUrlString, null, null, () -> successCallback.accept(experienceUrlString, false));
        };
        onProcedureRemovedListener = v -> OfflineProceduresHelper.getInstance(getCurrentActivity()).
                showProcedureRemovedDialog(experienceUrlString, getCurrentActivity(), () -> successCallback.accept(experienceUrlString, false));
        // In grid view a long press opens the delete flow and consumes the event; in list view,
        // returning false leaves the event unhandled.
        view.setOnLongClickListener(v -> {
            if (isGridView) {
                onDeleteListener.onClick(v);
                return true;
            }
            return false;
        });
        // Listeners are built first, then both observers are registered, so they already exist
        // when initializeDownloadButtons sets a seeded status.
        initializeDownloadProgressStatus();
        initializeDownloadStatus(loadThumbnailImageCallback, isDeleteDownloadRequired);
        initializeDownloadButtons();
    }

    private void initializeDownloadProgressStatus() {
        //remove any existing observers before registering this one
        OfflineProceduresHelper.getInstance(getCurrentActivity()).getDownloadProgress(experienceUrlString).removeObservers(getCurrentActivity());
        // Each progress value is handed to runOnUiThreadIfNotDestroyed on the current activity
        // before any view is touched.
        OfflineProceduresHelper.getInstance(getCurrentActivity()).getDownloadProgress(experienceUrlString).observe(getCurrentActivity(),
                progressPercent -> FrontlineUtils.runOnUiThreadIfNotDestroyed(getCurrentActivity(), () -> {
                    log.log(Log.VERBOSE, "DownloadStatus: Setting download progress status to %s", progressPercent);
                    // Only values from 0 to 100 show the bar and the percent text; any other
                    // value, such as -1, hides the bar and leaves the last text in place.
                    if (progressPercent >= 0 && progressPercent <= 100) {
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        downloadProgressBar.setProgress(progressPercent);
                        sizeStatusTextView.setText(FrontlineUtils.getString(getCurrentActivity(), R.string.downloading_progress, progressPercent));
                    } else {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                }));
    }

    private void initializeDownloadStatus(Runnable loadThumbnailImageCallback, boolean isDeleteDownloadRequired) {
        //remove any existing observers before registering this one
        OfflineProceduresHelper.getInstance(getCurrentActivity()).getDownloadStatusProgress(experienceUrlString).removeObservers(getCurrentActivity());
        // Statuses go through runOnUiThreadIfNotDestroyed too; several branches feed a new status
        // back through setDownloadStatus instead of drawing anything.
        OfflineProceduresHelper.getInstance(getCurrentActivity()).getDownloadStatusProgress(experienceUrlString).observe(getCurrentActivity(),
                downloadStatus -> FrontlineUtils.runOnUiThreadIfNotDestroyed(getCurrentActivity(), () -> {
                    log.log(Log.VERBOSE, "DownloadStatus: Setting download status to %s", downloadStatus.name());
                    ProcedureExperienceItem offlineProcedure;
                    switch (downloadStatus) {
                        // Memory and write failures are not drawn here; they are rewritten to
                        // OTHER_EXCEPTION, which falls into the default error branch.
                        case INSUFFICIENT_MEMORY:
                        case STORAGE_WRITE_EXCEPTION:
                            OfflineProceduresHelper.getInstance(activity).setDownloadStatus(OfflineProceduresHelper.DownloadStatus.OTHER_EXCEPTION,
                                    experienceUrlString);
                            break;
                        case DOWNLOAD_QUEUED:
                            updateDownloadButtonStatus(DownloadButtonStatus.PREPARING, onCancelListener);
                            // Clears any size or progress text left from an earlier state.
                            sizeStatusTextView.setText("");
                            break;
                        case DOWNLOAD_STARTED:
                            updateDownloadButtonStatus(DownloadButtonStatus.DOWNLOADING, onCancelListener);
                            break;
                        case THUMBNAIL_DOWNLOADED:
                            if (loadThumbnailImageCallback != null) loadThumbnailImageCallback.run();
                            break;
                        case DELETED:
                            // A removed procedure gets a red bin button, and the whole row opens
                            // the removed-procedure dialog. initializeDownloadButtons returns
                            // early on DELETED, so this row action is not replaced.
                            updateDownloadButtonStatus(DownloadButtonStatus.DELETED, onProcedureRemovedListener);
                            sizeStatusTextView.setText(FrontlineUtils.getString(getCurrentActivity(), R.string.removed));
                            view.setOnClickListener(onProcedureRemovedListener);
                            break;
                        case SUCCESS:
                            // A finished download is recorded as DOWNLOADED, and the caller is
                            // told with a null URL rather than this row's URL.
                            OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadStatus(OfflineProceduresHelper.DownloadStatus.DOWNLOADED,
                                    experienceUrlString);
                            successCallback.accept(null, false);
                            break;
                        case CANCELLED:
                            // After reporting the cancel, the status falls back to
                            // UPDATE_AVAILABLE if an earlier offline copy is still stored,
                            // otherwise to NOT_DOWNLOADED.
                            successCallback.accept(experienceUrlString, true);
                            OfflineProceduresHelper.DownloadStatus downloadStatusToSet = OfflineProceduresHelper.getInstance(getCurrentActivity())
                                    .getOfflineProcedure(experienceUrlString) == null ? OfflineProceduresHelper.DownloadStatus.NOT_DOWNLOADED
                                    : OfflineProceduresHelper.DownloadStatus.UPDATE_AVAILABLE;
                            OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadStatus(downloadStatusToSet, experienceUrlString);
                            break;
                        case UPDATE_AVAILABLE:
                            sizeStatusTextView.setText(R.string.please_update_procedure);
                            updateDownloadButtonStatus(DownloadButtonStatus.UPDATE_AVAILABLE, onUpdateOrDeleteListener);
                            break;
                        case DOWNLOADED:
                            // With isDeleteDownloadRequired false, the button gets a null
                            // listener, which clears any earlier action.
                            updateDownloadButtonStatus(DownloadButtonStatus.DOWNLOADED, isDeleteDownloadRequired ? onDeleteListener : null);
                            offlineProcedure = OfflineProceduresHelper.getInstance(getCurrentActivity()).getOfflineProcedure(experienceUrlString);
                            // Shows the stored total size formatted for the device locale, or
                            // blank when no offline record is found.
                            sizeStatusTextView.setText(offlineProcedure != null ? Formatter.formatFileSize(getCurrentActivity(),
                                    offlineProcedure.getTotalMemory()) : "");
                            break;
                        case NETWORK_ERROR:
                            sizeStatusTextView.setText(FrontlineUtils.getString(getCurrentActivity(), R.string.paused_no_internet_connection));
                            updateDownloadButtonStatus(DownloadButtonStatus.NETWORK_UNAVAILABLE, isDeleteDownloadRequired ?
                                    onDeleteExistingDownloadListener : null);
                            break;
                        // NOT_DOWNLOADED leaves the button and text as they were.
                        case NOT_DOWNLOADED:
                            break;
                        // Every status not listed, including OTHER_EXCEPTION and UNKNOWN, shows
                        // the reload button with the update-or-delete action and a paused message.
                        default:
                            updateDownloadButtonStatus(DownloadButtonStatus.ERROR, onUpdateOrDeleteListener);
                            sizeStatusTextView.setText(FrontlineUtils.getString(getCurrentActivity(), R.string.paused_please_try_again));
                            // A procedure that is already downloaded means the failure was an
                            // update, which selects the update wording of the error.
                            boolean isUpdate = OfflineProceduresHelper.getInstance(getCurrentActivity())
                                    .isProcedureAlreadyDownloaded(experienceUrlString);
                            //if offline error observed while downloading, show offline message else show regular error
                            if (!FrontlineUtils.isNetworkAvailable())
                                FrontlineUtils.showError(activity, -1, isUpdate ? R.string.you_must_be_online_to_update_a_procedure :
                                        R.string.you_must_be_online_to_download_a_procedure);
                            else
                                FrontlineUtils.showError(activity, null, isUpdate ? R.string.unable_to_update_procedure :
                                        R.string.unable_to_complete_download);
                    }
                }));

    }

    /**
     * Seeds the live status from the stored ProcedureStatus only when no status is live yet or it
     * is UNKNOWN, so a status already held in memory is not overwritten. For example, a stored
     * DOWNLOADING row with network gets its saved percent and DOWNLOAD_STARTED; without network it
     * falls through to NETWORK_ERROR with the same percent.
     */
    private void initializeDownloadButtons() {
        OfflineProceduresHelper.DownloadStatus downloadStatus = OfflineProceduresHelper.getInstance(getCurrentActivity())
                .getDownloadStatusProgress(experienceUrlString).getValue();
        if (downloadStatus == null || downloadStatus.equals(OfflineProceduresHelper.DownloadStatus.UNKNOWN)) {
            OfflineProceduresHelper.DownloadStatus downloadStatusToSet;
            switch (status) {
                case DOWNLOADED:
                    downloadStatusToSet = OfflineProceduresHelper.DownloadStatus.DOWNLOADED;
                    break;
                case DOWNLOADING:
                    if (FrontlineApplication.isNetworkAvailable()) {
                        // Progress is set before the status, so the bar already shows the stored
                        // percent.
                        OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadProgress(progressPercent, experienceUrlString);
                        downloadStatusToSet = OfflineProceduresHelper.DownloadStatus.DOWNLOAD_STARTED;
                        break;
                    }
                    // offline while downloading: treated as network unavailable
                case NETWORK_UNAVAILABLE:
                    OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadProgress(progressPercent, experienceUrlString);
                    downloadStatusToSet = OfflineProceduresHelper.DownloadStatus.NETWORK_ERROR;
                    break;
                case DELETED:
                    downloadStatusToSet = OfflineProceduresHelper.DownloadStatus.DELETED;
                    break;
                // Any other stored status is shown through the error branch of the status
                // observer.
                default:
                    downloadStatusToSet = OfflineProceduresHelper.DownloadStatus.OTHER_EXCEPTION;
                    break;
            }
            OfflineProceduresHelper.getInstance(getCurrentActivity()).setDownloadStatus(downloadStatusToSet, experienceUrlString);
        }
        // Tapping the row opens the local copy only when localProcedureUrl is non-null. Otherwise
        // any row click listener is cleared. A removed procedure keeps the click action its status
        // observer set.
        if (OfflineProceduresHelper.getInstance(getCurrentActivity()).getDownloadStatusProgress(experienceUrlString).getValue()
                == OfflineProceduresHelper.DownloadStatus.DELETED) return;
        view.setOnClickListener(localProcedureUrl == null ? null :
                view -> {
                    // A toast warns before the local copy is launched.
                    MiscUtils.showToast(getCurrentActivity(), R.string.no_live_data_will_be_available_in_this_procedure_toast_message, Toast.LENGTH_SHORT);
                    ProcedureService.launchProcedure(localProcedureUrl, title, AnalyticsService.ProcedureNavigationOrigin.Downloads, getCurrentActivity(),
                            procedureResourceId);
                });
    }

    /**
     * Returns the activity that FrontlineApplication reports as current, which can differ from the
     * activity field; most observer registrations and dialogs here use it.
     */
    private FrontlineActivity getCurrentActivity() {
        return FrontlineApplication.getCurrentActivity();
    }

    /**
     * Replaces the button's click action first, with null clearing it, then resets the tint. This
     * stops a red or gray tint from an earlier state, such as DELETED followed by DOWNLOADED, from
     * carrying over.
     */
    private void updateDownloadButtonStatus(DownloadButtonStatus buttonStatus, View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
        downloadButton.setImageTintList(null);
        switch (buttonStatus) {
            case UPDATE_AVAILABLE:
            case ERROR:
                downloadButton.setImageResource(R.drawable.ic_cloud_reload);
                break;
            case PREPARING:
                downloadButton.setImageResource(R.drawable.ic_preparing);
                break;
            case DOWNLOADING:
                downloadButton.setImageResource(R.drawable.ic_downloading);
                break;
            case DOWNLOADED:
                downloadButton.setImageResource(R.drawable.ic_downloaded);
                break;
            case NETWORK_UNAVAILABLE:
                downloadButton.setImageResource(R.drawable.ic_downloading);
                downloadButton.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
                break;
            case DELETED:
                downloadButton.setImageResource(R.drawable.ic_bin);
                downloadButton.setImageTintList(ColorStateList.valueOf(Color.RED));
        }
    }

    /**
     * UPDATE_AVAILABLE and ERROR share the reload icon, and NETWORK_UNAVAILABLE reuses the
     * downloading icon tinted light gray.
     */
    enum DownloadButtonStatus {
        UPDATE_AVAILABLE, PREPARING, DOWNLOADING, DOWNLOADED, NETWORK_UNAVAILABLE, DELETED, ERROR
    }
}
