/*
 * setFocusPoint stores the point and calls invalidate, and onDraw then strokes a white ring of
 * radius 60 around it. Until the first call, only the base view draws.
 */
package com.pelretro.brewdog.bcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay on the preview that marks the last focus point with a ring.
 */
public class DrawingView extends View {
	/**
	 * This stays false until setFocusPoint runs, so the default 0,0 coordinates are never drawn.
	 */
	private boolean hasFocusPoint = false;
	private float focusX, focusY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setFocusPoint(float x, float y) {
		focusX = x;
		focusY = y;
		hasFocusPoint = true;
		// Without invalidate, the ring would stay at the old point until something else redraws
		// the view.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hasFocusPoint)
			canvas.drawCircle(focusX, focusY, 60, paint);
	}
}
