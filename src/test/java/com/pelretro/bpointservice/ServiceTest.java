/*
 * Robolectric tests of BPointService. Before each test Bluetooth is enabled, a receiver collecting
 * the service-start and scan-device broadcasts is registered, and the service is created with the
 * main looper idled one second. The tests check four things: the binder hands out a session chosen
 * by serial; a raw scan record becomes a scan-device broadcast; the end of the start-up scan arms
 * a timer alarm about half an hour out; a plug marked connected while Bluetooth turns off is known
 * to the controller once Bluetooth is on again. A fifth test checks how ServiceHelper matches
 * advertised names to service names.
 */
package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.bpointservice.service.PlugServiceController;
import com.pelretro.bpointservice.service.ServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in startService, in delivery order: index 0 holds the
     * start broadcast and the newest intent is last.
     */
    private final List<Intent> received = new ArrayList<>();
    private BPointService service;

    @Before
    public void startService() {
        // The adapter is enabled before the service is created, so the service starts with
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter("com.pelretro.bpoint.ACTION_SERVICE_START");
        filter.addAction("com.bpoint.ACTION_STATUS_SCAN_DEVICE");
        // Registered before the service exists, so a start broadcast sent while it is being
        // created is still collected.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(BPointService.class).create().get();
        // Lets posted start-up work and broadcast delivery run before each test body.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Only the serial differs between the binder lookups below, so the session chosen depends on
     * the serial with the address fixed.
     */
    private static Entity entity(String serial) {
        Entity e = new Entity();
        e.setSerial(serial);
        e.setCode("AA:BB:CC:DD:EE:01");
        return e;
    }

    @Test
    public void serviceStartsPlugAndComfortSessionsAndScans() {
        assertEquals("com.pelretro.bpoint.ACTION_SERVICE_START", received.get(0).getAction());
        // A default of -1 tells a missing result extra apart from the expected 0.
        assertEquals(0, received.get(0).getIntExtra("result", -1));
        BPointService.LocalBinder binder = (BPointService.LocalBinder) service.onBind(new Intent());
        assertTrue(binder.getDeviceData(entity("bPoint_Plug")) instanceof PlugServiceController.DeviceBinder);
        assertTrue(binder.getDeviceData(entity("bPointCOMFORT")) instanceof ComfortService.DeviceBinder);
        // A serial with no session of its own gives null, not a fallback session.
        assertNull(binder.getDeviceData(entity("candle01")));
        // A registered LE scan callback shows the service began scanning during start-up.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanRecordIsParsedToItsDeviceTag() {
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
        // one AD structure: complete list of 16-bit service UUIDs, 0xF198
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 0x03, (byte) 0x98, (byte) 0xF1});
        // The record holds only the UUID and no name, so the SERIAL in the broadcast must come
        // from the UUID.
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -60, 0));
        ShadowLooper.idleMainLooper();
        // The newest intent; the start broadcast stays at index 0.
        Intent found = received.get(received.size() - 1);
        assertEquals("com.bpoint.ACTION_STATUS_SCAN_DEVICE", found.getAction());
        assertEquals("bPointCOMFORT", found.getStringExtra("SERIAL"));
        assertEquals(-60, found.getIntExtra("RSSI", 0));
        assertEquals(device, found.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE"));
    }

    @Test
    public void scanEndArmsTheHalfHourConnectionCheck() {
        // Seven seconds lets the scan begun at start-up end, which arms the timer.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("com.bpoint.ACTION_SCAN_TIMER", shadowOf(alarm.operation).getSavedIntent().getAction());
        // 29 * 60000 = 1,740,000 ms; the margin allows for time already run while still requiring
        // a trigger about 30 minutes out.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 29 * 60000);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // Handling the fired timer leaves exactly one pending alarm, so the check re-arms itself.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aPlugMarkedConnectedWhileBluetoothIsOffIsConnectedWhenItComesBack() {
        BPointService.LocalBinder binder = (BPointService.LocalBinder) service.onBind(new Intent());
        // The same intent is sent twice; each putExtra replaces EXTRA_STATE.
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        ShadowLooper.idleMainLooper();
        // The plug is marked connected between the turning-off and on notices.
        binder.setDeviceConnected(ServiceRig.entity(new DeviceProfile(), "AA:BB:CC:DD:EE:01", "bPoint_Plug"), true);
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Gives the work triggered by STATE_ON time to add the plug to the controller.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(service.getController().getDevice("AA:BB:CC:DD:EE:01"));
    }

    @Test
    public void serviceNamesMatchTheirAdvertisedNames() {
        assertTrue(ServiceHelper.matchesServiceName("bPoint_Plug", "PlugService"));
        assertTrue(ServiceHelper.matchesServiceName("bPointCOMFORT", "ComfortService"));
        assertFalse(ServiceHelper.matchesServiceName("bPoint_Plug", "ComfortService"));
        assertTrue(ServiceHelper.matchesServiceName("x RLBLE:12", "KingtronicService"));
        // Numeric names select per value: "03" matches ArkyService and "04" does not.
        assertTrue(ServiceHelper.matchesServiceName("03", "ArkyService"));
        assertFalse(ServiceHelper.matchesServiceName("04", "ArkyService"));
        // Matching is case-sensitive: a lower-case serial does not match.
        assertFalse(ServiceHelper.matchesServiceName("bpoint_plug", "PlugService"));
    }
}
