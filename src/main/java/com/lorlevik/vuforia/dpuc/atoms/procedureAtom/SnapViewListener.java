/*
 * Reports the adapter position of the view that a SnapHelper snaps to. The Behavior chosen at
 * construction decides whether this happens on every scroll callback or only when scrolling
 * becomes idle. The position is NO_POSITION when there is no layout manager or no snap view.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class SnapViewListener extends RecyclerView.OnScrollListener {
    private final SnapHelper snapHelper;
    private final Behavior notifyBehavior;
    private final OnSnapPositionChangeListener snapListener;

    public SnapViewListener(SnapHelper snapHelper, Behavior notifyBehavior, OnSnapPositionChangeListener listener) {
        this.snapHelper = snapHelper;
        this.notifyBehavior = notifyBehavior;
        this.snapListener = listener;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Reports on every scroll step, so the listener can get the same position many times in a
        // row.
        if (notifyBehavior == Behavior.NOTIFY_ON_SCROLL) {
            notifySnapPositionChange(recyclerView);
        }
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Reports once when a scroll settles. Other state changes are ignored.
        if (notifyBehavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE
                && newState == RecyclerView.SCROLL_STATE_IDLE) {
            notifySnapPositionChange(recyclerView);
        }
    }

    private void notifySnapPositionChange(RecyclerView recyclerView) {
        int snapPosition = getSnapPosition(recyclerView);
        // The listener may be null, and then the position is worked out but not sent anywhere.
        if (snapListener != null) {
            snapListener.onSnapPositionChange(snapPosition);
        }
    }

    private int getSnapPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        View snapView = snapHelper.findSnapView(layoutManager);
        // Converts the snapped child view into its adapter position through the layout manager.
        return snapView == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(snapView);
    }

    public enum Behavior {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    @FunctionalInterface
    public interface OnSnapPositionChangeListener {
        void onSnapPositionChange(int position);
    }
}
