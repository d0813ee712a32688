package com.pelretro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelretro.bpointservice.service.BPointService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Android host's part in running the app under Robolectric (not app code): turns
 * Bluetooth on, creates BPointService and hands its binder to the app's bindService calls, starts
 * activities, runs the main looper, and reads or saves what a screen shows.
 */
public class Host {
    public static BPointService startService() {
        settle();
        // The phone's clock shows the time of day (Robolectric's starts at 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BPointService service = Robolectric.buildService(BPointService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BPointService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Waits, up to 10 s, until the app's worker and handler threads left by an earlier test have no
     * task running, so that nothing they still send reaches this test's receivers.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        while (busyThreads() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean busyThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            boolean worker = false;
            boolean idle = false;
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getClassName() + "." + frame.getMethodName();
                worker |= name.equals("java.util.concurrent.ThreadPoolExecutor$Worker.run")
                        || name.equals("android.os.Looper.loop");
                idle |= name.equals("java.util.concurrent.ThreadPoolExecutor.getTask")
                        || name.equals("android.os.MessageQueue.next");
            }
            if (worker && !idle) return true;
        }
        return false;
    }

    public static BPointService.LocalBinder binder(BPointService service) {
        return (BPointService.LocalBinder) service.onBind(new Intent());
    }

    public static void run(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper, with the app's own threads in real time, until done or seconds pass. */
    public static boolean runUntil(java.util.function.BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        run(1);
        return activity;
    }

    /** The texts of the shown TextViews, one line each, in view order. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
