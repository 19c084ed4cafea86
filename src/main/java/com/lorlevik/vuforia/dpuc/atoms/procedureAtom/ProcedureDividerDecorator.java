/*
 * Draws a one-pixel divider below each attached RecyclerView child except the last, inset 20
 * pixels from both padded edges.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.vuforia.dpuc.R;

final class ProcedureDividerDecorator extends RecyclerView.ItemDecoration {

	private final Drawable mDivider;

	ProcedureDividerDecorator(Context context) {
		mDivider = ContextCompat.getDrawable(context, R.drawable.dp_line_divider);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft() + 20;
		int right = parent.getWidth() - parent.getPaddingRight() - 20;

		int childCount = parent.getChildCount();
		// The loop stops at childCount - 2, so no line is drawn after the last attached child. For
		// example, 4 children get dividers after children 0, 1 and 2.
		for (int i = 0; i <= childCount - 2; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The line starts just past the child's bottom margin. No item offsets are added, so
			// it draws over whatever lies there.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + 1;

			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}
}
