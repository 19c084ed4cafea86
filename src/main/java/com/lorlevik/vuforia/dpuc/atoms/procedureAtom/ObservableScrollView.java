/*
 * A ScrollView that forwards each scroll change to a single listener. The platform calls
 * onScrollChanged with the new and old offsets, and the override hands them on together with the
 * view itself.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that passes every change of its scroll offset to a ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Null reports nothing.
     */
    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    /**
     * The two- and three-argument constructors are the ones used when the view is inflated from an
     * XML layout.
     */
    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass runs first, so ScrollView finishes its own handling of the change before
        // the listener hears of it.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            // Passing this lets one listener tell several scroll views apart.
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
