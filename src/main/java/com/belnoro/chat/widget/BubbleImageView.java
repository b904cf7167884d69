/*
 * Draws the image clipped to a rounded rectangle. While progress is under 100, it also shades the
 * top part and writes the percentage at the centre. setProgress stores the value and asks for a
 * redraw.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image in a rounded bubble. While an upload runs, the part not yet sent is shaded and the
 * percentage is written in the middle.
 */
public class BubbleImageView extends AppCompatImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int progress = 100;

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The corner radius and text size are given in dp and turned into pixels once, so a
        // density of 2 gives a 16 px radius.
        radius = 8 * density;
        maskPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    /**
     * @param progress percent sent, 0 to 100; at 100 the shade goes away
     */
    public void setProgress(int progress) {
        // The value is clamped to 0..100, so 130 draws as 100 and -5 draws as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        // This save is paired with the restore after drawing. The clip therefore covers the image,
        // the shade and the text, but not what is drawn after this view.
        canvas.clipPath(clip);
        super.onDraw(canvas);
        if (progress < 100) {
            // The shade height is the share not yet sent. At 30 percent on a view 200 px high, it
            // covers the top 200 * 70 / 100 = 140 px.
            canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - progress) / 100f, maskPaint);
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, textPaint);
        }
        canvas.restore();
    }
}
