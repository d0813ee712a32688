/*
 * Checks, one rule per test, the model and service behaviour that the comfort screens rest on,
 * mostly without going through those screens. Each test seeds a Room row in the database with
 * registered, or builds a Room directly. It then drives the service through its local binder or
 * the comfort device binder and waits on Host.runUntil for asynchronous results. The rules covered
 * are decoding of history frames and their range, the air rating against the CO2 and VOC limits,
 * re-arming of schedule alarms, the air alert dialog's wait for the service, conversion between
 * temperature units, and storage of a blank photo name.
 */
package com.pelretro.bpoint.comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.ConnectTest;
import com.pelretro.bpointservice.bPointAlertAirQualityDialog;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.stubs.ComfortStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The rules the comfort jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ComfortRulesTest {
    static Room registered() {
        return registered(ComfortScreensTest.ADDRESS);
    }

    /**
     * Inserts a registered sensor row shaped like the one ComfortScreensTest.start stores and
     * returns the inserted object; callers pass a second address to keep two rows apart.
     */
    static Room registered(String address) {
        Room row = new Room();
        row.setCode(address); row.setSerial("bPointCOMFORT"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setSpaceName("Home"); row.setLocationIndex("bedroom"); row.setLocationName("Bedroom");
        new ComfortDao(RuntimeEnvironment.getApplication()).insert(row);
        return row;
    }

    @Test
    public void historyFramesFillThePlanAndItsRange() {
        Room row = registered();
        // Below zero and above 255 ppm: the history frame's signed temperature byte and 16-bit CO2.
        ComfortStandIn sensor = new ComfortStandIn(row.getCode(), 452, -45, 1200, 140);
        BPointService service = ConnectTest.startWith(sensor, ComfortStandIn.ADVERTISED);
        Room room = (Room) Host.binder(service).getDevice(row);
        // The link counts as ready once priority reaches 3 and the history info has set the plan's
        // count; the records themselves are then fetched one query at a time below.
        assertTrue(Host.runUntil(() -> room.getPriority() == 3 && room.getPlan().count != 0, 30));
        assertEquals(3, room.getPlan().count);
        ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) Host.binder(service).getDeviceData(row);
        // Page 1, records 1 and 2 (hours 0 and 1), then page 2 record 1 (hour 8), asked in that order.
        int[][] asked = {{1, 1}, {1, 2}, {2, 1}};
        // Each query is awaited before the next is sent, so entries arrive in the asked order and
        // the list grows by exactly one per frame.
        for (int[] a : asked) {
            int before = room.getPlan().entries.size();
            binder.queryHistoryData(room, a[0], a[1]);
            assertTrue(Host.runUntil(() -> room.getPlan().entries.size() == before + 1, 5));
        }
        // Before updateRange the list is in arrival order, so index 0 holds the first record asked
        // for.
        Room.Segment first = room.getPlan().entries.get(0);
        assertEquals(sensor.historyStart, first.time);
        assertEquals(-4 - 3, first.temperature);      // temperature, whole degrees
        assertEquals(45 - 5, first.humidity);         // humidity
        assertEquals(1200 - 200, first.co2);          // CO2
        assertEquals(140 - 40, first.voc);            // VOC

        // The range runs over all entries, and they are put newest first.
        room.getPlan().updateRange();
        // After updateRange the hour-8 entry comes first and hour 0 last; page 2 record 1 sits at
        // historyStart + 8 * 3600, so each page holds eight hourly records.
        assertEquals(sensor.historyStart + 8 * 3600, room.getPlan().entries.get(0).time);
        assertEquals(sensor.historyStart, room.getPlan().entries.get(2).time);
        // Minima and maxima span all three frames: temperature runs from -7 in the first record up
        // to -5, and CO2 from 1000 up to 1080.
        assertEquals(-7, room.getPlan().minTemperature);
        assertEquals(-5, room.getPlan().maxTemperature);
        assertEquals(40, room.getPlan().minHumidity);
        assertEquals(42, room.getPlan().maxHumidity);
        assertEquals(1000, room.getPlan().minCo2);
        assertEquals(1080, room.getPlan().maxCo2);
        assertEquals(100, room.getPlan().minVoc);
        assertEquals(116, room.getPlan().maxVoc);
    }

    @Test
    public void airRatingComparesCo2AndVocWithTheChosenLimits() {
        Room row = registered();
        BPointService service = Host.startService();
        Host.run(1);
        Room room = (Room) Host.binder(service).getDevice(row);
        room.setPriority(3);
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        // The limits stay at 1000 ppm CO2 and 250 VOC for every case below.
        room.setCo2Limit(1000);
        room.setVocLimit(250);
        // {CO2, VOC, rating}: below both limits is good, at either limit poor, 0 and 1 ppm no reading.
        int[][] cases = {
                {999, 249, R.drawable.button_environment_good},
                {1000, 249, R.drawable.button_environment_poor},
                {999, 250, R.drawable.button_environment_poor},
                {0, 249, R.drawable.button_environment_none},
                {1, 249, R.drawable.button_environment_none},
        };
        for (int[] c : cases) {
            room.setCo2(c[0]);
            room.setVoc(c[1]);
            // A new item view is built and bound for each case, so each rating is taken from the
            // current values alone; the drawable's resource id identifies the rating.
            ComfortDeviceItemView item = new ComfortDeviceItemView(main, room);
            item.bind(room);
            ImageView rating = item.findViewById(R.id.control_airConditioner_button);
            // On failure, the message names the case that failed.
            assertEquals("CO2 " + c[0] + " VOC " + c[1], c[2], shadowOf(rating.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void scheduleAlarmsOfTwoRoomsRearmWithTheSensorsClosedAndARemovedRoomsAlarmIsDropped() {
        // Two rows with different addresses give two rooms, each with its own alarm.
        Room[] rows = {registered(), registered("AA:BB:CC:DD:EE:03")};
        BPointService service = Host.startService();
        Host.run(1);
        BPointService.LocalBinder binder = Host.binder(service);
        binder.closeAllDevices(true);   // as the handshake does
        // The section is the current eight-hour part of the day, from 0 to 2; at 14:00 it is 14 /
        // 8 = 1.
        int section = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 8;
        for (Room row : rows) {
            Room room = (Room) binder.getDevice(row);
            // Each room gets an air conditioner and a default zone for that section before its
            // schedule alarm is processed.
            room.setDevice(new AirConditioner(Room.DisplayUnit.C_DEGREE));
            room.getZones().getZone(1, section).resetToDefault();
            ((ComfortService.DeviceBinder) binder.getDeviceData(room)).processScheduleAlarm(room, section);
        }
        // Alarms are read through Robolectric's shadow of the system AlarmManager.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, armed(alarms));
        // the first room's alarm fires after the room was removed: only the second one is armed again
        binder.removeDevice(rows[0]);
        // Every scheduled alarm is fired, including the removed room's, and Host.run(1) lets the
        // service handle them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarms.fireAlarm(alarm);
        Host.run(1);
        assertEquals(1, armed(alarms));
    }

    /**
     * Counts live schedule alarms only: those whose PendingIntent is not cancelled and whose saved
     * intent carries the schedule action; any other alarm is left out of the count.
     */
    private static int armed(ShadowAlarmManager alarms) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()
                    && "com.bpoint.ACTION_SCHEDULE_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) n++;
        }
        return n;
    }

    @Test
    public void theAirAlertsOkWaitsForTheServiceBeforeItStopsTheBuzzer() {
        Room row = registered();
        Host.startService();
        Host.run(1);
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), bPointAlertAirQualityDialog.class)
                .putExtra("com.bpoint.BPointUI.DEVICE_BASE", row);
        // started and resumed, the service connection not yet delivered
        bPointAlertAirQualityDialog dialog = Robolectric.buildActivity(bPointAlertAirQualityDialog.class, alert).create().start().resume().get();
        // The first click comes before the service connection is delivered, and it must leave the
        // dialog open.
        View ok = dialog.findViewById(R.id.ok);
        ok.performClick();
        assertFalse(dialog.isFinishing());
        // Running once delivers the connection, after which the same click finishes the dialog.
        Host.run(1);
        ok.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void temperaturesConvertAndFormatInTheChosenUnit() {
        // A bare Room formats in °C, as the first assert shows: 235 becomes 23.5°.
        Room room = new Room();
        // Tenths of °C from the sensor, one decimal on screen; -127 means no reading.
        assertEquals("23.5° ", BPoint_utility.formatTemperature(room, 235));
        assertEquals("- - ° ", BPoint_utility.formatTemperature(room, -127));
        // formatTemperatureWithUnit takes the unit directly, and its boolean adds the degree sign:
        // false gives "23.6", true gives "-4.5°".
        assertEquals("23.6", BPoint_utility.formatTemperatureWithUnit(Room.DisplayUnit.C_DEGREE, 236, false));
        assertEquals("-4.5°", BPoint_utility.formatTemperatureWithUnit(Room.DisplayUnit.C_DEGREE, -45, true));

        AirConditioner aircon = new AirConditioner(Room.DisplayUnit.C_DEGREE);
        aircon.setTemperature("21");
        room.setDevice(aircon);
        // The zone is reset to its default of 25 °C before the switch, so that the zones'
        // conversion can be checked as well.
        room.getZones().getZone(1, 0).resetToDefault();
        room.setUnit(Room.DisplayUnit.F_DEGREE);
        // 235 tenths is 23.5 °C, and 23.5 × 9 / 5 + 32 = 74.3 °F; likewise -45 gives -4.5 × 9 / 5
        // + 32 = 23.9.
        assertEquals("74.3° ", BPoint_utility.formatTemperature(room, 235));
        assertEquals("23.9", BPoint_utility.formatTemperatureWithUnit(Room.DisplayUnit.F_DEGREE, -45, false));
        // The air conditioner's and the zones' whole-degree settings follow, truncated.
        assertEquals("69", aircon.getTemperature());
        assertEquals("77", room.getZones().getZone(1, 0).getTemperatureValue());
        // Choosing °F a second time must not convert again, so 69 stays 69.
        room.setUnit(Room.DisplayUnit.F_DEGREE);
        assertEquals("69", aircon.getTemperature());
        room.setUnit(Room.DisplayUnit.C_DEGREE);
        // Back in °C, 69 °F works out to (69 - 32) × 5 / 9 ≈ 20.6, truncated to 20, while 77 °F
        // gives exactly 25.
        assertEquals("20", aircon.getTemperature());
        assertEquals("25", room.getZones().getZone(1, 0).getTemperatureValue());
    }

    @Test
    public void aPhotoNameLeftBlankIsStoredAndReadBack() {
        // The row is inserted directly with the others index and an empty name, then read back
        // through getAll.
        Room row = new Room();
        row.setCode(ComfortScreensTest.ADDRESS); row.setSerial("bPointCOMFORT"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setSpaceName("Home"); row.setLocationIndex("others"); row.setLocationName("");
        ComfortDao rows = new ComfortDao(RuntimeEnvironment.getApplication());
        rows.insert(row);
        Room stored = rows.getAll().get(0);
        assertEquals("others", stored.getLocationIndex());
        // The empty name comes back as an empty string, not as null.
        assertEquals("", stored.getLocationName());
    }
}
