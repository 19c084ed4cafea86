/*
 * A ConstraintLayout whose touch interception is decided by a settable predicate. When the
 * predicate returns true, the layout takes the gesture from its children. With no predicate it
 * behaves like a plain ConstraintLayout.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import java9.util.function.Predicate;

/**
 * ConstraintLayout whose onInterceptTouchEvent can be replaced by a predicate,
 * allowing it to absorb touch events.
 */
public class TouchStealingConstraintLayout extends ConstraintLayout {

    private Predicate<MotionEvent> onInterceptTouchEventPredicate;

    public TouchStealingConstraintLayout(Context context) {
        super(context);
    }

    public TouchStealingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchStealingConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInterceptTouchEventPredicate(Predicate<MotionEvent> predicate) {
        onInterceptTouchEventPredicate = predicate;
    }

    /**
     * Exposes the parent's interception logic so a predicate can fall back to it.
     */
    public boolean defaultOnInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A null predicate, either never set or cleared, means the default behaviour.
        return onInterceptTouchEventPredicate != null
                ? onInterceptTouchEventPredicate.test(ev)
                : defaultOnInterceptTouchEvent(ev);
    }
}
