/*
 * Runs the step-by-step procedure panel. It inflates the panel into the given container, binds a
 * ViewPager2 of steps to the previous, next and green-flag buttons, and passes step moves,
 * completion, diagnostics and tracking actions to the ProcedureAtomAndroidUX bridge. Swipes and
 * button presses reach the bridge through onStepSelected or advanceProcedure, which in Record mode
 * can stop at a confirmation dialog. Steps chosen from outside arrive through
 * setCurrentStepFromUnity. Tracking callbacks fill three maps, keyed by step context id or CS
 * name, which updateToasterStatusMessage reads to pick the toast text, the spinner and whether
 * tracking reset is allowed. setProcedure must run before steps can show, and showUI, hideUI and
 * removeUI add and remove the back-press callback.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.SafeAreaHandler;

import java.util.Collections;
import java.util.Map;

/**
 * Owns one inflated panel for its whole life. The constructor adds the panel to the container
 * hidden, showUI and hideUI only change its visibility, and removeUI detaches it and empties the
 * pager.
 */
final class ProcedureViewController {
    private static final String LOG_TAG = ProcedureViewController.class.getSimpleName();

    /**
     * User actions, step results and tracking requests all leave through this bridge. The
     * controller itself only keeps view state and the tracking maps below.
     */
    private final ProcedureAtomAndroidUX atomUxBridge;
    private final DaltonPlayerActivity activity;
    private final ViewGroup container;
    private final boolean usingTabletUI;
    private final androidx.activity.OnBackPressedDispatcher onBackPressedDispatcher;
    /**
     * The inflated panel root. It reports configuration changes, which feed
     * onConfigurationChanged, and its visibility is what showUI, onStepSelected and actuallyHideUI
     * test to decide whether the panel is live.
     */
    private final ConfigurationChangeDetector view;

    /**
     * Shared with the pager adapter and the page transformer, so both receive the same
     * Configuration that onConfigurationChanged gets, before this controller does its own
     * relayout.
     */
    private final ConfigurationChangeDispatcher configurationChangeDispatcher = new ConfigurationChangeDispatcher();

    final private View rootView;
    final private FrameLayout fullscreenMediaLayout;
    /**
     * The parent the fullscreen view was taken from, so it can be put back on close or on the next
     * setViewFullscreen. It stays null until the first fullscreen request.
     */
    private ViewGroup fullscreenPreviousParent;
    final private Button fullscreenCloseButton;
    final private LinearLayout toastMessageLayout;
    final private TextView toastMessageTextView;
    final private DPInterceptLayout stepLayout;
    final private ConstraintLayout reticleLayout;
    final private View interceptView;
    final private ProgressBar modelLoadingSpinner;
    final private View returnToSubmissionReviewButton;

    final private ViewPager2 viewPager;
    final private ProcedureViewPagerAdapter pagerAdapter;

    final private View backToOverviewButtonPanel;

    final private View buttonStepOptions;
    final private View buttonPreviousStep;
    final private View buttonNextStep;
    final private View buttonNextStepIcon;

    final private View rightSideGreenFlagButton;
    final private View rightSideGreenFlagButtonPanel;
    final private View rightSideGreenFlagButtonIcon;
    final private TextView rightSideGreenFlagButtonCaption;

    final private View previewModeIndicator;

    final private View footerView;
    final private TextView procedureTitleView;
    final private View serialNumberPanel;
    final private TextView serialNumberView;

    /**
     * Created on the constructing thread's looper. It is used only to defer the overview
     * transition so that it runs after the current click or back handler returns.
     */
    final private Handler handler = new Handler();
    /**
     * Separate handler for toast work, so removeCallbacks on it cancels only pending toast
     * timeouts and clears, and the newest show or clear request wins.
     */
    final private Handler toastMessageHandler;
    final private Runnable toastMessageShowTimeoutRunnable;
    final private Runnable toastMessageClearDelayRunnable;

    /**
     * Keyed by step context id. A missing key means no tracking status has been reported for that
     * context yet, FALSE means loading was reported, and TRUE means trackingInit ran.
     */
    private final Map<String, Boolean> guideViewLoadedMap = new java.util.HashMap<>();
    /**
     * Keyed by step context id. Each entry holds the CS name, tracker type and car and adaptive
     * flags; the step options menu and the toast texts read these for the current page.
     */
    private final Map<String, ContextPropertyEntry>
        contextTrackerPropertyMap  = new java.util.HashMap<>();
    /**
     * Keyed by CS name: TRUE after trackingAcquired, FALSE after trackingLost, missing before
     * either. The `== Boolean.TRUE` identity checks in this class hold because boxed booleans are
     * always the canonical Boolean.TRUE and Boolean.FALSE instances.
     */
    private final Map<String, Boolean>
        trackingStatusMap = new java.util.HashMap<>();

    private boolean isStepEditMode;

    /**
     * Remembers whether the toast is slid in, so animateToasterMessage runs the slide animation
     * only when this state actually flips.
     */
    private boolean toastMessageVisible;

    private OnBackPressedCallback onBackPressedInProcedureView;
    private OnBackPressedCallback onBackPressedInFullscreenMode;
    /**
     * Mirrors the last updateEngineSessionRecordingStatus call. It chooses between the start and
     * end diagnostics menu titles.
     */
    private boolean capturingVuforiaEngineSession;
    /**
     * True while the current page is an AR step. It gates the reticle fade, the vibration and the
     * tone, and it drives the 2D and 3D cross-fade in setARStepMode.
     */
    private boolean arContentInFocus;
    /**
     * Set in updateToasterStatusMessage from the guide-loaded check. It enables the reset tracking
     * menu item.
     */
    private boolean trackingResetAllowed;

    /**
     * Filters repeated onPageSelected calls for the same position. Starting at -1 means the first
     * callback is always handled.
     */
    private int lastStepSelected = -1;
    /**
     * Baseline for the forward-confirmation check. It is the last step this controller accepted,
     * or the step set through setCurrentStepFromUnity.
     */
    private int previousStepIndex = -1;
    /**
     * Starts as landscape, so a first onConfigurationChanged in portrait runs the full relayout,
     * while a first one in landscape only dispatches and updates the safe area.
     */
    private int previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Set by resetTracking and cleared by trackingAcquired. While set, the lost and status toasts
     * show the reset wording instead of the lost or init wording.
     */
    private boolean trackingReset;
    private Procedure procedure;

    /**
     * Builds everything in order: inflate the panel, hook configuration changes, find views and
     * attach listeners, create the pager adapter, then add the hidden panel to the container and
     * lock phone rotation.
     */
    ProcedureViewController(final ProcedureAtomAndroidUX atomUxBridge, final ViewGroup container) {
        this.atomUxBridge = atomUxBridge;

        activity = atomUxBridge.getActivity();
        this.container = container;
        usingTabletUI = DPUtilities.isUsingTabletUI(activity);
        onBackPressedDispatcher = activity.getOnBackPressedDispatcher();
        // Inflated with attachToRoot false, so the container's layout params apply but the view is
        // added only later, after all wiring is done.
        view = (ConfigurationChangeDetector) activity.getLayoutInflater().inflate(R.layout.dp_procedure_panel, container, false);
        view.getConfigurationChangeDispatcher().addConfigurationChangeListener(this::onConfigurationChanged);
        view.setVisibility(View.INVISIBLE);
        // Only the inner safe-area view is kept within the system safe area; the rest of the
        // panel, including the AR background, can extend underneath.
        SafeAreaHandler.keepWithinSafeArea(view.findViewById(R.id.safe_area_view));

        rootView = view.findViewById(R.id.procedure_root_view);
        fullscreenMediaLayout = view.findViewById(R.id.procedure_fullscreen_media_view);
        fullscreenCloseButton = view.findViewById(R.id.procedure_fullscreen_close_button);

        toastMessageLayout = view.findViewById(R.id.procedure_panel_toast_layout);
        toastMessageTextView = view.findViewById(R.id.procedure_panel_toast_message);
        stepLayout = view.findViewById(R.id.step_view_layout);
        reticleLayout = view.findViewById(R.id.reticle_layout);
        interceptView = view.findViewById(R.id.step_view_interceptor);
        modelLoadingSpinner = view.findViewById(R.id.spinner_model_loading);
        returnToSubmissionReviewButton = view.findViewById(R.id.dp_return_to_submission_review);
        // Only some layouts contain this button, so it is null-checked here and wherever it is
        // used. Without it, updateStepNavigationButtons reuses the green flag button for returning
        // to review.
        if (returnToSubmissionReviewButton != null)
            returnToSubmissionReviewButton.setOnClickListener(v -> atomUxBridge.returnToSubmissionReview());

        viewPager = view.findViewById(R.id.step_view_pager);
        // Every page change reaches onStepSelected, whether it comes from a swipe, from
        // setCurrentItem on this controller, or from adapter resets.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int position) {
                onStepSelected(position);
            }
        });

        final DPImageManager imageManager = new DPImageManager(activity, true, activity.getAsyncThreadExecutor(), activity.getHttpHeaderProvider());
        // The adapter gets the container, this controller and the shared dispatcher; it is re-set
        // on the pager after orientation changes and after clearViews.
        pagerAdapter = new ProcedureViewPagerAdapter(container, this, imageManager, configurationChangeDispatcher);
        viewPager.setPageTransformer(new ProcedureViewPagerTransformer(viewPager, configurationChangeDispatcher));
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side built, so the neighbours are already attached when
        // applyClosedMode walks the pager's children.
        viewPager.setOffscreenPageLimit(1);

        backToOverviewButtonPanel = view.findViewById(R.id.procedure_back_to_overview_button_panel);
        view.findViewById(R.id.procedure_back_to_overview_button).setOnClickListener(v -> showMidSequenceOverview());

        buttonStepOptions = view.findViewById(R.id.procedure_step_options_button);
        buttonStepOptions.setOnClickListener(v -> showStepOptionsMenu());

        buttonPreviousStep = view.findViewById(R.id.procedure_previous_step_button);
        // Going back sends the bridge request directly. Only forward moves go through
        // advanceProcedure and its confirmation check.
        buttonPreviousStep.setOnClickListener(v -> tellUnityToGotoStep(viewPager.getCurrentItem() - 1));

        buttonNextStep = view.findViewById(R.id.procedure_next_step_button);
        buttonNextStep.setOnClickListener(v -> handleGotoNextStepRequest());
        buttonNextStepIcon = view.findViewById(R.id.procedure_next_step_button_icon);

        rightSideGreenFlagButton = view.findViewById(R.id.right_side_green_flag_button);
        // This listener is set again in updateStepNavigationButtons, because edit mode can swap
        // the green flag action to returning to submission review.
        rightSideGreenFlagButton.setOnClickListener(v -> handleProcedureCompletionRequest());

        // Layouts with a caption on the right side button wrap the icon button in a panel; otherwise the button itself is used
        View tempButtonPanel = view.findViewById(R.id.right_side_green_flag_button_panel);
        rightSideGreenFlagButtonPanel = tempButtonPanel != null ? tempButtonPanel : rightSideGreenFlagButton;

        rightSideGreenFlagButtonIcon = view.findViewById(R.id.right_side_green_flag_icon);
        rightSideGreenFlagButtonCaption = view.findViewById(R.id.right_side_green_flag_button_caption);

        previewModeIndicator = view.findViewById(R.id.preview_mode_indicator);

        footerView = view.findViewById(R.id.step_footer);
        procedureTitleView = view.findViewById(R.id.procedure_title);
        serialNumberPanel = view.findViewById(R.id.serial_number_panel);
        serialNumberView = view.findViewById(R.id.serial_number);


        toastMessageHandler = new Handler();
        // A timed toast ends in two hops: after its duration this runnable calls
        // clearToasterMessage(0), which posts the clear runnable that slides the toast out.
        toastMessageShowTimeoutRunnable = () -> clearToasterMessage(0);
        toastMessageClearDelayRunnable = () -> animateToasterMessage(false);

        // observeForever is not tied to a lifecycle, so this observer refreshes the navigation
        // buttons on every customer mode change for as long as the LiveData holds it.
        atomUxBridge.getCustomerEventModeLiveData().observeForever(mode -> updateStepNavigationButtons());
        view.setVisibility(View.INVISIBLE);
        container.addView(view);

        // Phones start locked to portrait, and tablets get sensor rotation;
        // setAllowPhoneRotation(true) unlocks phones only while media is fullscreen.
        setAllowPhoneRotation(false);
    }

    /**
     * Builds a new popup on each tap, so item titles and enabled states reflect the current
     * tracking, diagnostics and context entry at that moment.
     */
    private void showStepOptionsMenu() {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(buttonStepOptions.getContext(), buttonStepOptions, Gravity.BOTTOM);
        popup.getMenuInflater().inflate(R.menu.dp_proc_step_more_options, popup.getMenu());

        final MenuItem resetTrackingItem = popup.getMenu().findItem(R.id.reset_tracking);
        // Reset is enabled only after updateToasterStatusMessage found the current guide loaded.
        resetTrackingItem.setEnabled(trackingResetAllowed);
        resetTrackingItem.setOnMenuItemClickListener(item -> {
            resetTracking();
            return true;
        });

        final MenuItem diagnosticsItem = popup.getMenu().findItem(R.id.session_diagnostics);
        final MenuItem carMode = popup.getMenu().findItem(R.id.car_mode);
        final MenuItem adaptiveMode = popup.getMenu().findItem(R.id.adaptive_motion_hint);
        // The diagnostics, car mode and adaptive items appear only when the bridge allows advanced
        // options; otherwise all three are hidden.
        if (atomUxBridge.allowAtomAdvancedMenuOptions) {
            final Resources resources = buttonStepOptions.getResources();
            // Looks up the current page's context entry. It is null until
            // updateReadyForTrackingStatus has reported that context, which disables car mode and
            // adaptive below.
            final String exceptionStepCtxId = pagerAdapter.getStepContextId(getCurrentPageIndex());
            final ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);

            diagnosticsItem.setTitle(resources.getString(capturingVuforiaEngineSession ? R.string.dp_more_menu_end_diagnostics : R.string.dp_more_menu_start_diagnostics));
            diagnosticsItem.setOnMenuItemClickListener(item -> {
                if (capturingVuforiaEngineSession)
                    endDiagnosticSession();
                else
                    startDiagnosticSession();
                return true;
            });

            if (entry == null) {
                carMode.setEnabled(false);
                adaptiveMode.setEnabled(false);
            } else {
                // The flag is captured when the menu is built. The click toggles the bridge and
                // stores the negation of that captured value, so false becomes true in the map.
                final boolean isExceptionContextCarMode = entry.carMode;
                carMode.setEnabled(true);
                carMode.setTitle(resources.getString(isExceptionContextCarMode ? R.string.dp_more_menu_disable_car_mode : R.string.dp_more_menu_enable_car_mode));
                carMode.setOnMenuItemClickListener(item -> {
                    atomUxBridge.toggleCarMode();
                    contextTrackerPropertyMap.get(exceptionStepCtxId).carMode = !isExceptionContextCarMode;
                    return true;
                });

                final boolean isExceptionContextAdaptiveMotionHint = entry.adaptive;
                adaptiveMode.setEnabled(true);
                adaptiveMode.setTitle(resources.getString(isExceptionContextAdaptiveMotionHint ? R.string.dp_more_menu_disable_adaptive_motion_hint : R.string.dp_more_menu_enable_adaptive_motion_hint));
                adaptiveMode.setOnMenuItemClickListener(item -> {
                    atomUxBridge.toggleAdaptive();
                    contextTrackerPropertyMap.get(exceptionStepCtxId).adaptive = !isExceptionContextAdaptiveMotionHint;
                    return true;
                });
            }
        } else {
            diagnosticsItem.setVisible(false);
            carMode.setVisible(false);
            adaptiveMode.setVisible(false);
        }
        popup.show();
    }

    /**
     * Handles each page change. Example in Record mode: the user is on unconfirmed step 2 and
     * swipes to 3. lastStepSelected becomes 3, the pager is set back to 2, and the nested call for
     * position 2 passes the check (2 > 2 is false). It only refreshes the UI because 2 equals
     * previousStepIndex. The dialog then sends step 3 to the bridge only if the user proceeds.
     */
    private void onStepSelected(final int position) {
        if (position == lastStepSelected)
            return;
        lastStepSelected = position;
        // While the panel is hidden, the position is only recorded as the new baseline; no request
        // goes to the bridge.
        if (view.getVisibility() != View.VISIBLE) {
            previousStepIndex = position;
            return;
        }

        // Only forward moves past an unconfirmed step are stopped; backward swipes always pass.
        if (stepStillNeedsConfirmation(previousStepIndex)  && position > previousStepIndex) {
            // Put viewPager current step back to previous step
            viewPager.setCurrentItem(previousStepIndex);
            askWhetherToAdvanceWithoutCompletingStep(() -> tellUnityToGotoStep(position));
        } else {
            updateStepNavigationButtons(position);
            setARStepMode(pagerAdapter.inARMode(position));
            setStepAckMode(position);
            // Skips the bridge call when the pager merely came back to the accepted step, such as
            // after setCurrentStepFromUnity or the reset in the branch above.
            if (position != previousStepIndex) {
                previousStepIndex = position;
                tellUnityToGotoStep(position);
            }
        }
    }

    private void tellUnityToGotoStep(int position) {
        atomUxBridge.uiSelectedStep(position, ProcedureAtomAndroidUX.StepNavigateSource.STEP_CAROUSEL);
    }

    boolean isStepEditMode() {
        return isStepEditMode;
    }

    void setStepEditMode(boolean stepEditMode) {
        isStepEditMode = stepEditMode;
    }

    /**
     * Sets the intercept view's bottom margin from the step's state. A closed step uses only
     * media_end. An open step adds top_end, or top_end_w_ack when the step has an acknowledgement
     * button.
     */
    public void setStepAckMode(final int stepIndex) {
        final Resources resources = interceptView.getResources();

        boolean isStepWithAckButton = pagerAdapter.getStepAllowsAcknowledgement(stepIndex);
        int newMediaEnd = resources.getDimensionPixelOffset(R.dimen.dp_proc_step_guideline_media_end);

        if (!pagerAdapter.getClosedMode(stepIndex)) {
            newMediaEnd += resources.getDimensionPixelOffset(
                isStepWithAckButton ?
                    R.dimen.dp_proc_step_guideline_top_end_w_ack :
                    R.dimen.dp_proc_step_guideline_top_end);
        }

        ViewGroup.MarginLayoutParams layoutParams =
            (ViewGroup.MarginLayoutParams)interceptView.getLayoutParams();

        layoutParams.bottomMargin = newMediaEnd;
        interceptView.setLayoutParams(layoutParams);

        // On the phone UI the reticle's bottom margin also follows the step's closed mode
        if (!DPUtilities.isUsingTabletUI(interceptView.getContext())) {
            int marginValue = resources.getDimensionPixelOffset(R.dimen.dp_proc_step_media_margin_bottom_start);

            if (pagerAdapter.getClosedMode(stepIndex)) {
                marginValue += resources.getDimensionPixelOffset(R.dimen.dp_proc_step_guideline_media_end);
            } else {
                marginValue += resources.getDimensionPixelOffset(
                        isStepWithAckButton ?
                                R.dimen.dp_proc_step_guideline_top_end_w_ack :
                                R.dimen.dp_proc_step_guideline_top_end);
                marginValue += resources.getDimensionPixelOffset(R.dimen.dp_proc_pageBottomPadding);
            }

            final ViewGroup.MarginLayoutParams reticleLayoutParams =
                    (ViewGroup.MarginLayoutParams) reticleLayout.getLayoutParams();

            reticleLayoutParams.bottomMargin = marginValue;
            reticleLayout.setLayoutParams(reticleLayoutParams);
        }
    }

    /**
     * The fade animations and the toast refresh run only when AR focus flips, so calling this
     * repeatedly for the same kind of step costs only the closed-mode update.
     */
    public void setARStepMode(final boolean isARStep) {
        if (arContentInFocus != isARStep) {
            arContentInFocus = isARStep;

            // The 2D background and the 3D overlay always move in opposite directions: entering AR
            // fades the background out and the reticle and toast in.
            animate2DUX(!arContentInFocus);
            animate3DUX(arContentInFocus);
            updateToasterStatusMessage();
        }

        // Always apply the current step's closed mode, even when nothing is animated
        applyClosedMode(pagerAdapter.getClosedMode(getCurrentPageIndex()), getCurrentPageIndex());
    }

    /**
     * Applies a closed state to one step. Holders on screen change at once, and the adapter
     * records the state so holders bound later for that step pick it up.
     */
    public void applyClosedMode(final boolean closedMode, final int stepIndex) {
        final String stepCtxId = pagerAdapter.getStepContextId(stepIndex);
        final ContextPropertyEntry entry = contextTrackerPropertyMap.get(stepCtxId);
        String cs = null;
        if (entry != null) {
            cs = entry.csName;
        }

        // Update the view holders currently attached to the pager
        final RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        final int recyclerViewChildCount = recyclerView.getChildCount();

        for (int i = 0; i < recyclerViewChildCount; i++) {
            final View v = recyclerView.getChildAt(i);
            final RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(v);
            if (vh instanceof ProcedureViewPagerAdapter.ViewHolder) {
                final ProcedureViewPagerAdapter.ViewHolder dpViewHolder =
                    (ProcedureViewPagerAdapter.ViewHolder) vh;
                // Several pages can be attached at once, so only the holder whose step index
                // matches is changed.
                if (dpViewHolder.getStepIndex() == stepIndex) {
                    dpViewHolder.setCloseMode(closedMode);
                }
            }
        }

        pagerAdapter.setStepClosedState(stepIndex, closedMode);
    }

    private void handleProcedureCompletionRequest() {
        // Completion goes through the same confirmation gate as moving to the next step.
        advanceProcedure(this::completeProcedure);
    }

    /**
     * Chooses how completion ends: Preview returns to the overview marked as completed, Record
     * hands off to review or completion, and any other or null mode returns to the overview not
     * completed.
     */
    private void completeProcedure() {
        final ProcedureAtomAndroidUX.CustomerEventMode mode = atomUxBridge.getCustomerEventMode();

        if (mode != null) {
            switch (mode) {
                case Preview:
                    goBackToOverview(true);
                    return;
                case Record:
                    atomUxBridge.reviewOrCompleteProcedure();
                    return;
                default:
                    break;
            }
        }

        goBackToOverview(false);
    }

    private void handleGotoNextStepRequest() {
        // The target index is read when the action runs, not when the button is tapped; after the
        // dialog it is still the current item plus one.
        advanceProcedure(() -> tellUnityToGotoStep(viewPager.getCurrentItem() + 1));
    }

    /**
     * Runs the action at once unless the current step needs confirmation in Record mode, in which
     * case the dialog decides.
     */
    private void advanceProcedure(final Runnable proceedAction) {
        if (currentStepStillNeedsConfirmation())
            askWhetherToAdvanceWithoutCompletingStep(proceedAction);
        else
            proceedAction.run();
    }

    /**
     * Cancelling does nothing more; the pager was already put back by onStepSelected or never
     * moved.
     */
    private void askWhetherToAdvanceWithoutCompletingStep(final Runnable proceedAction) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dp_unconfirmed_step)
                .setMessage(R.string.dp_proceed_without_confirming_step)
                .setPositiveButton(R.string.dp_proceed, (dlg, button) -> proceedAction.run())
                .setNegativeButton(R.string.dp_cancel, null)
                .setCancelable(true)
                .show();
    }

    private void goBackToOverview(final boolean procedureCompleted) {
        // The adapter is told that focus is lost before the bridge starts the overview transition.
        pagerAdapter.setForceLostFocus();

        // Go back to overview on a later pass of the handler
        handler.post(() -> atomUxBridge.uiGoBackToOverview(procedureCompleted));
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * Moves a media view out of its page into the fullscreen layout. Navigation is hidden, phone
     * rotation is allowed, and a back callback undoes all of this.
     */
    public void setViewFullscreen(final View sourceView) {
        if (sourceView == null) {
            Log.w(LOG_TAG, "Null view passed to setViewFullscreen");
            return;
        }

        // If the fullscreenMediaLayout had a view prior to this call, move it back to its original parent
        final View previousView = fullscreenMediaLayout.getChildAt(0);
        if (previousView != null) {
            fullscreenMediaLayout.removeView(previousView);
            fullscreenPreviousParent.addView(previousView);
            onBackPressedInFullscreenMode.remove();
        }

        // The source view must have a ViewGroup parent; that parent is remembered so the view can
        // be restored later.
        fullscreenPreviousParent = (ViewGroup) sourceView.getParent();
        fullscreenPreviousParent.removeView(sourceView);
        fullscreenMediaLayout.addView(sourceView);
        pagerAdapter.setMediaFullscreenMode(true);
        updateStepNavigationButtons();
        setAllowPhoneRotation(true);

        // Reverses every fullscreen change and then unregisters itself with remove(), so later
        // back presses reach the procedure callback again.
        onBackPressedInFullscreenMode = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final View lastSourceView = fullscreenMediaLayout.getChildAt(0);
                fullscreenMediaLayout.removeView(lastSourceView);
                fullscreenPreviousParent.addView(lastSourceView);
                pagerAdapter.setMediaFullscreenMode(false);
                updateStepNavigationButtons();
                fullscreenCloseButton.setOnClickListener(null);
                fullscreenMediaLayout.setVisibility(View.INVISIBLE);
                fullscreenCloseButton.setVisibility(View.INVISIBLE);
                setAllowPhoneRotation(false);
                remove();
            }
        };

        // The close button reuses the back callback, so both exits take the same restore path.
        fullscreenCloseButton.setOnClickListener(view -> onBackPressedInFullscreenMode.handleOnBackPressed());
        // Added after the procedure view callback, so the dispatcher, which tries the most
        // recently added enabled callback first, closes fullscreen before it would leave the
        // procedure.
        activity.getOnBackPressedDispatcher().addCallback(onBackPressedInFullscreenMode);

        fullscreenMediaLayout.setVisibility(View.VISIBLE);
        fullscreenCloseButton.setVisibility(View.VISIBLE);
    }

    public void setAllowPhoneRotation(boolean allow) {
        // Tablets always get sensor orientation; phones rotate only when allowed, otherwise they
        // stay in portrait.
        atomUxBridge.updateOrientation((allow || usingTabletUI) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void updateFOVIndicator(final boolean isOutsideFOV) {
        pagerAdapter.setCurrentStepFOVIndicator(isOutsideFOV);
    }

    public void updateEngineSessionRecordingStatus(final boolean isRecording) {
        capturingVuforiaEngineSession = isRecording;

        final Resources resources = activity.getResources();
        final Resources.Theme theme = activity.getTheme();

        // The options button is tinted red while a diagnostics session is being recorded and black
        // otherwise.
        final int newColor = resources.getColor(isRecording ? R.color.dp_red_50 : R.color.dp_black_50, theme);
        final ColorStateList backgroundTint = ColorStateList.valueOf(newColor);
        buttonStepOptions.setBackgroundTintList(backgroundTint);
    }

    /**
     * Flags the reset, shows a reset toast with no timeout, and asks the bridge to reset. The flag
     * keeps later status toasts in reset wording until trackingAcquired clears it.
     */
    public void resetTracking() {
        trackingReset = true;
        final String exceptionStepCtxId = pagerAdapter.getStepContextId(getCurrentPageIndex());
        final ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);
        // The tracker type of the current page's context picks the advanced or plain reset
        // wording.
        final CoordinateSystemType coordinateSystemType = entry.trackerType;
        showToasterMessage(view.getResources().getString(coordinateSystemType ==
            CoordinateSystemType.AdvancedModelTarget ? R.string.dp_tracking_reset_advanced : R.string.dp_tracking_reset), 0);
        atomUxBridge.resetTracking();
    }

    public void endDiagnosticSession() {
        atomUxBridge.endDiagnostics();
    }

    public void startDiagnosticSession() {
        atomUxBridge.startDiagnostics();
    }

    /**
     * Entry point for tracking readiness. It makes sure a context entry exists and refreshes its
     * CS name before branching, so trackingInit finds an entry for this context.
     */
    public void updateReadyForTrackingStatus (
        @NonNull final String exceptionStepCtxId, final String CSName, final String coordinateSystemType, final boolean carMode, final boolean adaptive, final boolean readyForTracking){
        ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);
        if (entry == null) {
            entry = new ContextPropertyEntry();
            contextTrackerPropertyMap.put(exceptionStepCtxId, entry);
        }
        entry.csName = CSName;

        if (readyForTracking) {
            trackingInit(CSName, exceptionStepCtxId, coordinateSystemType, carMode, adaptive);
        } else {
            trackingLoading(CSName, exceptionStepCtxId);
        }
    }

    public void trackingLoading(final String CSName, final String exceptionStepCtxId) {
        // Only a context that has never been seen is marked not loaded, so a context already
        // marked TRUE by trackingInit keeps that state.
        if (guideViewLoadedMap.get(exceptionStepCtxId) == null) {
            guideViewLoadedMap.put(exceptionStepCtxId, false);
        }
        // The card and toast are left alone when the CS is already tracked or the context is not
        // the current page's; the map update above still applies.
        if (trackingStatusMap.get(CSName) == Boolean.TRUE) {
            Log.d(LOG_TAG, "No need to show live guide loading UX since tracking is already acquired");
            return;
        }
        final String currentCtxId = pagerAdapter.getStepContextId(getCurrentPageIndex());
        if (!exceptionStepCtxId.contentEquals(currentCtxId)) {
            Log.d(LOG_TAG, "No need to show live guide loading UX card since it is not for the current step");
            return;
        }

        updateToasterStatusMessage();
        applyClosedMode(false, getCurrentPageIndex());
    }

    /**
     * Marks the context's guide as loaded and stores its tracker type and car and adaptive flags.
     * Only for the current page and an untracked CS does it show the reticle, refresh the toast,
     * hide the spinner and close the step card.
     */
    public void trackingInit(String CSName, final String exceptionStepCtxId, final String coordinateSystemType, final boolean carMode, final boolean adaptive ) {
        final CoordinateSystemType coordinateSystem = CoordinateSystemType.toCoordinateSystemType(coordinateSystemType);
        guideViewLoadedMap.put(exceptionStepCtxId, true);
        final ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);
        entry.trackerType = coordinateSystem;
        entry.carMode = carMode;
        entry.adaptive = adaptive;
        contextTrackerPropertyMap.put(exceptionStepCtxId, entry);
        if (trackingStatusMap.get(CSName) == Boolean.TRUE) {
            Log.d(LOG_TAG, "No need to show live guide UX since tracking is already acquired");
            return;
        }
        final String currentCtxId = pagerAdapter.getStepContextId(getCurrentPageIndex());
        if (!exceptionStepCtxId.contentEquals(currentCtxId)) {
            Log.d(LOG_TAG, "No need to show live guide UX card since it is not for the current step");
            return;
        }

        setReticleVisibility(true);
        updateToasterStatusMessage();
        modelLoadingSpinner.setVisibility(View.GONE);
        applyClosedMode(true, getCurrentPageIndex());
    }

    public void trackingAcquired(final String CSName) {
        // Shows the acquired toast for 2000 ms, after which the timeout runnable clears it.
        showToasterMessage(view.getResources().getString(R.string.dp_tracking_acquired), 2000);
        trackingStatusMap.put(CSName, Boolean.TRUE);
        trackingReset = false;
        setReticleVisibility(false);
        modelLoadingSpinner.setVisibility(View.GONE);

        // The vibration, the tone and reopening the step card happen only while an AR step is in
        // focus; failures of the vibration or the tone are logged and do not stop the rest.
        if (arContentInFocus) {
            try {
                final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(400);
            } catch (final Exception e) {
                Log.d(LOG_TAG, "Error playing tracking acquired vibration");
            }

            try {
                // Volume is three quarters of the maximum, computed in integer arithmetic.
                final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME * 3 / 4);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
                // Released once the short acknowledgement tone has played; releasing it at once
                // would stop the tone.
                view.postDelayed(toneGenerator::release, 1000);
            } catch (final Exception e) {
                Log.d(LOG_TAG, "Error playing tracking acquired indication");
            }

            applyClosedMode(false, getCurrentPageIndex());
        }
    }

    /**
     * Records the loss and shows the reticle in every case. The toast is shown only once the
     * current context's guide has loaded, and it picks reset or lost wording, in advanced or plain
     * form, from trackingReset and the tracker type.
     */
    public void trackingLost(final String CSName) {
        trackingStatusMap.put(CSName, Boolean.FALSE);
        setReticleVisibility(true);
        final String exceptionStepCtxId = pagerAdapter.getStepContextId(getCurrentPageIndex());
        if (guideViewLoadedMap.get(exceptionStepCtxId) != Boolean.TRUE) {
            Log.d(LOG_TAG, "Ignore tracking lost on a step before guide view is loaded");
            return;
        }
        final ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);
        final CoordinateSystemType coordinateSystemType = entry.trackerType;
        showToasterMessage(view.getResources().getString(trackingReset ? coordinateSystemType ==
                CoordinateSystemType.AdvancedModelTarget ? R.string.dp_tracking_reset_advanced : R.string.dp_tracking_reset :
                (coordinateSystemType ==
                        CoordinateSystemType.AdvancedModelTarget) ? R.string.dp_tracking_lost_advanced : R.string.dp_tracking_lost), 0);
    }

    /**
     * In AR focus, showing cancels any fade and restores full alpha and zero padding. Hiding fades
     * alpha from 1 to 0 over 1000 ms while padding grows from 0 to 24 px, and only the end
     * listener makes the reticle invisible. Outside AR the change is immediate.
     */
    private void setReticleVisibility(final boolean isVisible) {
        if (arContentInFocus) {
            if (isVisible) {
                reticleLayout.animate().cancel();

                reticleLayout.setAlpha(1);
                reticleLayout.setPadding(0, 0, 0, 0);
            } else {
                final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1, 0).setDuration(1000);
                alphaAnimator.addUpdateListener(valueAnimator -> {
                    final float value = (Float) valueAnimator.getAnimatedValue();
                    reticleLayout.setAlpha(value);
                });

                final ValueAnimator paddingAnimator = ValueAnimator.ofInt(0, 24).setDuration(1000);
                paddingAnimator.addUpdateListener(valueAnimator -> {
                    final int padding = (Integer) valueAnimator.getAnimatedValue();
                    reticleLayout.setPadding(padding, padding, padding, padding);
                });

                paddingAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        reticleLayout.setPadding(0, 0, 0, 0);
                        reticleLayout.setVisibility(View.INVISIBLE);
                    }
                });

                alphaAnimator.start();
                paddingAnimator.start();
            }

            // Set visible in both AR branches, so a hiding reticle stays on screen while it fades
            // and the end listener makes the final change.
            reticleLayout.setVisibility(View.VISIBLE);
        } else {
            reticleLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Cancels pending clears and timeouts, then posts the update. A positive duration schedules an
     * automatic clear after that many milliseconds; 0 keeps the toast until something clears it.
     */
    public void showToasterMessage(final String message, final int duration) {
        toastMessageHandler.removeCallbacks(toastMessageClearDelayRunnable);
        toastMessageHandler.removeCallbacks(toastMessageShowTimeoutRunnable);

        toastMessageHandler.post(() -> {
            if (duration > 0)
                toastMessageHandler.postDelayed(toastMessageShowTimeoutRunnable, duration);
            // Deselecting on a text change lets animateToasterMessage start the scrolling again
            // from the beginning for the new message.
            if (!toastMessageTextView.getText().equals(message)) {
                toastMessageTextView.setSelected(false);
            }
            toastMessageTextView.setText(message);

            animateToasterMessage(true);
        });
    }

    /**
     * Picks the toast for the current page, in priority order: loading while the guide is not
     * loaded, then reset, then init while the CS is lost, else clear. Example: entry with CS "x",
     * guide map FALSE, no tracking status. guideLoaded becomes false, so the spinner shows, reset
     * is disabled and the loading toast appears.
     */
    public void updateToasterStatusMessage() {
        final int currentStepIdx = getCurrentPageIndex();
        boolean trackingInit = true, guideLoaded = true;
        String CSName = null;
        final String exceptionStepCtxId =
                pagerAdapter.getStepContextId(currentStepIdx);

        final ContextPropertyEntry entry = contextTrackerPropertyMap.get(exceptionStepCtxId);
        if (entry != null) {
            CSName = entry.csName;
        }

        // With neither a CS name nor a context id there is nothing to report, so any toast is
        // cleared.
        if ((CSName == null || CSName.length() == 0) && (exceptionStepCtxId == null || exceptionStepCtxId.length() == 0)) {
            clearToasterMessage(0);
            return;
        }

        // Only an explicit FALSE, set by trackingLost, counts as not tracking; a CS with no status
        // yet passes.
        if (CSName != null && trackingStatusMap.get(CSName) == Boolean.FALSE) {
            trackingInit = false;
        }

        // A guide still loading does not block once the CS is tracked. With a null CSName the
        // HashMap lookup simply returns null.
        if (guideViewLoadedMap.get(exceptionStepCtxId) == Boolean.FALSE && trackingStatusMap.get(CSName) != Boolean.TRUE) {
            guideLoaded = false;
        }

        trackingResetAllowed = guideLoaded;
        modelLoadingSpinner.setVisibility(guideLoaded ? View.GONE : View.VISIBLE);

        CoordinateSystemType coordinateSystemType = CoordinateSystemType.Unknown;
        if (entry != null) {
            coordinateSystemType = entry.trackerType;
        }

        Resources resources = view.getResources();
        // Prioritize display of loading instead of other statuses
        if (!guideLoaded) {
            showToasterMessage(resources.getString(R.string.dp_tracking_loading), 0);
        } else if(trackingReset) {
            showToasterMessage(resources.getString(coordinateSystemType ==
                    CoordinateSystemType.AdvancedModelTarget ? R.string.dp_tracking_reset_advanced :
                    R.string.dp_tracking_reset), 0);
        } else if(!trackingInit) {
            showToasterMessage((coordinateSystemType ==
                    CoordinateSystemType.AdvancedModelTarget) ? resources.getString(R.string.dp_tracking_init_advanced)
                    : resources.getString(R.string.dp_tracking_init), 0);
        } else {
            clearToasterMessage(0);
        }
    }

    /**
     * The slide-out runs after delay milliseconds unless a later show or clear cancels it first.
     */
    public void clearToasterMessage(final int delay) {
        toastMessageHandler.removeCallbacks(toastMessageClearDelayRunnable);
        toastMessageHandler.removeCallbacks(toastMessageShowTimeoutRunnable);
        toastMessageHandler.postDelayed(toastMessageClearDelayRunnable, delay);
    }

    /**
     * Showing selects the text view after one second so a long message starts scrolling; hiding
     * deselects it at once. The slide itself runs only when the visible state changes.
     */
    private void animateToasterMessage(final boolean isVisible) {
        if (isVisible) {
            // Select the text view after a delay so a long message starts scrolling
            toastMessageTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastMessageTextView.setSelected(true);
                }
            }, 1000);
        } else {
            toastMessageTextView.setSelected(false);
        }

        if (toastMessageVisible == isVisible)
            return;
        toastMessageVisible = isVisible;

        final Resources resources = toastMessageLayout.getResources();
        // Animates the toast layout's top margin from the start guideline to the end guideline
        // over 500 ms; reverse() plays it back out for hiding.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(
            resources.getDimensionPixelSize(R.dimen.dp_proc_toast_guideline_start),
            resources.getDimensionPixelSize(R.dimen.dp_proc_toast_guideline_end)).setDuration(500);
        valueAnimator.addUpdateListener(animator -> {
            final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)toastMessageLayout.getLayoutParams();
            layoutParams.topMargin = (int) animator.getAnimatedValue();
            toastMessageLayout.setLayoutParams(layoutParams);
        });

        if (isVisible)
            valueAnimator.start();
        else
            valueAnimator.reverse();
    }

    /**
     * The intercept view switches at once, while the reticle, toast text, spinner and options
     * button fade together between alpha 0 and 1.
     */
    private void animate3DUX(final boolean isVisible) {
        final Resources resources = view.getResources();

        interceptView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        final ValueAnimator valueAnimator =
            ValueAnimator.ofFloat(0, 1).setDuration(resources.getInteger(R.integer.dp_media_animation_duration));

        valueAnimator.addUpdateListener(animator -> {
            final Float alpha = (Float) animator.getAnimatedValue();
            reticleLayout.setAlpha(alpha);
            toastMessageTextView.setAlpha(alpha);
            modelLoadingSpinner.setAlpha(alpha);
            buttonStepOptions.setAlpha(alpha);
        });

        if (isVisible) {
            valueAnimator.start();
        } else {
            valueAnimator.reverse();
        }
    }

    private void animate2DUX(final boolean isVisible) {
        // For procedures without AR content the background is left as it is
        if (procedure == null || !procedure.hasARContext)
            return;

        final Resources resources = view.getResources();

        final int fullColor = resources.getColor(R.color.dp_background_color, null);
        // Only the alpha is animated. The color is split into channels so each frame rebuilds it
        // with the same RGB and an alpha between 0 and the color's own alpha.
        final int[] color_without_alpha = new int[] { Color.red(fullColor), Color.green(fullColor), Color.blue(fullColor) };

        final ValueAnimator valueAnimator =
                ValueAnimator.ofInt(0, Color.alpha(fullColor)).setDuration(resources.getInteger(R.integer.dp_media_animation_duration));

        valueAnimator.addUpdateListener(animator -> {
            final Integer alpha = (Integer) animator.getAnimatedValue();
            rootView.setBackgroundColor(Color.argb(alpha, color_without_alpha[0], color_without_alpha[1], color_without_alpha[2]));
        });

        if (isVisible) {
            valueAnimator.start();
        } else {
            valueAnimator.reverse();
        }
    }

    private void showMidSequenceOverview() {
        atomUxBridge.showMidSequenceOverview();
        animateOnShowingMidSequenceOverview();
    }

    private void animateOnShowingMidSequenceOverview() {
        // Only the tablet UI fades the back-to-overview panel. updateStepNavigationButtons cancels
        // that fade and restores alpha 1 when navigation shows again.
        if (!usingTabletUI)
            return;

        // Special effect for tablet UI
        backToOverviewButtonPanel.animate().alpha(0).setDuration(view.getResources().getInteger(R.integer.dp_slide_animation_duration));
    }

    /**
     * Listeners always get the new configuration and the engine the 3D safe area; the pager reset
     * and margin updates run only when the orientation changed.
     */
    private void onConfigurationChanged(final Configuration newConfig) {
        configurationChangeDispatcher.dispatchOnConfigurationChanged(newConfig);
        update3DSafeArea();

        final int newOrientation = newConfig.orientation;
        if (newOrientation == previousOrientation)
            return;

        final int currentItem = viewPager.getCurrentItem();
        // Setting the same adapter again forces every page to be rebuilt for the new orientation;
        // the current item is then restored without animation.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentItem, false);

        // One dimension value sets the side margins of the return button and the footer, and on
        // tablets the green flag panel width.
        final int defaultPageMarginAndOffset =
            activity.getResources().getDimensionPixelOffset(R.dimen.dp_proc_pageMarginAndOffset);
        if (returnToSubmissionReviewButton != null) {
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams)returnToSubmissionReviewButton.getLayoutParams();

            layoutParams.rightMargin = defaultPageMarginAndOffset;
            layoutParams.leftMargin = defaultPageMarginAndOffset;
            returnToSubmissionReviewButton.setLayoutParams(layoutParams);
        }

        if (usingTabletUI) {
            ViewGroup.LayoutParams layoutParams = rightSideGreenFlagButtonPanel.getLayoutParams();
            layoutParams.width = defaultPageMarginAndOffset;
            rightSideGreenFlagButtonPanel.setLayoutParams(layoutParams);
        }

        if (footerView != null) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)footerView.getLayoutParams();

            layoutParams.rightMargin = defaultPageMarginAndOffset;
            layoutParams.leftMargin = defaultPageMarginAndOffset;
            footerView.setLayoutParams(layoutParams);
        }

        // Recorded last, so a change that is interrupted midway is retried on the next
        // configuration call.
        previousOrientation = newOrientation;
    }

    private void updateStepNavigationButtons() {
        updateStepNavigationButtons(viewPager.getCurrentItem());
    }

    /**
     * Navigation is hidden, and swiping disabled, while media is fullscreen or the step is in edit
     * mode.
     */
    private void updateStepNavigationButtons(final int currentStep) {
        boolean shouldStepNavigationBeVisible = !pagerAdapter.getMediaFullscreenMode() && !isStepEditMode;
        viewPager.setUserInputEnabled(shouldStepNavigationBeVisible);

        final ProcedureAtomAndroidUX.CustomerEventMode mode = atomUxBridge.getCustomerEventMode();
        previewModeIndicator.setVisibility(mode == ProcedureAtomAndroidUX.CustomerEventMode.Preview ? View.VISIBLE : View.GONE);

        if (shouldStepNavigationBeVisible) {
            backToOverviewButtonPanel.setVisibility(View.VISIBLE);
            backToOverviewButtonPanel.animate().cancel();
            backToOverviewButtonPanel.setAlpha(1);

            buttonPreviousStep.setVisibility(currentStep < 1 ? View.INVISIBLE : View.VISIBLE);

            // In Record mode an unconfirmed step disables, rather than hides, the next icon and
            // the green flag icon; in other modes they stay enabled.
            final boolean enableNavigationButton = mode != ProcedureAtomAndroidUX.CustomerEventMode.Record
                || !stepStillNeedsConfirmation(currentStep);

            // Every step but the last shows the next button. Example: with 5 steps, indexes 0 to 3
            // show next, and index 4 shows the green flag with the complete-session or
            // complete-preview caption.
            if (currentStep < pagerAdapter.getItemCount() - 1) {
                buttonNextStep.setVisibility(View.VISIBLE);
                buttonNextStepIcon.setEnabled(enableNavigationButton);
                rightSideGreenFlagButtonPanel.setVisibility(View.GONE);
            } else {
                buttonNextStep.setVisibility(View.GONE);

                final String forNoMoreSteps = activity.getString(mode == ProcedureAtomAndroidUX.CustomerEventMode.Record
                    ? R.string.dp_complete_session
                    : R.string.dp_complete_preview);
                setGreenFlagButtonTextAttributes(forNoMoreSteps);
                rightSideGreenFlagButton.setOnClickListener(v -> handleProcedureCompletionRequest());

                rightSideGreenFlagButtonPanel.setVisibility(View.VISIBLE);
                rightSideGreenFlagButtonIcon.setEnabled(enableNavigationButton);
            }
        } else {
            backToOverviewButtonPanel.setVisibility(View.INVISIBLE);
            buttonPreviousStep.setVisibility(View.INVISIBLE);
            buttonNextStep.setVisibility(View.GONE);
            rightSideGreenFlagButtonPanel.setVisibility(View.GONE);
        }

        final boolean isFullScreenMode = pagerAdapter.getMediaFullscreenMode();
        // In edit mode outside fullscreen, the dedicated return button shows when the layout has
        // one; otherwise the green flag panel is repurposed to return to submission review.
        if (returnToSubmissionReviewButton != null) {
            returnToSubmissionReviewButton.setVisibility((isStepEditMode && !isFullScreenMode) ? View.VISIBLE : View.INVISIBLE);
        } else if (isStepEditMode && !isFullScreenMode){
            rightSideGreenFlagButtonPanel.setVisibility(View.VISIBLE);

            final String forReturnToSubmission = activity.getString(R.string.dp_return_to_submission_review);
            setGreenFlagButtonTextAttributes(forReturnToSubmission);
            rightSideGreenFlagButton.setOnClickListener(v -> atomUxBridge.returnToSubmissionReview());
        }
    }

    private void setGreenFlagButtonTextAttributes(final String caption) {
        rightSideGreenFlagButton.setContentDescription(caption);

        // Tooltips need API 26 or later; the content description is set on every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            rightSideGreenFlagButton.setTooltipText(caption);

        if (rightSideGreenFlagButtonCaption != null)
            rightSideGreenFlagButtonCaption.setText(caption);
    }

    private boolean currentStepStillNeedsConfirmation() {
        return stepStillNeedsConfirmation(viewPager.getCurrentItem());
    }

    /**
     * Confirmation is required only in Record mode; in any other mode a step never blocks forward
     * moves.
     */
    private boolean stepStillNeedsConfirmation(final int stepIndex) {
        return atomUxBridge.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Record
            && pagerAdapter.getStepStillNeedsConfirmation(stepIndex);
    }

    CancellationToken getCancellationToken() {
        return atomUxBridge.getCancellationToken();
    }

    /**
     * The step state is refreshed on every call. The rest runs only when the panel is not yet
     * visible, so repeated calls do not stack back callbacks.
     */
    void showUI(@NonNull final AnimationType animationType) {
        final int currentStep = viewPager.getCurrentItem();
        setARStepMode(pagerAdapter.inARMode(currentStep));
        setStepAckMode(currentStep);
        updateStepNavigationButtons();

        if (view.getVisibility() == View.VISIBLE)
            return;

        // Forces the orientation-dependent relayout for the current configuration before the panel
        // appears.
        onConfigurationChanged(view.getResources().getConfiguration());

        // Any earlier procedure callback is removed first, so at most one is registered with the
        // dispatcher.
        if (onBackPressedInProcedureView != null)
            onBackPressedInProcedureView.remove();
        onBackPressedInProcedureView = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back in edit mode goes to review or completion; otherwise it returns to the
                // overview, marked as completed only in Preview mode.
                if (isStepEditMode)
                    atomUxBridge.reviewOrCompleteProcedure();
                else {
                    final ProcedureAtomAndroidUX.CustomerEventMode mode = atomUxBridge.getCustomerEventMode();
                    goBackToOverview(mode == ProcedureAtomAndroidUX.CustomerEventMode.Preview);
                }
            }
        };

        onBackPressedDispatcher.addCallback(onBackPressedInProcedureView);

        animationType.show(view);
    }

    /**
     * Removes the back callback, empties the pager, and detaches the panel. The controller keeps
     * its references, and the constructor was the only place the panel was added.
     */
    void removeUI() {
        removeOnBackPressedHandler();
        clearViews();

        // Also remove from hierarchy
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(view);
    }

    private void removeOnBackPressedHandler() {
        if (onBackPressedInProcedureView != null) {
            onBackPressedInProcedureView.remove();
            onBackPressedInProcedureView = null;
        }
    }

    /**
     * Re-setting the adapter after emptying its steps makes the pager drop its existing pages.
     */
    private void clearViews() {
        pagerAdapter.setSteps(Collections.emptyList());
        viewPager.setAdapter(pagerAdapter);
    }

    void hideUI() {
        hideUI(AnimationType.None);
    }

    void hideUI(@NonNull final AnimationType animationType) {
        // The animation type calls back with whether it animated, and actuallyHideUI finishes the
        // hide.
        animationType.hide(view, this::actuallyHideUI);
    }

    private void actuallyHideUI(final boolean wasAnimated) {
        // The visibility check makes repeated hides harmless: the back callback is removed only
        // once.
        if (view.getVisibility() == View.INVISIBLE)
            return; // Already hidden

        removeOnBackPressedHandler();

        // After an animation, visibility changes on the container's next pass instead of inside
        // the animation callback.
        if (wasAnimated)
            container.post(() -> view.setVisibility(View.INVISIBLE));
        else
            view.setVisibility(View.INVISIBLE);
    }

    /**
     * Must be called before steps can show. It fills the title, serial number observers and
     * background, clears all tracking state, and only then hands the steps to the adapter.
     */
    void setProcedure(final Procedure procedure) {
        this.procedure = procedure;
        procedureTitleView.setText(procedure.title);

        if (serialNumberPanel != null) {
            // The serial panel appears only when the procedure requires a serial number and the
            // mode is Record; the observer reevaluates on each mode change.
            atomUxBridge.getCustomerEventModeLiveData().observeForever(mode -> {
                final boolean visible = procedure.serialNumberRequired
                   && mode == ProcedureAtomAndroidUX.CustomerEventMode.Record;
                serialNumberPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            });
        }

        if (serialNumberView != null) {
            procedure.getSerialNumberLiveData().observeForever(serialNumber -> {
                // An empty or null serial shows the placeholder text in all caps; a real serial
                // keeps its own case.
                if (serialNumber == null || serialNumber.isEmpty()) {
                    serialNumberView.setText(R.string.dp_no_serial_id_provided);
                    serialNumberView.setAllCaps(true);
                } else {
                    serialNumberView.setText(serialNumber);
                    serialNumberView.setAllCaps(false);
                }
            });
        }

        view.setBackgroundResource(procedure.hasARContext ? R.color.dp_background_color : R.drawable.dp_proc_complete_gradient);
        // Cleared before setSteps, so tracking maps and view data from a previous procedure never
        // apply to the new steps.
        resetProcedureData();
        pagerAdapter.setSteps(procedure.steps);
    }

    /**
     * Clears the adapter's view data and all three tracking maps, so every context starts again as
     * unseen.
     */
    public void resetProcedureData() {
        pagerAdapter.resetViewData();
        contextTrackerPropertyMap.clear();
        trackingStatusMap.clear();
        guideViewLoadedMap.clear();
    }
    void setCurrentStep(final int stepIndex) {
        // Scrolls smoothly only when the panel is attached and the move is one page or less.
        // Example: from 2 to 3 slides, from 2 to 5 jumps.
        final boolean smoothScroll = view.getParent() != null && Math.abs(stepIndex - viewPager.getCurrentItem()) <= 1;

        viewPager.setCurrentItem(stepIndex, smoothScroll);
    }

    void setCurrentStepFromUnity(final int stepIndex) {
        // Setting the baseline first makes the onPageSelected that follows see position equal to
        // previousStepIndex, so the step is not sent back to the bridge and the confirmation check
        // does not fire.
        previousStepIndex = stepIndex;
        setCurrentStep(stepIndex);
        // Posted, so the adapter hears of the new step only after the pager has processed
        // setCurrentItem.
        viewPager.post(() -> pagerAdapter.setCurrentStep(stepIndex));
    }

    ProcedureAtomAndroidUX.CustomerEventMode getCustomerEventMode() {
        return atomUxBridge.getCustomerEventMode();
    }

    LifecycleOwner getLifecycleOwner() {
        return activity;
    }

    /**
     * Turns the adapter's pixel rect [top, bottom, left, right] into screen ratios; any other
     * length is ignored. Example: height 2000, top 400, bottom 1200 gives top ratio (1 -
     * 1600/2000)/2 = 0.1 and height ratio 800/2000 = 0.4. Width 1000, left 0, right 1000 gives
     * width ratio 1.0; the left ratio is always 0.
     */
    public void update3DSafeArea() {
        final float[] rect = pagerAdapter.getSafe3DRect();
        if (rect.length != 4)
            return;

        final float top = rect[0];
        final float bottom = rect[1];
        final float left = rect[2];
        final float right = rect[3];

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;

        final float newTopRatio = (1.0f - (top + bottom) / (float)height) / 2.0f;
        final float newLeftRatio = 0.0f;
        final float newWidthRatio = (right - left) / (float)width;
        final float newHeightRatio = (bottom - top) / (float)height;

        atomUxBridge.update3DSafeArea(newLeftRatio, newTopRatio, newWidthRatio, newHeightRatio);
    }

    void stepFailed(final Step step) {
        // Each step result goes to the bridge first, then the buttons refresh, so a changed
        // confirmation state enables or disables next at once.
        atomUxBridge.stepFailed(step);
        updateStepNavigationButtons();
    }

    void stepPassed(final Step step) {
        atomUxBridge.stepPassed(step);
        updateStepNavigationButtons();
    }

    void stepConfirmed(final Step step) {
        atomUxBridge.stepConfirmed(step);
        updateStepNavigationButtons();
    }

    // region Helper classes
    private class ContextPropertyEntry {
        String csName;
        CoordinateSystemType trackerType;
        boolean carMode;
        boolean adaptive;
    }
    // endregion
}
