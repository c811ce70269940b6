/*
 * Reserves space under each RecyclerView item and paints a thin gray bar in it. getItemOffsets
 * makes the gap, and onDraw fills it across the list's width inside its padding.
 */
package com.elvinor.wyscoutsocial.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.utils.AppUtils;

/**
 * A 1dp light gray divider under every list item.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public ListItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.light_gray));
        // Math.max keeps the divider at least one pixel high when the conversion gives 0.
        height = Math.max(1, AppUtils.dpToPxInt(context, 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so every item, the last one included, gets a gap of
        // height pixels below it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Starts just below the child's bottom margin, at the top of the gap that
            // getItemOffsets reserved.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            // Spans from the left padding to the width minus the right padding.
            canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
