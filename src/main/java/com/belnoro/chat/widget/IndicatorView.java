/*
 * setPageCount builds one oval dot per page with the first page marked, and onPageChanged
 * recolours two dots on each page change. Each dot is 6 dp across with a 3 dp margin on each side.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page; the dot of the shown page is dark.
 */
public class IndicatorView extends LinearLayout {

    private static final int SELECTED = 0xFF666666;
    private static final int NORMAL = 0xFFCCCCCC;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setPageCount(int count) {
        // The old dots are dropped first, so calling this again with a new count rebuilds the row
        // instead of adding to it.
        removeAllViews();
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Each dot gets its own drawable, so setDotColor changes only that one dot. The first
            // dot starts selected, matching a pager that opens at page 0.
            shape.setColor(i == 0 ? SELECTED : NORMAL);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
    }

    public void onPageChanged(int oldPage, int newPage) {
        setDotColor(oldPage, NORMAL);
        setDotColor(newPage, SELECTED);
    }

    private void setDotColor(int index, int color) {
        // An index outside the row, such as -1 for no previous page, is ignored.
        if (index >= 0 && index < getChildCount()) {
            ((GradientDrawable) getChildAt(index).getBackground()).setColor(color);
        }
    }
}
