package com.pelretro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the phone's back camera (not app code), on Robolectric's camera shadow: camera 0
 * faces back, mounted at 90 degrees, with Robolectric's preview sizes. When a screen's preview
 * surface comes up (created, then sized, as the display does it) the camera looks at a picture of
 * one colour and hands a preview frame of it (NV21, in the preview size the app chose) to the
 * app's preview callback.
 */
public class CameraStandIn {
    /** The settings of camera 0, which every open of it shares. */
    private static Camera.Parameters settings;

    /** Makes the camera present. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        settings = camera.getParameters();
        camera.release();
    }

    /** The preview surface of view comes up and the camera shows a picture of colour rgb. */
    public static void look(SurfaceView view, int rgb) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        Camera.Size size = settings.getPreviewSize();
        byte[] frame = frame(size.width, size.height, rgb);
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
            if (c instanceof Camera.PreviewCallback) ((Camera.PreviewCallback) c).onPreviewFrame(frame, null);
    }

    /** An NV21 frame of one colour: the Y plane, then V and U interleaved at half resolution. */
    private static byte[] frame(int width, int height, int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        int y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
        int u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
        int v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) frame[i] = (byte) y;
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }
}
