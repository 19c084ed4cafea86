package com.lorlevik.frontline.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.util.Consumer;

import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.ui.myprocedures.module.recents.RecentsItem;
import com.lorlevik.frontline.ui.toolbar.MenuToolbarController;
import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.OverviewToolbarProvider;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link ProcedureService} encapsulates APIs related to Procedures.
 */
public final class ProcedureService {

    private static final FrontlineLogger log = new FrontlineLogger(ProcedureService.class);

    /**
     * Passed to the player launch intent under the "vuforiaLicenseKey" entry.
     */
    private static final String VUFORIA_LICENSE_KEY = "YOUR_VUFORIA_LICENSE_KEY";

    // Enables advanced menu options in the player
    public static boolean enabledAdvancedMenu = false;

    // Enables visual debugging in the player
    public static boolean enabledVisualDebug = false;

    /**
     * Extract Procedure Metadata for a given url.
     *
     * @param url             url to extract Procedure Metadata from.
     * @param activity        whose progress bar is hidden once the metadata is extracted, can be {@code null}.
     * @param positiveHandler to be invoked on success, cannot be {@code null}.
     * @param errorHandler    to be invoked on error, cannot be {@code null}.
     */
    public static void extractProcedureMetadata(String url, FrontlineActivity activity, Consumer<SxslJsonMetadata> positiveHandler, Consumer<ErrorCode> errorHandler) {
        // The result callback always hides the activity's progress bar before handing on the
        // outcome, and a null result is reported as PROCEDURE_NOT_FOUND. The errorHandler is
        // passed on as is, so that path does not touch the progress bar.
        new ProcedureMetaDataExtractorService().getProcedureSxslData(url, (sxslJsonMetadata) -> {
            if (activity != null) {
                activity.displayProgressBar(false);
            }
            if (sxslJsonMetadata != null) {
                positiveHandler.accept(sxslJsonMetadata);
            } else {
                errorHandler.accept(ErrorCode.PROCEDURE_NOT_FOUND);
            }
        }, errorHandler);
    }

    /**
     * Asynchronously extract Procedure Metadata for {@code url}.
     *
     * @param url to extract Procedure Metadata from, cannot be {@code null}.
     * @return {@link DPCompletableFuture} that completes with the Procedure Metadata, or with {@code null} on error.
     */
    public static DPCompletableFuture<SxslJsonMetadata> extractProcedureMetadata(String url) {
        DPCompletableFuture<SxslJsonMetadata> result = new DPCompletableFuture<>();
        // Both outcomes complete the future normally, so callers never see an exceptional
        // completion. An error and a missing procedure both give null.
        extractProcedureMetadata(url, null, (metadata) -> result.complete(metadata), (errorCode) -> result.complete(null));
        return result;
    }


    /**
     * Launch a Procedure with the given url and name.
     *
     * @param url                      A url to be launched
     * @param title                    The initial title to show while the procedure is loading
     * @param procedureNavigationOrigin The location of atom that request launching a procedure.
     * @param activity                 Host activity where the launch action happens.
     */
    public static void launchProcedure(String url, String title, AnalyticsService.ProcedureNavigationOrigin procedureNavigationOrigin, Activity activity) {
        // A step index of -2 is the value the launch path uses as the default step. With no
        // session id it adds no initial step option.
        launchProcedure(url, title, procedureNavigationOrigin, activity, -2, null, null, null);
    }

    public static void launchProcedure(String url, String title, AnalyticsService.ProcedureNavigationOrigin procedureNavigationOrigin, Activity activity, String procedureResourceId) {
        launchProcedure(url, title, procedureNavigationOrigin, activity, -2, null, null, procedureResourceId);
    }

    /**
     * Launch a Procedure with the given url and name.
     *
     * @param url                      A url to be launched
     * @param title                    The initial title to show while the procedure is loading
     * @param procedureNavigationOrigin The location of atom that request launching a procedure.
     * @param activity                 Host activity where the launch action happens.
     * @param recentStep               to initialize the experience with.
     * @param recentExSessionId        to initialize the experience with.
     * @param contentPublishDate       of the procedure to initialize the experience with.
     * @param procedureResourceId      resource id of the procedure, can be {@code null}.
     */
    public static void launchProcedure(String url, String title, AnalyticsService.ProcedureNavigationOrigin procedureNavigationOrigin, Activity activity, int recentStep, String recentExSessionId, String contentPublishDate, String procedureResourceId) {
        // Record the time of the launch; it is passed to the Procedure Player activity.
        long launchTime = System.nanoTime();
        // Metadata extraction and the favourite lookup start before the launch and are stored per
        // url. The metadata is stored as a still pending future.
        FrontlineApplication.procedureSxslJsonMetadataStatusMap.put(url, extractProcedureMetadata(url));
        FrontlineApplication.procedureFavouriteStatusMap.put(url, FavouriteService.getInstance().isProcedureFavourite(url));
        // Set the "Last Experience" field before we attempt to launch so that Crashlytics can report for crash if any
        FrontlineUtils.setCrashlyticsString("Last Experience", url);

        DPCompletableFuture<RecentsItem> recentsItemFuture;
        // Launches from Recents or Downloads skip the recents lookup and use the given step,
        // session id and publish date as they are.
        switch (procedureNavigationOrigin) {
            case Recents:
            case Downloads: // Download or Recent were the source
                recentsItemFuture = DPCompletableFuture.completedFuture(null);
                break;
            default:
                recentsItemFuture = RecentService.getInstance().getRecentsItem(url)
                        .exceptionally(ex -> {
                            log.w("Exception while obtaining recents info for " + url, ex);
                            return null;
                        });
                // The spinner is only shown while the lookup is still pending. findViewById and
                // the progress view need the UI thread, hence runOnUiThread.
                if (!recentsItemFuture.isDone()) {
                    // Effectively final copy so the lambda can capture it.
                    DPCompletableFuture<RecentsItem> recentFuture = recentsItemFuture;
                    activity.runOnUiThread(() -> {
                        View progressView = activity.findViewById(R.id.progressSpinner);
                        if (progressView != null) {
                            DPUtilities.showProgressView(activity, progressView, recentFuture);
                        }
                    });
                }
                break;
        }
        // The activity's runOnUiThread serves as the executor, so the intent is built and
        // startActivity is called on the UI thread.
        recentsItemFuture.thenAcceptAsync(recentsItem -> {
            // The following three local variables hold the given values; in case a recent entry was found,
            // those values are overridden by values from the recents entry.
            int initialStepIndex = recentStep;
            String execSessionId = recentExSessionId;
            String trackedPublishDate = contentPublishDate;

            if (recentsItem != null) {
                // Use the recentStep, execSessionId and trackedPublishDate found in recents.
                initialStepIndex = recentsItem.recentStepIndex;
                execSessionId = recentsItem.executionSessionId;
                trackedPublishDate = recentsItem.publishDateString;
            }
            // An empty session id counts as none. It is then neither sent nor enough to make step
            // 0 resume.
            if (execSessionId != null && execSessionId.isEmpty()) {
                execSessionId = null;
            }
            if (initialStepIndex == -1) {
                // A step index of -1 falls back to the default step index.
                initialStepIndex = -2;
            }

            Map<String, Object> configMap = new HashMap<>();
            // Launch the player in single experience mode.
            configMap.put("singleExperienceMode", true);
            // Set the entitlement list of the current user.
            configMap.put("entitlements", UserInfoService.getInstance().getOrgEntitlements());
            // Send along the value of nanoTime when the procedure was launched.
            configMap.put("dpLaunchNanoTime", Long.toString(launchTime));
            // Tell the player to use an overview toolbar implemented by the OverviewToolbarFactory class below
            configMap.put(OverviewToolbarProvider.IMPLEMENTATION_KEY, OverviewToolbarFactory.class.getName());
            // Do not force the Vuforia Engine to stay on.
            configMap.put("ForceVuforiaEngineAlwaysOn", false);
            // Turn on car mode for the procedure atom.
            configMap.put("ProcedureAtom.TurnOnCarMode", true);
            // Pass the advanced menu options flag to the player.
            configMap.put("ProcedureAtom.AdvancedMenuOptions", enabledAdvancedMenu);
            // Pass the visual debug flag to the player.
            configMap.put("atomDebugVisualizationMode",
                    enabledVisualDebug ? "ON" : "OFF");
            // Both debug visualisation modes follow the same flag.
            configMap.put("deviceTrackerDebugVisualizationMode",
                    enabledVisualDebug ? "ON" : "OFF");

            Map<String, Object> options = new HashMap<>();
            // Resume options are sent only for a step above 0, or for step 0 with a session id.
            // For example, step 3 is always sent, step 0 with no session is not sent, and -2 is
            // never sent. Session id and publish date are only added together with a step.
            if (initialStepIndex > 0 || (initialStepIndex == 0 && execSessionId != null)) {
                options.put("ProcedureAtom.InitialStepIndex", initialStepIndex);
                if (execSessionId != null) {
                    options.put("ProcedureAtom.ExecutionSessionId", execSessionId);
                }
                if (trackedPublishDate != null) {
                    options.put("ProcedureAtom.ProcedurePublishDateLastVisit", trackedPublishDate);
                }
            }
            // The navigation origin is always sent, even when no resume options are.
            options.put(AnalyticsService.Event.NavigationOrigin.toString(), procedureNavigationOrigin.toString());
            // The options go into the URL fragment, so they must be URL-encoded here. The fragment
            // is set with encodedFragment, which takes it as already encoded.
            String optionsStr = DPUtilities.urlEncode(options);

            configMap.put(AnalyticsService.Event.AppName.toString(), "Vuforia Vantage");
            configMap.put(AnalyticsService.Event.AppVersion.toString(), FrontlineUtils.getVersion());
            configMap.put(AnalyticsService.Event.UserId.toString(), UserInfoService.getInstance().getLoggedInUserId());
            configMap.put(AnalyticsService.Event.AppLaunchSessionId.toString(), AnalyticsMessenger.getCorrelationUUID());
            // The resource id is only added when the caller supplied one.
            if (procedureResourceId != null) {
                configMap.put(AnalyticsService.Event.ProcedureResourceId.toString(), procedureResourceId);
            }
            configMap.put(AnalyticsService.Event.Endpoint.toString(), AnalyticsMessenger.getCurrentAnalyticsEndpointUri());

            // Prepare launch intent for the Procedure Player
            Intent intent = DaltonPlayerActivity.newDaltonPlayerActivityLaunchIntent(activity, ProcedurePlayerActivity.class, configMap,
                    Collections.singletonMap("vuforiaLicenseKey", VUFORIA_LICENSE_KEY));
            // Any fragment already present in url is replaced by the options.
            intent.setData(Uri.parse(url).buildUpon().encodedFragment(optionsStr).build());
            // The header provider and error callback are passed by class name, not as instances.
            intent.putExtra(DaltonPlayerActivity.INTENT_EXTRA_HTTP_HEADER_PROVIDER, HeaderProvider.class.getName());
            intent.putExtra(DaltonPlayerActivity.INTENT_EXTRA_USER_ID, UserInfoService.getInstance().getLoggedInUserId());
            intent.putExtra(DaltonPlayerActivity.INTENT_EXTRA_CUSTOMER_EVENT_SERVER, ConfigService.getInstance().getHostName());
            intent.putExtra(DaltonPlayerActivity.INTENT_EXTRA_CUSTOMER_EVENTS_ERROR_CALLBACK, ConsumerEventsErrorCallback.class.getName());

            activity.startActivity(intent);

        }, activity::runOnUiThread); // Run on the UI thread

    }

    /**
     * Named in the launch intent by class name, so it must stay a public static class. Every error
     * it receives is recorded to Crashlytics.
     */
    public static class ConsumerEventsErrorCallback implements java9.util.function.Consumer<Throwable> {
        @Override
        public void accept(Throwable throwable) {
            FrontlineUtils.recordExceptionToCrashlytics(throwable);
        }
    }

    /**
     * {@link com.lorlevik.vuforia.dpuc.atoms.procedureAtom.OverviewToolbarProvider} implementation
     * used for a procedure that is launched.
     */
    public static class OverviewToolbarFactory implements OverviewToolbarProvider {

        private static final FrontlineLogger log = new FrontlineLogger(OverviewToolbarFactory.class);

        /**
         * The publish date is ISO 8601 formatted, or null when the context has none. The same
         * string is logged and passed to the toolbar. Only the view is returned; the controller is
         * not kept here.
         */
        @Override
        public View createToolbarUI(ProcedureContext procedureContext) {
            // Format the procedure's Publish Date
            String publishDate = procedureContext.procedurePublishDate != null ?
                    DPUtilities.getISO8601DateFormat().format(procedureContext.procedurePublishDate) : null;
            // Print a debugging message
            log.log(Log.DEBUG, "createToolbarUI(\n" +
                    "container=%s,\n" +
                    "experienceUri=%s,\n" +
                    "procedureUri=%s,\n" +
                    "procedurePublishDate=%s,\n" +
                    "stepCount=%d,\n" +
                    "analyticsViewingSessionId=%s,\n" +
                    "currentStepIndexLiveData=%s,\n" +
                    "executionSessionIdLiveData=%s) called",
                    procedureContext.targetContainer,
                    procedureContext.experienceUri,
                    procedureContext.procedureUri,
                    publishDate,
                    procedureContext.stepCount,
                    procedureContext.analyticsViewingSessionId,
                    procedureContext.currentStepIndexLiveData,
                    procedureContext.executionSessionIdLiveData);
            // Create the toolbar and return its view
            return new MenuToolbarController(procedureContext.activity,
                    procedureContext.targetContainer,
                    procedureContext.experienceUri,
                    procedureContext.title,
                    procedureContext.stepCount,
                    publishDate,
                    procedureContext.analyticsViewingSessionId,
                    procedureContext.currentStepIndexLiveData,
                    procedureContext.executionSessionIdLiveData).getView();
        }
    }
}
