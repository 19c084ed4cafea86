/*
 * Shows one card per procedure step in a RecyclerView pager. Each card has a step counter, a
 * scrollable description, two horizontal media lists (a thumbnail carousel and a snapping compact
 * list) and an optional acknowledgement panel. Per-step UI state lives in ViewCard objects held in
 * viewCards, which each ViewHolder reads and writes through its binding position. The adapter-wide
 * fields currentStepIndex and arContentInFocus are shared by every holder. setSteps must fill the
 * list before any index-based method is used, and setCurrentStep then picks the active card and
 * gives it a fresh cancellation token. Taps and swipes flow from holder listeners into
 * setSelectedMediaIndex and animateModeChange, which animate guidelines between the full and
 * compact layouts and report AR mode, fullscreen and acknowledgement results to
 * procedureViewController.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Resource;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.ResourceType;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each adapter position maps to the same index in viewCards, so getItemCount and every bind depend
 * on that list.
 */
final class ProcedureViewPagerAdapter extends RecyclerView.Adapter<ProcedureViewPagerAdapter.ViewHolder>
{
    private final static String LOG_TAG = ProcedureViewPagerAdapter.class.getName();

    /**
     * Spaces the carousel items horizontally: the outer edge of the first and last items gets the
     * list margin, and every other edge gets the item margin. Example with 3 items in LTR: item 0
     * gets left=overall and right=item, item 1 gets item on both sides, and item 2 gets left=item
     * and right=overall.
     */
    private static final class StepMediaItemDecorator extends RecyclerView.ItemDecoration
    {
        private final int itemStartEndMargin;
        private final int overallStartEndMargin;

        StepMediaItemDecorator(Context context) {
            final Resources resources = context.getResources();
            itemStartEndMargin = resources.getDimensionPixelOffset(R.dimen.dp_proc_step_media_margin_item_start_end);
            overallStartEndMargin = resources.getDimensionPixelOffset(R.dimen.dp_proc_step_media_margin_list_start_end);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final int itemPosition = parent.getChildAdapterPosition(view);
            final RecyclerView.Adapter adapter = parent.getAdapter();
            // A detached RecyclerView with no adapter counts as zero items here instead of
            // dereferencing null.
            final int itemCount = adapter != null ? adapter.getItemCount() : 0;
            final boolean rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
            // In RTL the last item is drawn at the left edge, so the left-side test compares
            // against itemCount - 1 instead of 0, and the right side mirrors this. A single item
            // gets the overall margin on both sides.
            outRect.left = (rtl ? itemPosition != itemCount - 1 : itemPosition != 0) ? itemStartEndMargin : overallStartEndMargin;
            outRect.right = (rtl ? itemPosition != 0 : itemPosition != itemCount - 1) ? itemStartEndMargin : overallStartEndMargin;
        }
    }

    /**
     * Binds one ViewCard into an inflated card layout and listens to the description's scroll
     * view. As an inner class, its listeners read the adapter's viewCards, currentStepIndex,
     * arContentInFocus and procedureViewController at event time rather than caching them.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements ScrollViewListener
    {
        /**
         * Durations in milliseconds, passed as animationRate. A rate of 0 makes the animators jump
         * straight to their final values, which rebinds and resets use.
         */
        private final int ANIMATION_RATE_STANDARD = 500;
        private final int ANIMATION_RATE_INSTANT = 0;

        private final FrameLayout rootLayout;
        private final TouchStealingConstraintLayout stepLayout;
        private final ObservableScrollView stepScrollView;
        private final View stepScrollLowerIndicator;
        private final View stepScrollUpperIndicator;
        private final View stepCountLabelPanel;
        private final TextView stepCountLabel;
        private final TextView stepDescriptionLabel;
        private final RecyclerView stepMediaCarouselRecyclerView;
        private final ViewGroup stepMediaRecyclerViewParent;
        private final FrameLayout mediaFrameLayout;
        private final DPNestedRecyclerView stepMediaCompactRecyclerView;
        private final ProcedureViewMediaAdapter stepMediaCompactAdaptor;
        private final ProcedureViewPreviewMediaAdapter stepMediaCarouselAdaptor;
        private final ImageView stepDescriptionExpandButton;
        private final CardView compactView;
        private final ImageButton compactViewExpandButton;
        private final Button compactViewCloseButton;

        private final Guideline topGuidelineCompact;
        private final Guideline mediaGuideline;

        // 3D UX elements
        private final ImageView openCloseIndicatorImage;

        // Ack panel
        private final View ackPanel;
        private final View passFailPanel;
        private final ToggleButton passButton;
        private final ToggleButton failButton;

        private final View ackStepCompletePanel;
        private final ToggleButton ackStepCompleteButton;

        /**
         * The layout mode currently applied. animateModeChange compares against it, so repeated
         * requests for the same mode do nothing.
         */
        private boolean isCompactView;

        /**
         * The ViewCard last bound. onViewRecycled sets it to null, and onViewAttachedToWindow
         * rebinds from it.
         */
        ViewCard mViewData;
        /**
         * The orientation seen last, so that onConfigurationChanged reacts only to rotation and
         * ignores other configuration updates.
         */
        private int previousOrientation;

        /**
         * The last out-of-FOV state applied to the step label tint. It starts true, matching the
         * ViewCard.outOfFOV default, so a first bind with true does not animate.
         */
        private boolean previousFOV = true;

        /**
         * Switches the card between 2D and AR presentation. animate3DUX compares its argument with
         * the old arContentInFocus, so it must run before that field is assigned. Passing
         * passThrough as false updates only the local UI and leaves the controller alone.
         */
        private void setARStepMode(boolean arMode, boolean passThrough) {
            animate2DUX(!arMode);
            animate3DUX(arMode);

            arContentInFocus = arMode;

            setHiddenState(arMode);

            // forward the AR step mode to the controller
            if (passThrough) {
                procedureViewController.setARStepMode(arMode);
            }
        }

        private void animate2DUX(boolean show)
        {
            // With a duration of 0, start sets the compact view alpha to 1 immediately, and
            // reverse sets it to 0.
            ValueAnimator compactViewAlphaAnimation = ValueAnimator.ofFloat(0, 1).setDuration(0);
            compactViewAlphaAnimation.addUpdateListener(value -> {
                final Float animatedValue = (Float)value.getAnimatedValue();
                compactView.setAlpha(animatedValue);
            });

            if (show) {
                compactViewAlphaAnimation.start();
            } else {
                compactViewAlphaAnimation.reverse();
            }
        }

        private void animate3DUX(boolean show)
        {
            // no change?
            if (arContentInFocus == show) {
                return;
            }

            if (openCloseIndicatorImage != null)
            {
                final View itemView = this.itemView;
                final Resources resources = itemView.getResources();
                // The field differs from show at this point, so when it is true the call is
                // hiding: hiding is instant and showing uses the resource duration.
                final int ANIMATION_RATE = arContentInFocus ? 0 : resources.getInteger(R.integer.dp_media_animation_duration);
                final ValueAnimator buttonAnimation = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_RATE);
                buttonAnimation.addUpdateListener(value -> {
                    final Float animatedValue = (Float)value.getAnimatedValue();
                    openCloseIndicatorImage.setAlpha(animatedValue);
                });
                if (show) {
                    buttonAnimation.start();
                } else {
                    buttonAnimation.reverse();
                }
            }
        }

        /**
         * Leaves compact mode for non-AR steps, or for any step when forceClose is true. An AR
         * step closed without force instead falls back to media index 0, which onBindViewHolder
         * fills with the AR placeholder, so the card stays in compact mode showing AR content.
         */
        private void closeCompactView(boolean forceClose) {
            final int adapterPosition = this.getBindingAdapterPosition();

            // close view, unless this is an AR step and closing isn't forced
            if (!viewCards.get(adapterPosition).step.hasARContext || forceClose) {
                // exit from 3D mode
                if (inARMode(getBindingAdapterPosition())) {
                    viewCards.get(adapterPosition).arMode = false;
                    setARStepMode(false, true);
                }

                // close down compact view
                setSelectedMediaIndex(-1, ANIMATION_RATE_STANDARD);

                viewCards.get(adapterPosition).isCompactMode = false;
                // Tells the carousel that this card is no longer in compact mode, matching the
                // flag stored in the ViewCard.
                stepMediaCarouselAdaptor.setInCompactMode(false);
            }
            // AR step: go back to the first media item
            else {
                setSelectedMediaIndex(0, ANIMATION_RATE_STANDARD);
            }
        }

        /**
         * The central selection routine. It deselects the previous carousel item, selects the new
         * one, aligns both lists, stores the index in the ViewCard, sets the compact panel's
         * visibility, and finally animates the layout. Example: current index 0, new index 2, 3
         * items: item 0 is deselected, item 2 is selected, both lists scroll to 2 and hasMedia is
         * true. With -1, nothing is selected and the layout goes to full view.
         */
        private void setSelectedMediaIndex(int mediaIndex, int animationRate) {
            final int adapterPosition = this.getBindingAdapterPosition();
            final boolean arMode = viewCards.get(adapterPosition).arMode;

            // hasMedia?
            final boolean hasMedia = mediaIndex >= 0 &&  mediaIndex < stepMediaCarouselAdaptor.getItemCount();

            // fullscreen?
            final boolean fullscreenMode = getMediaFullscreenMode();

            if (viewCards.get(adapterPosition).currentMediaIndex != mediaIndex) {
                // close down previous media
                final int currentIndex = viewCards.get(adapterPosition).currentMediaIndex;
                // A current index of -1 means nothing was selected before, so there is nothing to
                // deselect.
                if (currentIndex >= 0) {
                    stepMediaCarouselAdaptor.setMediaSelected(currentIndex, false, !fullscreenMode);
                }

                // open up new media
                if (mediaIndex >= 0) {
                    // The third argument is the inverse of fullscreen mode for both the deselect
                    // and the select call.
                    stepMediaCarouselAdaptor.setMediaSelected(mediaIndex, true, !fullscreenMode);
                    stepMediaCarouselRecyclerView.scrollToPosition(mediaIndex);
                }
            }

            // This runs even when the index is unchanged, so a rebind with the stored index
            // realigns the compact list.
            stepMediaCompactRecyclerView.scrollToPosition(mediaIndex);
            viewCards.get(adapterPosition).currentMediaIndex = mediaIndex;

            // visibility of compact media panel
            final boolean compactViewVisible = hasMedia && !arMode;
            compactViewExpandButton.setVisibility(compactViewVisible ? View.VISIBLE : View.INVISIBLE);
            compactViewCloseButton.setVisibility(compactViewVisible ? View.VISIBLE : View.INVISIBLE);
            stepMediaCompactRecyclerView.setVisibility(compactViewVisible ? View.VISIBLE : View.INVISIBLE);
            compactView.setVisibility(compactViewVisible ? View.VISIBLE : View.INVISIBLE);

            animateModeChange(hasMedia, animationRate);
        }

        /**
         * Called when guidelines positions need to be changed in order to show media panel (or not).
         * 
         * @param enterCompactView Desired compact view mode
         */
        private void animateModeChange(boolean enterCompactView, int animationRate)
        {
            // A request for the mode already applied returns before any ConstraintSet or animator
            // work.
            if (enterCompactView == isCompactView) {
                return;
            }
            // The new mode is stored before the animators run. The end listener reads this field
            // when the animation finishes, so it acts on whatever mode is current at that moment.
            isCompactView = enterCompactView;

            final View itemView = this.itemView;
            final Resources resources = itemView.getResources();

            final ConstraintSet cs = new ConstraintSet();
            cs.clone(stepLayout);
            // The card top is tied to the compact guideline in both directions. The full layout
            // comes from that guideline's position, not from a different anchor.
            cs.connect(R.id.procedure_panel_cardview, ConstraintSet.TOP, R.id.procedure_step_top_guideline_compact, ConstraintSet.TOP);
            cs.applyTo(stepLayout);

            // creates a guideline animation for the media guideline
            final ValueAnimator mediaGuidelineAnimation = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.dp_proc_step_guideline_media_start), resources.getDimensionPixelSize(R.dimen.dp_proc_step_guideline_media_end)).setDuration(animationRate);
            mediaGuidelineAnimation.addUpdateListener(value -> {
                final Integer animatedValue = (Integer)value.getAnimatedValue();
                mediaGuideline.setGuidelineEnd(animatedValue);
            });

            // The end callback fires in both directions. Entering compact mode finishes with
            // postAnimation(true), which clamps the description to one line. Leaving it finishes
            // with preAnimation(false), which refreshes the scroll indicators once the layout has
            // settled.
            mediaGuidelineAnimation.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (isCompactView) {
                        postAnimation(true);
                    } else {
                        preAnimation(false);
                    }
                }
            });

            // make sure compact- and full view have the same distance from ack panel, where applicable
            final Integer topGuidelineEndDistance = resources.getDimensionPixelSize(mViewData.step.acknowledgementType == null ? R.dimen.dp_proc_step_guideline_top_end : R.dimen.dp_proc_step_guideline_top_end_w_ack);

            // creates a guideline animation for the compact top guideline
            final ValueAnimator topGuidelineAnimation = ValueAnimator.ofInt(itemView.getHeight() - resources.getDimensionPixelOffset(R.dimen.dp_proc_pageBottomPadding), topGuidelineEndDistance).setDuration(animationRate);
            topGuidelineAnimation.addUpdateListener(value -> {
                final Integer animatedValue = (Integer)value.getAnimatedValue();
                topGuidelineCompact.setGuidelineEnd(animatedValue);
            });

            // position of frame layout
            final ValueAnimator mediaMarginAnimation = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.dp_proc_step_media_margin_bottom_start), resources.getDimensionPixelSize(R.dimen.dp_proc_step_media_margin_bottom_end)).setDuration(animationRate);
            mediaMarginAnimation.addUpdateListener(value -> {
                final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mediaFrameLayout.getLayoutParams();
                params.bottomMargin = (Integer)value.getAnimatedValue();
                mediaFrameLayout.setLayoutParams(params);
            });

            // decrease size of description label
            final ValueAnimator descriptionFontAnimation = ValueAnimator.ofFloat(resources.getDimension(R.dimen.dp_proc_step_desc_font_start), resources.getDimension(R.dimen.dp_proc_step_desc_font_end)).setDuration(animationRate);
            descriptionFontAnimation.addUpdateListener(value -> {
                final Float animatedValue = (Float)value.getAnimatedValue();
                stepDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);
            });

            // preAnimation(true) has no effect. The one-line clamp for compact mode is applied
            // only when the animation ends.
            if (isCompactView) {
                preAnimation(true);
                mediaGuidelineAnimation.start();
                topGuidelineAnimation.start();
                mediaMarginAnimation.start();
                descriptionFontAnimation.start();
            } else {
                // When leaving compact mode, postAnimation(false) runs first to lift the line
                // limit and restore the margin, so the text can expand while the guidelines move.
                postAnimation(false);
                mediaGuidelineAnimation.reverse();
                topGuidelineAnimation.reverse();
                mediaMarginAnimation.reverse();
                descriptionFontAnimation.reverse();
            }
        }

        /**
         * Refreshes the scroll indicators only when the target mode is full view. With true it
         * does nothing.
         */
        private void preAnimation(boolean compactMode) {
            if (!compactMode) {
                updateScrollIndicators();
            }
        }

        /**
         * Applies the final description state for a mode: line limit, ellipsis button, end margin,
         * and in compact mode the hidden scroll indicators.
         */
        private void postAnimation(boolean compactMode)
        {
            stepDescriptionLabel.setMaxLines(compactMode ? 1 : Integer.MAX_VALUE);

            // maybe display ellipses button?
            stepDescriptionExpandButton.setVisibility(compactMode && stepDescriptionLabel.getLineCount() > 1 ? View.VISIBLE : View.INVISIBLE);

            // reset the end margin of the description panel
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)stepDescriptionLabel.getLayoutParams();
            // These are raw pixel values, not converted from dp: 72 in compact mode and 32 in full
            // view.
            params.setMarginEnd(compactMode ? 72 : 32);
            stepDescriptionLabel.setLayoutParams(params);

            // if going into compact mode, hide indicators
            if (compactMode) {
                stepScrollUpperIndicator.setVisibility(View.INVISIBLE);
                stepScrollLowerIndicator.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
            updateScrollIndicators();
        }

        /**
         * Example: with scrollY 0, view height 200 and label bottom 500, the upper indicator hides
         * and the lower one shows. With scrollY 300, 300 + 200 >= 500, so the lower indicator
         * hides as well.
         */
        private void updateScrollIndicators()
        {
            // upper panel indicator
            final boolean currentScrollAtTop = stepScrollView.getScrollY() == 0;
            // The lower indicator hides once the scroll position plus viewport height reaches the
            // label's bottom edge.
            final boolean currentScrollAtBottom = (stepScrollView.getScrollY() + stepScrollView.getHeight()) >= stepDescriptionLabel.getBottom();

            stepScrollUpperIndicator.setVisibility(!currentScrollAtTop ? View.VISIBLE : View.INVISIBLE);
            stepScrollLowerIndicator.setVisibility(!currentScrollAtBottom ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Runs once per inflated card. It looks up the views, sets up both media lists and wires
         * listeners that read per-card state through the binding position or mViewData when they
         * fire.
         */
        ViewHolder(View panel)
        {
            super(panel);

            rootLayout = panel.findViewById(R.id.procedure_panel_root);
            stepLayout = panel.findViewById(R.id.procedure_panel_card_contents);
            stepScrollView = panel.findViewById(R.id.card_description_scroll_view);
            stepScrollLowerIndicator = panel.findViewById(R.id.scroll_view_lower_indicator);
            stepScrollUpperIndicator = panel.findViewById(R.id.scroll_view_upper_indicator);
            stepCountLabelPanel = panel.findViewById(R.id.card_index_label_panel);
            stepCountLabel = panel.findViewById(R.id.card_index_label);
            stepDescriptionLabel = panel.findViewById(R.id.card_description);
            stepMediaCarouselRecyclerView = panel.findViewById(R.id.card_media_carousel_view);
            stepMediaCompactRecyclerView = panel.findViewById(R.id.card_media_compact_view);
            stepMediaRecyclerViewParent = (ViewGroup)stepMediaCarouselRecyclerView.getParent();
            mediaFrameLayout = panel.findViewById(R.id.procedure_panel_card_bottom_panel);
            stepDescriptionExpandButton = panel.findViewById(R.id.card_description_expand_button);
            compactView = panel.findViewById(R.id.compact_view_panel);
            compactViewExpandButton = panel.findViewById(R.id.compact_view_expand_button);
            compactViewCloseButton = panel.findViewById(R.id.compact_view_close_button);
            topGuidelineCompact = panel.findViewById(R.id.procedure_step_top_guideline_compact);
            mediaGuideline = panel.findViewById(R.id.procedure_step_media_guideline);

            // A tap toggles the closed mode of the adapter's current step (currentStepIndex), not
            // necessarily this holder's own position. setCloseMode forces the card open unless AR
            // content is in focus.
            final View.OnClickListener listener = l -> setCloseMode(!viewCards.get(currentStepIndex).isClosedMode);
            final View mainCardView = itemView.findViewById(R.id.procedure_panel_cardview);
            mainCardView.setOnClickListener(listener);

            openCloseIndicatorImage = panel.findViewById(R.id.card_step_open_close_indicator);

            // ack panel
            ackPanel = panel.findViewById(R.id.procedure_ack_panel);
            passFailPanel = ackPanel.findViewById(R.id.procedure_pass_fail_panel);
            passButton = passFailPanel.findViewById(R.id.proc_pass_step_button);
            failButton = passFailPanel.findViewById(R.id.proc_fail_step_button);
            ackStepCompletePanel = ackPanel.findViewById(R.id.proc_ack_step_complete_panel);
            ackStepCompleteButton = ackStepCompletePanel.findViewById(R.id.proc_ack_step_complete_button);

            // handler for in-line ellipses button (ellipses)
            stepDescriptionExpandButton.setClickable(true);
            // The ellipsis button forces the compact view closed even for AR steps, so the full
            // description shows.
            stepDescriptionExpandButton.setOnClickListener(b -> closeCompactView(true));

            // handler for compact view close (X)
            compactViewCloseButton.setOnClickListener(b -> closeCompactView(false));

            // handler for compact view expand button, fullscreens the media
            compactViewExpandButton.setOnClickListener(v -> procedureViewController.setViewFullscreen(stepMediaCompactRecyclerView));

            // handler for scroll view
            stepScrollView.setScrollViewListener(this);
            // Sets the initial indicator state before any data is bound.
            updateScrollIndicators();

            // intercept touch events while the step layout is not fully opaque
            stepLayout.setOnInterceptTouchEventPredicate(e -> stepLayout.getAlpha() < 1.0f);

            // stuff media thumbnails in my horizontal recycler view item list
            {
                final Context context = stepMediaCarouselRecyclerView.getContext();
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                stepMediaCarouselRecyclerView.setLayoutManager(layoutManager);
                stepMediaCarouselRecyclerView.addItemDecoration(stepMediaItemDecorator);
                // Thumbnail taps in the carousel come back through setCompactMediaSelection.
                stepMediaCarouselAdaptor = new ProcedureViewPreviewMediaAdapter(dpImageManager, procedureViewController.getLifecycleOwner(), procedurePreviewMediaViewHolder -> setCompactMediaSelection(procedurePreviewMediaViewHolder));
                stepMediaCarouselRecyclerView.setAdapter(stepMediaCarouselAdaptor);
            }

            // create compact view list
            {
                final Context context = stepMediaCompactRecyclerView.getContext();
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                stepMediaCompactRecyclerView.setLayoutManager(layoutManager);
                stepMediaCompactAdaptor = new ProcedureViewMediaAdapter(dpImageManager, procedureViewController.getLifecycleOwner());
                stepMediaCompactRecyclerView.setAdapter(stepMediaCompactAdaptor);
                stepMediaCompactRecyclerView.interceptAllScrollEvents = true;

                // snap to item by swipe
                final SnapHelper pagerSnapHelper = new PagerSnapHelper();
                pagerSnapHelper.attachToRecyclerView(stepMediaCompactRecyclerView);
                // When a swipe on the compact list settles on a page, the snapped index is passed
                // to setCarouselMediaSelection, so the carousel highlight and the stored index
                // follow the swipe.
                stepMediaCompactRecyclerView.addOnScrollListener(new SnapViewListener(pagerSnapHelper, SnapViewListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE, mediaIndex -> setCarouselMediaSelection(mediaIndex)));
            }

            // disable animations for adaptors
            stepMediaCarouselRecyclerView.setItemAnimator(null);
            stepMediaCompactRecyclerView.setItemAnimator(null);

            // register on step clicked listener
            final View itemView = this.itemView;
            // Tapping the card asks the controller to make it the current step. The NO_POSITION
            // check skips taps on a holder that has no binding position.
            itemView.setOnClickListener(view -> {
                final int adapterPosition = getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    procedureViewController.setCurrentStep(adapterPosition);
                }
            });

            // Pass and fail exclude each other: checking one unchecks the other, and a checked
            // button stops being clickable, so tapping it again cannot clear it. The controller is
            // told only when the stored value actually changes. Example: when bind calls
            // passButton.setChecked(true) on a step already PassedOrConfirmed, the listener runs
            // but stepPassed is not called.
            passButton.setOnCheckedChangeListener((b, checked) -> {
                passButton.setClickable(!checked);
                if (checked) {
                    if (failButton.isChecked()) {
                        failButton.setChecked(false);
                    }

                    if (mViewData.step.acknowledgementValue != Step.AcknowledgementValue.PassedOrConfirmed) {
                        mViewData.step.acknowledgementValue = Step.AcknowledgementValue.PassedOrConfirmed;
                        updateAckPanelBackground();
                        procedureViewController.stepPassed(mViewData.step);
                    }
                }
            });

            // Mirrors the pass handler: it unchecks pass, records Failed and reports stepFailed
            // only when the stored value differs.
            failButton.setOnCheckedChangeListener((b, checked) -> {
                failButton.setClickable(!checked);
                if (checked) {
                    if (passButton.isChecked()) {
                        passButton.setChecked(false);
                    }

                    if (mViewData.step.acknowledgementValue != Step.AcknowledgementValue.Failed) {
                        mViewData.step.acknowledgementValue = Step.AcknowledgementValue.Failed;
                        updateAckPanelBackground();
                        procedureViewController.stepFailed(mViewData.step);
                    }
                }
            });

            // A single confirmation button that also locks once checked. It reports stepConfirmed
            // only on the first change to PassedOrConfirmed.
            ackStepCompleteButton.setOnCheckedChangeListener((b, checked) -> {
                ackStepCompleteButton.setClickable(!checked);
                if (checked) {
                    if (mViewData.step.acknowledgementValue != Step.AcknowledgementValue.PassedOrConfirmed) {
                        mViewData.step.acknowledgementValue = Step.AcknowledgementValue.PassedOrConfirmed;
                        updateAckPanelBackground();
                        procedureViewController.stepConfirmed(mViewData.step);
                    }
                }
            });

            // handle orientation changes
            previousOrientation = panel.getResources().getConfiguration().orientation;
            // Each holder registers its own listener with the dispatcher, and
            // onConfigurationChanged filters out changes that keep the same orientation.
            configurationChangeDispatcher.addConfigurationChangeListener(configuration -> onConfigurationChanged(configuration));

            // set view holder - looked up by getViewHolder()
            itemView.setTag(R.id.dp_view_holder, this);
        }

        /**
         * On rotation, reapplies the item's side margins and the scroll indicators. In compact
         * mode it snaps the top guideline to its compact position without animating. In full view
         * it anchors the card top to the full-view guideline.
         */
        private void onConfigurationChanged(Configuration newConfig)
        {
            if (newConfig.orientation == previousOrientation) {
                return;
            }

            // make sure left/right margins are handled
            final Resources resources = itemView.getResources();
            final int itemMargin = resources.getDimensionPixelOffset(R.dimen.dp_proc_pageMarginAndOffset);
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)itemView.getLayoutParams();
            layoutParams.leftMargin = itemMargin;
            layoutParams.rightMargin = itemMargin;
            itemView.setLayoutParams(layoutParams);

            updateScrollIndicators();

            if (isCompactView) {
                // make sure compact- and full view have the same distance from ack panel, where applicable
                final int topGuidelineEndPosId = mViewData.step.acknowledgementType == null ? R.dimen.dp_proc_step_guideline_top_end : R.dimen.dp_proc_step_guideline_top_end_w_ack;
                topGuidelineCompact.setGuidelineEnd(resources.getDimensionPixelSize(topGuidelineEndPosId));
            } else {
                final ConstraintSet cs = new ConstraintSet();
                cs.clone(stepLayout);
                cs.connect(R.id.procedure_panel_cardview, ConstraintSet.TOP, R.id.procedure_step_top_guideline, ConstraintSet.TOP);
                cs.applyTo(stepLayout);
            }

            // The orientation is recorded only after the layout changes. The ellipsis button is
            // then rechecked because line wrapping changes with the new width.
            previousOrientation = newConfig.orientation;
            setExpandButtonVisibility();
        }

        /**
         * Does nothing outside compact mode. It lifts the line limit so getLineCount can measure
         * the full text. The posted block runs after the next layout, then shows the button if the
         * text needs more than one line and restores the one-line clamp.
         */
        private void setExpandButtonVisibility()
        {
            // make sure expand button is displayed
            if (isCompactView) {
                stepDescriptionLabel.setMaxLines(Integer.MAX_VALUE);
                stepDescriptionLabel.post(() -> {
                    stepDescriptionExpandButton.setVisibility(stepDescriptionLabel.getLineCount() > 1 ? View.VISIBLE : View.INVISIBLE);
                    stepDescriptionLabel.setMaxLines(1);
                });
            }
        }

        // carousel selection changes, update compact view
        private void setCarouselMediaSelection(int mediaSelection) {
            Log.d(LOG_TAG, "setCarouselMediaSelection: Received update for media index " + mediaSelection);
            setSelectedMediaIndex(mediaSelection, ANIMATION_RATE_STANDARD);
        }

        // a thumbnail is selected in carousel list, update rest of UX accordingly
        private void setCompactMediaSelection(ProcedureViewPreviewMediaAdapter.ProcedurePreviewMediaViewHolder holder) {
            final int stepIndex = getBindingAdapterPosition();

            // A negative position means the holder has no binding position, so there is no
            // ViewCard to update.
            if (stepIndex < 0) {
                Log.w(LOG_TAG, "openDetailsView: getAdapterPosition() returned negative stepIndex; aborting open attempt");
                return;
            }

            // AR mode follows the selected media item
            viewCards.get(stepIndex).arMode = holder.isARContent;

            // mark this step as object(s) in compactview
            stepMediaCarouselAdaptor.setInCompactMode(true);
            viewCards.get(stepIndex).isCompactMode = true;

            // media selection moves directly to compact view mode
            setSelectedMediaIndex(holder.getMediaIndex(), ANIMATION_RATE_STANDARD);

            // if we are currently showing this card, handle 3D view
            final boolean step_is_current_item = procedureViewController.getCurrentPageIndex() == getBindingAdapterPosition();
            if (step_is_current_item) {
                // step_is_current_item is always true inside this branch, so the controller is
                // always told about the AR mode.
                setARStepMode(holder.isARContent, step_is_current_item);

                // If media is already fullscreen, the fullscreen view is pointed at the compact
                // list again after the new selection.
                if (getMediaFullscreenMode()) {
                    procedureViewController.setViewFullscreen(stepMediaCompactRecyclerView);
                }
            }
        }

        /**
         * Fills every view from the ViewCard. A pending forceLostFocus is consumed once: the card
         * loses focus and the method returns without rebinding, so mViewData and the visible
         * content stay as they were.
         */
        void onBindViewHolder(ViewCard stepView) {
            // make sure not to persist any animation
            if (stepView.forceLostFocus) {
                setInFocus(false);
                stepView.forceLostFocus = false;
                return;
            }

            mViewData = stepView;
            final Resources resources = stepCountLabel.getResources();
            // Shows the 1-based step number and the total count. For example, index 0 of 5 cards
            // fills dp_n_of_m with 1 and 5.
            stepCountLabel.setText(resources.getString(R.string.dp_n_of_m, stepView.step.index + 1, viewCards.size()));
            stepDescriptionLabel.setText(stepView.step.getDefaultInstructions());

            // Items in this list are changed in place below: the AR placeholder is inserted, and
            // mediaIndex and isSelected are set.
            final List<Resource> mediaList = stepView.step.getDefaultResources();

            // apply open/closed state
            applyClosedMode();

            // add AR content to compact mode, if step is AR
            if (stepView.step.hasARContext) {
                // AR steps get an empty placeholder at index 0 marked as AR content, which is why
                // closeCompactView falls back to index 0 for AR steps.
                final Resource arPlaceholder = new Resource("", ResourceType.Context.toString(), "");
                arPlaceholder.isARContent = true;
                mediaList.add(0, arPlaceholder);
            }

            // mark all media items as unselected; the exception is the carousel preview, where item at current selection is shown as selected/highlighed
            if (mediaList.size() > 0) {
                for (int idx = 0; idx < mediaList.size(); idx++) {
                    mediaList.get(idx).mediaIndex = idx;
                    mediaList.get(idx).isSelected = idx == stepView.currentMediaIndex;
                }
            } else {
                // With no media the stored index becomes -1, so the setSelectedMediaIndex call
                // below reports no media and the card stays in or returns to full view.
                stepView.currentMediaIndex = -1;
            }

            // compact 3d indicator for current view holder
            if (openCloseIndicatorImage != null) {
                // The 3D indicator shows only for AR steps that are in compact mode.
                final boolean has3dContent = stepView.step.hasARContext && stepView.isCompactMode;
                openCloseIndicatorImage.setVisibility(has3dContent ? View.VISIBLE : View.INVISIBLE);
            }

            // Both adapters get the same list and this card's token. The token stays the shared
            // cancelled one from setSteps until setCurrentStep assigns a fresh token.
            stepMediaCompactAdaptor.setMedia(mediaList, stepView.cancellationToken);
            stepMediaCarouselAdaptor.setMedia(mediaList, stepView.cancellationToken);
            stepMediaCarouselAdaptor.setInCompactMode(stepView.isCompactMode);
            // The instant rate makes a rebind snap to the stored layout without animating.
            setSelectedMediaIndex(stepView.currentMediaIndex, ANIMATION_RATE_INSTANT);

            // The tint animates only when the FOV state differs from the one last applied.
            animateFOVIndicator(stepView.outOfFOV);

            // should we display the media at all?
            if (!mediaList.isEmpty()) {
                stepMediaRecyclerViewParent.setVisibility(View.VISIBLE);
                // Sets the guideline directly to the current mode's end value, replacing any value
                // left by an earlier animation.
                mediaGuideline.setGuidelineEnd(resources.getDimensionPixelSize(isCompactView ? R.dimen.dp_proc_step_guideline_media_end : R.dimen.dp_proc_step_guideline_media_start));
            } else {
                stepMediaRecyclerViewParent.setVisibility(View.GONE);
                mediaGuideline.setGuidelineEnd(resources.getDimensionPixelSize(R.dimen.dp_proc_step_media_margin_bottom_start));
            }

            // set ack values
            final int guidelineReceiver;
            // Steps with an acknowledgement type anchor the card bottom above the ack panel. Steps
            // without one use the plain bottom guideline and hide the panel.
            if (mViewData.step.acknowledgementType != null) {
                guidelineReceiver = R.id.procedure_step_bottom_with_ack_guideline;

                // what ack mode are we?
                switch (mViewData.step.acknowledgementType) {
                    case Confirmation:
                        passFailPanel.setVisibility(View.GONE);
                        ackStepCompletePanel.setVisibility(View.VISIBLE);
                        ackStepCompleteButton.setChecked(mViewData.step.acknowledgementValue == Step.AcknowledgementValue.PassedOrConfirmed);
                        break;
                    case PassFail:
                        passFailPanel.setVisibility(View.VISIBLE);
                        ackStepCompletePanel.setVisibility(View.GONE);

                        // if ack value is set; set proper button value
                        if (mViewData.step.acknowledgementValue != null) {
                            switch (mViewData.step.acknowledgementValue) {
                                case PassedOrConfirmed:
                                    passButton.setChecked(true);
                                    break;
                                case Failed:
                                    failButton.setChecked(true);
                                    break;
                            }

                            // no value set; make sure neither pass or fail value is selected
                        } else {
                            failButton.setChecked(false);
                            passButton.setChecked(false);
                        }
                        break;
                }

                // only enable buttons if we are in record mode
                final boolean canRecord = procedureViewController.getCustomerEventMode() == ProcedureAtomAndroidUX.CustomerEventMode.Record;
                passButton.setEnabled(canRecord);
                failButton.setEnabled(canRecord);
                ackStepCompleteButton.setEnabled(canRecord);

                updateAckPanelBackground();
                ackPanel.setVisibility(View.VISIBLE);
            } else {
                guidelineReceiver = R.id.procedure_step_bottom_guideline;
                ackPanel.setVisibility(View.GONE);
            }

            // The bottom anchor is reapplied on every bind because recycled holders may carry the
            // other step type's constraint.
            final ConstraintSet cs = new ConstraintSet();
            cs.clone(stepLayout);
            cs.connect(R.id.procedure_panel_cardview, ConstraintSet.BOTTOM, guidelineReceiver, ConstraintSet.BOTTOM);
            cs.applyTo(stepLayout);

            setExpandButtonVisibility();
            updateScrollIndicators();
        }

        /**
         * Maps the recorded value to a tint: null goes to the neutral color, PassedOrConfirmed to
         * the pass color, Failed to the fail color, and any other value to neutral.
         */
        private void updateAckPanelBackground()
        {
            final int backgroundColorId;

            // what ack value are we?
            if (mViewData.step.acknowledgementValue == null) {
                backgroundColorId = R.color.dp_ack_panel_background;
            } else {
                // found ack value; set proper values
                switch (mViewData.step.acknowledgementValue) {
                    case PassedOrConfirmed:
                        backgroundColorId = R.color.dp_ack_panel_background_pass;
                        break;
                    case Failed:
                        backgroundColorId = R.color.dp_ack_panel_background_fail;
                        break;
                    default:
                        backgroundColorId = R.color.dp_ack_panel_background;
                        break;
                }
            }

            final Resources resources = ackPanel.getResources();
            final Resources.Theme theme = ackPanel.getContext().getTheme();
            ackPanel.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(backgroundColorId, theme)));
        }

        /**
         * Returns the adapter-wide current step, not this holder's own position.
         */
        int getStepIndex()
        {
            return currentStepIndex;
        }

        /**
         * Sets the root's negative bottom margin without animating. It uses the closed offset (the
         * ack variant when the step allows acknowledgement) or the open offset. Example: a closed
         * offset of 120.4 px rounds to 120 and gives a margin of -120. Out-of-range current
         * indices return early.
         */
        void applyClosedMode() {
            if (currentStepIndex < 0 || currentStepIndex >= viewCards.size()) {
                return;
            }

            final boolean acknowledgeable = getStepAllowsAcknowledgement(currentStepIndex);

            // open or closed view?
            final ViewCard viewCard = viewCards.get(currentStepIndex);
            final Resources resources = stepLayout.getResources();
            final float closedOffset = resources.getDimension(acknowledgeable ? R.dimen.dp_proc_step_media_closed_offset_w_ack : R.dimen.dp_proc_step_media_closed_offset);
            final float openOffset = resources.getDimension(R.dimen.dp_proc_step_media_open_offset);
            final float targetOffset = viewCard.isClosedMode ? closedOffset : openOffset;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)rootLayout.getLayoutParams();
            params.bottomMargin = Math.round(targetOffset) * -1;

            rootLayout.setLayoutParams(params);
        }

        /**
         * Stores the closed mode for the current step and tells the controller. It animates only
         * when the mode actually changes. Without AR content in focus, the card is always forced
         * open.
         */
        void setCloseMode(boolean closedMode)
        {
            if (currentStepIndex < 0 || currentStepIndex >= viewCards.size()) {
                return;
            }

            // if 3D is not showing, we don't allow view to close
            if (!arContentInFocus) {
                closedMode = false;
            }

            final boolean acknowledgeable = getStepAllowsAcknowledgement(currentStepIndex);

            // animate only if closed mode is actually changing
            final boolean closedModeChange = closedMode != viewCards.get(currentStepIndex).isClosedMode;

            final Resources resources = stepLayout.getResources();
            final float closedOffset = resources.getDimension(acknowledgeable ? R.dimen.dp_proc_step_media_closed_offset_w_ack : R.dimen.dp_proc_step_media_closed_offset);
            final float openOffset = resources.getDimension(R.dimen.dp_proc_step_media_open_offset);

            // update open/close indicator
            if (openCloseIndicatorImage != null) {
                openCloseIndicatorImage.setImageResource(closedMode ? R.drawable.dp_drag_up : R.drawable.dp_drag_down);
                // The indicator shows the drag direction for the new mode but stays invisible
                // unless AR content is in focus.
                openCloseIndicatorImage.setVisibility(arContentInFocus ? View.VISIBLE : View.INVISIBLE);
            }

            viewCards.get(currentStepIndex).isClosedMode = closedMode;
            // The controller is called after the new closed state is stored, so anything it reads
            // back through getClosedMode already sees the new value.
            procedureViewController.setStepAckMode(currentStepIndex);

            // make sure animation is only applied when display mode is changed
            if (!closedModeChange) {
                // With no change, the margin is simply reapplied so it matches the stored mode.
                applyClosedMode();
                return;
            }

            // A 250 ms bounce from the open offset to the closed offset, run forward when closing
            // and reversed when opening. It uses the same rounding and negation as
            // applyClosedMode, so the final margin matches it.
            final ValueAnimator bounceAnimation = ValueAnimator.ofFloat(openOffset, closedOffset).setDuration(250);
            bounceAnimation.addUpdateListener(value -> {
                final Float animatedValue = (Float)value.getAnimatedValue();

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)rootLayout.getLayoutParams();
                params.bottomMargin = Math.round(animatedValue) * -1;
                rootLayout.setLayoutParams(params);
            });

            if (closedMode) {
                bounceAnimation.start();
            } else {
                bounceAnimation.reverse();
            }
        }

        /**
         * Rebinds from mViewData because detaching emptied the views. This relies on a bind having
         * happened before the holder was attached.
         */
        void onViewAttachedToWindow() {
            // re-fill the view holder, since it was emptied out on detach
            onBindViewHolder(mViewData);
        }

        /**
         * Detaching clears the text, the media and the compact layout, while the ViewCard state
         * stays for reattachment.
         */
        void onViewDetachedFromWindow() {
            // make sure view is emptied out
            clearViews();
        }

        /**
         * Empties both media adapters and hands each list its adapter again. Then it snaps back to
         * full layout so a reused card starts from a neutral state.
         */
        private void clearViews() {
            stepCountLabel.setText("");
            stepDescriptionLabel.setText("");
            stepMediaCompactAdaptor.setMedia(null, null);
            stepMediaCarouselAdaptor.setMedia(null, null);
            stepMediaCompactRecyclerView.setAdapter(stepMediaCompactAdaptor);
            stepMediaCarouselRecyclerView.setAdapter(stepMediaCarouselAdaptor);

            animateModeChange(false, ANIMATION_RATE_INSTANT);
        }

        /**
         * Returns the card to full layout and anchors its top to the full-view guideline before
         * clearing it. mViewData becomes null, so this holder no longer refers to a step.
         */
        void onViewRecycled()
        {
            animateModeChange(false, ANIMATION_RATE_INSTANT);

            // make sure buttons are in right place for an empty card
            final ConstraintSet cs = new ConstraintSet();
            cs.clone(stepLayout);
            cs.connect(R.id.procedure_panel_cardview, ConstraintSet.TOP, R.id.procedure_step_top_guideline, ConstraintSet.TOP);
            cs.applyTo(stepLayout);

            clearViews();

            mViewData = null;
        }

        /**
         * @param enterFocus Gain/lose indication of focus
         */
        void setInFocus(boolean enterFocus) {
            ProcedureViewMediaAdapter.setInFocus(stepMediaCompactRecyclerView, enterFocus);
        }

        /**
         * @param hideModels Hide/show the compact media elements
         */
        void setHiddenState(boolean hideModels) {
            ProcedureViewMediaAdapter.setHiddenState(stepMediaCompactRecyclerView, hideModels);
        }

        /**
         * Starting the animator runs the label tint from dp_orange to dp_text_day_night_05, and
         * reversing it runs back to dp_orange. So true ends on the text color and false ends on
         * orange, over one second.
         */
        void animateFOVIndicator(boolean newFOV) {
            final boolean fovStateChanged = newFOV != previousFOV;
            if (!fovStateChanged) {
                return;
            } else {
                previousFOV = newFOV;
            }

            final Resources resources = stepCountLabelPanel.getResources();
            final Resources.Theme theme = stepCountLabel.getContext().getTheme();

            // Step label colors: [dp_orange] => [dp_text_day_night_05]
            final ValueAnimator fovAnimation = ValueAnimator.ofArgb(resources.getColor(R.color.dp_orange, theme), resources.getColor(R.color.dp_text_day_night_05, theme)).setDuration(1000);
            fovAnimation.addUpdateListener(value -> {
                final Integer animatedValue = (Integer) value.getAnimatedValue();
                stepCountLabelPanel.setBackgroundTintList(ColorStateList.valueOf(animatedValue));
            });

            if (newFOV) {
                fovAnimation.start();
            } else {
                fovAnimation.reverse();
            }
        }
    }

    /**
     * Per-step UI state that outlives the recycled holders: media selection, FOV, fullscreen, AR,
     * compact and closed flags. Its defaults select the first media item and start out of FOV.
     */
    static final class ViewCard
    {
        final Step step;
        int currentMediaIndex = 0;
        boolean outOfFOV = true;
        boolean isMediaFullscreen;
        boolean arMode;
        boolean isCompactMode;
        boolean isClosedMode;
        boolean forceLostFocus;

        /**
         * Replaced by setCurrentStep. Before that, every card shares the already-cancelled token
         * from setSteps.
         */
        private CancellationToken cancellationToken;

        ViewCard(Step step, CancellationToken cancellationToken)
        {
            this.step = step;
            this.cancellationToken = cancellationToken;
        }

        /**
         * Clears only the media and layout flags. arMode, outOfFOV, forceLostFocus and the token
         * keep their values.
         */
        public void resetData() {
            currentMediaIndex = 0;
            isMediaFullscreen = false;
            isCompactMode = false;
            isClosedMode = false;
        }
    }

    /**
     * An immutable empty list until setSteps installs a new ArrayList.
     */
    private List<ViewCard> viewCards;
    private final Context parentContext;
    private final LayoutInflater inflater;
    /**
     * -1 until setCurrentStep runs. The fullscreen, FOV and force-lost-focus methods index
     * viewCards with it directly.
     */
    private int currentStepIndex;
    /**
     * The token of the current step. It is cancelled and replaced with a child of the controller's
     * token whenever the current step changes.
     */
    private CancellationToken currentStepCancellationToken;
    private final ProcedureViewController procedureViewController;
    private final DPImageManager dpImageManager;
    private final ConfigurationChangeDispatcher configurationChangeDispatcher;
    private final StepMediaItemDecorator stepMediaItemDecorator;

    /**
     * Whether AR content is currently shown. It is shared by every holder and set only through
     * setARStepMode.
     */
    private boolean arContentInFocus;

    ProcedureViewPagerAdapter(ViewGroup container, ProcedureViewController procedureViewController, DPImageManager dpImageManager, ConfigurationChangeDispatcher configurationChangeDispatcher)
    {
        currentStepIndex = -1;
        viewCards = Collections.emptyList();

        parentContext = container.getContext();
        inflater = LayoutInflater.from(parentContext);

        this.procedureViewController = procedureViewController;
        this.dpImageManager = dpImageManager;
        this.configurationChangeDispatcher = configurationChangeDispatcher;
        stepMediaItemDecorator = new StepMediaItemDecorator(parentContext);
    }

    public String getStepContextId(int index) {
        // Returns the step's first context id, or an empty string when the step has none.
        return viewCards.get(index).step.contextIds.size() > 0 ? viewCards.get(index).step.contextIds.get(0) : "";
    }

    public boolean inARMode(int index) {
        // Not bounds-checked, unlike getClosedMode, so the index must be valid.
        return viewCards.get(index).arMode;
    }

    boolean getClosedMode(int index) {
        // Out-of-range indices, including -1 before any step is current, return false.
        if (index >= 0 && index < viewCards.size()) {
            return viewCards.get(index).isClosedMode;
        } else {
            return false;
        }
    }

    /**
     * Bounds-checked like the method below, and false for any index outside the list.
     */
    boolean getStepStillNeedsConfirmation(int index) {
        boolean result = false;

        if (index >= 0 && index < viewCards.size()) {
            result = viewCards.get(index).step.stillNeedsConfirmation();
        }

        return result;
    }

    boolean getStepAllowsAcknowledgement(int index) {
        boolean result = false;

        if (index >= 0 && index < viewCards.size()) {
            result = viewCards.get(index).step.stepAllowsAcknowledgement();
        }

        return result;
    }

    /** 
     * Resets the state of all view cards.
     */
    public void resetViewData() {
        for(ViewCard c : viewCards) {
            c.resetData();
        }
    }

    /**
     * Calculates a safe rectangular area for 3D content.
     *
     * @return Rectangle of safe area; [0] toast guideline span, [1] height, [2] side margin, [3] width
     */
    public float[] getSafe3DRect()
    {
        // get safe 3D area
        final Resources resources = parentContext.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    
        // Example: screen height 2000 with compact guideline 600 and buffer 100 gives a height of
        // 1300. Width 1080 with margin 40 gives 1000.
        final int screenHeight = displayMetrics.heightPixels;
        final int screenWidth = displayMetrics.widthPixels;
        final int margin = resources.getDimensionPixelOffset(R.dimen.dp_proc_overviewSideMargin);
    
        return new float[]{
                (float)(resources.getDimensionPixelOffset(R.dimen.dp_proc_toast_guideline_end) - resources.getDimensionPixelOffset(R.dimen.dp_proc_toast_guideline_start)),
                (float)(screenHeight - (resources.getDimensionPixelOffset(R.dimen.dp_proc_step_guideline_compact) + resources.getDimensionPixelOffset(R.dimen.dp_proc_live_guide_buffer))),
                margin,
                screenWidth - margin * 2
        };
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because the RecyclerView adds the item view itself.
        return new ViewHolder(inflater.inflate(R.layout.dp_procedure_panel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Hands the ViewCard at this position to the holder, which does the actual view work.
        holder.onBindViewHolder(viewCards.get(position));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        holder.onViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.onViewDetachedFromWindow();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder)
    {
        holder.onViewRecycled();
    }

    @Override
    public int getItemCount() {
        return viewCards.size();
    }

    /**
     * Replaces every card and rebinds them all. Each card starts with one shared,
     * already-cancelled token, so none holds a live token until setCurrentStep assigns one.
     * currentStepIndex is left unchanged.
     */
    void setSteps(List<Step> steps)
    {
        final int count = steps.size();
        final CancellationToken cancelledCancellationToken = CancellationToken.newToken();
        cancelledCancellationToken.cancel();

        viewCards = new ArrayList<>(count);

        for (int idx = 0; idx < count; ++idx) {
            viewCards.add(new ViewCard(steps.get(idx), cancelledCancellationToken));
        }

        notifyDataSetChanged();
    }

    void setStepClosedState(int index, boolean isClosedMode) {
        if (index >= 0 && index < viewCards.size()) {
            viewCards.get(index).isClosedMode = isClosedMode;
        }
    }

    /** 
     * Marks the current step so that its next bind drops focus instead of rebinding.
     */
    void setForceLostFocus() {
        // Requires a current step to be set, since currentStepIndex is used without a range check.
        // notifyItemChanged triggers the bind that consumes the flag.
        viewCards.get(currentStepIndex).forceLostFocus = true;
        notifyItemChanged(currentStepIndex);
    }

    public void setMediaFullscreenMode(boolean isFullscreen)
    {
        // Entering fullscreen only records the flag. Leaving it rebinds the current card so its
        // media lists are redrawn.
        viewCards.get(currentStepIndex).isMediaFullscreen = isFullscreen;

        if (!isFullscreen) {
            notifyItemChanged(currentStepIndex);
        }
    }

    public boolean getMediaFullscreenMode() {
        // Bounds-checked, so it returns false before any step is current or after the list has
        // shrunk.
        return currentStepIndex >= 0
                && currentStepIndex < viewCards.size()
                && viewCards.get(currentStepIndex) != null
                && viewCards.get(currentStepIndex).isMediaFullscreen;
    }

    public void setCurrentStepFOVIndicator(boolean currentStepIsOutOfFov)
    {
        // Records the FOV state and rebinds, and the bind runs animateFOVIndicator with the new
        // value.
        viewCards.get(currentStepIndex).outOfFOV = currentStepIsOutOfFov;
        notifyItemChanged(currentStepIndex);
    }

    void setCurrentStep(int stepIndex)
    {
        // A new token is created only when the step actually changes, so calling again with the
        // same index keeps the current token but still rebinds. The previous step's token is
        // cancelled first.
        if (currentStepIndex != stepIndex) {
            currentStepIndex = stepIndex;

            if (currentStepCancellationToken != null)
                currentStepCancellationToken.cancel();
            currentStepCancellationToken = CancellationToken.newChildToken(procedureViewController.getCancellationToken());
        }

        // The card receives the current token, and the rebind passes it to both media adapters.
        viewCards.get(stepIndex).cancellationToken = currentStepCancellationToken;
        notifyItemChanged(stepIndex);
    }

    private static ViewHolder getViewHolder(View view)
    {
        final Object holder = view.getTag(R.id.dp_view_holder);
        // Returns null for views that were not set up by this adapter's ViewHolder constructor.
        return holder instanceof ViewHolder ? (ViewHolder)holder : null;
    }

    /**
     * Views without a holder tag are ignored, so callers can pass any view.
     */
    static void setInFocus(View view, boolean inFocus)
    {
        final ViewHolder holder = getViewHolder(view);
        if (holder != null) {
            holder.setInFocus(inFocus);
        }
    }
}
