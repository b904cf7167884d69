/*
 * Draws every segment in TipsActivity.tipLines as a red 10-pixel stroke, logging any drawing error
 * instead of throwing it.
 */
package com.galberia.xchatkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class TipsView extends View {
	public TipsView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			Rect frame = new Rect();
			getWindowVisibleDisplayFrame(frame);

			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(10);

			for (int i = 0; i < TipsActivity.tipLines.size(); i++) {
				TipLine line = (TipLine) TipsActivity.tipLines.toArray()[i];
				// Points are shifted up by the visible frame's top, so y 500 with frame.top 72 is
				// drawn at 428.
				canvas.drawLine(line.start.x, line.start.y - frame.top, line.end.x, line.end.y - frame.top, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
			KitLogger.logError("TipsView", e.toString());
		}
	}
}
