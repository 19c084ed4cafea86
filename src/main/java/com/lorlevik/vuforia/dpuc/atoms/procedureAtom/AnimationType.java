/*
 * Maps each animation style to show and hide animation resources and applies them to a view. Each
 * constant returns an anim resource id, or 0 for none. The slide styles pick left or right
 * resources from the view's layout direction, so start and end also hold in right-to-left layouts.
 * show makes the view visible and then starts the in-animation. hide leaves the actual hiding to a
 * function the caller passes in, which gets false when there is no animation and true once the
 * out-animation ends.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;

import com.lorlevik.vuforia.dpuc.R;

import java.util.function.Consumer;

enum AnimationType {
	None {
		@Override
		int getShowAnimationType(View view) {
			return 0;
		}

		@Override
		int getHideAnimationType(View view) {
			return 0;
		}
	},
	Fade {
		@Override
		int getShowAnimationType(View view) {
			return R.anim.dp_fade_in;
		}

		@Override
		int getHideAnimationType(View view) {
			return R.anim.dp_fade_out;
		}
	},
	/**
	 * In a left-to-right layout, showing slides in from the right and hiding slides out to the
	 * left. Under RTL both flip, so the motion always heads toward the start edge.
	 */
	SlideTowardsStart {
		@Override
		int getShowAnimationType(View view) {
			return ViewCompat.getLayoutDirection(view) != ViewCompat.LAYOUT_DIRECTION_RTL ? R.anim.dp_slide_from_right
					: R.anim.dp_slide_from_left;
		}

		@Override
		int getHideAnimationType(View view) {
			return ViewCompat.getLayoutDirection(view) != ViewCompat.LAYOUT_DIRECTION_RTL ? R.anim.dp_slide_to_left : R.anim.dp_slide_to_right;
		}
	},
	/**
	 * Mirror of SlideTowardsStart: in left-to-right layouts, showing comes from the left and
	 * hiding leaves to the right, so motion heads toward the end edge.
	 */
	SlideTowardsEnd {
		@Override
		int getShowAnimationType(View view) {
			return ViewCompat.getLayoutDirection(view) != ViewCompat.LAYOUT_DIRECTION_RTL ? R.anim.dp_slide_from_left
					: R.anim.dp_slide_from_right;
		}

		@Override
		int getHideAnimationType(View view) {
			return ViewCompat.getLayoutDirection(view) != ViewCompat.LAYOUT_DIRECTION_RTL ? R.anim.dp_slide_to_right : R.anim.dp_slide_to_left;
		}
	};

	/**
	 * A return of 0 means no animation, and both show and hide test for it.
	 */
	abstract int getShowAnimationType(View view);
	abstract int getHideAnimationType(View view);

	final void show(View view) {
		// A view that is already visible returns at once, so repeated calls don't restart the
		// animation.
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}

		// Visibility is set before the animation starts so that the in-animation is drawn.
		view.setVisibility(View.VISIBLE);

		if (getShowAnimationType(view) != 0) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), getShowAnimationType(view)));
		}
	}

	final void hide(View view, Consumer<Boolean> actualViewHideFunction) {
		// A view that is not visible is skipped, and the callback is not called at all.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		int hideAnimResourceId = getHideAnimationType(view);
		if (hideAnimResourceId == 0) {
			// false tells the callback that no animation ran.
			actualViewHideFunction.accept(false);
			return;
		}

		Animation hideAnimation = AnimationUtils.loadAnimation(view.getContext(), hideAnimResourceId);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The callback runs only after the animation finishes. The view stays visible
				// during it because hide itself never changes visibility.
				actualViewHideFunction.accept(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(hideAnimation);
	}
}
