package com.pelretro.brewdog.bcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Runs the back camera's preview on a surface. A picture is the last preview frame, taken at
 * once and turned upright for the portrait screen, so it is ready as soon as takePicture returns.
 */
public class CameraController implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private int screenWidth;
	private int screenHeight;
	private int orientation;
	private byte[] lastFrame;
	private Bitmap capturedBitmap;

	public CameraController(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		orientation = info.orientation;
		camera = Camera.open(0);
		camera.setDisplayOrientation(orientation);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the largest preview size that fits the screen (landscape sizes against the portrait
	 * screen), or the first one if none fits, and starts the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null)
			return;
		camera.stopPreview();
		Camera.Parameters params = camera.getParameters();
		Camera.Size best = params.getSupportedPreviewSizes().get(0);
		int longSide = Math.max(screenWidth, screenHeight);
		int shortSide = Math.min(screenWidth, screenHeight);
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width <= longSide && size.height <= shortSide
					&& (best.width > longSide || best.height > shortSide || size.width * size.height > best.width * best.height))
				best = size;
		}
		params.setPreviewSize(best.width, best.height);
		camera.setParameters(params);
		restartPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		lastFrame = data;
	}

	/**
	 * Freezes the preview and keeps its last frame as the captured bitmap.
	 */
	public void takePicture() {
		if (camera == null || lastFrame == null)
			return;
		camera.setPreviewCallback(null);
		camera.stopPreview();
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap frame = toBitmap(lastFrame, size.width, size.height);
		Matrix mat = new Matrix();
		mat.postRotate(orientation);
		capturedBitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mat, true);
	}

	/**
	 * NV21 (the preview's default format: the Y plane, then V and U interleaved at half
	 * resolution) to ARGB, with the BT.601 integer formulas.
	 */
	private static Bitmap toBitmap(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = 1192 * Math.max((nv21[j * width + i] & 0xff) - 16, 0);
				int uv = width * height + (j >> 1) * width + (i & ~1);
				int v = (nv21[uv] & 0xff) - 128;
				int u = (nv21[uv + 1] & 0xff) - 128;
				int r = Math.min(Math.max((y + 1634 * v) >> 10, 0), 255);
				int g = Math.min(Math.max((y - 833 * v - 400 * u) >> 10, 0), 255);
				int b = Math.min(Math.max((y + 2066 * u) >> 10, 0), 255);
				argb[j * width + i] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getCapturedBitmap() {
		return capturedBitmap;
	}

	public void restartPreview() {
		if (camera == null)
			return;
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void autoFocus() {
		if (camera != null)
			camera.autoFocus(null);
	}

	public void release() {
		if (camera == null)
			return;
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
