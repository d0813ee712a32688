/*
 * Runs a portrait-locked camera screen that shows a live preview through CameraController and
 * returns a processed photo to the caller. A sensor listener keeps the latest device angle, and
 * the four buttons switch between a shooting state (take, cancel) and a review state (retake,
 * use). Using a photo scales and rotates the capture, crops it to a centred 300x300 square, draws
 * the circle drawable over it, and returns the encoded bytes in the "bpoint_cam_image" extra with
 * RESULT_OK. Cancel releases the camera and returns RESULT_CANCELED.
 */
package com.pelretro.bpoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;

import com.bpoint.bluetooth.le.R;
import com.pelretro.brewdog.bcamera.BitmapEncoder;
import com.pelretro.brewdog.bcamera.CameraController;
import com.pelretro.brewdog.bcamera.DrawingView;
import com.pelretro.brewdog.bcamera.PreviewSurfaceView;

public class BPointCamera extends Activity {
	private PreviewSurfaceView previewSurface;
	private CameraController cameraController;
	private DrawingView drawingView;
	private int screenWidth;
	private int screenHeight;
	Button takePhotoButton;
	Button cancelButton;
	Button retakeButton;
	Button usePhotoButton;
	/**
	 * Device angle in degrees: currentOrientation follows the sensor, and photoOrientation is the
	 * copy taken when the shutter button is pressed.
	 */
	private float photoOrientation;
	private float currentOrientation;
	OrientationEventListener orientationListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		setContentView(R.layout.activity_camera);

		// パネルを登録
		previewSurface = (PreviewSurfaceView) findViewById(R.id.preview_surface);
		SurfaceHolder holder = previewSurface.getHolder();
		cameraController = new CameraController(screenWidth, screenHeight);
		// The controller gets the surface lifecycle callbacks and is sized to the screen
		// dimensions read above.
		holder.addCallback(cameraController);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewSurface.setListener(cameraController);

		drawingView = (DrawingView) findViewById(R.id.drawing_surface);
		previewSurface.setDrawingView(drawingView);

		takePhotoButton = (Button) findViewById(R.id.btnTakePhoto);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		retakeButton = (Button) findViewById(R.id.btnRetake);
		usePhotoButton = (Button) findViewById(R.id.btnUsePhoto);

		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				currentOrientation = orientation;
			}
		};
		orientationListener.enable();

		// カメラボタン
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cameraController.takePicture();
				// The angle is taken at the click, so turning the device during review does not
				// change the rotation applied later.
				photoOrientation = currentOrientation;
				takePhotoButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				retakeButton.setVisibility(View.VISIBLE);
				usePhotoButton.setVisibility(View.VISIBLE);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraController.release();

				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraController.restartPreview();
				takePhotoButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				retakeButton.setVisibility(View.GONE);
				usePhotoButton.setVisibility(View.GONE);
			}
		});

		usePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap bp = cameraController.getCapturedBitmap();
				int width = bp.getWidth();
				int height = bp.getHeight();
				// Scales the shorter side to 300 pixels, e.g. 1920x1080 gives 300/1080 ≈ 0.278 and
				// a 533x300 result.
				float scale = ((float) 300) / (width - height > 0 ? height : width);
				Matrix mat = new Matrix();
				// Rotation is applied after scaling, in 90-degree sectors centred on 0, 90, 180
				// and 270, e.g. 100 maps to 90; a value outside 0..359, such as the listener's -1
				// for an unknown angle, matches no branch and leaves the image unrotated.
				mat.postScale(scale, scale);

				// 回転
				if (true == (photoOrientation >= 0 && photoOrientation < 45)
						|| true == (photoOrientation >= 315 && photoOrientation < 360)) {
					mat.postRotate(0);
				}	else if (true == (photoOrientation >= 45 && photoOrientation < 135)) {
					mat.postRotate(90);
				} else if (true == (photoOrientation >= 135 && photoOrientation < 225)) {
					mat.postRotate(180);
				} else if (true == (photoOrientation >= 225 && photoOrientation < 315)) {
					mat.postRotate(270);
				}

				Bitmap bitmap = Bitmap.createBitmap(bp, 0, 0, width, height, mat, true);
				// The size is read again because a 90 or 270 rotation swaps width and height.
				width = bitmap.getWidth();
				height = bitmap.getHeight();

				Bitmap target = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(target);

				// A negative offset on the longer axis centres the image and crops both ends
				// equally, e.g. 300x533 is drawn at y = (300-533)/2 = -116.5.
				if (width - height < 0) {
					canvas.drawBitmap(bitmap, 0, (width - height) / (float) 2, null);
				} else {
					canvas.drawBitmap(bitmap, (height - width) / (float) 2, 0, null);
				}

				// The circle is drawn after the photo so it lies on top of it.
				Drawable d = getResources().getDrawable(R.drawable.circle_300);
				d.setBounds(0, 0, 300, 300);
				d.draw(canvas);

				byte[] byteImage = BitmapEncoder.encode(target);
				// The encoded bytes are kept, so the preview can restart and the 300x300 bitmap
				// can be recycled before returning.
				cameraController.restartPreview();
				target.recycle();
				
				takePhotoButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				retakeButton.setVisibility(View.GONE);
				usePhotoButton.setVisibility(View.GONE);

				Intent intent = new Intent();
				intent.putExtra("bpoint_cam_image", byteImage);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the sensor listener that was enabled in onCreate.
		orientationListener.disable();
		super.onDestroy();
	}

}
