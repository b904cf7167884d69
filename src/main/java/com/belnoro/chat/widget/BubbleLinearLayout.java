/*
 * When the view is built, a plain colour background from the layout attributes is swapped for a
 * rounded drawable of the same colour. Any other kind of background is left as it is.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout drawn as a chat bubble: a plain colour background becomes a rounded one.
 */
public class BubbleLinearLayout extends LinearLayout {

    public BubbleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(((ColorDrawable) background).getColor());
            // The corner is 8 dp, turned into pixels with the display density at construction.
            bubble.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
            setBackground(bubble);
        }
    }
}
