/*
 * Callback receiving a scroll view's new and previous scroll offsets.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);

}
