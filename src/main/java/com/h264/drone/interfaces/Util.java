package com.h264.drone.interfaces;

import android.graphics.Point;

/**
 * Geometry of the sticks: distances, the edge of a stick's circle, and a position along a span
 * scaled to a stick's output range.
 */
public class Util {

	public double Length(int x1, int y1, int x2, int y2) {
		return Math.hypot(x1 - x2, y1 - y2);
	}

	/** The point at radius r from the centre (cx, cy), toward (x, y). */
	public Point getPoint(int x, int y, int cx, int cy, int r) {
		double angle = Math.atan2(y - cy, x - cx);
		return new Point((int) Math.round(cx + r * Math.cos(angle)),
				(int) Math.round(cy + r * Math.sin(angle)));
	}

	/** x's place from the span's left edge startX, scaled to 0..max. */
	public int GetLR(int x, int span, int startX, int max) {
		return (x - startX) * max / span;
	}

	/** y's place up from the span's bottom edge startY, scaled to 0..max. */
	public int GetUpDown(int y, int span, int startY, int max) {
		return (startY - y) * max / span;
	}
}
