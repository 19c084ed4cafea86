/*
 * A FrameLayout that lets its children handle taps but takes over a gesture once the finger has
 * moved past the system touch slop along one axis. The axis comes from android:orientation,
 * horizontal by default, and android:enabled can turn interception off. On down it records the raw
 * start position. Moves within the slop stay with the children, and the first larger move starts
 * interception. Later events stay intercepted until up or cancel.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lorlevik.vuforia.dpuc.R;

public class DragIntercepter extends FrameLayout {
	/**
	 * This is the value android:orientation uses for horizontal, and any other value selects
	 * vertical.
	 */
	private static final int HORIZONTAL = 0;

	private final int touchSlop;
	private final boolean horizontal;

	private boolean dragStarted;
	private float origTouchPos;

	public DragIntercepter(Context context) {
		this(context, null);
	}

	public DragIntercepter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragIntercepter(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public DragIntercepter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		touchSlop = viewConfiguration.getScaledTouchSlop();

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DragIntercepter, defStyleAttr, defStyleRes);
		horizontal = typedArray.getInt(R.styleable.DragIntercepter_android_orientation, HORIZONTAL) == HORIZONTAL;
		setEnabled(typedArray.getBoolean(R.styleable.DragIntercepter_android_enabled, true));
		typedArray.recycle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// When disabled, the default ViewGroup interception applies and the drag state is left
			// untouched.
			return super.onInterceptTouchEvent(event);
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates keep the measured distance valid even if this view moves
				// during the drag.
				origTouchPos = horizontal ? event.getRawX() : event.getRawY();
				dragStarted = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!dragStarted) {
					float touchPos = horizontal ? event.getRawX() : event.getRawY();
					// For example, with a slop of 24px, a move from 100 to 120 stays with the
					// children, while a move to 125 starts the drag.
					if (Math.abs(touchPos - origTouchPos) <= touchSlop) {
						return false;
					}
					dragStarted = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragStarted) {
					return false;
				}
				dragStarted = false;
				// An up or cancel that ends a drag is still intercepted, so children never receive
				// it.
				return true;
			default:
				return dragStarted;
		}
	}
}
