package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.stubs.BleStandIn;
import com.pelretro.stubs.ComfortStandIn;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** The service starts with the stand-in present, which advertises while the service scans. */
    public static BPointService startWith(BleStandIn device, UUID advertised) {
        device.install();
        BPointService service = Host.startService();
        Host.run(1);
        device.advertise(-60, advertised);
        Host.run(7);
        return service;
    }

    /**
     * Each test calls this before startWith, so the sensor row already exists when the service
     * starts.
     */
    private static Room storedSensor() {
        Room row = new Room();
        row.setCode("AA:BB:CC:DD:EE:02"); row.setSerial("bPointCOMFORT"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setSpaceName("Home"); row.setLocationIndex("bedroom"); row.setLocationName("Bedroom");
        new ComfortDao(RuntimeEnvironment.getApplication()).insert(row);
        return row;
    }

    @Test
    public void registeredPlugConnectsAndReportsItsPower() {
        DeviceProfile row = new DeviceProfile();
        row.setCode("AA:BB:CC:DD:EE:01"); row.setSerial("bPoint_Plug");
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(row);
        PlugStandIn plug = new PlugStandIn(row.getCode(), true);
        BPointService service = startWith(plug, PlugStandIn.ADVERTISED);

        DeviceProfile profile = (DeviceProfile) Host.binder(service).getDevice(row);
        assertTrue(Host.runUntil(() -> profile.getPriority() == 3 && profile.isPowerOn(), 30));
        assertEquals("bPointFW(1.0.3)", profile.getTitle());
        // the connect's unused worker thread has ended
        assertTrue(Host.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BLE-Worker")), 5));
    }

    @Test
    public void sensorRemovedWhileWaitingToReconnectLeavesNoReconnectAlarm() {
        Room row = storedSensor();
        BPointService service = startWith(new ComfortStandIn(row.getCode(), 452, 236, 680, 140), ComfortStandIn.ADVERTISED);
        GattClient client = service.getController().getDevice(row.getCode());
        // The sensor must first reach service discovery, so the forced connecting state below
        // replaces a real connection.
        assertTrue(Host.runUntil(() -> client.getState() == GattClient.TYPE_SERVICE_DISCOVERED, 30));

        // its auto connect still pending after half an hour: closed, to connect again in 20 s
        client.setConnectState(GattClient.TYPE_CONNECTING);
        // Setting the start time back by 1800000 ms, which is 30 minutes, makes the pending
        // connect look overdue to checkDevicesStatus.
        client.connectStartTime = System.currentTimeMillis() - 1800000;
        service.getController().checkDevicesStatus();
        assertEquals(7, client.getState());
        // Removing the sensor while its reconnect is pending must also drop the reconnect alarm;
        // the loop checks the action of every scheduled alarm.
        Host.binder(service).removeDevice(row);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            assertNotEquals("com.bpoint.ACTION_RECONNECT_TIMER", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void registeredSensorConnectsAndItsReadingsReachTheRoom() {
        Room row = storedSensor();
        ComfortStandIn sensor = new ComfortStandIn(row.getCode(), 452, 236, 680, 140);
        BPointService service = startWith(sensor, ComfortStandIn.ADVERTISED);

        Room room = (Room) Host.binder(service).getDevice(row);
        assertTrue(Host.runUntil(() -> room.getPriority() == 3 && room.getTemperature() != -127, 30));
        assertEquals(236, room.getTemperature());
        assertEquals(452, room.getHumidity());
        assertEquals(680, room.getCo2());
        assertEquals(140, room.getVoc());
        // After connecting, the sensor holds the room's CO2 limit as its setpoint.
        assertEquals(room.getCo2Limit(), sensor.co2Setpoint);
    }
}
