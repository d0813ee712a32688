/*
 * Drives the air-conditioner features of a comfort sensor under Robolectric against the
 * ComfortStandIn, checking the IR command strings and schedules it records and the alarms left in
 * the shadow AlarmManager. In each job test, start stores a sensor row, starts the service through
 * ConnectTest.startWith and opens the main screen. The test then walks from screen to screen with
 * next, open and back. Those helpers keep every activity's controller in screens, so a starter
 * stops, a finished screen is destroyed and its result reaches the screen that asked. The last
 * four tests check the command format, schedule expiry, the weekday mask and schedule saving
 * without screens.
 */
package com.pelretro.bpoint.comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The air-conditioner jobs, each run from the main screen on the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class AirConditionerTest {
    /**
     * Set by start; its irCommands, schedules, scheduleDays and buzzer are what the assertions
     * read.
     */
    private ComfortStandIn sensor;
    /**
     * The service's own Room for the sensor, taken from the binder in start; later checks read
     * this object, not the row that was inserted.
     */
    private Room room;
    /**
     * The sensor's device binder, used to call setScheduleV2 directly.
     */
    private ComfortService.DeviceBinder controller;
    /**
     * Controller of each activity opened by open, keyed by the activity, so next and back can move
     * it through its lifecycle; entries are never removed.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** The sensor as ComfortChoose registers it; paired, also with an LG model 201 air conditioner and its zones. */
    private static Room row(boolean paired) {
        Room row = new Room();
        row.setCode("AA:BB:CC:DD:EE:02"); row.setSerial("bPointCOMFORT"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setSpaceName("Home"); row.setLocationIndex("bedroom"); row.setLocationName("Bedroom");
        if (paired) {
            AirConditioner ac = new AirConditioner(Room.DisplayUnit.C_DEGREE);
            // Brand in extra, model in status; with these, format(true) gives 201102500 (see the
            // format test).
            ac.extra = "lg"; ac.status = "201";
            row.setDevice(ac);
            // Section 0 gets one default zone at index -1 and section 1 three at 0 to 2; the
            // schedule tests use section 1 zones 0 and 1 as the start and the end of one schedule.
            row.getZones().getZone(0, -1).resetToDefault();
            for (int i = 0; i < 3; i++) row.getZones().getZone(1, i).resetToDefault();
        }
        return row;
    }

    /** Starts the program with the sensor reading co2/voc, waits for its readings and opens the main screen. */
    private BPointDeviceMain start(Room row, int co2, int voc) {
        new ComfortDao(RuntimeEnvironment.getApplication()).insert(row);
        sensor = new ComfortStandIn(row.getCode(), 452, 236, co2, voc);
        BPointService service = ConnectTest.startWith(sensor, ComfortStandIn.ADVERTISED);
        room = (Room) Host.binder(service).getDevice(row);
        controller = (ComfortService.DeviceBinder) Host.binder(service).getDeviceData(row);
        // Waits up to 30 s for priority 3 and for a temperature other than -127 before the main
        // screen opens.
        assertTrue(Host.runUntil(() -> room.getPriority() == 3 && room.getTemperature() != -127, 30));
        return open(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
    }

    private static void click(Activity screen, int id) {
        // performClick returns true only when a listener took the click; Host.run(1) follows, as
        // after every screen step in this class.
        assertTrue(screen.findViewById(id).performClick());
        Host.run(1);
    }

    /** Opens the screen the last one started for a result; the one below stops, as on Android. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // Only an activity started for a result is found here, and it must target the expected
        // screen class.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The starter is stopped but kept, so back can restart it later.
        screens.get(from).pause().stop();
        return open(screen, intent);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        Host.run(1);
        return controller.get();
    }

    /** Closes a finished screen and hands its result to the screen that started it, which comes back. */
    private void back(Activity done, Activity to) {
        // Precondition: the done screen has called finish and the screen receiving the result is
        // still alive.
        assertTrue(done.isFinishing() && !to.isFinishing());
        screens.get(done).pause().stop().destroy();
        screens.get(to).restart();
        // The result is delivered after restart and before resume, so onActivityResult runs before
        // the screen is resumed; it is matched by the intent the done screen was started with.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        screens.get(to).resume();
        Host.run(1);
    }

    private boolean sent(String command, int seconds) {
        return Host.runUntil(() -> sensor.irCommands.contains(command), seconds);
    }

    /** Once what was on its way has arrived, nothing more is sent for 4 s. */
    private boolean stoppedSending() {
        // Runs for 1 s with a condition that never holds, so commands already underway arrive
        // before the list is cleared.
        Host.runUntil(() -> false, 1);
        sensor.irCommands.clear();
        // True only when no command arrives in the next 4 s.
        return !Host.runUntil(() -> !sensor.irCommands.isEmpty(), 4);
    }

    /** The remote button of the sensor's row on the main screen. */
    private ComfortAcRemoter openRemote(BPointDeviceMain main) {
        // Row 0 is the single sensor row; with a paired air conditioner its remote button starts
        // ComfortAcRemoter for a result.
        assertTrue(((ListView) main.findViewById(R.id.deviceListView)).getChildAt(0).findViewById(R.id.control_remote_button).performClick());
        return next(main, ComfortAcRemoter.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(Activity screen, int id) {
        // The resource id the shown drawable was built from, comparable with R.drawable values.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pairingFromTheRemoteButtonStoresTheAirConditionerAndOpensTheRemote() {
        // Unpaired: the remote button first opens the not-paired popup, and the remote is opened
        // from that popup after pairing.
        BPointDeviceMain main = start(row(false), 680, 140);
        assertTrue(((ListView) main.findViewById(R.id.deviceListView)).getChildAt(0).findViewById(R.id.control_remote_button).performClick());
        ComfortACNoParied popup = next(main, ComfortACNoParied.class);
        click(popup, R.id.textView_ok);
        ComfortAirConditionerSelect select = next(popup, ComfortAirConditionerSelect.class);
        ListView brands = (ListView) select.findViewById(R.id.list);
        // picked and paired at once, as below
        assertTrue(brands.getChildAt(1).findViewById(R.id.air_conditioner_brand_name).performClick());
        assertTrue(select.findViewById(R.id.air_conditioner_pairing).performClick());
        // a report of the sensor while the pairing screen opens keeps the picked row
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.bpoint.ACTION_DEVICE_UPDATE").putExtra("com.bpoint.BPointUI.DEVICE_BASE", room));
        Host.run(1);

        ComfortAirConditionerPair pair = next(select, ComfortAirConditionerPair.class);
        click(pair, R.id.pair_template_action_1_1);                        // I am ready
        assertTrue(sent("201102500", 10));                                  // LG model 201's pairing command,
        assertTrue(sent("202102500", 10));                                  // 3 s later model 202's
        click(pair, R.id.pair_template_action_1_1);                        // I heard the beep
        assertTrue(sent("202002500", 15));                                  // 202's test command
        click(pair, R.id.pair_template_action_1_1);                        // it switched off
        click(pair, R.id.pair_template_action_1_1);                        // I will try it
        // Each back hands the finished screen's result one level down: pair to select, then select
        // to popup.
        back(pair, select);
        back(select, popup);

        ComfortAcRemoter remote = next(popup, ComfortAcRemoter.class);
        // Model 201 was sent first and 202 three seconds later, and the beep was confirmed after
        // 202, so 202 is the model kept.
        AirConditioner ac = (AirConditioner) room.findDevice("AIR_CONDITIONER");
        assertEquals("lg", ac.extra);
        assertEquals("202", ac.status);
        click(remote, R.id.bpoint_back);
        back(remote, popup);
        // The popup returns the service's room to the main screen under DEVICE_BASE.
        assertEquals(room, shadowOf(popup).getResultIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE"));
        back(popup, main);
        // The database row carries model 202 as well, and the list still has just the one sensor.
        Room saved = new ComfortDao(RuntimeEnvironment.getApplication()).getAll().get(0);
        assertEquals("202", saved.findDevice("AIR_CONDITIONER").status);
        assertEquals(1, ((ListView) main.findViewById(R.id.deviceListView)).getAdapter().getCount());
    }

    @Test
    public void locationTestAfterPairingFromSettingsMarksTheAirConditionerPlaced() {
        BPointDeviceMain main = start(row(true), 680, 140);
        ComfortAcRemoter remote = openRemote(main);
        click(remote, R.id.settings);
        ComfortSettings settings = next(remote, ComfortSettings.class);
        // Left by the system back key during the search, the pairing sends no more.
        click(settings, R.id.air_conditioner_setting);
        ComfortAirConditionerSelect select = next(settings, ComfortAirConditionerSelect.class);
        // Row 4 of the brand list gives model 501, whose pairing command is 501102500.
        assertTrue(((ListView) select.findViewById(R.id.list)).getChildAt(4).performClick());
        assertTrue(select.findViewById(R.id.air_conditioner_pairing).performClick());
        ComfortAirConditionerPair pair = next(select, ComfortAirConditionerPair.class);
        click(pair, R.id.pair_template_action_1_1);
        assertTrue(sent("501102500", 10));
        // onBackPressed finishes the pair screen during the search; stoppedSending then checks
        // that the search sends nothing more.
        pair.onBackPressed();
        back(pair, select);
        back(select, settings);
        assertTrue(stoppedSending());
        click(settings, R.id.air_conditioner_setting);
        select = next(settings, ComfortAirConditionerSelect.class);
        // picked and paired at once
        assertTrue(((ListView) select.findViewById(R.id.list)).getChildAt(4).performClick());
        assertTrue(select.findViewById(R.id.air_conditioner_pairing).performClick());
        pair = next(select, ComfortAirConditionerPair.class);
        click(pair, R.id.pair_template_action_1_1);
        assertTrue(sent("501102500", 10));
        click(pair, R.id.pair_template_action_1_1);
        // Same model with power 0, sent as the test command once the beep is confirmed.
        assertTrue(sent("501002500", 15));
        click(pair, R.id.pair_template_action_1_1);
        click(pair, R.id.pair_template_action_1_1);
        back(pair, select);
        back(select, settings);
        assertEquals("Samsung : 501", text(settings, R.id.air_conditioner_brand_name));
        // A fresh pairing shows the location test as not done.
        assertEquals("Not tested", text(settings, R.id.air_conditioner_location_test_description));

        // Left by the system back key during the test, the location test sends no more.
        click(settings, R.id.air_conditioner_start_location_test_layout);
        ComfortAirConditionerLocationTest test = next(settings, ComfortAirConditionerLocationTest.class);
        click(test, R.id.pair_template_action_1_1);
        test.onBackPressed();
        back(test, settings);
        assertTrue(stoppedSending());
        click(settings, R.id.air_conditioner_start_location_test_layout);
        test = next(settings, ComfortAirConditionerLocationTest.class);
        sensor.irCommands.clear();
        click(test, R.id.pair_template_action_1_1);                        // I am ready: sent at once
        // At least three commands within 10 s; the third, sent after the 2 s repeats, must still
        // be the test command.
        assertTrue(Host.runUntil(() -> sensor.irCommands.size() >= 3, 10)); // then every 2 s
        assertEquals("501002500", sensor.irCommands.get(2));
        click(test, R.id.pair_template_action_1_1);                        // I heard the beep
        click(test, R.id.pair_template_action_1_1);                        // noted
        back(test, settings);
        // The finished location test sets busy on the air conditioner, which settings show as
        // Tested.
        assertTrue(room.findDevice("AIR_CONDITIONER").busy);
        assertEquals("Tested", text(settings, R.id.air_conditioner_location_test_description));
    }

    @Test
    public void remoteButtonsSendIrCommandsAndShowTheState() {
        ComfortAcRemoter remote = openRemote(start(row(true), 680, 140));
        click(remote, R.id.img_ac_poweronoff);
        click(remote, R.id.img_ac_warm);
        click(remote, R.id.iv_arrow_up);
        click(remote, R.id.iv_arrow_dowm);
        click(remote, R.id.iv_arrow_dowm);
        assertEquals("24", text(remote, R.id.text_target_tempValue));
        assertEquals(R.drawable.button_heater_active, image(remote, R.id.img_ac_warm));
        click(remote, R.id.img_ac_cool);
        click(remote, R.id.img_ac_poweronoff);
        assertEquals("Power off", text(remote, R.id.command_description));
        assertEquals(R.drawable.button_remoter_power_off, image(remote, R.id.img_ac_poweronoff));
        // In order: power on 201102500 (model 201, power 1, mode 0, 25, timer 00); heat sets mode
        // 3 (201132500); up 26; down 25, then 24; cool goes back to mode 0 (201102400); power off
        // 201002400.
        assertTrue(Host.runUntil(() -> sensor.irCommands.size() == 7, 10));
        assertEquals(Arrays.asList("201102500", "201132500", "201132600", "201132500", "201132400",
                "201102400", "201002400"), sensor.irCommands);

        click(remote, R.id.iv_scheduel_switch_onoff);
        assertEquals(R.drawable.general_switch_on, image(remote, R.id.iv_scheduel_switch_onoff));
        // Switching the schedule on writes section 1 of the sensor; its command field starts with
        // model 201 and power 1.
        assertTrue(Host.runUntil(() -> sensor.schedules[1].startsWith("W 00:00 2011"), 10)); // now switched on
        assertTrue(remote.findViewById(R.id.lo_scheduel_string).performClick());
        // Tapping the schedule line must start the schedule editor.
        next(remote, ComfortScheduel_setting.class);
    }

    @Test
    public void scheduleSavedFromTheRemoteGoesToTheSensorAndSetsTheAlarms() {
        ComfortAcRemoter remote = openRemote(start(row(true), 680, 140));
        click(remote, R.id.iv_scheduel_switch_onoff);
        click(remote, R.id.lo_scheduel_string);
        ComfortScheduel_setting schedule = next(remote, ComfortScheduel_setting.class);

        click(schedule, R.id.scheduel_start_time_arrow);
        ComfortScheduelTimeSetting time = next(schedule, ComfortScheduelTimeSetting.class);
        ((TimePicker) time.findViewById(R.id.tpPicker)).setHour(7);
        ((TimePicker) time.findViewById(R.id.tpPicker)).setMinute(30);
        click(time, R.id.bpoint_back);
        back(time, schedule);
        click(schedule, R.id.scheduel_end_time_arrow);
        time = next(schedule, ComfortScheduelTimeSetting.class);
        ((TimePicker) time.findViewById(R.id.tpPicker)).setHour(9);
        ((TimePicker) time.findViewById(R.id.tpPicker)).setMinute(0);
        click(time, R.id.bpoint_back);
        back(time, schedule);
        click(schedule, R.id.frequency_setting_arrow);
        ComfortSchuduelFrequnecy days = next(schedule, ComfortSchuduelFrequnecy.class);
        click(days, R.id.lo_monday);
        click(days, R.id.lo_wednesday);
        click(days, R.id.bpoint_back);
        back(days, schedule);
        click(schedule, R.id.scheduel_ac_mode_arrow);
        ComfortScheduelACMode mode = next(schedule, ComfortScheduelACMode.class);
        click(mode, R.id.lo_ac_heat);
        click(mode, R.id.bpoint_back);
        back(mode, schedule);
        click(schedule, R.id.up_icon);
        click(schedule, R.id.up_icon);
        // Start, end, days, mode and temperature as the editor shows them; the two steps up end at
        // 27.
        assertEquals("07:30AM\n09:00AM\nMon Wed\nHeating\n27°", String.join("\n", text(schedule, R.id.scheduel_start_time_text),
                text(schedule, R.id.scheduel_end_time_text), text(schedule, R.id.frequency_setting_textView),
                text(schedule, R.id.scheduel_ac_mode_text), text(schedule, R.id.temperature)));
        click(schedule, R.id.tv_save);
        back(schedule, remote);

        // Section 2 is checked once written. The start at 07:30 sends power on, heat (mode 3) at
        // 27, and the end at 09:00 sends power off at 27.
        assertTrue(Host.runUntil(() -> sensor.schedules[2] != null && sensor.schedules[2].startsWith("W 09:00"), 10));
        assertTrue(sensor.schedules[1].startsWith("W 07:30 201132700"));
        assertTrue(sensor.schedules[2].startsWith("W 09:00 201002700"));
        // 10 sets bits 1 and 3, Monday and Wednesday, with Sunday in bit 0.
        assertEquals(10, sensor.scheduleDays[1]);
        assertEquals(10, sensor.scheduleDays[2]);
        // Section 0's alarm is at the start and section 1's at the end, each the next time the
        // clock shows it.
        assertEquals(next(7, 30), alarm(0));
        assertEquals(next(9, 0), alarm(1));
        assertEquals("07:30AM~09:00AM", text(remote, R.id.text_scheduel_time));
    }

    @Test
    public void scheduleAlarmSendsTheScheduledCommandAndComesBackTheNextDay() throws Exception {
        Room row = row(true);
        Room.Setting on = row.getZones().getZone(1, 0), off = row.getZones().getZone(1, 1);
        // The start zone runs from 5 to 65 minutes from now; the end zone mirrors it, starting
        // where the start zone ends.
        on.startTime = off.endTime = inMinutes(5);
        on.endTime = off.startTime = inMinutes(65);
        // 127 sets bits 0 to 6, every day of the week.
        on.brightness = off.brightness = 127;
        on.flag = true;
        ComfortAcRemoter remote = openRemote(start(row, 680, 140));
        assertEquals(next(on.startTime), alarm(0));
        assertEquals(next(off.startTime), alarm(1));

        // Firing section 1's PendingIntent stands in for the end of the schedule arriving.
        operation(1).send();                                                // the end of the schedule comes
        Host.run(1);
        assertTrue(sent("201002500", 10));
        // Only the power-off command is sent.
        assertEquals(Arrays.asList("201002500"), sensor.irCommands);
        // The end alarm moves on 24 h to the same time tomorrow, and the switch stays on.
        assertEquals(at(off.startTime) + 24 * 3600, alarm(1));
        assertEquals(R.drawable.general_switch_on, image(remote, R.id.iv_scheduel_switch_onoff));
    }

    @Test
    public void co2OverTheChosenLimitOpensTheAlertAndOkSilencesTheSensor() {
        Room row = row(false);
        row.setCo2Limit(1000);
        start(row, 1200, 140);
        // The buzzer is raised here so the test can see OK clear it.
        sensor.buzzer = true;
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bPointAlertAirQualityDialog.class.getName(), alert.getComponent().getClassName());
        // Exactly one alert activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        bPointAlertAirQualityDialog dialog = open(bPointAlertAirQualityDialog.class, alert);
        assertEquals("Home > Bedroom > COMFORT\nThe CO2 level has reached the alarm level of 1000 ppm. Please let in some fresh air.",
                text(dialog, R.id.message));
        click(dialog, R.id.ok);
        assertTrue(Host.runUntil(() -> !sensor.buzzer, 10));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void vocOverItsLimitOpensTheVocAlert() {
        Room row = row(false);
        row.setVocLimit(100);
        start(row, 680, 140);
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only one alert is started for this reading.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        bPointAlertAirQualityDialog dialog = open(bPointAlertAirQualityDialog.class, alert);
        assertEquals("Home > Bedroom > COMFORT\nThe VOC level has reached the alarm level of 100. Please let in some fresh air.",
                text(dialog, R.id.message));
    }

    // The rules the jobs rest on.

    @Test
    public void commandIsModelPowerModeTemperatureTimerInTheRoomsUnit() {
        Room room = row(true);
        AirConditioner ac = (AirConditioner) room.findDevice("AIR_CONDITIONER");
        // model 201, power 1, mode 0, temperature 25, timer 00.
        assertEquals("201102500", ac.format(true));
        ac.swing = "3";
        ac.temperature = "27";
        // Power 0; swing 3 appears in the mode place and 27 in the temperature place.
        assertEquals("201032700", ac.format(false));
        Room.Setting zone = room.getZones().getZone(1, 0);
        zone.flag = true;
        assertEquals("201102500", zone.formatState());                     // a zone's command: on while switched on
        // Switching the room to Fahrenheit turns the stored 27 into 80 (80.6) and the zone's 25
        // into 77.
        room.setUnit(Room.DisplayUnit.F_DEGREE);
        assertEquals("80", ac.temperature);
        assertEquals("201107700", zone.formatState());
    }

    @Test
    public void scheduleIsDueAfterItsEndAndAnExpiredOneTimeScheduleIsSwitchedOff() {
        Room room = row(true);
        Room.Setting on = room.getZones().getZone(1, 0), off = room.getZones().getZone(1, 1);
        // The schedule ran from 120 minutes ago until 2 minutes ago.
        on.startTime = off.endTime = inMinutes(-120);
        on.endTime = off.startTime = inMinutes(-2);
        on.flag = true;
        on.timestamp = System.currentTimeMillis() - 3 * 3600 * 1000;       // saved before it began
        // Saved 3 h ago, before it began, so its end has passed since saving and it is due.
        assertTrue(BPoint_utility.isScheduleDue(on.timestamp, on));
        assertFalse(BPoint_utility.isScheduleDue(System.currentTimeMillis() - 30 * 1000, on)); // saved after: ends tomorrow
        on.brightness = off.brightness = 10;                                // Mon and Wed: stays
        BPoint_utility.clearExpiredSchedule(room);
        assertTrue(on.flag);
        on.brightness = off.brightness = 128;                               // one time: switched off
        BPoint_utility.clearExpiredSchedule(room);
        assertFalse(on.flag);
    }

    @Test
    public void weekdayMaskHasSundayInBitZero() {
        Context context = RuntimeEnvironment.getApplication();
        // 10 is Mon Wed; 1 is bit 0, Sunday; 65 is bits 0 and 6, Sunday and Saturday; 62 is bits 1
        // to 5; 128 is bit 7 alone, the value the other tests use for a one-time schedule.
        assertEquals("Mon Wed", BPoint_utility.formatRepeatDays(context, 10, true));
        assertEquals("Sun", BPoint_utility.formatRepeatDays(context, 1, true));
        assertEquals("Weekends", BPoint_utility.formatRepeatDays(context, 65, true));
        assertEquals("Weekdays", BPoint_utility.formatRepeatDays(context, 62, true));
        assertEquals("Never", BPoint_utility.formatRepeatDays(context, 128, true));
    }

    @Test
    public void savedScheduleTurnsTheAirConditionerOnNowOnlyOnItsDaysOrOnceBeforeItsEnd() {
        Room row = row(true);
        Room.Setting on = row.getZones().getZone(1, 0), off = row.getZones().getZone(1, 1);
        on.startTime = off.endTime = inMinutes(-5);                        // began 5 minutes ago
        on.endTime = off.startTime = inMinutes(10);
        start(row, 680, 140);
        // Re-read from the service's room, which is the object setScheduleV2 is given.
        on = room.getZones().getZone(1, 0);
        // Calendar.SUNDAY is 1, so today's bit is 1 << (day - 1); Wednesday (4) gives 8.
        int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        on.flag = true;
        on.brightness = 127 & ~today;                                      // not today: stays off
        controller.setScheduleV2(room);
        assertEquals(next(on.startTime), alarm(0));                        // tomorrow
        assertEquals(next(on.endTime), alarm(1));                          // today
        on.brightness = today;
        controller.setScheduleV2(room);
        assertTrue(sent("201102500", 10));
        // Exactly one command: power on.
        assertEquals(1, sensor.irCommands.size());
        on.brightness = 128;                                               // one time, saved yesterday: over
        on.timestamp = System.currentTimeMillis() - 24 * 3600 * 1000;
        sensor.irCommands.clear();
        controller.setScheduleV2(room);
        // setScheduleV2 switches off a one-time schedule that ended after it was saved.
        assertFalse(on.flag);
        on.flag = true;                                                    // saved just now: on
        on.timestamp = System.currentTimeMillis();
        controller.setScheduleV2(room);
        assertTrue(sent("201102500", 10));
        assertEquals(1, sensor.irCommands.size());
    }

    /** "HHmm" of the clock in so many minutes. */
    private static String inMinutes(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        // Calendar rolls over midnight: at 23:58, inMinutes(5) gives "0003".
        return String.format("%02d%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    /** Today at "HHmm", to the second. */
    private static long at(String hhmm) {
        // Always today's date, even for a time past midnight; the alarm test adds 24 h itself.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(2)));
        at.set(Calendar.SECOND, 0);
        return at.getTimeInMillis() / 1000;
    }

    private static PendingIntent operation(int section) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Cancelled alarms are skipped, so a rescheduled section matches only its live
            // PendingIntent; null when there is none.
            if (!shadowOf(a.operation).isCanceled() && shadowOf(a.operation).getSavedIntent().getIntExtra("schedule_section", -1) == section)
                return a.operation;
        }
        return null;
    }

    private static long next(String hhmm) {
        return next(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2)));
    }

    /** The next time the clock shows hour:minute, to the second. */
    private static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // A time already past today means tomorrow: at 10:00, next(7, 30) is tomorrow at 07:30.
        if (at.getTimeInMillis() < System.currentTimeMillis()) at.add(Calendar.DATE, 1);
        return at.getTimeInMillis() / 1000;
    }

    /** When the schedule alarm of a section goes off, to the second (0: none set). */
    private static long alarm(int section) {
        long at = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (!shadowOf(a.operation).isCanceled() && intent.getIntExtra("schedule_section", -1) == section) {
                // A second live alarm for the same section fails the test.
                assertEquals(0, at);
                at = a.getTriggerAtMs() / 1000;
            }
        }
        return at;
    }
}
