package com.belnoro.chat.widget.emoj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

/**
 * Draws an emoji scaled to emojiSize in height. With baseline alignment it is centred on the line.
 */
class EmojiSpan extends DynamicDrawableSpan {
    private final int resId;
    private final Context context;
    private final int emojiSize;

    private WeakReference<Drawable> drawableRef;
    private final int lineHeight;
    private int emojiWidth;
    private int emojiHeight;
    private int verticalOffset;

    private Drawable cachedDrawable;

    public EmojiSpan(Context context, int resId, int emojiSize, int emoiAlignment, int lineHeight) {
        super(emoiAlignment);
        this.context = context;
        this.resId = resId;
        this.emojiSize = emojiSize;
        // Until the drawable loads, both dimensions stay at emojiSize.
        emojiHeight = emojiSize;
        emojiWidth = emojiSize;
        this.lineHeight = lineHeight;
    }

    /**
     * Returns the drawable and initializes it if needed.
     */
    @Override
    public Drawable getDrawable() {
        if (cachedDrawable != null) {
            return cachedDrawable;
        } else {
            try {

                Drawable d = context.getResources().getDrawable(resId);
                cachedDrawable = d;
                emojiHeight = emojiSize;
                // Keeps the aspect ratio. An emojiSize of 48 with an 80x64 drawable gives a width
                // of 60.
                emojiWidth = (emojiHeight * d.getIntrinsicWidth()) / d.getIntrinsicHeight();
                // A line of 60 with an emoji of 48 gives an offset of 6. The offset is negative
                // when the emoji is taller than the line.
                verticalOffset = (lineHeight - emojiHeight) / 2;
                d.setBounds(0, verticalOffset, emojiWidth, emojiHeight + verticalOffset);
            } catch (Exception e) {
                // a drawable loaded before the failure is kept without bounds
            }
        }
        return cachedDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        //correct vertical position
        canvas.save();
        // For non-baseline alignments, the drawable's bottom is placed on the line's bottom.
        int deltaY = bottom - (b.getBounds()).bottom;
        // baseline alignment centres the emoji within the line
        if (mVerticalAlignment == ALIGN_BASELINE) {
            // Centre of the line, minus half the drawable height, minus the offset already in the
            // bounds. With top 0, bottom 60 and bounds 6..54, this gives 0, so the emoji draws at
            // 6..54.
            deltaY = top + (bottom - top) / 2 - ((b.getBounds()).bottom - (b.getBounds()).top) / 2 - verticalOffset;
        }
        canvas.translate(x, deltaY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Return value from drawableRef if not null. Otherwise try to get a new
     * drawable and return null on failed
     *
     * @return drawable and return null on failed
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            // A null result is stored as well, so the next draw tries loading again.
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }

}
