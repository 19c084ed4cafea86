/*
 * A ConstraintLayout that takes over touch gestures starting inside one chosen child, so those
 * events reach this layout's own onTouchEvent instead of its children. The child's id comes from
 * the interceptView attribute at inflation, and the view is looked up again on each layout pass.
 * On ACTION_DOWN the layout tests whether the touch lies within the child's bounds and keeps that
 * answer for the rest of the gesture. Up or cancel clears it.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorlevik.vuforia.dpuc.R;

public class DPInterceptLayout extends ConstraintLayout {

	/**
	 * Tells whether the current gesture is intercepted. It is set on down and cleared on up or
	 * cancel.
	 */
	private boolean gestureIntercepted;
	private int interceptViewId;
	private View interceptView;

	public DPInterceptLayout(Context context) {
		super(context);
	}

	public DPInterceptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeUX(context, attrs);
	}

	public DPInterceptLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initializeUX(context, attrs);
	}

	private void initializeUX(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DPInterceptLayout);
		// -1 marks a missing attribute, and onLayout then skips the lookup.
		interceptViewId = typedArray.getResourceId(R.styleable.DPInterceptLayout_interceptView, -1);
		typedArray.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (interceptViewId >= 0) {
			// The lookup happens after layout so that the child exists. It can yield null if no
			// descendant has that id.
			interceptView = findViewById(interceptViewId);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (interceptView == null || interceptView.getVisibility() != View.VISIBLE) {
					gestureIntercepted = false;
				} else {
					float interceptViewX = interceptView.getX();
					float interceptViewY = interceptView.getY();
					int interceptViewWidth = interceptView.getWidth();
					int interceptViewHeight = interceptView.getHeight();
					float eventX = ev.getX();
					float eventY = ev.getY();
					// The strict comparisons exclude touches exactly on an edge. For example, with
					// a child at x=100 and width 50, a touch at x=120 is intercepted, but one at
					// x=100 or x=150 is not.
					gestureIntercepted = eventX > interceptViewX && eventX < (interceptViewX + interceptViewWidth)
							&& eventY > interceptViewY && eventY < (interceptViewY + interceptViewHeight);
				}

				return gestureIntercepted;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				gestureIntercepted = false;
				return false;
			default:
				// Moves and other actions keep the decision made on down.
				return gestureIntercepted;
		}
	}
}
