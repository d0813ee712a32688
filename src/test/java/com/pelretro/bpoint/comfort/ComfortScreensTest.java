package com.pelretro.bpoint.comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.utility.ComfortHisLinechart;
import com.pelretro.bpointservice.ConnectTest;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.stubs.ComfortStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The comfort sensor's jobs, each from the main screen with the sensor stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class ComfortScreensTest {
    /**
     * Shared with the other comfort tests as the address of the registered sensor.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:02";
    ComfortStandIn sensor = new ComfortStandIn(ADDRESS, 452, 236, 680, 140);
    /**
     * start sets this to the service's Room for the row, so the waits can watch its priority, plan
     * and battery.
     */
    Room room;

    /** A sensor registered earlier (its row as ComfortChoose leaves it), connected, and the main screen. */
    BPointDeviceMain start(AirConditioner aircon) {
        // The row carries the same fields as ComfortRulesTest.registered.
        Room row = new Room();
        row.setCode(ADDRESS); row.setSerial("bPointCOMFORT"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setSpaceName("Home"); row.setLocationIndex("bedroom"); row.setLocationName("Bedroom");
        // With an air conditioner, zone (0, -1) and the three day sections of group 1 are reset to
        // their defaults; HOUR_OF_DAY / 8 in ComfortRulesTest gives those sections, 0 to 2.
        if (aircon != null) {
            row.setDevice(aircon);
            row.getZones().getZone(0, -1).resetToDefault();
            for (int i = 0; i < 3; i++) row.getZones().getZone(1, i).resetToDefault();
        }
        new ComfortDao(RuntimeEnvironment.getApplication()).insert(row);
        BPointService service = ConnectTest.startWith(sensor, ComfortStandIn.ADVERTISED);
        // The asserts watch the service's own Room for this row, not the object that was inserted.
        room = (Room) Host.binder(service).getDevice(row);
        // The session ends with the history info the sensor is asked for.
        assertTrue(Host.runUntil(() -> room.getPriority() == 3 && room.getPlan().count != 0, 30));
        return Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The first row of the main list, which is the only one because start inserts a single sensor.
     */
    static View row(BPointDeviceMain main) {
        return ((ListView) main.findViewById(R.id.deviceListView)).getChildAt(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Gives the resource id that the ImageView's drawable was created from, so icons are compared
     * by id.
     */
    static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks view on screen and starts the screen it opens, bound to the service. */
    static <T extends Activity> ActivityController<T> start(Activity screen, View view, Class<T> next) {
        // The click must start an activity for a result; otherwise getNextStartedActivityForResult
        // returns null and reading .intent throws.
        view.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the screen, and one Host.run then lets its posted work
        // go through.
        ActivityController<T> activity = Robolectric.buildActivity(next, intent).setup();
        Host.run(1);
        return activity;
    }

    static <T extends Activity> T open(Activity screen, View view, Class<T> next) {
        return start(screen, view, next).get();
    }

    static <T extends Activity> T open(Activity screen, int id, Class<T> next) {
        return open(screen, screen.findViewById(id), next);
    }

    /** The child finishes (and stops); its result reaches the screen that opened it. */
    static void back(Activity parent, ActivityController<? extends Activity> child) {
        // The controller overload also pauses and stops the child, for tests that need its onPause
        // and onStop to have run.
        child.pause().stop();
        back(parent, child.get());
    }

    static void back(Activity parent, Activity child) {
        // The child must already be finishing, so back only passes on results from screens that
        // closed themselves.
        assertTrue(child.isFinishing());
        // Passing the child's own launch intent lets Robolectric match the result to the parent's
        // pending request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.run(1);
    }

    static ComfortCurrentEnvironment openEnvironment(BPointDeviceMain main) {
        return open(main, row(main).findViewById(R.id.control_airConditioner_button), ComfortCurrentEnvironment.class);
    }

    /** The environment screen once its history sync is done. */
    ComfortCurrentEnvironment syncedEnvironment(BPointDeviceMain main) {
        ComfortCurrentEnvironment env = openEnvironment(main);
        ComfortHisLinechart chart = env.findViewById(R.id.historyChart);
        // The screen counts as synced once the chart is ready and the plan has a non-zero last
        // sync time.
        assertTrue(Host.runUntil(() -> chart.ready && room.getPlan().lastSync != 0, 30));
        return env;
    }

    @Test
    public void rowShowsTheSensorAndOpensItsScreens() {
        sensor.battery = 4;
        BPointDeviceMain main = start(null);
        View row = row(main);
        assertEquals("Home > Bedroom > COMFORT", text(row, R.id.control_plug_description));
        // 236 tenths and 452 tenths of a percent are shown with one decimal and a trailing space.
        assertEquals("23.6° ", text(row, R.id.control_temp_Text));
        assertEquals("45.2% ", text(row, R.id.control_humidity_Text));
        // CO2 680 with VOC 140 rates as good, and with no air conditioner paired the remote button
        // shows its normal icon.
        assertEquals(R.drawable.button_environment_good, icon(row, R.id.control_airConditioner_button));
        assertEquals(R.drawable.button_control_normal, icon(row, R.id.control_remote_button));

        open(main, row.findViewById(R.id.control_plug_icon), ComfortChoose.class);
        // With no air conditioner paired, start(null), the remote button opens ComfortACNoParied.
        open(main, row.findViewById(R.id.control_remote_button), ComfortACNoParied.class);
        row.findViewById(R.id.control_airConditioner_button).performClick();
        // The activity is built from the started intent here so the test keeps the controller for
        // pause and resume.
        ActivityController<ComfortCurrentEnvironment> env = Robolectric.buildActivity(ComfortCurrentEnvironment.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        Host.run(1);
        // The environment screen asks the sensor for its status each minute and on each return to
        // it: the battery is at 4 %, low, and the row shows its icon.
        env.pause().resume();
        assertTrue(Host.runUntil(() -> room.getBatteryStatus() == 4, 10));
        env.get().findViewById(R.id.bpoint_back).performClick();
        back(main, env.get());
        // Back on the main screen, the low battery makes the row's battery icon visible, and
        // clicking it opens a dialog that names the level.
        View battery = row(main).findViewById(R.id.battery_status);
        assertEquals(View.VISIBLE, battery.getVisibility());
        battery.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("4%"));
    }

    @Test
    public void screensLeftBeforeTheServiceConnectsTakeUpdatesAndCloseCleanly() {
        // The service never connects here: each screen takes a sensor update and is left.
        Application app = RuntimeEnvironment.getApplication();
        // An unbindable service means the screens' binding never connects, so each screen takes
        // the broadcast with no service behind it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BPointService.class));
        for (Class<? extends Activity> screen : Arrays.asList(ComfortCurrentEnvironment.class, ComfortAirConditionerSelect.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // The update broadcast arrives while the screen is resumed, and the later pause, stop
            // and destroy must not throw.
            app.sendBroadcast(new Intent("com.bpoint.ACTION_DEVICE_UPDATE"));
            Host.run(1);
            controller.pause().stop().destroy();
        }
    }

    /** The texts the view draws, in order. */
    static List<String> drawn(View view) {
        // The bitmap takes the view's laid-out size, so the view must already be measured;
        // createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        // ShadowCanvas records each drawText call, and the texts come back in the order they were
        // drawn.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * A horizontal swipe at y = 100 from x = 10 to 10 + dx, with 100 ms between the down, move and
     * up events.
     */
    static void drag(View view, int dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10 + dx, 100, 0));
    }

    @Test
    public void environmentShowsLiveReadingsAndDrawsTheDayOfHistory() {
        BPointDeviceMain main = start(null);
        ComfortCurrentEnvironment env = openEnvironment(main);
        assertEquals("23.6", text(env, R.id.textview_temp_value));
        assertEquals("\u00B0C", text(env, R.id.textview_temp_unit));
        assertEquals("45.2", text(env, R.id.textview_humidity_value));
        // The sensor's 24 hourly records (3 pages of 8) fill the plan; each tab draws its range and,
        // in the bubble, the newest hour: {tab, max, min, newest}.
        ComfortHisLinechart chart = env.findViewById(R.id.historyChart);
        assertTrue(Host.runUntil(() -> chart.ready && room.getPlan().lastSync != 0, 30));
        assertEquals(24, room.getPlan().entries.size());
        // The test reads the max at n - 4, the min at n - 3 and the bubble's newest value at n - 1
        // of the drawn texts.
        int[][] tabs = {{R.id.layout_tempture, 25, 20, 25}, {R.id.layout_humity, 45, 40, 45},
                {R.id.layout_co2, 710, 480, 710}, {R.id.layout_voc, 146, 100, 146}};
        for (int[] tab : tabs) {
            env.findViewById(tab[0]).performClick();
            List<String> texts = drawn(chart);
            int n = texts.size();
            assertEquals("" + tab[1], texts.get(n - 4));
            assertEquals("" + tab[2], texts.get(n - 3));
            assertEquals("" + tab[3], texts.get(n - 1));
        }
        // Dragged right by five hours, the bubble shows the CO2 of five hours earlier.
        env.findViewById(R.id.layout_co2).performClick();
        // Each hour takes width / 24 pixels, so on a 480-pixel chart the drag would be 5 × 20 =
        // 100 pixels.
        drag(chart, 5 * (chart.getWidth() / 24));
        List<String> texts = drawn(chart);
        assertEquals("660", texts.get(texts.size() - 1));

        // The sensor measures again and reports it: the readings follow.
        sensor.temperature = 251;
        sensor.co2 = 9000;
        sensor.report();
        // The wait is on the CO2 text alone; the temperature is checked right after, since the
        // same report carries it.
        assertTrue(Host.runUntil(() -> text(env, R.id.textview_co2_value).equals("9000"), 5));
        assertEquals("25.1", text(env, R.id.textview_temp_value));
        assertEquals(env.getResources().getColor(R.color.aq_danger_color), ((TextView) env.findViewById(R.id.textview_co2_value)).getCurrentTextColor());
    }

    @Test
    public void lostSensorTakesTheScreenBackToTheMainScreen() {
        BPointDeviceMain main = start(null);
        ComfortCurrentEnvironment env = openEnvironment(main);
        sensor.dropLink();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(1);
        Intent next = shadowOf(env).getNextStartedActivity();
        assertEquals(BPointDeviceMain.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK together with the environment screen finishing means the main
        // screen starts a fresh task rather than stacking on top.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(env.isFinishing());
    }

    @Test
    public void settingsKeepTheUnitAndSendTheAlarmChoicesToTheSensor() {
        sensor.battery = 7;
        BPointDeviceMain main = start(null);
        ActivityController<ComfortCurrentEnvironment> envScreen = start(main, row(main).findViewById(R.id.control_airConditioner_button), ComfortCurrentEnvironment.class);
        ComfortCurrentEnvironment env = envScreen.get();
        ComfortHisLinechart chart = env.findViewById(R.id.historyChart);
        assertTrue(Host.runUntil(() -> chart.ready && room.getPlan().lastSync != 0, 30));
        // Pausing and resuming makes the screen ask for status again, so the battery level of 7
        // reaches the room before the settings screen reads it.
        envScreen.pause().resume();
        assertTrue(Host.runUntil(() -> room.getBatteryStatus() == 7, 10));
        ActivityController<ComfortSettings> settingsScreen = start(env, env.findViewById(R.id.settings), ComfortSettings.class);
        ComfortSettings settings = settingsScreen.get();
        assertEquals("Battery: 7 %", text(settings, R.id.battery_status));

        // Tapping °F switches its icon to the active drawable at once.
        settings.findViewById(R.id.temperature_f).performClick();
        assertEquals(R.drawable.temperature_f_active, icon(settings.getWindow().getDecorView(), R.id.temperature_f));
        // The air alarm switch reaches the sensor without the settings screen being left.
        settings.findViewById(R.id.air_alarm_waring_switch).performClick();
        assertTrue(Host.runUntil(() -> sensor.aqAlarmOff, 5));

        // A level picked is sent on leaving, by the system back key as by the back button.
        Comfort_settings_sensivity sensitivity = open(settings, R.id.air_conditioner_setting_arrow, Comfort_settings_sensivity.class);
        // High sends CO2 4000 and VOC 500; medium, further down, sends 6000 and 600.
        sensitivity.findViewById(R.id.lo_air_alarm_high).performClick();
        sensitivity.onBackPressed();
        assertTrue(Host.runUntil(() -> sensor.co2Setpoint == 4000 && sensor.vocSetpoint == 500, 5));
        // back still asserts that the screen is finishing after onBackPressed.
        back(settings, sensitivity);
        sensitivity = open(settings, R.id.air_conditioner_setting_arrow, Comfort_settings_sensivity.class);
        sensitivity.findViewById(R.id.lo_air_alarm_medium).performClick();
        sensitivity.findViewById(R.id.bpoint_back).performClick();
        assertTrue(Host.runUntil(() -> sensor.co2Setpoint == 6000 && sensor.vocSetpoint == 600, 5));
        back(settings, sensitivity);
        assertEquals("Medium", text(settings, R.id.air_alaram_textView));

        ComfortCO2Settings co2 = open(settings, R.id.air_alarm_co2, ComfortCO2Settings.class);
        // Each single-limit screen sends the other limit unchanged: VOC stays 600 after CO2 is set
        // to 1000, and CO2 stays 1000 after VOC is set to 100.
        co2.findViewById(R.id.alarm_1000).performClick();
        assertTrue(Host.runUntil(() -> sensor.co2Setpoint == 1000 && sensor.vocSetpoint == 600, 5));
        ComfortVOCSettings voc = open(settings, R.id.air_alarm_voc, ComfortVOCSettings.class);
        // The VOC screen shows the current reading of 140 after a leading space.
        assertEquals(" 140", text(voc, R.id.current_environment_voc));
        voc.findViewById(R.id.alarm_100).performClick();
        assertTrue(Host.runUntil(() -> sensor.co2Setpoint == 1000 && sensor.vocSetpoint == 100, 5));

        // Leaving the settings stores them in the sensor's row; the environment screen shows °F.
        settings.findViewById(R.id.bpoint_back).performClick();
        back(env, settingsScreen);
        Room stored = new ComfortDao(RuntimeEnvironment.getApplication()).getAll().get(0);
        assertEquals(Room.DisplayUnit.F_DEGREE, stored.getUnit());
        assertEquals(1000, stored.getCo2Limit());
        assertEquals(100, stored.getVocLimit());
        // 23.6 °C is 74.48 °F, shown as 74.5.
        assertEquals("74.5", text(env, R.id.textview_temp_value));
        assertEquals("\u00B0F", text(env, R.id.textview_temp_unit));
        env.findViewById(R.id.bpoint_back).performClick();
        back(main, envScreen);
        assertEquals("74.5° ", text(row(main), R.id.control_temp_Text));
    }

    @Test
    public void temperatureZonesAreDrawnAndEditedAndReachTheSensor() {
        AirConditioner aircon = new AirConditioner(Room.DisplayUnit.C_DEGREE);
        // extra and status are set on the air conditioner before start stores it with the row.
        aircon.extra = "Daikin";
        aircon.status = "A1";
        BPointDeviceMain main = start(aircon);
        ComfortCurrentEnvironment env = syncedEnvironment(main);
        ComfortSettings settings = open(env, R.id.settings, ComfortSettings.class);
        ComfortTemperatureSettings zones = open(settings, R.id.air_conditioner_temperature_settings, ComfortTemperatureSettings.class);

        // The daytime zone (08:00-16:00) is switched on: the ring gets its arc and the sensor its timer.
        zones.findViewById(R.id.switch_2).performClick();
        assertTrue(Host.runUntil(() -> "T 08:00 A1102500".equals(sensor.schedules[2]), 5));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        zones.findViewById(R.id.donut_chart).draw(canvas);
        // Arc 1 belongs to the zone just switched on: eight of 24 hours is a third of the ring,
        // 360 / 3 = 120 degrees.
        ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(1);
        assertEquals(30f, arc.startAngle, 0.01f);
        assertEquals(120f, arc.sweepAngle, 0.01f);

        // Its temperature is raised to 26 and set to heating, from 09:00.
        ActivityController<ComfortAdjustTemperature> adjustScreen = start(zones, zones.findViewById(R.id.timer_2), ComfortAdjustTemperature.class);
        ComfortAdjustTemperature adjust = adjustScreen.get();
        canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        adjust.findViewById(R.id.color_point).draw(canvas);
        // Before any change, the colour point's first circle is drawn in exactly this colour.
        assertEquals(0xFFFF3300, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
        // One up step raises the default 25 to the 26 the sensor string then carries.
        adjust.findViewById(R.id.up_icon).performClick();
        adjust.findViewById(R.id.air_mode_heating).performClick();
        ((android.widget.TimePicker) adjust.findViewById(R.id.tpPicker)).setCurrentHour(9);
        adjust.findViewById(R.id.bpoint_done).performClick();
        back(zones, adjustScreen);
        assertTrue(Host.runUntil(() -> "T 09:00 A1132600".equals(sensor.schedules[2]), 5));
        assertEquals("0900", room.getZones().getZone(1, 0).endTime);
    }
}
