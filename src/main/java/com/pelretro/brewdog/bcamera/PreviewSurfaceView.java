package com.pelretro.brewdog.bcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The camera preview. A touch asks the camera to focus and marks the spot on the drawing view.
 */
public class PreviewSurfaceView extends SurfaceView {
	private CameraController listener;
	private DrawingView drawingView;

	public PreviewSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(CameraController listener) {
		this.listener = listener;
	}

	public void setDrawingView(DrawingView drawingView) {
		this.drawingView = drawingView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (listener != null)
				listener.autoFocus();
			if (drawingView != null)
				drawingView.setFocusPoint(event.getX(), event.getY());
		}
		return true;
	}
}
