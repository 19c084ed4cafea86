package com.lorlevik.frontline.ui.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.R;

/**
 * Lets a row be swiped away to the left or right, with no dragging. While the row moves, the
 * uncovered area shows a red background with the bin icon. Subclasses decide in onSwiped what a
 * completed swipe does; the row stays swiped out until the adapter rebinds it.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final Drawable deleteIcon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_bin);
        background = new ColorDrawable(ContextCompat.getColor(context, android.R.color.holo_red_dark));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * dX is positive while the row moves right and negative while it moves left; the background
     * fills the gap on that side and the icon sits centred vertically, one icon height in from
     * the row's edge.
     */
    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int left = itemView.getLeft();
        int top = itemView.getTop();
        int right = itemView.getRight();
        int bottom = itemView.getBottom();

        if (dX > 0) {
            background.setBounds(left, top, left + (int) dX, bottom);
        } else if (dX < 0) {
            background.setBounds(right + (int) dX, top, right, bottom);
        } else {
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(canvas);

        if (deleteIcon != null && dX != 0) {
            int iconWidth = deleteIcon.getIntrinsicWidth();
            int iconHeight = deleteIcon.getIntrinsicHeight();
            int iconTop = top + (bottom - top - iconHeight) / 2;
            int iconMargin = iconHeight;
            int iconLeft = dX > 0 ? left + iconMargin : right - iconMargin - iconWidth;
            deleteIcon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
            // The icon is drawn only where the background already shows.
            canvas.save();
            canvas.clipRect(background.getBounds());
            deleteIcon.draw(canvas);
            canvas.restore();
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
