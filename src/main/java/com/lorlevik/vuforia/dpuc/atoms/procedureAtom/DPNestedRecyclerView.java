/*
 * A RecyclerView that stops its parent from taking over touch gestures while it can scroll itself,
 * so it works nested inside another scrolling container. It asks the parent to disallow
 * interception whenever isCurrentlyScrollable holds, both when intercepting and when a child
 * clears its own disallow request. The public interceptAllScrollEvents flag forces that answer to
 * true.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DPNestedRecyclerView extends RecyclerView {

	public boolean interceptAllScrollEvents;

	public DPNestedRecyclerView(Context context) {
		super(context);
	}

	public DPNestedRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DPNestedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);

		// The superclass passes a cleared flag up the parent chain, so while this view can scroll
		// the flag is set on the parent again.
		if (!disallowIntercept && isCurrentlyScrollable()) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (isCurrentlyScrollable()) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		return super.onInterceptTouchEvent(e);
	}

	private boolean isCurrentlyScrollable() {
		if (interceptAllScrollEvents) {
			return true;
		}

		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager == null) {
			return false;
		}

		Adapter adapter = getAdapter();
		if (adapter == null) {
			return false;
		}

		// GridLayoutManager extends LinearLayoutManager, so it is excluded here and falls through
		// to the generic check below.
		if (layoutManager instanceof LinearLayoutManager && !(layoutManager instanceof GridLayoutManager)) {
			if (!layoutManager.canScrollHorizontally() && !layoutManager.canScrollVertically()) {
				return false;
			}

			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
			// The list counts as scrollable unless every item fits fully on screen. For example,
			// with 5 items, first 0 and last 4 fully visible gives false, while first -1 (no item
			// fully visible) gives true.
			return linearLayoutManager.findFirstCompletelyVisibleItemPosition() != 0
					|| linearLayoutManager.findLastCompletelyVisibleItemPosition() != adapter.getItemCount() - 1;
		}

		// Other layout managers ask the view itself whether it can move either way along an axis
		// the manager supports.
		return layoutManager.canScrollHorizontally() && (canScrollHorizontally(-1) || canScrollHorizontally(1))
				|| layoutManager.canScrollVertically() && (canScrollVertically(-1) || canScrollVertically(1));
	}
}
