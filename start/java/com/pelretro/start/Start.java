package com.pelretro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelretro.bpointservice.service.BPointService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the program under Robolectric as Android would (the README's start command; not a test):
 * Bluetooth on, BPointService created, the main looper run; prints what the program did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final int[] result = {-1};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getIntExtra("result", -1);
            }
        }, new IntentFilter("com.pelretro.bpoint.ACTION_SERVICE_START"));

        BPointService service = Robolectric.buildService(BPointService.class).create().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("BPointService started: ACTION_SERVICE_START result " + result[0]);
        int scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
        System.out.println("BPointService " + (scans > 0 ? "is scanning (" + scans + " scan)" : "is not scanning"));
    }
}
