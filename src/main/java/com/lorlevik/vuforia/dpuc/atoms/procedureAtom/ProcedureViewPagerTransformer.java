/*
 * Positions each procedure page as the ViewPager2 scrolls. It shifts pages toward the centre by a
 * resource offset, marks only the nearly centred page as in focus, and fades pages near the edge
 * of view. The offset is read at construction and again on each configuration change reported by
 * the dispatcher.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.lorlevik.vuforia.dpuc.R;

/**
 * Page transformer that offsets, fades and focuses the procedure pages.
 */
final class ProcedureViewPagerTransformer implements ViewPager2.PageTransformer {
    // Fader constants
    private static final float minAlpha = 0.5f;
    /**
     * Pages within 0.9 of the centre are fully opaque; from 0.9 to 1, alpha falls linearly to
     * minAlpha.
     */
    private static final float alphaBlendPositionCutoff = 0.9f;

    /**
     * A page counts as in focus only within 0.05 of the centre.
     */
    private static final float pauseVideoCutoff = 0.05f;
    /**
     * Slope of the fade: at 0.9, 0.5 + 0.1 × 4.999999 ≈ 1, so alpha joins 1.0 without a jump.
     */
    private static final float positionToAlphaScaleFactor = 4.999999f;

    private final ViewPager2 viewPager;
    private float offsetPx;

    ProcedureViewPagerTransformer(@NonNull ViewPager2 viewPager, @NonNull ConfigurationChangeDispatcher configurationChangeDispatcher) {
        this.viewPager = viewPager;
        Resources resources = viewPager.getResources();
        configurationChangeDispatcher.addConfigurationChangeListener(this::onConfigurationChanged);
        onConfigurationChanged(resources.getConfiguration());
    }

    private void onConfigurationChanged(@NonNull Configuration config) {
        // Re-read because the dimension may differ between configurations.
        offsetPx = viewPager.getResources().getDimensionPixelOffset(R.dimen.dp_proc_pageOffset);
    }

    @Override
    public void transformPage(@NonNull View view, float position) {
        // Position 0 is the current page and ±1 its neighbours; with a 20 px offset, position 1
        // moves the page 40 px back toward the centre, mirrored for RTL.
        final float translationOffset = -(2 * offsetPx) * position;

        if (viewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
            if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                view.setTranslationX(-translationOffset);
            } else {
                view.setTranslationX(translationOffset);
            }
        } else {
            view.setTranslationY(translationOffset);
        }

        boolean isInFocus = Math.abs(position) < pauseVideoCutoff;
        ProcedureViewPagerAdapter.setInFocus(view, isInFocus);

        float alpha;
        if (Math.abs(position) <= alphaBlendPositionCutoff) {
            alpha = 1.0f;
        } else if (Math.abs(position) >= 1.0) {
            alpha = minAlpha;
        } else {
            // E.g. |position| 0.95 gives 0.5 + 0.05 × 4.999999 ≈ 0.75.
            alpha = minAlpha + ((1.0f - Math.abs(position)) * positionToAlphaScaleFactor);
        }

        View cardContent = view.findViewById(R.id.procedure_panel_card_contents);
        cardContent.setVisibility(alpha > 0 ? View.VISIBLE : View.GONE);
        cardContent.setAlpha(alpha);
    }
}
