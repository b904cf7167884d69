/*
 * Holds one line segment as start and end points, drawn by TipsView.
 */
package com.galberia.xchatkit;

import android.graphics.Point;

class TipLine {
	public Point start;
	public Point end;

	public TipLine(int x1, int y1, int x2, int y2) {
		start = new Point(x1,y1);
		end = new Point(x2,y2);
	}
}
