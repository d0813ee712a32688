package com.pelretro.bpointservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.DeviceService;
import com.pelretro.stubs.BleStandIn;
import com.pelretro.stubs.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Test helper: BPointService started with one more device service; keeps the broadcasts it sends. */
class ServiceRig {
    static final String CHANGE = "com.bpoint.ACTION_CHANGE";
    static final String UPDATE = "com.bpoint.ACTION_DEVICE_UPDATE";
    static final String IMAGE = "com.bpoint.ACTION_CURRENT_IMAGE";
    static final String ALARM_FINISH = "com.bpoint.DEVICE_ALARM_FINISH";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets count iterate over the list while the receiver appends, without
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    final BPointService.LocalBinder binder;

    ServiceRig(Function<BPointService, DeviceService> kind) {
        Host.settle();
        IntentFilter filter = new IntentFilter(CHANGE);
        filter.addAction(UPDATE);
        filter.addAction(IMAGE);
        filter.addAction(ALARM_FINISH);
        // The receiver is registered before the service starts, so no broadcast sent during
        // start-up is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        BPointService service = Host.startService();
        // the phone's own Bluetooth address
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("11:22:33:44:55:66");
        // The factory receives the running service; the device service is added only after the
        // adapter address is set.
        service.addService(kind.apply(service));
        binder = Host.binder(service);
        Host.run(1);
    }

    /** A stored device: found by the scan and connected; runs until done. */
    boolean connect(BleStandIn device, UUID advertised, java.util.function.BooleanSupplier done) {
        device.install();
        // Advertises at -50, runs seven steps so the scan can see it, then gives done up to 20 to
        // become true.
        device.advertise(-50, advertised);
        Host.run(7);
        return Host.runUntil(done, 20);
    }

    /** A new device: registered through the binder, as the app's registration screens do. */
    boolean register(BleStandIn device, Entity entity, java.util.function.BooleanSupplier done) {
        device.install();
        binder.setDeviceConnected(entity, true);
        return Host.runUntil(done, 20);
    }

    /** Fires the scheduled alarm of action and returns when it was due. */
    long fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The first alarm whose saved intent has this action is fired; any later matches are
            // left scheduled.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                return alarm.triggerAtTime;
            }
        }
        // When no alarm matches, an AssertionError naming the action fails the test.
        throw new AssertionError("no alarm " + action);
    }

    /** The intents of the scheduled alarms of action. */
    List<Intent> alarms(String action) {
        List<Intent> intents = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    /**
     * Counts the recorded broadcasts of this action. With a null entity every one counts;
     * otherwise only those whose DEVICE_BASE extra has the same code count. For example, two
     * updates for the stored device and one for another device give 2.
     */
    int count(String action, Entity entity) {
        int n = 0;
        for (Intent i : received) {
            Entity sent = i.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
            if (i.getAction().equals(action)
                    && (entity == null || sent != null && entity.getCode().equals(sent.getCode()))) n++;
        }
        return n;
    }

    /**
     * Sets code, serial and a fixed description, and returns the same object so the call can sit
     * inside a constructor or a cast.
     */
    static <T extends Entity> T entity(T e, String address, String serial) {
        e.setCode(address);
        e.setSerial(serial);
        e.setDescription("2026-01-01 00:00:00");
        return e;
    }
}
