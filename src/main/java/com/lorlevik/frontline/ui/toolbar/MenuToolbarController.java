/*
 * Drives the toolbar shown over the procedure player, with favourite, offline-download and
 * send-to-eyewear buttons for a single experience URI. The constructor inflates the layout and
 * starts two asynchronous lookups. The first finds the favourite id and completes a local future
 * with it. The second loads the sxsl metadata; when it arrives, recents tracking starts and, if
 * the procedure is a favourite, the favourite is refreshed. Download state arrives through
 * LiveData held by OfflineProceduresHelper. initializeDownloadStatus derives a status from the
 * offline store on a background executor, and the registered observer turns each status into an
 * icon and click listener via changeOfflineButtonStatus and updateDownloadButtonStatus. Every
 * favourite icon change goes through changeFavouriteIcon on the UI thread, and the click listener
 * fields are assigned before the LiveData observers are registered.
 */
package com.lorlevik.frontline.ui.toolbar;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper.DownloadStatus;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.FavouriteService;
import com.lorlevik.frontline.service.ProcedureMetaDataExtractorService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.service.RecentService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.sendtoeyewear.SendToEyewearDialog;
import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one experience URI and owns the toolbar view returned by getView; the caller
 * adds that view to the screen.
 */
public final class MenuToolbarController {
    private static final FrontlineLogger log = new FrontlineLogger(MenuToolbarController.class);
    /**
     * Favourite id meaning "not a favourite"; setFavouriteIdAndChangeIcon shows the filled icon
     * only for ids greater than zero.
     */
    private static final int FAVOURITE_ID_UNDEFINED = 0;
    /**
     * Shared by every controller because it is static: a fixed two-thread pool with an unbounded
     * queue, so extra tasks wait rather than spawning threads.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue(), DPUtilities.getNamedThreadFactory("MenuToolbar-Handler"));
    private final DaltonPlayerActivity activity;
    private final View root;
    /**
     * Written only inside the runOnUiThread block of setFavouriteIdAndChangeIcon; the favourite
     * click handler reads it to choose between deleting and creating.
     */
    private int procedureFavouriteId;
    private final String experienceUriString;
    private final int stepCount;
    private final String publishDateString;
    /**
     * Null until the metadata consumer runs; download, update and favourite actions silently do
     * nothing (or just re-enable the icon) while it is null.
     */
    private SxslJsonMetadata sxslJsonMetadata;
    private ImageButton downloadButton;
    private ImageButton favouriteButton;
    /**
     * Listeners built in the constructor and swapped onto downloadButton by
     * updateDownloadButtonStatus according to the current download status.
     */
    private View.OnClickListener downloadOnClickListener;
    private View.OnClickListener onUpdateOrDeleteListener;
    private View.OnClickListener cancelOnClickListener;
    private View.OnClickListener deleteOnClickListener;
    private View.OnClickListener onDeleteExistingDownloadListener;

    static {
        // Lets even the two core threads die after one idle second, so the pool holds no threads
        // between lookups.
        executor.allowCoreThreadTimeOut(true);
    }

    public MenuToolbarController(DaltonPlayerActivity activity, ViewGroup root, String experienceUriString, String title, int stepCount, String publishDateString, String analyticsViewingSessionId, LiveData<Integer> currentStepIndexLiveData, LiveData<String> executionSessionIdLiveData) {
        this.activity = activity;
        this.experienceUriString = experienceUriString;
        this.stepCount = stepCount;
        this.publishDateString = publishDateString;

        // Inflated without attaching (false), so the caller must add getView() to a parent itself.
        this.root = activity.getLayoutInflater().inflate(R.layout.menu_toolbar, root, false);

        FrontlineApplication.setDaltonPlayerActivity(activity);

        // Local file procedures get a hidden toolbar.
        if (experienceUriString.startsWith("file:")) {
            this.root.setVisibility(View.GONE);
            // Returning here leaves the buttons, listeners and observers unset, so no other method
            // of this instance is reached for local files.
            return;
        }

        ImageButton eyewearButton = this.root.findViewById(R.id.eyewearButton);
        ProgressBar progressBar = this.root.findViewById(R.id.downloadProgressBar);
        downloadButton = this.root.findViewById(R.id.downloadButton);
        favouriteButton = this.root.findViewById(R.id.favouriteButton);

        // Bridges the favourite lookup and the metadata load: initializeFavouriteIcon completes it
        // with the id, or with 0 on failure, so it is not expected to complete exceptionally.
        DPCompletableFuture<Integer> procedureIdFuture = new DPCompletableFuture<>(); // Completed with procedure's unique identifier. A value of 0 indicates the procedure isn't a favorite
        initializeFavouriteIcon(procedureIdFuture);


        // Stores the loaded metadata, starts tracking recents and refreshes an existing favourite.
        Consumer<SxslJsonMetadata> sxslJsonMetadataConsumer = metadata -> {
            sxslJsonMetadata = metadata;
            updateRecentsStep(activity, currentStepIndexLiveData, executionSessionIdLiveData);
            // Waits for the favourite lookup; an existing favourite (non-zero id) is refreshed
            // with createUpdateFavourite(true), which leaves the id and icon alone.
            procedureIdFuture.whenCompleteAsync((procedureId, ex) -> {
                if (ex == null && procedureId != FAVOURITE_ID_UNDEFINED) {
                    createUpdateFavourite(true);
                }
            });
        };

        // remove consumes a prefetched future, so a second controller for the same URI starts a
        // fresh extraction instead.
        DPCompletableFuture<SxslJsonMetadata> sxslJsonMetadataFutureResult = FrontlineApplication.procedureSxslJsonMetadataStatusMap.remove(experienceUriString);
        if (sxslJsonMetadataFutureResult == null) {
            sxslJsonMetadataFutureResult = ProcedureService.extractProcedureMetadata(experienceUriString);
        }
        // On failure it falls back to the callback-based extraction; if that also fails only the
        // favourite icon turns red, and recents tracking never starts.
        sxslJsonMetadataFutureResult.whenCompleteAsync((metadata, exception) -> {
            if(exception == null){
               sxslJsonMetadataConsumer.accept(metadata);
            } else {
                loadProcedureMetaData(sxslJsonMetadataConsumer);
            }
        });



        // The icon stays disabled until a service callback re-enables it through
        // setFavouriteIdAndChangeIcon or showErrorInFavouriteIcon; a successful delete resets the
        // id to 0.
        favouriteButton.setOnClickListener(v -> {
            if(!FrontlineUtils.isNetworkAvailable()) {
                FrontlineUtils.showError(activity, R.string.error, R.string.network_currently_unavailable, null);
                return;
            }
            // Runs in the background and may independently show the removed-procedure dialog while
            // the favourite request continues.
            checkIfProcedureIsAvailable();
            disableFavouriteIcon();
            if (procedureFavouriteId != FAVOURITE_ID_UNDEFINED) {
                FavouriteService.getInstance().deleteFavourite(experienceUriString, null, deleted -> setFavouriteIdAndChangeIcon(FAVOURITE_ID_UNDEFINED), error -> showErrorInFavouriteIcon());
            } else {
                createUpdateFavourite(false);
            }
        });

        downloadOnClickListener = v -> {
            if(!FrontlineUtils.isNetworkAvailable()){
                FrontlineUtils.showError(activity, -1, R.string.you_must_be_online_to_download_a_procedure, null);
            } else {
                if (sxslJsonMetadata != null && sxslJsonMetadata.getSxslURL() != null) {
                    AnalyticsService.getInstance().addAnalyticsDownloadAttributes(experienceUriString, AnalyticsService.DownloadNavigateOrigin.Overview.toString(), analyticsViewingSessionId);
                    getHelper().updateOrDownloadProcedure(UserInfoService.getInstance().getLoggedInUserId(), experienceUriString, sxslJsonMetadata.getSxslURL().toString());
                }
            }
        };

        onUpdateOrDeleteListener = v -> {
            if (sxslJsonMetadata != null && sxslJsonMetadata.getSxslURL() != null) {
                getHelper().showUpdateAndDeleteOptionDialog(activity, title, experienceUriString, sxslJsonMetadata.getSxslURL().toString(), analyticsViewingSessionId, () -> handleDeleteProcedure(false));
            }
        };

        cancelOnClickListener = v -> {
            getHelper().showCancelDialog(activity, title, experienceUriString);
        };

        deleteOnClickListener = v -> {
            getHelper().showDeleteDialog(activity, title, false, () -> handleDeleteProcedure(false));
        };

        onDeleteExistingDownloadListener = v -> {
            getHelper().showDeleteDialog(activity, title, true, () -> handleDeleteProcedure(false));
        };

        // getValue is null when no status has been posted yet.
        OfflineProceduresHelper.DownloadStatus lastStatus = getHelper().getDownloadStatusProgress(experienceUriString).getValue();
        // Settled states are reset to UNKNOWN (grey icon, no listener) and reloaded from the
        // offline store; in-progress states such as DOWNLOAD_STARTED are left untouched so a
        // running download is not overwritten.
        if(lastStatus == null || lastStatus.equals(OfflineProceduresHelper.DownloadStatus.SUCCESS) || lastStatus.equals(OfflineProceduresHelper.DownloadStatus.DOWNLOADED) || lastStatus.equals(OfflineProceduresHelper.DownloadStatus.UNKNOWN)) {
            // Reset the status and reload it from the offline store
            getHelper().setDownloadStatus(OfflineProceduresHelper.DownloadStatus.UNKNOWN, experienceUriString);
            initializeDownloadStatus();
        }

        // removeObservers(activity) drops observers tied to this activity, for example from an
        // earlier controller, so only this instance's buttons react.
        getHelper().getDownloadStatusProgress(experienceUriString).removeObservers(activity);
        getHelper().getDownloadStatusProgress(experienceUriString).observe(activity, status -> {
            changeOfflineButtonStatus(status);
        });

        getHelper().getDownloadProgress(experienceUriString).removeObservers(activity);
        getHelper().getDownloadProgress(experienceUriString).observe(activity, progress -> FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () -> {
            log.log(Log.VERBOSE, "DownloadStatus: Setting download progress status to %s", progress);
            // Out-of-range values hide the bar: 42 shows it at 42%, while -1 or 101 hides it.
            if (progress >= 0 && progress <= 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }));

        eyewearButton.setOnClickListener(v -> {
            if(FrontlineApplication.isNetworkAvailable()) {
                checkIfProcedureIsAvailable();
            }
            // The window brightness is a float, and -1 means no override; the int cast truncates,
            // so 0.5 becomes 0. The system setting (0 to 255) replaces it whenever it can be read.
            int brightness = (int)activity.getWindow().getAttributes().screenBrightness;
            try {
                brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

            }
            log.log(Log.INFO, "brightness before starting send to eyewear - Previous brightness is :: " + brightness);
            SendToEyewearDialog sendToEyewearDialog = new SendToEyewearDialog();
            sendToEyewearDialog.showDialog(activity,title,stepCount,experienceUriString,brightness);
        });
    }

    /**
     * deleteOffline is true only from the DELETED status path; the availability check passes
     * false, which keeps the offline copy.
     */
    private void onProcedureUnavailable(boolean deleteOffline) {
        getHelper().showProcedureRemovedDialog(experienceUriString, activity, () -> {
            if(deleteOffline) {
                handleDeleteProcedure(false);
            }
        });
    }

    private OfflineProceduresHelper getHelper(){
        return OfflineProceduresHelper.getInstance(activity);
    }

    /**
     * With update false this creates a favourite and stores its new id and icon; with update true
     * it only refreshes the stored metadata. With null metadata the icon, disabled by the click
     * handler, is simply re-enabled.
     */
    private void createUpdateFavourite(boolean update) {
        if(sxslJsonMetadata == null) {
            enableFavouriteIcon();
            return;
        }
        FavouriteService.getInstance().createUpdateFavourite(experienceUriString, stepCount, sxslJsonMetadata, (Integer favouriteId) -> {
            if (!update) {
                setFavouriteIdAndChangeIcon(favouriteId);
            }
        }, error -> this.showErrorInFavouriteIcon(), update);

    }

    private void loadProcedureMetaData(Consumer<SxslJsonMetadata> sxslJsonMetadataSetter){
        ProcedureService.extractProcedureMetadata(experienceUriString, null, sxslJsonMetadataSetter, error -> showErrorInFavouriteIcon());
    }
    public View getView() {
        return root;
    }

    /**
     * One observer is registered on both LiveData, so a change in either the step index or the
     * session id re-saves the recent entry.
     */
    private void updateRecentsStep(Activity activity, LiveData<Integer> currentStepIndexLiveData, LiveData<String> executionSessionIdLiveData) {
        Observer<Object> observer = (v -> {
            // requireNonNull throws if the step index has no value yet. Values below -1 are
            // skipped, while -1 itself is saved.
            int stepIndex = Objects.requireNonNull(currentStepIndexLiveData.getValue());
            if(stepIndex < -1) {
                return;
            }
            String executionSessionId = executionSessionIdLiveData.getValue();
            // Preview sessions are not recorded as recents.
            if (!"preview".equals(executionSessionId)) {
                RecentService.getInstance().createUpdateRecent(experienceUriString, publishDateString, stepCount, stepIndex, executionSessionId, sxslJsonMetadata,
                        recentId -> {
                            FrontlineApplication.isRecentsCacheDirty.postValue(true);
                            log.log(Log.DEBUG, "Created/updated recents item (stepIndex: %d, executionSessionId: %s)", stepIndex, executionSessionId);
                        },
                        error -> log.e("Failed to create or update recent: " + error));
            }
        });
        // observeForever must be called on the main thread, hence the hop through
        // runOnUiThreadIfNotDestroyed.
        FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () -> {
            currentStepIndexLiveData.observeForever(observer);
            executionSessionIdLiveData.observeForever(observer);
        });
    }

    /**
     * Maps the stored offline item to a DownloadStatus on the executor, because it reads the
     * offline store. A missing item, or any stored status not matched below, results in
     * NOT_DOWNLOADED.
     */
    private void initializeDownloadStatus(){
        executor.execute(() -> {
            DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            ProcedureExperienceItem procedureExperienceItem = getHelper().getOfflineProcedure(experienceUriString);
            if (procedureExperienceItem != null) {
                switch (procedureExperienceItem.getProcedureStatus()) {
                    case DOWNLOADING:
                        // An interrupted download is reported as started when online and as
                        // NETWORK_ERROR when offline; both cases republish the stored percentage
                        // so the progress bar matches.
                        if(FrontlineApplication.isNetworkAvailable()) {
                            downloadStatus = DownloadStatus.DOWNLOAD_STARTED;
                            // Update the progress
                            Integer progress = getHelper().getDownloadPercentage(experienceUriString, null);
                            getHelper().setDownloadProgress(progress, experienceUriString);
                        } else {
                            downloadStatus = DownloadStatus.NETWORK_ERROR;
                            // Update the progress
                            Integer progress = getHelper().getDownloadPercentage(experienceUriString, null);
                            getHelper().setDownloadProgress(progress, experienceUriString);
                        }
                        break;
                    case NETWORK_UNAVAILABLE:
                        downloadStatus = DownloadStatus.NETWORK_ERROR;
                        // Update the progress
                        Integer progress = getHelper().getDownloadPercentage(experienceUriString, null);
                        getHelper().setDownloadProgress(progress, experienceUriString);
                        break;
                    case DOWNLOADED:
                        // A stored copy shows as DOWNLOADED only if the procedure has not been
                        // modified since; otherwise it shows UPDATE_AVAILABLE.
                        downloadStatus = getHelper().isProcedureNotModified(experienceUriString) ? DownloadStatus.DOWNLOADED : DownloadStatus.UPDATE_AVAILABLE;
                        break;
                    case DELETED:
                        downloadStatus = DownloadStatus.DELETED;
                        break;
                    case ERROR:
                        downloadStatus = DownloadStatus.OTHER_EXCEPTION;
                }
            }
            // Posting the status triggers the observer registered in the constructor, which
            // updates the button.
            getHelper().setDownloadStatus(downloadStatus, experienceUriString);
        });
    }

    /**
     * The icon stays disabled until the lookup finishes. A prefetched future in
     * procedureFavouriteStatusMap is consumed once; otherwise the service is queried.
     */
    private void initializeFavouriteIcon(DPCompletableFuture<Integer> procedureIdFuture) {
        disableFavouriteIcon();
        DPCompletableFuture<Integer> favouriteFuture = FrontlineApplication.procedureFavouriteStatusMap.remove(experienceUriString);
        if(favouriteFuture == null) {
            favouriteFuture = FavouriteService.getInstance().isProcedureFavourite(experienceUriString);
        }
        favouriteFuture.whenCompleteAsync((procedureId, exception) -> {
                    if (exception == null) {
                        procedureIdFuture.complete(procedureId);
                        setFavouriteIdAndChangeIcon(procedureId);
                    } else {
                        // Completing with 0 on failure still lets the metadata consumer proceed;
                        // it just skips the favourite refresh.
                        procedureIdFuture.complete(FAVOURITE_ID_UNDEFINED);
                        showErrorInFavouriteIcon();
                    }
                }
        );
    }

    /**
     * Any id greater than 0 shows the filled icon; 0 shows the outline and enables the button.
     */
    private void setFavouriteIdAndChangeIcon(int favouriteId) {
        activity.runOnUiThread(() -> {
            procedureFavouriteId = favouriteId;
            changeFavouriteIcon(favouriteId > 0, true, false);
        });
    }

    /**
     * A null isFavourite keeps the current image. The tint is cleared first and then set grey when
     * disabled, or red when enabled with an error, so earlier tints never linger.
     */
    private void changeFavouriteIcon(Boolean isFavourite, boolean isEnabled, boolean isShowError) {
        activity.runOnUiThread(() -> {
            if (isFavourite != null) {
                if (isFavourite) {
                    favouriteButton.setImageResource(R.drawable.ic_toolbar_favorite_on);
                    favouriteButton.setTag(R.drawable.ic_bookmark_on);
                } else {
                    favouriteButton.setImageResource(R.drawable.ic_toolbar_favorite_off);
                    favouriteButton.setTag(R.drawable.ic_bookmark);
                }
            }

            favouriteButton.setEnabled(isEnabled);
            // Reset the current background color or tint.
            favouriteButton.setBackgroundTintList(null);
            if (!isEnabled) {
                favouriteButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            } else if (isShowError) {
                favouriteButton.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            }
        });
    }

    private void showErrorInFavouriteIcon() {
        changeFavouriteIcon(null, true, true);
    }

    private void disableFavouriteIcon() {
        changeFavouriteIcon(null, false, false);
    }

    private void enableFavouriteIcon() {
        changeFavouriteIcon(null, true, false);
    }

    /**
     * Every status re-enables the button first. Statuses not listed, such as OTHER_EXCEPTION, fall
     * to default and show the refresh icon with the update-or-delete listener.
     */
    private void changeOfflineButtonStatus(DownloadStatus downloadStatus) {
        activity.runOnUiThread(() -> {
            log.log(Log.VERBOSE, "DownloadStatus: Setting download status to %s", downloadStatus.name());
            downloadButton.setEnabled(true);
            switch (downloadStatus) {
                case UNKNOWN:
                    updateDownloadButtonStatus(DownloadButtonStatus.UNKNOWN, null);
                    break;
                case NOT_DOWNLOADED:
                    updateDownloadButtonStatus(DownloadButtonStatus.NOT_DOWNLOADED, downloadOnClickListener);
                    break;
                case NETWORK_ERROR:
                    updateDownloadButtonStatus(DownloadButtonStatus.NETWORK_UNAVAILABLE, onDeleteExistingDownloadListener);
                    break;
                case UPDATE_AVAILABLE:
                    updateDownloadButtonStatus(DownloadButtonStatus.UPDATE_AVAILABLE, onUpdateOrDeleteListener);
                    break;
                case DOWNLOAD_QUEUED:
                    updateDownloadButtonStatus(DownloadButtonStatus.PREPARING, cancelOnClickListener);
                    break;
                case DOWNLOAD_STARTED:
                    updateDownloadButtonStatus(DownloadButtonStatus.DOWNLOADING, cancelOnClickListener);
                    break;
                case THUMBNAIL_DOWNLOADED:
                    // Leaves the button as it was.
                    break;
                case CANCELLED:
                    // Cancels the offline copy; the status posted next triggers this method again.
                    handleDeleteProcedure(true);
                    // Without an offline copy reset to not downloaded, otherwise to update available
                    getHelper().setDownloadStatus(getHelper().getOfflineProcedure(experienceUriString) == null ? DownloadStatus.NOT_DOWNLOADED : DownloadStatus.UPDATE_AVAILABLE, experienceUriString);
                    break;
                case SUCCESS:
                case DOWNLOADED:
                    updateDownloadButtonStatus(DownloadButtonStatus.DOWNLOADED, deleteOnClickListener);
                    break;
                case STORAGE_WRITE_EXCEPTION:
                case INSUFFICIENT_MEMORY:
                    // Storage failures are re-posted as OTHER_EXCEPTION, which reaches default on
                    // the next observer call and shows the error message.
                    getHelper().setDownloadStatus(DownloadStatus.OTHER_EXCEPTION, experienceUriString);
                    break;
                case DELETED:
                    updateDownloadButtonStatus(DownloadButtonStatus.DELETED, null);
                    onProcedureUnavailable(true);
                    break;
                default:
                    updateDownloadButtonStatus(DownloadButtonStatus.ERROR, onUpdateOrDeleteListener);
                    // The message depends on whether an offline copy exists, so it reads "update"
                    // rather than "download".
                    boolean isAlreadyDownloaded = OfflineProceduresHelper.getInstance(activity).isProcedureAlreadyDownloaded(experienceUriString);
                    if(!FrontlineUtils.isNetworkAvailable()) {
                        FrontlineUtils.showError(activity, -1, isAlreadyDownloaded ? R.string.you_must_be_online_to_update_a_procedure : R.string.you_must_be_online_to_download_a_procedure);
                    } else {
                        FrontlineUtils.showError(activity, null, isAlreadyDownloaded ? R.string.unable_to_update_procedure : R.string.unable_to_complete_download);
                    }
            }
        });
    }

    /**
     * A cancel leaves setting the status to the caller (the CANCELLED branch). A delete posts
     * NOT_DOWNLOADED itself, and the download listener is restored at once in both cases.
     */
    private void handleDeleteProcedure(boolean isCancelledDownload){
        downloadButton.setOnClickListener(downloadOnClickListener);
        if(isCancelledDownload){
            getHelper().cancelOfflineExperience(experienceUriString, null);
        } else {
            getHelper().deleteOfflineExperience(experienceUriString, null);
            getHelper().setDownloadStatus(DownloadStatus.NOT_DOWNLOADED, experienceUriString);
        }

        // Marks the downloads cache as stale whether the procedure was cancelled or deleted.
        FrontlineApplication.isDownloadsCacheDirty = true;
    }

    /**
     * Sets the listener (null disables clicks) and clears the image tint before choosing the icon,
     * so a grey or red tint from the previous state does not carry over. Each branch also stores
     * the drawable id as the button tag.
     */
    private void updateDownloadButtonStatus(DownloadButtonStatus downloadButtonStatus, View.OnClickListener listener){
        downloadButton.setOnClickListener(listener);
        downloadButton.setImageTintList(null);
        switch (downloadButtonStatus) {
            case UNKNOWN:
            case NOT_DOWNLOADED:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download);
                downloadButton.setTag(R.drawable.ic_toolbar_download);
                if(downloadButtonStatus == DownloadButtonStatus.UNKNOWN) {
                    downloadButton.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
                }
                break;
            case DOWNLOADING:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_progress);
                downloadButton.setTag(R.drawable.ic_toolbar_download_progress);
                break;
            case DOWNLOADED:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_done);
                downloadButton.setTag(R.drawable.ic_toolbar_download_done);
                break;
            case PREPARING:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_pending);
                downloadButton.setTag(R.drawable.ic_toolbar_download_pending);
                break;
            case UPDATE_AVAILABLE:
                // intentionally fall through, since update & error have the same icon
            case ERROR:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_refresh);
                downloadButton.setTag(R.drawable.ic_toolbar_download_refresh);
                break;
            case DELETED:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_delete);
                downloadButton.setTag(R.drawable.ic_toolbar_download_delete);
                downloadButton.setImageTintList(ColorStateList.valueOf(Color.RED));
                break;
            case NETWORK_UNAVAILABLE:
                downloadButton.setImageResource(R.drawable.ic_toolbar_download_progress);
                downloadButton.setTag(R.drawable.ic_toolbar_download_progress);
                downloadButton.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
                break;
        }
    }

    // Shows the removed-procedure dialog when the procedure is no longer accessible.
    private void checkIfProcedureIsAvailable(){
        // Success is ignored; only USER_NOT_AUTHORIZED or PAGE_NOT_FOUND shows the dialog, with
        // false so any offline copy is kept, and other errors are dropped.
        ProcedureMetaDataExtractorService procedureMetaDataExtractorService = new ProcedureMetaDataExtractorService();
        procedureMetaDataExtractorService.checkProcedureJsonContents(experienceUriString,  isProcedureConfig -> {
            // nothing to do here
        }, error -> {
                if (Objects.equals(error, ErrorCode.USER_NOT_AUTHORIZED) || Objects.equals(error, ErrorCode.PAGE_NOT_FOUND)) {
                    onProcedureUnavailable(false);
                }
        });
    }

    /**
     * Visual states of the download button; changeOfflineButtonStatus maps several DownloadStatus
     * values onto one state, for example SUCCESS and DOWNLOADED both onto DOWNLOADED.
     */
    enum DownloadButtonStatus {
        UNKNOWN,
        NOT_DOWNLOADED,
        UPDATE_AVAILABLE,
        PREPARING,
        DOWNLOADING,
        DOWNLOADED,
        NETWORK_UNAVAILABLE,
        DELETED,
        ERROR
    }
}
