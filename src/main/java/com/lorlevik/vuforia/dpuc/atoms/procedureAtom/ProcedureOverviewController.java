/*
 * Builds and drives the procedure overview screen: it inflates one layout, wires its buttons, step
 * list, hero image and metadata, and shows it either inside the given container or, during a
 * session, inside a full-screen Dialog. The current Mode (before starting, opened mid-sequence, or
 * submission review) decides which controls are visible, what the hero button says and does, the
 * background, and where the step list panel rests. On phones the step list can slide between a
 * collapsed and a maximized position by tap or drag, animated through a guideline; on tablets a
 * center guideline splits the screen instead. Every navigation action first dismisses any overview
 * Dialog and then hands off to the atom UX bridge. setProcedure fills in the metadata and
 * subscribes to the procedure's start time and serial number so those panels follow later changes.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.SafeAreaHandler;

import java.text.SimpleDateFormat;
import java.util.Objects;

/**
 * Owns a single inflated overview view for its whole lifetime; that view moves between the
 * container and the mid-sequence Dialog, so addUI, actuallyRemoveUI and dismissOverviewDialog must
 * keep it attached to at most one parent at a time.
 */
final class ProcedureOverviewController {
    private static final String LOG_TAG = ProcedureOverviewController.class.getSimpleName();

    private final DaltonPlayerActivity activity;
    private final ProcedureAtomAndroidUX atomUxBridge;
    private final ViewGroup container;
    /**
     * Root of the inflated layout, cast to ConfigurationChangeDetector so its dispatcher can
     * report configuration changes to onConfigurationChanged.
     */
    private final ConfigurationChangeDetector view;
    private final DPImageManager dpImageManager;
    private final View procedureExitButton;
    private final View returnFromMidSeqOverviewButton;
    private final View returnToSessionButtonPanel;
    private final View previewModeBanner;
    private final View procedureMasterPanel;
    private final ImageView procedureHeroImage;
    private final ProgressBar procedureHeroImageProgressBar;
    private final TextView procedureTitle;
    private final TextView procedureVersionName;
    private final TextView procedurePublishDate;
    private final TextView stepListLabel;
    private final TextView procedureStepCount;
    private final View procedureMetadataBox;
    private final View procedureCompletedGroup;
    private final View topDivider;
    private final TextView procedureStartedText;
    private final View serialNumberPanel;
    private final TextView serialNumberLabel;
    private final TextView serialNumberView;
    private final Button procedurePreviewButton;
    private final Button heroButton;
    private final View optionsButton;
    private final View stepListPanel;
    private final Guideline stepListPanelSwipeGuideline;
    @Nullable
    private final Guideline centerGuideline;
    @Nullable
    private final View heroImageOverlap;
    @Nullable
    private final View procCompletedPanelOverlap;
    private final RecyclerView procedureStepsRecyclerView;
    private final ProcedureOverviewAdapter procedureStepsAdapter;
    /**
     * Size bounds handed to the image manager for every hero image load; computed once in the
     * constructor and not recomputed on rotation.
     */
    private final int maxHeroImageWidth;
    private final int maxHeroImageHeight;
    /**
     * Chooses between the tablet layout (horizontal split driven by centerGuideline) and the phone
     * layout (step list sliding vertically over the hero image).
     */
    private final boolean usingTabletUI;
    /**
     * Last orientation applied by onConfigurationChanged, so the margin work there runs only when
     * the orientation really changes.
     */
    private int previousOrientation;
    @Nullable
    private Procedure procedure;
    /**
     * Index of the highlighted step row, or -1 for none; the adapter reads it through a supplier,
     * so a new value shows up when rows are rebound, which updateUiForStepAndExecutionSession
     * triggers.
     */
    private int selectedStep = -1;
    private Mode mode = Mode.Initial;
    /**
     * True when the step list covers the hero area; setMode assigns it directly, while
     * setStepListMaximized assigns it only once its slide animation ends.
     */
    private boolean stepListMaximized;
    @Nullable
    private ValueAnimator maximizeAnimator;
    @Nullable
    private Dialog overviewDialog;
    @Nullable
    private DPCompletableFuture<?>setImageFuture;
    /**
     * Fraction of the parent width at which the tablet center guideline rests when the list is not
     * maximized; review mode uses 0.39, so the step list gets 61% of the width instead of 50%.
     */
    private static final float initialCenterGuideRatio = 0.5f;
    private static final float submissionReviewCenterGuideRatio = 0.39f;

    /**
     * Overview screens: before a session starts, opened during a running session, and the review
     * shown before submitting.
     */
    enum Mode {
        Initial,
        MidSequence,
        SubmissionReview
    }

    /**
     * Inflates with attachToRoot false so the view is only added to the container later by addUI;
     * the view starts INVISIBLE until showUI animates it in.
     */
    ProcedureOverviewController(ProcedureAtomAndroidUX atomUxBridge, ViewGroup container, String procedureProgressTitle) {
        this.atomUxBridge = atomUxBridge;
        this.activity = atomUxBridge.getActivity();
        this.container = container;
        // Cache this off in init so we don't value things in
        // onConfigurationChanged which don't change between orientations.
        this.usingTabletUI = DPUtilities.isUsingTabletUI(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        this.view = (ConfigurationChangeDetector) inflater.inflate(R.layout.dp_procedure_overview, container, false);
        // Seeds the orientation so the first onConfigurationChanged call, made from showUI, does
        // nothing unless the device has rotated since construction.
        this.previousOrientation = view.getResources().getConfiguration().orientation;
        view.getConfigurationChangeDispatcher().addConfigurationChangeListener(this::onConfigurationChanged);
        view.setVisibility(View.INVISIBLE);
        SafeAreaHandler.keepWithinSafeArea(view.findViewById(R.id.safe_area_view));
        dpImageManager = new DPImageManager(activity, true, activity.getAsyncThreadExecutor(),
                activity.getHttpHeaderProvider());

        procedureExitButton = view.findViewById(R.id.dp_exit_procedure_button);
        procedureExitButton.setOnClickListener(v -> atomUxBridge.uiExitProcedure());
        returnFromMidSeqOverviewButton = view.findViewById(R.id.dp_return_from_mid_seq_overview);
        returnFromMidSeqOverviewButton.setOnClickListener(v -> returnToSession());
        returnToSessionButtonPanel = view.findViewById(R.id.dp_return_to_session_button_panel);
        view.findViewById(R.id.dp_return_to_session_button).setOnClickListener(v -> returnToSession());
        previewModeBanner = view.findViewById(R.id.dp_preview_mode_banner);
        procedureMasterPanel = view.findViewById(R.id.master_panel);
        procedureMasterPanel.setClipToOutline(true);
        procedureHeroImage = view.findViewById(R.id.hero_image);
        // getRealSize includes the system bar areas, so the hero image bounds are based on the
        // full physical display.
        Point displaySize = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(displaySize);
        int heroImageConfiguredHeight = procedureHeroImage.getLayoutParams().height;
        // A positive layout height means a fixed size in the layout; MATCH_PARENT and WRAP_CONTENT
        // are negative and fall to the else branch. Example: a 1080-wide display with 32 px side
        // margins gives a 1016 px maximum width; otherwise a 1080 x 2340 display gives 2340 for
        // both bounds.
        if (heroImageConfiguredHeight > 0) {
            // Use the explicitly specified max hero image size.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)procedureMasterPanel.getLayoutParams();
            maxHeroImageWidth = displaySize.x - layoutParams.leftMargin - layoutParams.rightMargin;
            maxHeroImageHeight = heroImageConfiguredHeight;
        } else {
            // Use something that will work irrespective of the device orientation.
            maxHeroImageHeight = maxHeroImageWidth = Math.max(displaySize.x, displaySize.y);
        }
        TextView procedureProgressTitleView = view.findViewById(R.id.procedure_progress_title);
        // A null or empty progress title hides the title view instead of showing blank text.
        if (procedureProgressTitle != null && !procedureProgressTitle.isEmpty()) {
            procedureProgressTitleView.setText(procedureProgressTitle);
        } else {
            procedureProgressTitleView.setVisibility(View.GONE);
        }
        procedureHeroImageProgressBar = view.findViewById(R.id.hero_image_progress_bar);
        procedureTitle = view.findViewById(R.id.label_title);
        procedureVersionName = view.findViewById(R.id.label_version_name);
        procedurePublishDate = view.findViewById(R.id.label_publish_date);
        stepListLabel = view.findViewById(R.id.label_step_list);
        procedureStepCount = view.findViewById(R.id.label_step_count);
        procedureMetadataBox = view.findViewById(R.id.procedure_metadata_info_box);
        procedureCompletedGroup = view.findViewById(R.id.procedure_completed_group);
        topDivider = view.findViewById(R.id.overview_step_list_top_divider);
        procedureStartedText = view.findViewById(R.id.procedure_started_text);
        serialNumberPanel = view.findViewById(R.id.serial_number_panel);
        serialNumberLabel = view.findViewById(R.id.serial_number_label);
        serialNumberView = view.findViewById(R.id.serial_number);
        // Re-applies the divider, start-time and serial-panel layout each time the customer event
        // mode changes, for as long as the live data exists.
        atomUxBridge.getCustomerEventModeLiveData().observeForever(customerEventMode -> this.updateTopDividerLayout());
        procedurePreviewButton = view.findViewById(R.id.preview_proc_button);
        // The preview button starts at step 0, and passing true makes
        // actuallyStartProcedurePreview send a null navigation source rather than STEP_LIST.
        procedurePreviewButton.setOnClickListener(v -> startProcedurePreview(0, true));
        heroButton = view.findViewById(R.id.hero_button);
        optionsButton = view.findViewById(R.id.options_button);
        optionsButton.setOnClickListener(this::showMoreOptionsMenu);
        stepListPanel = view.findViewById(R.id.dp_step_list_panel);
        stepListPanelSwipeGuideline = view.findViewById(R.id.dp_step_list_panel_guideline);
        centerGuideline = view.findViewById(R.id.center_guideline);
        heroImageOverlap = view.findViewById(R.id.hero_image_overlap);
        procCompletedPanelOverlap = view.findViewById(R.id.dp_proc_completed_panel_overlap);
        // Tablets only use the animated split, so the swipe area is disabled; phones get a tap to
        // toggle and a drag handled by StepListSwipeAreaTouchListener.
        if (usingTabletUI) {
            // On tablet UI, the swipe area isn't used, so we can just disable it.
            view.findViewById(R.id.step_list_zoom_swipe_area).setEnabled(false);
        } else {
            view.findViewById(R.id.step_list_zoom_tap_area).setOnClickListener(v -> toggleStepListMaximized());
            view.findViewById(R.id.step_list_zoom_swipe_area).setOnTouchListener(new StepListSwipeAreaTouchListener());
        }
        procedureStepsRecyclerView = view.findViewById(R.id.stepRecyclerView);
        procedureStepsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        procedureStepsRecyclerView.addItemDecoration(new ProcedureDividerDecorator(activity));
        // The adapter reads the highlighted row through the supplier and reports row taps to
        // stepSelectionHandler.
        procedureStepsAdapter = new ProcedureOverviewAdapter(() -> selectedStep, this::stepSelectionHandler);
        procedureStepsRecyclerView.setAdapter(procedureStepsAdapter);
    }

    /**
     * Moves the overview into a Dialog so it can sit over the running session; repeat calls while
     * the Dialog exists only refresh the mode and content.
     */
    void showMidSequenceOverview() {
        // The view must leave the container before show() runs onCreate, where it becomes the
        // Dialog's content, since a view can have only one parent.
        if (overviewDialog == null) {
            // Remove the UI from the container so we don't have the same view
            // added to two different containers.
            actuallyRemoveUI();
            // Since we're in the middle of a sequence, show the overview in a Dialog
            // rather than replacing the content.
            overviewDialog = new Dialog(activity, R.style.FullScreenBottomSheetDialog) {
                {
                    // Don't allow cancellation; the back button returns to the session instead.
                    setCancelable(false);
                }

                @Override
                protected void onCreate(@Nullable Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    setContentView(view);
                    // Copies the activity's system UI visibility onto the Dialog window so the
                    // system bars keep the state the activity uses.
                    DPUtilities.setSystemUiVisibility(getWindow().getDecorView(),
                            DPUtilities.getSystemUiVisibility(activity));
                    // Don't dim behind the dialog:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }

                // Back goes to the last visited step instead of closing the Dialog on its own.
                @Override
                public void onBackPressed() {
                    returnToSession();
                }
            };
            overviewDialog.show();
            atomUxBridge.showDialogMaskBackground();
        }
        // setMode(MidSequence) maximizes the step list; showUI then skips re-adding to the
        // container because the mode is MidSequence.
        setMode(Mode.MidSequence);
        showUI();
    }

    /**
     * Dismisses the overview dialog and tears down its UI
     *
     * @return true if there was an overview Dialog to be dismissed.
     */
    private boolean dismissOverviewDialog() {
        if (overviewDialog == null) {
            return false;
        }
        // Hide and remove our UI
        overviewDialog.dismiss();
        overviewDialog = null;
        atomUxBridge.hideDialogMaskBackground();
        actuallyRemoveUI();
        actuallyHideUI(false);
        return true;
    }

    boolean isSubmissionReviewMode() {
        return mode == Mode.SubmissionReview;
    }

    Mode getMode() {
        return mode;
    }

    /**
     * The field is set first because every helper below reads it. The maximized flag is assigned
     * without animation: only MidSequence starts maximized. Review mode also clears the hero image
     * through applyHeroImage and swaps the metadata box for the completed group.
     */
    void setMode(Mode mode) {
        this.mode = mode;
        stepListMaximized = mode == Mode.MidSequence;
        boolean isSubmissionReviewMode = isSubmissionReviewMode();
        applyHeroImage();
        resizeStepListAsNeeded();
        stepListLabel.setText(isSubmissionReviewMode ? R.string.dp_submission_review : R.string.dp_step_list);
        stepListLabel.setAllCaps(!isSubmissionReviewMode);
        updateBackground();
        returnToSessionButtonPanel.setVisibility(isSubmissionReviewMode ? View.VISIBLE : View.GONE);
        procedureMetadataBox.setVisibility(isSubmissionReviewMode ? View.GONE : View.VISIBLE);
        procedureCompletedGroup.setVisibility(isSubmissionReviewMode ? View.VISIBLE : View.GONE);
        procedureTitle.setGravity(isSubmissionReviewMode ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        returnFromMidSeqOverviewButton.setVisibility(mode == Mode.MidSequence ? View.VISIBLE : View.INVISIBLE);
        updateUiForStepAndExecutionSession();
    }

    private void toggleStepListMaximized() {
        setStepListMaximized(!stepListMaximized);
    }

    /**
     * Cancels any running slide, anchors the panel to the swipe guideline at its current spot,
     * then animates the guideline to 0 (maximized) or to the collapsed position. Duration scales
     * with distance: with a 300 ms maximum, 600 px of travel in an 1800 px tall view gives 100 ms.
     * Because ValueAnimator.cancel also calls onAnimationEnd, a cancelled slide still commits its
     * own target flag and re-anchors before the new one begins.
     */
    private void setStepListMaximized(final boolean maximize) {
        final int startPos, endPos;
        if (maximizeAnimator != null) {
            maximizeAnimator.cancel();
        }
        // Get the current position of the panel relative to the screen.
        attachSwipeControlGuidelineAsNeeded();
        startPos = getStepListPanelPos();
        endPos = maximize ? 0 : getMaximumStepListPanelPos();
        // Scale the slide duration by the share of the screen the panel has to travel.
        Resources resources = activity.getResources();
        int maxSlideDuration = resources.getInteger(R.integer.dp_full_screen_drawer_anim_duration);
        int slideDuration = maxSlideDuration * Math.abs(endPos - startPos)
                / (usingTabletUI ? view.getWidth() : view.getHeight());
        maximizeAnimator = ValueAnimator.ofInt(startPos, endPos).setDuration(slideDuration);
        // Each animation frame moves the guideline, and the panel, which is anchored to it,
        // follows.
        maximizeAnimator.addUpdateListener(anim -> stepListPanelSwipeGuideline.setGuidelineBegin((int)anim.getAnimatedValue()));
        maximizeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stepListMaximized = maximize;
                // After the slide, the panel is re-anchored from the guideline to its resting
                // anchor for the new state.
                resizeStepListAsNeeded();
            }
        });
        maximizeAnimator.start();
    }

    /**
     * Positions the guideline exactly where the panel is before re-anchoring the panel to it, so
     * the switch to guideline control causes no visible jump.
     */
    private void attachSwipeControlGuidelineAsNeeded() {
        stepListPanelSwipeGuideline.setGuidelineBegin(getStepListPanelPos());
        // It will take some time for this guideline change to cause a re-layout and
        // wire the step list panel's start (or top) to the line, so for now, we still
        // have layout params anchored at the top or start of the constraint layout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)stepListPanel.getLayoutParams();
        final int swipeControlId = stepListPanelSwipeGuideline.getId();
        if (usingTabletUI) {
            layoutParams.startToStart = swipeControlId;
            // On tablets the center guideline goes back to the mode's ratio, since the panel's
            // start now follows the swipe guideline rather than the center guideline.
            Objects.requireNonNull(centerGuideline).setGuidelinePercent(getMaximumCenterGuideRatio());
        } else {
            layoutParams.topToTop = swipeControlId;
        }
        stepListPanel.setLayoutParams(layoutParams);
    }

    /**
     * Offset of the panel from its parent along the slide axis: left edge on tablets, top edge on
     * phones.
     */
    private int getStepListPanelPos() {
        return usingTabletUI ? stepListPanel.getLeft() : stepListPanel.getTop();
    }

    /**
     * Largest guideline offset, meaning the collapsed position of the list. Tablet example: a 2000
     * px wide parent in review mode gives round(2000 x 0.39) = 780. On phones it is the top of the
     * overlap view matching the mode.
     */
    private int getMaximumStepListPanelPos() {
        if (usingTabletUI) {
            int centerViewWidth = ((View)stepListPanelSwipeGuideline.getParent()).getWidth();
            return Math.round(centerViewWidth * getMaximumCenterGuideRatio());
        } else {
            return mode == Mode.SubmissionReview
                ? Objects.requireNonNull(procCompletedPanelOverlap).getTop()
                : Objects.requireNonNull(heroImageOverlap).getTop();
        }
    }

    private float getMaximumCenterGuideRatio() {
        return mode == Mode.SubmissionReview ?
                submissionReviewCenterGuideRatio : initialCenterGuideRatio;
    }

    /**
     * Sets the resting anchor that replaces the guideline anchoring used while sliding. The tablet
     * branch needs centerGuideline and the phone branch needs the matching overlap view;
     * requireNonNull throws if the layout lacks them.
     */
    private void resizeStepListAsNeeded() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)stepListPanel.getLayoutParams();
        if (usingTabletUI) {
            // Scoot the center guideline to the left to maximize the step list panel
            // or scoot it back to factor in the hero image panel.
            Objects.requireNonNull(centerGuideline);
            // 0% pushes the split to the left edge so the step list fills the width; otherwise it
            // returns to the mode's ratio.
            centerGuideline.setGuidelinePercent(stepListMaximized ? 0f : getMaximumCenterGuideRatio());
            layoutParams.startToStart = centerGuideline.getId();
        } else {
            if (stepListMaximized) {
                // Use the top of the parent
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                // On phones, anchor the top of the panel to the top of the overlap view
                if (mode == Mode.SubmissionReview) {
                    layoutParams.topToTop = Objects.requireNonNull(procCompletedPanelOverlap).getId();
                } else {
                    layoutParams.topToTop = Objects.requireNonNull(heroImageOverlap).getId();
                }
            }
        }
        stepListPanel.setLayoutParams(layoutParams);
    }

    /**
     * Mid-sequence is transparent so the session shows through the Dialog; before a procedure is
     * set, or when it has no AR context, the initial screen uses the gradient, otherwise a solid
     * color.
     */
    private void updateBackground() {
        @DrawableRes @ColorRes int backgroundRes;
        switch (mode) {
            case MidSequence:
                backgroundRes = android.R.color.transparent;
                break;
            case SubmissionReview:
                backgroundRes = R.drawable.dp_proc_complete_gradient;
                break;
            default:
            case Initial:
                backgroundRes = procedure == null || !procedure.hasARContext
                        ? R.drawable.dp_proc_complete_gradient : R.color.dp_background_color;
                break;
        }
        view.setBackgroundResource(backgroundRes);
    }

    /**
     * Inflates the full menu and removes what does not apply. Record mode keeps add or edit serial
     * ID (only when a serial number is required), delete session, and either save-and-exit in
     * review or complete-session otherwise; every other event mode keeps only complete-preview.
     * Menu.removeItem ignores ids that are already gone, so the overlapping removals are harmless.
     */
    private void showMoreOptionsMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(activity, anchorView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.dp_proc_overview_more_options, menu);
        if (atomUxBridge.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Record &&
                procedure != null && procedure.serialNumberRequired) {
            boolean serialNumberIsPresent = !procedure.getSerialNumber().isEmpty();
            // With a serial number present, the edit item stays; without one, the add item stays.
            // Both open the same editor.
            int menuItemIdToRemove = serialNumberIsPresent ? R.id.add_serial_id : R.id.edit_serial_id;
            int menuItemIdToShow = serialNumberIsPresent ? R.id.edit_serial_id : R.id.add_serial_id;
            menu.removeItem(menuItemIdToRemove);
            menu.findItem(menuItemIdToShow).setOnMenuItemClickListener(item -> {
                editSerialNumber();
                return true;
            });
        } else {
            menu.removeItem(R.id.add_serial_id);
            menu.removeItem(R.id.edit_serial_id);
        }
        if (atomUxBridge.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Record) {
            // Deleting asks for confirmation, reports a Delete navigation to the bridge, then
            // abandons the session and returns to the overview.
            menu.findItem(R.id.delete_session).setOnMenuItemClickListener(item -> {
                new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setMessage(R.string.dp_delete_session_question)
                    .setPositiveButton(R.string.dp_delete, (dialog, which) -> {
                        atomUxBridge.procedureNavigated(ProcedureAtomAndroidUX.ProcedureNavigateType.Delete, null);
                        abandonAndRestartProcedure();
                    })
                    .setNegativeButton(R.string.dp_cancel, null)
                    .show();
                return true;
            });
            menu.removeItem(R.id.complete_preview);
            if (isSubmissionReviewMode()) {
                menu.removeItem(R.id.complete_session);
                menu.findItem(R.id.save_and_exit).setOnMenuItemClickListener(item -> {
                    exitProcedureUI();
                    return true;
                });
            } else {
                menu.findItem(R.id.complete_session).setOnMenuItemClickListener(item -> {
                    reviewOrCompleteProcedure();
                    return true;
                });
                menu.removeItem(R.id.save_and_exit);
             }
        } else {
            menu.removeItem(R.id.add_serial_id);
            menu.removeItem(R.id.edit_serial_id);
            menu.removeItem(R.id.delete_session);
            menu.removeItem(R.id.complete_session);
            menu.findItem(R.id.complete_preview).setOnMenuItemClickListener(item -> {
                abandonAndRestartProcedure();
                return true;
            });
            menu.removeItem(R.id.save_and_exit);
        }
        // If the navigation bar is hidden, reveal it first and show the popup menu
        // on a later pass of the message queue, then restore the original visibility.
        View rootView = view.getRootView();
        int origVisibility = rootView.getSystemUiVisibility();
        // With the navigation bar hidden, the bar is revealed first and the menu is shown on a
        // later pass of the main-thread queue; the finally block restores the original flags even
        // if show() throws.
        if ((origVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            DPUtilities.setSystemUiVisibility(rootView,
                (origVisibility & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
            new Handler().post(() -> {
                try {
                    popupMenu.show();
                }
                finally {
                    DPUtilities.setSystemUiVisibility(rootView, origVisibility);
                }
            });
        } else {
            popupMenu.show();
        }
    }

    /**
     * Opens the serial number editor seeded with the current value and stores the result on the
     * procedure once the editor's future completes; with no procedure it only logs.
     */
    private void editSerialNumber() {
        if (procedure == null) {
            Log.w(LOG_TAG, "editSerialNumber: null procedure");
            return;
        }
        SerialNumberCollector.editSerialNumber(activity, procedure.title, procedure.getSerialNumber())
                .thenAccept(procedure::setSerialNumber);
    }

    /**
     * In Record mode outside review, jumping past an unconfirmed earlier step needs an explicit
     * confirmation first. Otherwise, with no execution session the tap starts a preview at that
     * step, and with one it navigates there directly.
     */
    private void stepSelectionHandler(int stepIndex) {
        if (atomUxBridge.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Record
                && earlierStepRequiresConfirmation(stepIndex) && mode != Mode.SubmissionReview) {
            new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setMessage(R.string.dp_skip_confirmations_question)
                .setPositiveButton(R.string.dp_proceed, (dialog, which) -> gotoStepFromStepList(stepIndex))
                .setNegativeButton(R.string.dp_cancel, null)
                .show();
        } else {
            if (atomUxBridge.isExecutionSessionIdUnspecified()) {
                startProcedurePreview(stepIndex, false);
            } else {
                gotoStepFromStepList(stepIndex);
            }
        }
    }

    /**
     * Reports whether there is a prior step to the given step which requires a confirmation.
     *
     * @param stepIndex the index of the step to be checked.
     * @return True if there is a step with index < stepIndex that has not been confirmed.
     */
    private boolean earlierStepRequiresConfirmation(int stepIndex) {
        if (procedure == null) {
            Log.w(LOG_TAG, "earlierStepRequiresConfirmation: null procedure");
            return false;
        }
        if (!procedure.allowsAcknowledgements) {
            return false;
        }
        for (int i = 0; i < stepIndex; ++i) {
            if (procedure.steps.get(i).stillNeedsConfirmation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the side margin, which the resources can define per orientation, and applies it to
     * the master panel and the preview banner; on tablets the return-to-session panel is as wide
     * as that margin.
     */
    private void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == previousOrientation) {
            return;
        }
        Resources resources = view.getResources();
        int sideMargin = resources.getDimensionPixelOffset(R.dimen.dp_proc_overviewSideMargin);
        ViewGroup.MarginLayoutParams bodyLayoutParams = (ViewGroup.MarginLayoutParams)procedureMasterPanel.getLayoutParams();
        bodyLayoutParams.leftMargin = bodyLayoutParams.rightMargin = sideMargin;
        procedureMasterPanel.setLayoutParams(bodyLayoutParams);
        ViewGroup.MarginLayoutParams previewBannerLayoutParams = (ViewGroup.MarginLayoutParams)previewModeBanner.getLayoutParams();
        previewBannerLayoutParams.leftMargin = previewBannerLayoutParams.rightMargin = sideMargin;
        previewModeBanner.setLayoutParams(previewBannerLayoutParams);
        if (usingTabletUI) {
            ViewGroup.LayoutParams returnToSessionPanelLayoutParams = returnToSessionButtonPanel.getLayoutParams();
            returnToSessionPanelLayoutParams.width = sideMargin;
            returnToSessionButtonPanel.setLayoutParams(returnToSessionPanelLayoutParams);
        }
        previousOrientation = newConfig.orientation;
    }

    /**
     * The progress panel goes away either way, but the content is revealed only on success, so a
     * failed load leaves both hidden.
     */
    void doneLoading(boolean loadSucceeded) {
        view.findViewById(R.id.procedure_progress_panel).setVisibility(View.GONE);
        if (loadSucceeded) {
            view.findViewById(R.id.master_panel_contents).setVisibility(View.VISIBLE);
        }
    }

    void showUI() {
        showUI(AnimationType.None);
    }

    /**
     * Outside mid-sequence the overview belongs in the container, so any Dialog is dismissed
     * (which also hides the view) before re-adding it. The content is refreshed before anim.show
     * so the view animates in already updated.
     */
    void showUI(AnimationType anim) {
        if (mode != Mode.MidSequence) {
            // Just in case the overview is in the mid-sequence Dialog, be sure it's
            // dismissed at this point.
            dismissOverviewDialog();
            addUI();
        }
        applyHeroImage();
        previewModeBanner.setVisibility(
            atomUxBridge.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Preview
                ? View.VISIBLE : View.INVISIBLE);
        procedureExitButton.setVisibility(mode == Mode.Initial ? View.VISIBLE : View.GONE);
        returnFromMidSeqOverviewButton.setVisibility(mode == Mode.MidSequence ? View.VISIBLE : View.GONE);
        returnToSessionButtonPanel.setVisibility(mode == Mode.SubmissionReview ? View.VISIBLE : View.GONE);
        updateUiForStepAndExecutionSession();
        // Catches an orientation change that happened while the overview was hidden.
        onConfigurationChanged(view.getResources().getConfiguration());
        anim.show(view);
    }

    void notifyStepChanged(int stepIndex) {
        procedureStepsAdapter.notifyItemChanged(stepIndex);
    }

    /**
     * Review mode passes a null URL and makes the image INVISIBLE, so its space stays reserved;
     * the progress bar follows the new load's future.
     */
    private void applyHeroImage() {
        boolean shouldShowHeroImage = mode != Mode.SubmissionReview;
        setImageFuture = dpImageManager.setImage(procedureHeroImage, shouldShowHeroImage ? getProcedureThumbnailUrl() : null,
                maxHeroImageWidth, maxHeroImageHeight, false, atomUxBridge.getCancellationToken());
        DPUtilities.showProgressView(dpImageManager.getActivity(), procedureHeroImageProgressBar, setImageFuture);
        procedureHeroImage.setVisibility(shouldShowHeroImage ? View.VISIBLE : View.INVISIBLE);
    }

    @Nullable
    private String getProcedureThumbnailUrl() {
        return procedure == null || procedure.thumbnailUri == null ? null : procedure.thumbnailUri.toString();
    }

    /**
     * The local mode is the customer event mode and shadows the field; this.mode is the overview
     * Mode. Options show once a step has been visited, the event mode is not None, and the screen
     * is not a mid-sequence preview.
     */
    private void updateUiForStepAndExecutionSession() {
        int stepIndex = atomUxBridge.getLastVisitedStepIndex();
        ProcedureAtomAndroidUX.CustomerEventMode mode = atomUxBridge.getCustomerEventMode();
        optionsButton.setVisibility(stepIndex >= 0 && (this.mode != Mode.MidSequence
                || mode != ProcedureAtomAndroidUX.CustomerEventMode.Preview) &&
                mode != ProcedureAtomAndroidUX.CustomerEventMode.None ? View.VISIBLE : View.GONE);
        final String heroButtonText;
        View.OnClickListener onClickListener;
        switch (this.mode) {
            case MidSequence:
                // Mid-sequence recording offers save-and-exit; any other mid-sequence event mode
                // offers exiting preview, which abandons and restarts.
                if (mode == ProcedureAtomAndroidUX.CustomerEventMode.Record) {
                    heroButtonText = activity.getString(R.string.dp_save_and_exit);
                    onClickListener = (View v) -> exitProcedureUI();
                    break;
                }
                heroButtonText = activity.getString(R.string.dp_exit_preview_mode);
                onClickListener = (View v) -> abandonAndRestartProcedure();
                break;
            case SubmissionReview:
                heroButtonText = activity.getString(R.string.dp_submit);
                onClickListener = (View v) -> submitProcedure();
                break;
            case Initial:
            default:
                // Before any visit the button starts a session; afterwards tablets say resume and
                // phones name the step one-based, so index 4 shows step 5.
                heroButtonText = stepIndex < 0 ? activity.getString(R.string.dp_start_session) :
                        usingTabletUI ? activity.getString(R.string.dp_resume_procedure) :
                                activity.getString(R.string.dp_resume_step_n, stepIndex + 1);
                onClickListener = (View v) -> startOrResumeAtStep(stepIndex);
                break;
        }
        heroButton.setText(heroButtonText);
        heroButton.setOnClickListener(onClickListener);
        procedurePreviewButton.setVisibility(atomUxBridge.isExecutionSessionIdUnspecified() ?
                View.VISIBLE : View.INVISIBLE);
        procedureStepsAdapter.setMode(this.mode);
        final int origCheckedStep = selectedStep;
        // Rebinds every row between the old and new highlight so both lose or gain their marking;
        // for example moving from 2 to 5 notifies 4 rows starting at row 2.
        if (stepIndex != origCheckedStep) {
            // Update the rows between the previously and newly selected steps.
            final int fromInclusive = Math.min(origCheckedStep, stepIndex);
            final int toInclusive = Math.max(origCheckedStep, stepIndex);
            selectedStep = stepIndex;
            procedureStepsAdapter.notifyItemRangeChanged(Math.max(0, fromInclusive), toInclusive - fromInclusive + 1);
        } else if (procedure != null) {
            // Call notifyItemChanged for all steps which still need acknowledgement to make sure they
            // have up to date acknowledgements.
            procedure.steps.stream().filter(Step::stillNeedsAcknowledgement).forEach(step -> procedureStepsAdapter.notifyItemChanged(step.index));
        }
        // Scroll the selected row into view.
        procedureStepsRecyclerView.scrollToPosition(Math.max(stepIndex,0));
    }

    /**
     * Warns when acknowledgements are allowed and any step still lacks one, or a required serial
     * number is empty; confirming submits as Incomplete, and otherwise the procedure is submitted
     * as Complete without a prompt.
     */
    private void submitProcedure() {
        if (procedure == null) {
            Log.w(LOG_TAG, "submitProcedure: null procedure");
            return;
        }
        boolean warnOfUnfinishedStep = procedure.allowsAcknowledgements &&
            procedure.steps.stream().anyMatch(Step::stillNeedsAcknowledgement);
        boolean warnOfSerialNumber = procedure.serialNumberRequired &&
            procedure.getSerialNumber().isEmpty();
        if (warnOfUnfinishedStep || warnOfSerialNumber) {
            new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(R.string.dp_complete_procedure_dlg_title)
                .setMessage(R.string.dp_complete_incomplete_procedure_dlg_msg)
                .setPositiveButton(R.string.dp_complete,
                    (dialog, button) -> completeProcedure(ProcedureAtomAndroidUX.ProcedureEndStatus.Incomplete))
                .setNegativeButton(R.string.dp_cancel, null)
                .show();
        } else {
            completeProcedure(ProcedureAtomAndroidUX.ProcedureEndStatus.Complete);
        }
    }

    /**
     * Safe to call repeatedly: the view is only added when it has no parent.
     */
    private void addUI() {
        if (view.getParent() != null) {
            // Looks like it's already present - nothing to do
            return;
        }
        container.addView(view);
    }

    /**
     * Dismissing the Dialog already detaches and hides the view; the second call handles the case
     * where the view sits in the container.
     */
    void removeUI() {
        dismissOverviewDialog();
        actuallyRemoveUI();
    }

    /**
     * Detaches from whichever ViewGroup currently holds the view, container or Dialog content.
     */
    private void actuallyRemoveUI() {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    void hideUI() {
        hideUI(AnimationType.None);
    }

    /**
     * The Dialog case hides immediately without animation; otherwise the animation runs and
     * actuallyHideUI is handed over as its completion callback.
     */
    void hideUI(AnimationType anim) {
        if (dismissOverviewDialog()) {
            actuallyHideUI(false);
        } else {
            anim.hide(view, this::actuallyHideUI);
        }
    }

    /**
     * Returns early when already INVISIBLE, so repeated hides do not cancel image loads again.
     */
    private void actuallyHideUI(boolean fromAnimationCallback) {
        if (view.getVisibility() == View.INVISIBLE) {
            return;
        }
        if (setImageFuture != null) {
            setImageFuture.cancel(true);
        }
        // From an animation callback the visibility change is posted to the end of the container's
        // queue so the animation finishes being processed first.
        if (fromAnimationCallback) {
            // Ensure that the animation sequence has been fully processed at the tail end
            // of the queue before making this view non-visible.
            container.post(() -> view.setVisibility(View.INVISIBLE));
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * procedure must be non-null, since its fields are read right away; it is stored first because
     * applyHeroImage, updateBackground and updateTopDividerLayout read the field.
     */
    void setProcedure(Procedure procedure) {
        this.procedure = procedure;
        applyHeroImage();
        updateBackground();
        procedureTitle.setText(procedure.title);
        Context context = container.getContext();
        procedureVersionName.setText(context.getString(R.string.dp_version_name,
                Objects.toString(procedure.versionDisplayName, "")));
        // A missing publish date leaves the date part of the message empty.
        CharSequence formattedPublishedDate = procedure.publishDate == null ? "" :
                new SimpleDateFormat("MMMM d, yyyy h:mm a", DPUtilities.getLocale(context)).format(procedure.publishDate);
        procedurePublishDate.setText(context.getString(R.string.dp_published, formattedPublishedDate));
        int stepCount = procedure.steps.size();
        String procedureStepsMsg = context.getResources().getQuantityString(R.plurals.dp_steps_quantity,
                stepCount, stepCount);
        procedureStepCount.setText(procedureStepsMsg);
        updateTopDividerLayout();
        // A null start time shows "---"; the time is wrapped in bold HTML and rendered with legacy
        // HTML parsing.
        procedure.getStartTimeLiveData().observeForever(startTime -> {
            String formattedStartTime = startTime == null ? "---" :
                    new SimpleDateFormat("MMM d, yyyy \u2022 h:mm a", DPUtilities.getLocale(activity))
                            .format(startTime);
            String startedWithTimeMsg = activity.getString(R.string.dp_started_message,
                    "<b>" + formattedStartTime + "</b>");
            procedureStartedText.setText(Html.fromHtml(startedWithTimeMsg, Html.FROM_HTML_MODE_LEGACY));
        });
        procedure.getSerialNumberLiveData().observeForever((String serialNumber) -> {
            Resources resources = activity.getResources();
            Resources.Theme theme = activity.getTheme();
            // An empty serial number turns the panel into an orange, clickable prompt that opens
            // the editor; a present one shows it as plain, non-clickable text with neutral tints.
            if (serialNumber == null || serialNumber.isEmpty()) {
                serialNumberView.setText(R.string.dp_add_a_serial_id);
                serialNumberView.setAllCaps(true);
                serialNumberPanel.setOnClickListener(v -> editSerialNumber());
                String editSerialId = activity.getString(R.string.dp_edit_serial_id);
                serialNumberPanel.setContentDescription(editSerialId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serialNumberPanel.setTooltipText(editSerialId);
                }
                serialNumberPanel.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.dp_orange_70, theme)));
                serialNumberLabel.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.dp_orange_60, theme)));
                serialNumberLabel.setTextColor(Color.WHITE);
                serialNumberView.setTextColor(Color.WHITE);
            } else {
                serialNumberView.setText(serialNumber);
                serialNumberView.setAllCaps(false);
                serialNumberPanel.setOnClickListener(null);
                serialNumberPanel.setClickable(false);
                serialNumberPanel.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.dp_text_day_night_05, theme)));
                serialNumberPanel.setContentDescription(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serialNumberPanel.setTooltipText(null);
                }
                serialNumberLabel.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.dp_text_day_night_60, theme)));
                serialNumberLabel.setTextColor(resources.getColor(R.color.dp_text_night_day, theme));
                serialNumberView.setTextColor(resources.getColor(R.color.dp_text_day_night_60, theme));
            }
        });
        // The adapter gets the procedure before the refresh below notifies its rows.
        procedureStepsAdapter.setProcedure(procedure);
        updateUiForStepAndExecutionSession();
    }

    /**
     * Outside Record mode the divider has a fixed border height and the start time and serial
     * panels are hidden. In Record mode the divider wraps its content, the start time shows, and
     * the serial panel shows only when a procedure requiring one is set.
     */
    private void updateTopDividerLayout() {
        if (atomUxBridge.getCustomerEventMode() != ProcedureAtomAndroidUX.CustomerEventMode.Record) {
            ViewGroup.LayoutParams layoutParams = topDivider.getLayoutParams();
            layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.dp_proc_step_list_top_border);
            topDivider.setLayoutParams(layoutParams);
            procedureStartedText.setVisibility(View.GONE);
            serialNumberPanel.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = topDivider.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            topDivider.setLayoutParams(layoutParams);
            procedureStartedText.setVisibility(View.VISIBLE);
            serialNumberPanel.setVisibility(procedure != null && procedure.serialNumberRequired ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the optional provider for extra toolbar content; any Throwable is logged so a failing
     * provider leaves the overview usable.
     */
    void installToolbarUi(@Nullable OverviewToolbarProvider toolbarProvider, String experienceUri, Procedure procedure,
                          String analyticsViewingSessionId, LiveData<Integer> currentStepIndexLiveData,
                          LiveData<String> executionSessionIdLiveData) {
        final ViewGroup containerView = view.findViewById(R.id.menu_toolbar_container);
        View toolbarItemsView = null;
        if (toolbarProvider != null) {
            try {
                Log.v(LOG_TAG, "Calling toolbar provider...");
                toolbarItemsView = toolbarProvider.createToolbarUI(new OverviewToolbarProvider.ProcedureContext(
                    activity, containerView, experienceUri, procedure, analyticsViewingSessionId,
                    currentStepIndexLiveData, executionSessionIdLiveData));
                Log.v(LOG_TAG, "Toolbar provider provided: " + toolbarItemsView);
            } catch (Throwable ex) {
                Log.e(LOG_TAG, "Failed to create toolbar UI", ex);
            }
            // A view that already has a parent is dropped, since addView would throw
            // IllegalStateException for it.
            if (toolbarItemsView != null && toolbarItemsView.getParent() != null) {
                Log.e(LOG_TAG, "Toolbar UI already has a parent: " + toolbarItemsView.getParent());
                toolbarItemsView = null;
            }
        }
        if (toolbarItemsView != null) {
            containerView.addView(toolbarItemsView);
        }
    }

    /**
     * Confirms that preview saves no data; usePreviewButton true sends a null navigation source,
     * and false sends STEP_LIST.
     */
    private void startProcedurePreview(int stepIndex, boolean usePreviewButton) {
        new AlertDialog.Builder(activity)
            .setCancelable(true)
            .setTitle(R.string.dp_preview_mode)
            .setMessage(R.string.dp_you_will_not_be_saving_data)
            .setPositiveButton(R.string.dp_continue,
                (dialog, button) -> actuallyStartProcedurePreview(stepIndex, usePreviewButton))
            .setNegativeButton(R.string.dp_cancel, null)
            .show();
    }

    private void actuallyStartProcedurePreview(int stepIndex, boolean usePreviewButton) {
        dismissOverviewDialog();
        atomUxBridge.uiPreviewProcedure(stepIndex,
            usePreviewButton ? null : ProcedureAtomAndroidUX.StepNavigateSource.STEP_LIST);
    }

    /**
     * Each navigation helper below dismisses the Dialog first, so the view leaves it before the
     * bridge switches screens.
     */
    private void abandonAndRestartProcedure() {
        dismissOverviewDialog();
        atomUxBridge.uiGoBackToOverview(true);
    }

    private void exitProcedureUI() {
        dismissOverviewDialog();
        atomUxBridge.uiExitProcedure();
    }

    private void reviewOrCompleteProcedure() {
        dismissOverviewDialog();
        atomUxBridge.reviewOrCompleteProcedure();
    }

    /**
     * The Submit navigation is reported before the Dialog is dismissed and the completion status
     * is passed on.
     */
    private void completeProcedure(ProcedureAtomAndroidUX.ProcedureEndStatus status) {
        atomUxBridge.procedureNavigated(ProcedureAtomAndroidUX.ProcedureNavigateType.Submit, null);
        dismissOverviewDialog();
        atomUxBridge.uiCompleteProcedure(status);
    }

    private void startOrResumeAtStep(int stepIndex) {
        dismissOverviewDialog();
        // -1 (no step visited yet) starts at step 0.
        atomUxBridge.uiSelectedStep(Math.max(stepIndex, 0), ProcedureAtomAndroidUX.StepNavigateSource.START_BUTTON);
    }

    private void gotoStepFromStepList(int stepIndex) {
        dismissOverviewDialog();
        // Tells the bridge whether the jump came from the review screen.
        atomUxBridge.uiSelectedStep(stepIndex, ProcedureAtomAndroidUX.StepNavigateSource.STEP_LIST,
            mode == Mode.SubmissionReview);
    }

    private void returnToSession() {
        dismissOverviewDialog();
        // Returns to the last visited step using the START_BUTTON source.
        atomUxBridge.uiSelectedStep(atomUxBridge.getLastVisitedStepIndex(),
            ProcedureAtomAndroidUX.StepNavigateSource.START_BUTTON);
    }

    /**
     * Touch state machine for dragging the step list panel: idle, finger down, or dragging. It
     * uses raw screen coordinates along the slide axis, X on tablets and Y on phones, so moving
     * the panel does not shift the reference point.
     */
    private final class StepListSwipeAreaTouchListener implements View.OnTouchListener {
        private static final int TOUCH_STATE_IDLE = 0;
        private static final int TOUCH_STATE_DOWN = 1;
        private static final int TOUCH_STATE_DRAGGING = 2;
        private final int touchSlop;
        private int touchState;
        /**
         * Origin and latest touch coordinates, plus the panel's position and collapsed limit
         * captured when the drag began.
         */
        private int origTouchPos, currentTouchPos, originalViewPos, maximumViewPos;

        StepListSwipeAreaTouchListener() {
            super();
            touchState = TOUCH_STATE_IDLE;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(@NonNull View v, MotionEvent ev) {
            // Masking removes the pointer index bits so multi-touch actions compare equal to their
            // base action.
            final int action = (ev.getAction() & MotionEvent.ACTION_MASK);
            if (action != MotionEvent.ACTION_CANCEL) {
                // Find the current touch point coordinate along the swipe axis
                currentTouchPos = Math.round(usingTabletUI ? ev.getRawX() : ev.getRawY());
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchState = TOUCH_STATE_DOWN;
                    origTouchPos = currentTouchPos;
                    // Consume the touch event so another gesture
                    // doesn't pick up any touches that follow.
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A drag of at least the threshold decides by direction: a negative delta, moving
                // up or left, maximizes. A shorter drag snaps to the nearer end. Example with a 48
                // px threshold: delta -100 maximizes; delta 20 with the panel at 300 and a limit
                // of 800 also maximizes, since 300 < 400.
                case MotionEvent.ACTION_UP:
                    if (touchState == TOUCH_STATE_DRAGGING) {
                        final int delta = currentTouchPos - origTouchPos;
                        setStepListMaximized(
                            Math.abs(delta) >= activity.getResources().getDimension(R.dimen.dp_step_list_drag_threshold)
                                ? delta < 0 : getStepListPanelPos() < maximumViewPos / 2);
                        touchState = TOUCH_STATE_IDLE;
                        return true;
                    }
                    break;
                // From DOWN, the drag starts only after movement exceeds the touch slop; a move
                // with no preceding DOWN takes the current point as the origin and starts dragging
                // at once.
                case MotionEvent.ACTION_MOVE:
                    final int delta = currentTouchPos - origTouchPos;
                    if (touchState != TOUCH_STATE_DRAGGING) {
                        if (touchState == TOUCH_STATE_DOWN) {
                            if (Math.abs(delta) <= touchSlop) {
                                // Not quite exceeded the drag threshold yet.
                                return false;
                            }
                        } else {
                            touchState = TOUCH_STATE_DOWN;
                            origTouchPos = currentTouchPos;
                        }
                        // On entering drag state, any slide is cancelled and the panel is anchored
                        // to the guideline before its start position and limit are captured.
                        if (maximizeAnimator != null) {
                            maximizeAnimator.cancel();
                        }
                        attachSwipeControlGuidelineAsNeeded();
                        originalViewPos = getStepListPanelPos();
                        maximumViewPos = getMaximumStepListPanelPos();
                        touchState = TOUCH_STATE_DRAGGING;
                    }
                    // Clamps the guideline between 0 (maximized) and the collapsed limit; for
                    // example, starting at 800, a delta of -300 gives 500, and +200 is clamped to
                    // 800.
                    stepListPanelSwipeGuideline.setGuidelineBegin(
                        Math.min(Math.max(0, originalViewPos + delta), maximumViewPos));
                    return true;
            }
            // Go no further - we don't care about the gesture if it wasn't a drag.
            return false;
        }
    }
}
