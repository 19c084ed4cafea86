/*
 * Connects a procedure player running in Unity with the Android 2D interface that shows a
 * procedure's overview and its individual steps. Most public entry points post their work onto the
 * activity's UI thread with runOnUiThread before touching the overview and step view controllers,
 * so calls from any thread reach the views in the order they were made. In the other direction, UI
 * actions become named string messages, such as GoToStep, EndProcedure or SetPreviewMode, sent
 * through DPUtilities.sendMessage to the bridge name given at construction. LiveData holders for
 * the current step index, the execution session id and the customer event mode are the shared
 * state handed to the controllers. The view setup queued by the constructor runs before any
 * later-posted initialization, and removeUX cancels the shared token and tears the views down.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class ProcedureAtomAndroidUX {
    /**
     * Tag used for every log line written by this class.
     */
    private static final String LOG_TAG = "ProcedureAtomAndroidUX";
    /**
     * Sentinel value held by executionSessionIdLiveData while no session has been chosen;
     * isExecutionSessionIdUnspecified compares against it with equals.
     */
    private static final String UnspecifiedExecutionSessionId = "unspecified";
    /**
     * Package-visible so collaborating controllers can read whether advanced menu entries may be
     * offered.
     */
    final boolean allowAtomAdvancedMenuOptions;
    private final String experienceUri;
    private final DaltonPlayerActivity activity;
    /**
     * Target name passed as the first argument to every DPUtilities.sendMessage call, so all
     * outgoing notifications go to the same receiver.
     */
    private final String messageBridgeName;
    /**
     * Index of the step last shown, or -1 when no step has been visited; it starts at -1 and is
     * set back to -1 on restart, completion and changed-procedure initialization.
     */
    private final MutableLiveData<Integer> currentStepIndexLiveData = new MutableLiveData<>(-1);
    /**
     * Starts at None and is replaced by onExecutionSessionId, or set back to None when the
     * overview is shown with a session reset.
     */
    private final MutableLiveData<CustomerEventMode> customerEventModeLiveData = new MutableLiveData<>(CustomerEventMode.None);
    private final MutableLiveData<String> executionSessionIdLiveData = new MutableLiveData<>(UnspecifiedExecutionSessionId);
    /**
     * Created once per instance and cancelled first thing in removeUX, so holders of this token
     * can see that the UX is being torn down.
     */
    private final CancellationToken cancellationToken = CancellationToken.newToken();
    /**
     * Class name read from the launch args; empty or null means no custom overview toolbar is
     * installed.
     */
    private String overviewToolbarProviderClass;
    /**
     * Full-size FrameLayout added to the activity's atom container; it holds the mask and both
     * controllers' views and is set to null by removeUX.
     */
    private ViewGroup viewContainer;
    /**
     * Full-size dim layer kept GONE until a dialog asks for it through showDialogMaskBackground.
     */
    private View dialogMaskBackground;
    private ProcedureOverviewController procedureOverviewController;
    private ProcedureViewController procedureViewController;
    /**
     * Stays null until initializeWithProcedureDataInternal runs, which is why onProcedureStartTime
     * and restartProcedure check it before use.
     */
    private Procedure procedure;
    /**
     * Indicates if the current procedure has been "restarted", used to report a "startNew"
     * navigation instead of "start" when the Start button is used.
     */
    private boolean hasRestartedProcedure;
    /**
     * Decided on the UI thread during construction; tablet layouts switch the slide transitions to
     * fades.
     */
    private boolean usingTabletUI;
    /**
     * The nanoTime for launch start, or null if the DP launch args didn't specify it
     */
    private Long launchStartNanos;

    /**
     * Stores the arguments and parses the launch args synchronously, then posts the view
     * construction to the UI thread, so the view fields are null until that posted task has run.
     */
    public ProcedureAtomAndroidUX(String experienceUri, String messageBridgeName, String loadingTitle, boolean allowAtomAdvancedMenuOptions, String daltonPlayerLaunchArgs) {
        this.experienceUri = experienceUri;
        // Takes the activity Unity currently hosts and casts it, so this class works only when
        // that activity is a DaltonPlayerActivity.
        this.activity = (DaltonPlayerActivity) UnityPlayer.currentActivity;
        this.messageBridgeName = messageBridgeName;
        this.allowAtomAdvancedMenuOptions = allowAtomAdvancedMenuOptions;
        processDaltonPlayerLaunchArgs(daltonPlayerLaunchArgs);

        activity.runOnUiThread(() -> finishConstructionOnUiThread(loadingTitle));
    }

    /**
     * Reads optional values from the launch-args JSON; a parse failure of the whole string leaves
     * both launchStartNanos and overviewToolbarProviderClass unset and is only logged.
     */
    private void processDaltonPlayerLaunchArgs(String daltonPlayerLaunchArgs) {
        try {
            JSONObject launchArgJsonObj = new JSONObject(daltonPlayerLaunchArgs);
            // The inner try keeps a missing or non-numeric dpLaunchNanoTime from skipping the
            // toolbar provider lookup below; in that case launchStartNanos stays null and no
            // launch time is reported.
            try {
                launchStartNanos = Long.parseLong(launchArgJsonObj.getString("dpLaunchNanoTime"));
            } catch (Throwable t) {
                Log.d(LOG_TAG, "Could not decipher DP launch arg: dpLaunchNanoTime");
            }
            // optString yields an empty string when the key is absent, which
            // getProcedureOverviewToolbarProvider treats the same as null.
            overviewToolbarProviderClass = launchArgJsonObj.optString(OverviewToolbarProvider.IMPLEMENTATION_KEY);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to reparse DaltonPlayer launch args");
        }
    }

    DaltonPlayerActivity getActivity() {
        return activity;
    }

    // region UX Creation and Destruction
    private void finishConstructionOnUiThread(String loadingTitle) {
        // Builds the view tree on the UI thread: container, then the step view controller, then
        // the hidden dim layer, then the overview controller, so the mask is added to the
        // container before the overview's views.
        usingTabletUI = DPUtilities.isUsingTabletUI(activity);
        ViewGroup atomsContainer = activity.findViewById(R.id.dalton_player_atom_2d_uis);

        viewContainer = new FrameLayout(activity);
        viewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Adding to the activity's shared 2D atom container is what makes this UX visible;
        // removeUX later detaches it from whatever parent it has.
        atomsContainer.addView(viewContainer);

        procedureViewController = new ProcedureViewController(this, viewContainer);

        // Create and install the background "dim" view.  This will initially be hidden
        dialogMaskBackground = new FrameLayout(activity);
        dialogMaskBackground.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialogMaskBackground.setBackgroundResource(R.color.dp_background_color);
        dialogMaskBackground.setVisibility(View.GONE);
        viewContainer.addView(dialogMaskBackground);

        // Show the procedure overview UI
        procedureOverviewController = new ProcedureOverviewController(this, viewContainer, loadingTitle);
        procedureOverviewController.showUI();
    }

    /**
     * Fades the dim layer in from its current opacity, cancelling any running fade first so a
     * half-finished fade-out turns smoothly into a fade-in.
     */
    void showDialogMaskBackground() {
        dialogMaskBackground.animate().cancel();

        // If the view's not visible, initialize it to fully transparent, so that animating the
        // alpha can start animating from that level.  Otherwise, if the view's already visible,
        // then calling cancel() above results in a jump (instead of a transition) to the view's
        // current alpha value, and, to avoid that, don't reset it's value
        if (dialogMaskBackground.getVisibility() != View.VISIBLE) {
            dialogMaskBackground.setAlpha(0);
            dialogMaskBackground.setVisibility(View.VISIBLE);
        }

        dialogMaskBackground
                .animate()
                .alpha(1)
                .setDuration(dialogMaskBackground.getResources().getInteger(R.integer.dp_dialog_bg_fade_in_out_duration))
                .setListener(null)
                .start();
    }

    /**
     * Fades the dim layer to transparent and only then sets it GONE, so it stops covering and
     * intercepting the views beneath once the fade finishes.
     */
    void hideDialogMaskBackground() {
        dialogMaskBackground
                .animate()
                .alpha(0)
                .setDuration(dialogMaskBackground.getResources().getInteger(R.integer.dp_dialog_bg_fade_in_out_duration))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dialogMaskBackground.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    /**
     * Returns the current step index, -1 meaning none; requireNonNull unboxes it and fails fast if
     * the LiveData ever held null.
     */
    int getLastVisitedStepIndex() {
        return Objects.requireNonNull(currentStepIndexLiveData.getValue());
    }

    /**
     * True only while the stored id equals the sentinel string; any other value, including null,
     * counts as not unspecified here.
     */
    boolean isExecutionSessionIdUnspecified() {
        return UnspecifiedExecutionSessionId.equals(executionSessionIdLiveData.getValue());
    }

    LiveData<CustomerEventMode> getCustomerEventModeLiveData() {
        return customerEventModeLiveData;
    }

    CustomerEventMode getCustomerEventMode() {
        return customerEventModeLiveData.getValue();
    }
    // endregion

    // region State Setup
    public void initializeWithProcedureData(Procedure procedureData, int lastVisitedStepIndex, boolean procedureChangedSinceLastVisited, String analyticsViewingSessionId, final String executionEventsJsonString) {
        // Posts the setup to the UI thread so it runs after the view construction queued by the
        // constructor.
        activity.runOnUiThread(() -> initializeWithProcedureDataInternal(procedureData, lastVisitedStepIndex, procedureChangedSinceLastVisited, analyticsViewingSessionId, executionEventsJsonString));
    }

    /**
     * Stores the procedure, replays saved execution events onto it, wires serial number
     * forwarding, and resets both controllers to the loaded overview; the controllers receive the
     * same LiveData instances this class later updates.
     */
    private void initializeWithProcedureDataInternal(Procedure procedureData, int lastVisitedStepIndex, boolean procedureChangedSinceLastVisited, String analyticsViewingSessionId, String executionEventsJsonString) {
        Log.d(LOG_TAG, String.format("initializeWithProcedureDataInternal(\n" +
                        "procedure=%s,\n" +
                        "lastVisitedStepIndex=%d,\n" +
                        "procChangedSinceLastVisited=%s,\n" +
                        "analyticsViewingSessionId=%s,\n" +
                        "executionEventsJson=%s)",
                procedureData, lastVisitedStepIndex, procedureChangedSinceLastVisited, analyticsViewingSessionId, executionEventsJsonString));

        this.procedure = procedureData;
        // Events are replayed before the serial number observer exists, so a serial number
        // restored from the event log is not sent back through SerialNumberChanged.
        applyExecutionEvents(procedureData.steps, executionEventsJsonString);
        // Only forward serial number changes made after the initial value has been delivered
        AtomicBoolean serialNumberObserverActive = new AtomicBoolean();
        // observeForever delivers an already-held value straight away during registration; the
        // flag is still false then, so only later changes reach uiChangedSerialNumber.
        procedureData.getSerialNumberLiveData().observeForever((serialNumber) -> {
            if (serialNumberObserverActive.get()) {
                uiChangedSerialNumber(serialNumber);
            }
        });
        serialNumberObserverActive.set(true);

        // When the procedure changed since the last visit, the stored index may not match the new
        // step list, so the overview starts with no visited step instead.
        currentStepIndexLiveData.setValue(procedureChangedSinceLastVisited ? -1 : lastVisitedStepIndex);

        // Hides the step view and turns the overview from its loading state into the loaded one
        // before the procedure and toolbar are installed on it.
        procedureViewController.hideUI();
        procedureOverviewController.doneLoading(true);
        procedureOverviewController.showUI();
        procedureOverviewController.setProcedure(procedureData);
        // The toolbar gets the filtered session id LiveData, which reports null instead of the
        // sentinel string while no session is chosen.
        procedureOverviewController.installToolbarUi(getProcedureOverviewToolbarProvider(), experienceUri, procedureData, analyticsViewingSessionId,
                currentStepIndexLiveData, getFilteredExecutionSessionIdLiveData());
        procedureViewController.setProcedure(procedureData);

        if (procedureChangedSinceLastVisited) {
            showProcedureChangedAlert();
        }

        // Reported last, so the measured time spans launch start through the procedure being
        // shown.
        recordLaunchTimeMillis();
    }

    /**
     * Sends the elapsed milliseconds since launch start; for example a launch at 1,000,000,000 ns
     * and a current nanoTime of 3,500,000,000 ns sends "2500". Nothing is sent when the launch
     * args carried no start time.
     */
    private void recordLaunchTimeMillis() {
        if (launchStartNanos != null) {
            DPUtilities.sendMessage(messageBridgeName, "RecordLaunchTimeMillis",
                    Long.toString(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - launchStartNanos)));
        }
    }

    /**
     * Replays an execution log of the form {"events":[...]} onto the procedure's steps; an empty,
     * null or unparseable string, or a missing events array, leaves everything unchanged.
     */
    private void applyExecutionEvents(List<Step> steps, final String executionEventsJsonString) {
        if (executionEventsJsonString == null || executionEventsJsonString.isEmpty()) {
            return;
        }

        JSONObject executionEvents;
        try {
            executionEvents = new JSONObject(executionEventsJsonString);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to parse execute events JSON string", e);
            return;
        }
        JSONArray events = executionEvents.optJSONArray("events");
        if (events == null) {
            return;
        }

        // Indexes steps by id so each event finds its step in one lookup; if two steps share an
        // id, the later one in the list wins.
        Map<String, Step> stepMap = new HashMap<>(steps.size());
        for (Step step : steps) {
            stepMap.put(step.id, step);
        }

        for (int i = 0, end = events.length(); i < end; ++i) {
            JSONObject eventData = events.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole replay.
            if (eventData == null) {
                continue;
            }
            // optString gives an empty string for a missing eventType, which matches no case, so
            // such events and unknown types are ignored.
            switch (eventData.optString("eventType")) {
                case "serialNumberChange":
                    // Later serialNumberChange events overwrite earlier ones, so the last one in
                    // the array determines the restored serial number.
                    this.procedure.setSerialNumber(eventData.optString("serialNumber"));
                    break;
                case "stepVerificationStatusChange": {
                    Step step = stepMap.get(eventData.optString("stepId"));
                    // An event for a step id not in this procedure is skipped, which lets logs
                    // from an older procedure version be replayed safely.
                    if (step == null) {
                        continue;
                    }

                    Step.AcknowledgementValue acknowledgement = Step.AcknowledgementValue.fromVerificationStatus(eventData.optString("verificationStatus"));
                    // Only a recognised status that differs from the step's current value updates
                    // it and refreshes that step's row; repeated identical events cause no
                    // refresh.
                    if (acknowledgement != null && acknowledgement != step.acknowledgementValue) {
                        step.acknowledgementValue = acknowledgement;
                        notifyStepChanged(step.index);
                    }
                    break;
                }
                case "procedureStart":
                    onProcedureStartTime(eventData.optString("createdOn"));
                    break;
            }
        }
    }

    /**
     * Forwards to the overview controller so the step's row is redrawn after its acknowledgement
     * changed.
     */
    void notifyStepChanged(int stepIndex) {
        procedureOverviewController.notifyStepChanged(stepIndex);
    }

    /**
     * Gets a {@link LiveData} object relaying the execution session ID, which reports null while
     * the execution session ID is unspecified.
     *
     * @return A {@link LiveData} object representing the execution session ID.
     */
    private LiveData<String> getFilteredExecutionSessionIdLiveData() {
        // Each call builds a new mediator on top of the same source LiveData; the mapped value is
        // null while the sentinel is held and the real id otherwise.
        MediatorLiveData<String> relayExecutionSessionIdLiveData = new MediatorLiveData<>();
        relayExecutionSessionIdLiveData.addSource(executionSessionIdLiveData, executionSessionId -> {
            relayExecutionSessionIdLiveData.setValue(isExecutionSessionIdUnspecified() ? null : executionSessionId);
        });
        return relayExecutionSessionIdLiveData;
    }

    /**
     * Instantiates the toolbar provider class named in the launch args; any failure, such as an
     * unknown class, is logged and yields null, the same as having no provider.
     */
    private OverviewToolbarProvider getProcedureOverviewToolbarProvider() {
        if (overviewToolbarProviderClass == null || overviewToolbarProviderClass.isEmpty()) {
            return null;
        }
        try {
            return DPUtilities.instantiate(OverviewToolbarProvider.class, overviewToolbarProviderClass);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to obtain OverviewToolbarProvider from launch args", t);
            return null;
        }
    }

    /**
     * Informs the user that the procedure was updated; confirming sends GoBackToOverview with a
     * restart, while cancelling just closes the dialog.
     */
    private void showProcedureChangedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.dp_procedure_updated_since_last_visited))
                .setPositiveButton(activity.getString(R.string.dp_dialog_positive_button), (dlg, which) -> {
                    uiGoBackToOverview(true);
                })
                .setCancelable(true);
        builder.create().show();
    }

    public void onProcedureStartEventFired(String startTimeAsISO8601String) {
        activity.runOnUiThread(() -> onProcedureStartTime(startTimeAsISO8601String));
    }

    /**
     * Sets the procedure start time, or logs and ignores the call when no procedure has been
     * loaded yet.
     */
    private void onProcedureStartTime(String startTimeAsISO8601String) {
        if (procedure == null) {
            Log.d(LOG_TAG, "onProcedureStartTime: null procedure");
            return;
        }

        procedure.setStartTime(parseISO8601Date(startTimeAsISO8601String, "Failed to parse procedure start time"));
    }

    /**
     * Parses an ISO 8601 string with the shared date format; on any failure, including a null
     * input or a null result, it logs errMsg and returns the current time rather than null.
     */
    private static Date parseISO8601Date(String startTimeAsISO8601String, String errMsg) {
        try {
            Date date = DPUtilities.getISO8601DateFormat().parse(startTimeAsISO8601String);
            //noinspection ConstantConditions
            if (date == null) {
                throw new NullPointerException("Parsing '" + startTimeAsISO8601String + "' as an ISO8601 date gave a null result");
            }
            return date;
        } catch (Throwable t) {
            Log.e(LOG_TAG, errMsg, t);
            return new Date();
        }
    }

    /**
     * The end time and status are parsed on the calling thread, and only the resulting values are
     * handed to the UI thread.
     */
    public void onProcedureEndEventFired(String endTimeAsISO8601String, String procedureEndStatusString) {
        Date endTime = parseISO8601Date(endTimeAsISO8601String, "Failed to parse procedure end time");
        ProcedureEndStatus endStatus = ProcedureEndStatus.toProcedureEndStatus(procedureEndStatusString);
        activity.runOnUiThread(() -> onProcedureEndEventFiredInternal(endTime, endStatus));
    }

    /**
     * Complete and Incomplete both show the completion certificate; None, Abandoned and any other
     * status send GoBackToOverview with a restart instead.
     */
    private void onProcedureEndEventFiredInternal(Date procedureEndTime, ProcedureEndStatus procedureEndStatus) {
        switch (procedureEndStatus) {
            case Complete:
            case Incomplete:
                showCompletionCertificate(procedureEndTime);
                break;
            case None:
            case Abandoned:
            default:
                uiGoBackToOverview(true);
        }
    }

    private void showCompletionCertificate(Date procedureEndTime) {
        new ProcedureCertificateDialog(this, procedure, procedureEndTime).show();
    }

    public void onProcedureLoadFailure(Throwable t) {
        activity.runOnUiThread(() -> onProcedureLoadFailureInternal(t));
    }

    /**
     * Ends the loading state as failed and shows a non-cancelable error whose only button exits
     * the procedure; for example an HTTP 404 shows "not found", a 500 shows the generic failure,
     * and a non-HTTP error while offline shows the network message.
     */
    private void onProcedureLoadFailureInternal(Throwable t) {
        procedureOverviewController.doneLoading(false);

        int messageId;
        // -1 means the throwable did not carry an HTTP status, so the offline check decides the
        // message.
        int errorCode = DPUtilities.getHttpErrorCode(t);
        if (errorCode != -1) {
            if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                messageId = R.string.dp_procedure_not_found;
            } else {
                messageId = R.string.dp_failed_to_load_procedure;
            }
        } else {
            if (DPUtilities.isOfflineMode()) {
                messageId = R.string.dp_network_unavailable;
            } else {
                messageId = R.string.dp_failed_to_load_procedure;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dp_whoops)
                .setMessage(messageId)
                .setPositiveButton(activity.getString(R.string.dp_dialog_positive_button), (di, which) -> {
                    uiExitProcedure();
                })
                .setCancelable(false);
        builder.create().show();
    }
    // endregion

    // region UI Callbacks
    public void onUpdateTrackingStatus(String contextID, boolean isTracking) {
        activity.runOnUiThread(() -> onUpdateTrackingStatusInternal(contextID, isTracking));
    }

    /**
     * Routes the tracking change for the given context to the step view as either acquired or
     * lost.
     */
    private void onUpdateTrackingStatusInternal(String contextID, boolean isTracking) {
        if (isTracking) {
            procedureViewController.trackingAcquired(contextID);
        } else {
            procedureViewController.trackingLost(contextID);
        }
    }

    public void onPOIOutOfCameraFOVUpdate(boolean isPOIOutOfFOV) {
        activity.runOnUiThread(() -> onPOIOutOfCameraFOVUpdateInternal(isPOIOutOfFOV));
    }

    private void onPOIOutOfCameraFOVUpdateInternal(boolean isPOIOutOfFOV) {
        procedureViewController.updateFOVIndicator(isPOIOutOfFOV);
    }

    void onEngineSessionRecordingStateUpdate(boolean recording) {
        activity.runOnUiThread(() -> onEngineSessionRecordingStateUpdateInternal(recording));
    }

    private void onEngineSessionRecordingStateUpdateInternal(boolean recording) {
        Log.d(LOG_TAG, String.format("VuforiaEngine session recording is %s", recording ? "on" : "off"));
        procedureViewController.updateEngineSessionRecordingStatus(recording);
    }

    void onCameraPermissionDenied() {
        activity.runOnUiThread(this::onCameraPermissionDeniedInternal);
    }

    /**
     * Offers the camera permission dialog; both of its buttons end with uiExitProcedure, so the
     * procedure does not continue without the camera.
     */
    private void onCameraPermissionDeniedInternal() {
        showCameraPermissionDialog();
    }

    private void showCameraPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dp_dialog_camera_required_title))
                .setMessage(activity.getString(R.string.dp_dialog_camera_required_message))
                .setPositiveButton(activity.getString(R.string.dp_dialog_settings_button), (dlg, which) -> {
                    // The settings screen is opened before the exit message is sent, so the user
                    // lands on this app's permission page.
                    openApplicationSettingsUI();
                    uiExitProcedure();
                })
                .setNegativeButton(activity.getString(R.string.dp_dialog_settings_cancel), (dlg, which) -> uiExitProcedure());
        builder.create().show();
    }

    /**
     * Opens the system details page for this app's own package, where its camera permission can be
     * granted.
     */
    private void openApplicationSettingsUI() {
        Log.d(LOG_TAG, "openApplicationSettingsUI");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public void onUpdateReadyForTrackingStatus(String contextID, String coordinateSystemName, String coordinateSystemType, boolean supportCarMode, boolean supportAdaptiveTerrain, boolean status) {
        activity.runOnUiThread(() -> onUpdateReadyForTrackingStatusInternal(contextID, coordinateSystemName, coordinateSystemType, supportCarMode, supportAdaptiveTerrain, status));
    }

    private void onUpdateReadyForTrackingStatusInternal(String contextName, String coordinateSystemName, String coordinateSystemType, boolean supportCarMode, boolean supportAdaptiveTerrain, boolean status) {
        procedureViewController.updateReadyForTrackingStatus(contextName, coordinateSystemName, coordinateSystemType, supportCarMode, supportAdaptiveTerrain, status);
    }

    /**
     * Posts a return to the overview, optionally restarting the procedure and clearing the chosen
     * session and event mode.
     */
    public void showOverview(boolean restartProcedure, boolean resetChosenExecutionSessionId) {
        activity.runOnUiThread(() -> showOverviewInternal(restartProcedure, resetChosenExecutionSessionId));
    }

    /**
     * Picks the transition before any state changes: for example a phone UI leaving step 0 without
     * a restart slides the step view towards the end, while a restart, any other step or a tablet
     * uses a fade.
     */
    private void showOverviewInternal(boolean restartProcedure, boolean resetChosenExecutionSessionId) {
        AnimationType procedureViewAnimationType;

        // getLastVisitedStepIndex is read before restartProcedure can set it to -1, so the
        // animation reflects the step being left.
        if (!restartProcedure && getLastVisitedStepIndex() == 0 && !usingTabletUI) {
            procedureViewAnimationType = AnimationType.SlideTowardsEnd;
        } else {
            procedureViewAnimationType = AnimationType.Fade;
        }

        procedureViewController.hideUI(procedureViewAnimationType);
        if (restartProcedure) {
            restartProcedure();
        }
        if (resetChosenExecutionSessionId) {
            executionSessionIdLiveData.setValue(UnspecifiedExecutionSessionId);
            customerEventModeLiveData.setValue(CustomerEventMode.None);
        }
        // The overview always returns in Initial mode here, even when it had been showing
        // submission review.
        procedureOverviewController.setMode(ProcedureOverviewController.Mode.Initial);
        procedureOverviewController.showUI(procedureViewAnimationType);
    }

    void showMidSequenceOverview() {
        procedureOverviewController.showMidSequenceOverview();
    }

    /**
     * Clears every progress marker: step index back to -1, start time, serial number and every set
     * acknowledgement, refreshing each changed row.
     */
    private void restartProcedure() {
        currentStepIndexLiveData.setValue(-1);
        if (procedure != null) {
            procedure.setStartTime(null);
            procedure.setSerialNumber(null);
            procedure.steps.stream().filter(it -> it.acknowledgementValue != null).forEach(step -> {
                step.acknowledgementValue = null;
                notifyStepChanged(step.index);
            });
        }
        // Once set, this stays true for this instance, so every later Start button press reports
        // startNew instead of start.
        hasRestartedProcedure = true;
    }

    /**
     * Reports the complete navigation first; procedures that collect acknowledgements or require a
     * serial number go to the submission review, while others end at once with status Complete.
     */
    void reviewOrCompleteProcedure() {
        procedureNavigated(ProcedureNavigateType.Complete, null);
        if (procedure.allowsAcknowledgements || procedure.serialNumberRequired) {
            showSubmissionReviewUI();
        } else {
            uiCompleteProcedure(ProcedureEndStatus.Complete);
        }
    }

    private void showSubmissionReviewUI() {
        procedureViewController.hideUI(AnimationType.Fade);
        procedureOverviewController.setMode(ProcedureOverviewController.Mode.SubmissionReview);
        procedureOverviewController.showUI(AnimationType.Fade);
    }

    /**
     * Swaps the step view back out for the overview without changing the overview's mode.
     */
    void returnToSubmissionReview() {
        procedureViewController.hideUI(AnimationType.Fade);
        procedureOverviewController.showUI(AnimationType.Fade);
    }

    public void showStep(int stepIndex) {
        activity.runOnUiThread(() -> showStepInternal(stepIndex));
    }

    /**
     * Called with the step Unity moved to: the view controller and the step index LiveData are
     * updated first, then the transition is chosen from the overview mode that is being left.
     */
    private void showStepInternal(int stepIndex) {
        procedureViewController.setCurrentStepFromUnity(stepIndex);
        currentStepIndexLiveData.setValue(stepIndex);
        AnimationType animationType;
        switch (procedureOverviewController.getMode()) {
            case Initial:
                if (usingTabletUI) {
                    // Avoid the "sliding overview UI on/off screen" experience on tablets.  Use a simple transition instead
                    animationType = AnimationType.Fade;
                } else {
                    animationType = AnimationType.SlideTowardsStart;
                }
                break;
            case SubmissionReview:
                animationType = AnimationType.Fade;
                break;
            default:
                // For any other mode the switch is instant, with no animation.
                animationType = AnimationType.None;
        }
        procedureOverviewController.hideUI(animationType);
        procedureViewController.showUI(animationType);
    }

    /**
     * Cancels the token immediately on the calling thread, then posts the view teardown; each
     * field is checked and set to null, so a second call finds nothing left to remove.
     */
    public void removeUX() {
        cancellationToken.cancel();
        activity.runOnUiThread(() -> {
            // Detaching the container removes the mask and both controllers' views from the
            // activity in one step.
            if (viewContainer != null) {
                ViewParent parent = viewContainer.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(viewContainer);
                }
                viewContainer = null;
            }

            if (procedureViewController != null) {
                procedureViewController.removeUI();
                procedureViewController = null;
            }

            if (dialogMaskBackground != null) {
                // Cancelling the mask animation stops any running fade from touching the view once
                // it is dropped.
                dialogMaskBackground.animate().cancel();
                dialogMaskBackground = null;
            }

            if (procedureOverviewController != null) {
                procedureOverviewController.removeUI();
                procedureOverviewController = null;
            }
        });
    }
    // endregion

    // region UI -> Unity Notifications
    void uiPreviewProcedure(int stepIndex, StepNavigateSource stepNavigateSource) {
        uiSelectedStep(stepIndex, stepNavigateSource, false, true);
    }

    /**
     * Each of these methods sends a single named message with an empty payload to the bridge.
     */
    void resetTracking() {
        DPUtilities.sendMessage(messageBridgeName, "ResetTracking", "");
    }

    void startDiagnostics() {
        DPUtilities.sendMessage(this.messageBridgeName, "CreateAndStartSessionRecording", "");
    }

    void endDiagnostics() {
        DPUtilities.sendMessage(this.messageBridgeName, "StopAndDestroySessionRecording", "");
    }

    void toggleCarMode() {
        DPUtilities.sendMessage(this.messageBridgeName, "ToggleCarMode", "");
    }

    void toggleAdaptive() {
        DPUtilities.sendMessage(this.messageBridgeName, "ToggleAdaptive", "");
    }

    void uiSelectedStep(int stepIndex, StepNavigateSource stepNavigateSource) {
        uiSelectedStep(stepIndex, stepNavigateSource, false);
    }

    void uiSelectedStep(int stepIndex, StepNavigateSource stepNavigateSource, boolean inStepEditMode) {
        uiSelectedStep(stepIndex, stepNavigateSource, inStepEditMode, false);
    }

    /**
     * Reports the navigation for the given source, then selects the step, first asking for a
     * serial number when a new recorded session needs one.
     */
    private void uiSelectedStep(int stepIndex, StepNavigateSource stepNavigateSource, boolean inStepEditMode, boolean previewMode) {
        if (stepNavigateSource != null) {
            // A null source skips analytics entirely; the start button reports startNew once the
            // procedure has been restarted.
            switch (stepNavigateSource) {
                case STEP_LIST:
                    procedureNavigated(ProcedureNavigateType.StepList, stepIndex);
                    break;
                case START_BUTTON:
                    procedureNavigated(hasRestartedProcedure ? ProcedureNavigateType.StartNew : ProcedureNavigateType.Start, null);
                    break;
                case STEP_CAROUSEL:
                    procedureNavigated(ProcedureNavigateType.NavBar, stepIndex);
                    break;
            }
        }

        // Preview mode is sent before the step selection so the receiver knows the mode when
        // GoToStep arrives.
        if (previewMode) {
            uiSetPreviewMode(true);
        }

        // The serial number prompt appears only for a non-preview selection with no session
        // chosen, on a procedure requiring a serial number that has none yet; the selection then
        // waits until the collector supplies a value.
        if (!previewMode && isExecutionSessionIdUnspecified() && procedure.serialNumberRequired && procedure.getSerialNumber().isEmpty()) {
            SerialNumberCollector
                    .getSerialNumber(activity, procedure.title)
                    .thenAccept(serialNumber -> actuallySelectStep(stepIndex, stepNavigateSource, inStepEditMode, false, serialNumber));
        } else {
            actuallySelectStep(stepIndex, stepNavigateSource, inStepEditMode, previewMode, null);
        }
    }

    private void actuallySelectStep(int stepIndex, StepNavigateSource stepNavigateSource, boolean inStepEditMode, boolean previewMode, String serialNumber) {
        // Record mode and serial number are written only for a non-preview selection while the
        // session id is still the sentinel.
        if (!previewMode && isExecutionSessionIdUnspecified()) {
            uiSetPreviewMode(false);
            procedure.setSerialNumber(serialNumber);
        }
        // The edit mode is set on the view before GoToStep is sent, so the step is shown in the
        // right mode when it arrives.
        procedureViewController.setStepEditMode(inStepEditMode);
        DPUtilities.sendMessage(messageBridgeName, "GoToStep", Integer.toString(stepIndex));
    }

    /**
     * Forwards a serial number changed in the UI to the bridge; the replay and initial value in
     * initializeWithProcedureDataInternal are kept from reaching here.
     */
    private void uiChangedSerialNumber(String newNumber) {
        DPUtilities.sendMessage(messageBridgeName, "SerialNumberChanged", newNumber);
    }

    /**
     * With a restart, the local step index, session id and view controller data are cleared before
     * the message is sent; the flag is passed on as "true" or "false".
     */
    void uiGoBackToOverview(boolean restartProcedureMessage) {
        if (restartProcedureMessage) {
            resetRecentsLiveData();
            procedureViewController.resetProcedureData();
        }
        DPUtilities.sendMessage(messageBridgeName, "GoBackToOverview", Boolean.toString(restartProcedureMessage));
    }

    void uiExitProcedure() {
        // The attached exception is logged only to record the caller's stack trace; nothing is
        // thrown.
        Log.i(LOG_TAG, "uiExitProcedure() called", new Exception("stack trace"));
        DPUtilities.sendMessage(messageBridgeName, "ExitProcedure", "");
    }

    /**
     * Clears the local step index and session id, then sends the status in lower case, for example
     * Complete becomes "complete".
     */
    void uiCompleteProcedure(ProcedureEndStatus procedureEndStatus) {
        resetRecentsLiveData();
        DPUtilities.sendMessage(messageBridgeName, "EndProcedure", procedureEndStatus.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Sets the step index back to -1 and the session id back to the sentinel, which the filtered
     * LiveData reports as null.
     */
    void resetRecentsLiveData() {
        currentStepIndexLiveData.setValue(-1);
        executionSessionIdLiveData.setValue(UnspecifiedExecutionSessionId);
    }

    public void onDecideAboutPreviewMode() {
        activity.runOnUiThread(this::showPreviewModeDialog);
    }

    /**
     * Asks whether to record or preview; the dismiss listener runs after either button and on
     * cancel, so exactly one SetPreviewMode message is sent per dialog.
     */
    private void showPreviewModeDialog() {
        // Holds null until a button sets it, so cancelling the dialog sends a null choice.
        final AtomicReference<Boolean> previewMode = new AtomicReference<>();
        new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(R.string.dp_preview_mode)
                .setMessage(R.string.dp_preview_mode_dlg_msg)
                .setPositiveButton(R.string.dp_record, (dlg, which) -> previewMode.set(false))
                .setNegativeButton(R.string.dp_preview, (dlg, which) -> previewMode.set(true))
                .setOnDismissListener(dlg -> uiSetPreviewMode(previewMode.get()))
                .show();
    }

    /**
     * Sends "true" or "false", or an empty string when isPreview is null.
     */
    private void uiSetPreviewMode(Boolean isPreview) {
        DPUtilities.sendMessage(messageBridgeName, "SetPreviewMode", Objects.toString(isPreview, ""));
    }

    /**
     * Derives the event mode from the id and stores both; when the mode is None, for a null or
     * empty id, the stored id is null rather than the sentinel.
     */
    public void onExecutionSessionId(String executionSessionId) {
        activity.runOnUiThread(() -> {
            CustomerEventMode mode = CustomerEventMode.fromExecutionSessionId(executionSessionId);
            executionSessionIdLiveData.setValue(mode == CustomerEventMode.None ? null : executionSessionId);
            customerEventModeLiveData.setValue(mode);
        });
    }

    /**
     * Packages the safe-area ratios as JSON and sends them to the bridge; a JSON failure is logged
     * and nothing is sent.
     */
    public void update3DSafeArea(float xPositionRatio, float yPositionRatio, float widthRatio, float heightRatio) {
        JSONObject safeArea = new JSONObject();

        try {
            safeArea.put("CenterXOffsetRatio", xPositionRatio);
            safeArea.put("CenterYOffsetRatio", yPositionRatio);
            safeArea.put("WidthRatio", widthRatio);
            safeArea.put("HeightRatio", heightRatio);

            DPUtilities.sendMessage(messageBridgeName, "Update3DUISafeArea", safeArea.toString());

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error creating JSON string for safe area definition", e);
        }
    }

    /**
     * Maps the ActivityInfo orientation constant to a string; any value other than landscape or
     * portrait, for example SCREEN_ORIENTATION_SENSOR, sends "auto".
     */
    public void updateOrientation(int orientation) {
        String orientationString;

        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientationString = "landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientationString = "portrait";
                break;
            default:
                orientationString = "auto";
        }

        DPUtilities.sendMessage(messageBridgeName, "UpdateOrientation", orientationString);
    }

    /**
     * Sends a navigation analytics event; stepIndex is included only when a step number is given,
     * so start and complete events carry just the navigate type.
     */
    void procedureNavigated(ProcedureNavigateType navigateType, Integer stepNumber) {
        JSONObject object = new JSONObject();
        try {
            if (stepNumber != null) {
                object.put("stepIndex", stepNumber.intValue());
            }
            object.put("navigateType", navigateType.toAnalyticsExpectedString());
            // toString(2) sends the JSON pretty-printed with two-space indentation.
            DPUtilities.sendMessage(this.messageBridgeName, "SendNavigateInProcedureEvent", object.toString(2));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to gather and send procedure navigation information", e);
        }
    }

    /**
     * Each of these three methods refreshes the step's row in the overview first, then tells the
     * bridge the outcome, using the step id rather than its index.
     */
    void stepFailed(Step step) {
        notifyStepChanged(step.index);
        DPUtilities.sendMessage(messageBridgeName, "StepFailed", step.id);
    }

    void stepPassed(Step step) {
        notifyStepChanged(step.index);
        DPUtilities.sendMessage(messageBridgeName, "StepPassed", step.id);
    }

    void stepConfirmed(Step step) {
        notifyStepChanged(step.index);
        DPUtilities.sendMessage(messageBridgeName, "StepConfirmed", step.id);
    }
    // endregion

    // region Nested Types
    enum StepNavigateSource {
        STEP_LIST, START_BUTTON, STEP_CAROUSEL
    }

    /**
     * Navigation types reported when the user has navigated to a part of the procedure
     * (e.g. Overview -> StepList -> Step).
     */
    @SuppressWarnings("SpellCheckingInspection")
    enum ProcedureNavigateType {
        /**
         * Each constant carries the exact string sent as navigateType in
         * SendNavigateInProcedureEvent.
         */
        Start("start"), StartNew("startNew"), StepList("stepList"), NavBar("navBar"), Complete("complete"), Delete("delete"), Submit("submit");

        private final String expectedAnalyticsString;

        ProcedureNavigateType(final String expectedAnalyticsString) {
            this.expectedAnalyticsString = expectedAnalyticsString;
        }

        String toAnalyticsExpectedString() {
            return expectedAnalyticsString;
        }
    }

    /**
     * Values which may be reported as the result of calling {@link
     * ProcedureAtomAndroidUX#onProcedureEndEventFired(String, String)}
     */
    enum ProcedureEndStatus {
        None, Complete, Incomplete, Abandoned;

        /**
         * Matches the exact constant name, so "Complete" maps to Complete while "complete", an
         * unknown name or null all map to None.
         */
        static ProcedureEndStatus toProcedureEndStatus(String s) {
            if (s != null) {
                try {
                    return valueOf(s);
                } catch (Throwable t) { /*ignored*/ }
            }
            return None;
        }
    }

    /**
     * Possible customer event modes, derived from the execution session id.
     */
    enum CustomerEventMode {
        /**
         * No customer event mode has been set yet.
         */
        None,
        /**
         * The preview mode.
         */
        Preview,
        /**
         * The record mode.
         */
        Record;

        /**
         * Gets a {@link CustomerEventMode} from the given execution session id.
         *
         * @param executionSessionId The execution session id to derive the {@link CustomerEventMode} from.
         * @return The appropriate {@link CustomerEventMode} for the given execution session id.
         */
        static CustomerEventMode fromExecutionSessionId(String executionSessionId) {
            // Null or empty maps to None, exactly "preview" maps to Preview, and any other id, for
            // example "abc", maps to Record.
            return executionSessionId == null || executionSessionId.isEmpty() ? CustomerEventMode.None
                    : "preview".equals(executionSessionId) ? CustomerEventMode.Preview
                    : CustomerEventMode.Record;
        }
    }
    // endregion
}
