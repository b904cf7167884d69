package com.belnoro.chat.widget;

import android.content.Context;
import android.widget.GridView;

/**
 * One page of the emoji panel. The page never scrolls, so a horizontal swipe always reaches the
 * ViewPager around it.
 */
public class EmotionGridView extends GridView {

    public EmotionGridView(Context context) {
        super(context);
        // No scrollbar or overscroll glow is shown on the page.
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
