package com.pelretro.bpoint.smartplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointCamera;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpointservice.ConnectTest;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.stubs.CameraStandIn;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * The smart plug's jobs, each from the program's start (the plug stand-in present and registered,
 * the service connected to it, the launcher screen shown) through the screens to the plug, the
 * database and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugJobsTest {
    static final String CODE = "AA:BB:CC:DD:EE:01";
    /**
     * Stays null unless a test builds it before start(), as the single-alarm tests do to set its
     * title; start() builds a switched-on one only when it is still null.
     */
    PlugStandIn plug;
    BPointService service;
    /**
     * The service's own profile for the row, as getDevice returns it; start() waits on its
     * priority and power state before the screen opens.
     */
    DeviceProfile profile;
    BPointDeviceMain main;

    /** The plug as an earlier registration leaves it: home > living room > table lamp. */
    static DeviceProfile registered() {
        DeviceProfile row = new DeviceProfile();
        // The three indices are what the row text turns into: home, living_room, table_lamp become
        // "Home > Living Room > Table Lamp".
        row.setCode(CODE); row.setSerial("bPoint_Plug"); row.setDescription("2026-01-01 00:00:00");
        row.setSpaceIndex("home"); row.setLocationIndex("living_room"); row.setEquipmentIndex("table_lamp");
        return row;
    }

    /** The program starts with the registered plug (switched on) present and shows the launcher screen. */
    void start(DeviceProfile row) {
        // The row goes into the database before the service is started.
        PlugDao dao = new PlugDao(RuntimeEnvironment.getApplication());
        dao.insertPlug(row);
        dao.close();
        if (plug == null) plug = new PlugStandIn(CODE, true);
        service = ConnectTest.startWith(plug, PlugStandIn.ADVERTISED);
        profile = (DeviceProfile) Host.binder(service).getDevice(row);
        // Fails unless, within the wait of 30 given to Host.runUntil, the profile reaches priority
        // 3 with power on; the launcher screen opens only after that.
        assertTrue(Host.runUntil(() -> profile.getPriority() == 3 && profile.isPowerOn(), 30));
        main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Only one plug is registered, so the list's first child is its row; it can be null while the
     * list has no child yet, which rowShows checks.
     */
    View row() {
        return ((ListView) main.findViewById(R.id.deviceListView)).getChildAt(0);
    }

    /** The drawable an ImageView of the current row shows, by resource name. */
    String rowIcon(int id) {
        ImageView view = (ImageView) row().findViewById(id);
        // Robolectric's drawable shadow keeps the resource id the drawable was loaded from, which
        // is turned back into an entry name such as button_power_on.
        return main.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks row() for null first, so it can be polled inside Host.runUntil before the list has a
     * row.
     */
    boolean rowShows(int id, String icon) {
        return row() != null && icon.equals(rowIcon(id));
    }

    /**
     * Taps the positive button of the latest alert dialog, the confirmation the proximity and
     * alarm buttons raise.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The screen the activity started for a result, built from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen, int requestCode) {
        // Checks that the next activity started for a result names the expected screen and request
        // code, then builds that screen from the same intent through create, start and resume with
        // setup().
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        Host.run(1);
        return activity;
    }

    /** The finished child's result goes back to its parent. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // receiveResult finds the request by the intent the parent started, which is the child's
        // own intent because next() built the child from it; the child must already be finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.run(1);
    }

    /** The photo of the blue picture: blue (1565c0, give or take the camera's colour steps) in its middle. */
    static boolean blue(Bitmap photo) {
        // Samples pixel (150, 150), the centre of a 300 by 300 photo, and requires red, green and
        // blue each within 3 of 0x15, 0x65 and 0xc0.
        int c = photo.getPixel(150, 150);
        return Math.abs((c >> 16 & 0xff) - 0x15) < 4 && Math.abs((c >> 8 & 0xff) - 0x65) < 4 && Math.abs((c & 0xff) - 0xc0) < 4;
    }

    /** Taps the photo icon of a space or location screen, cancels the camera and taps done. */
    static Activity photoCancelled(Activity screen, int photo, int done) {
        screen.findViewById(photo).performClick();
        // The camera opened by the photo tap gets RESULT_CANCELED with no data, as when the user
        // backs out of it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(done).performClick();
        return screen;
    }

    static DeviceProfile stored() {
        PlugDao dao = new PlugDao(RuntimeEnvironment.getApplication());
        // Reads the first stored plug; each test registers a single one.
        DeviceProfile stored = dao.getAllPlugs().get(0);
        dao.close();
        return stored;
    }

    @Test
    public void powerButtonSwitchesThePlugAndTheRowShowsItsAnswer() {
        start(registered());
        assertEquals("Home > Living Room > Table Lamp", ((TextView) row().findViewById(R.id.control_plug_description)).getText().toString());
        assertEquals("button_power_on", rowIcon(R.id.control_power_button));

        row().findViewById(R.id.control_power_button).performClick();
        assertTrue(Host.runUntil(() -> !plug.power, 10));
        assertTrue(Host.runUntil(() -> rowShows(R.id.control_power_button, "button_power_off"), 10));
    }

    @Test
    public void proximityButtonAsksBeforeClearingTheAlarmsThenSwitchesProximityOn() {
        DeviceProfile row = registered();
        DeviceProfile.Slot slot = row.getSlot(1);
        // Slot index 1 runs 07:00 to 08:00 with days 0x7F, one bit for each day from Sunday to
        // Saturday.
        slot.enabled = true; slot.startHour = 7; slot.startMinute = 0; slot.endHour = 8; slot.endMinute = 0; slot.snoozeMinutes = 0x7F;
        start(row);
        assertArrayEquals(new int[] {420, 480, 0x7F}, plug.schedule[1]);
        assertEquals("button_clock_on", rowIcon(R.id.control_alarm_button));

        // With an alarm set, proximity asks first; once confirmed, the plug's slot 1 is zeroed and
        // the clock icon loses its _on form.
        row().findViewById(R.id.control_proximity_button).performClick();
        confirm();
        assertTrue(Host.runUntil(() -> plug.proximity, 10));
        assertArrayEquals(new int[] {0, 0, 0}, plug.schedule[1]);
        assertTrue(Host.runUntil(() -> rowShows(R.id.control_proximity_button, "button_proximity_active"), 10));
        assertEquals("button_clock", rowIcon(R.id.control_alarm_button));
    }

    @Test
    public void alarmButtonWithProximityOnAsksThenSwitchesProximityOffAndOpensTheAlarms() {
        start(registered());
        // No alarm is set here, so this tap switches proximity on without a dialog.
        row().findViewById(R.id.control_proximity_button).performClick();
        assertTrue(Host.runUntil(() -> plug.proximity, 10));
        assertTrue(Host.runUntil(() -> rowShows(R.id.control_proximity_button, "button_proximity_active"), 10));

        // With proximity on, the alarm button asks before switching it off, then opens the alarm
        // list with request code 0 and the plug's description.
        row().findViewById(R.id.control_alarm_button).performClick();
        confirm();
        assertTrue(Host.runUntil(() -> !plug.proximity, 10));
        PlugMultiAlarmSetting alarms = next(main, PlugMultiAlarmSetting.class, 0);
        assertTrue(Host.screenText(alarms).contains("Home > Living Room > Table Lamp"));
    }

    @Test
    public void plugIconOpensTheConfigWherePresetsAndAPhotoAreChosenAndStored() {
        CameraStandIn.install();
        start(registered());
        row().findViewById(R.id.control_plug_icon).performClick();
        // The config screen opens with request code 3; its space, location and device pickers use
        // 0, 1 and 2.
        PlugDeviceConfig config = next(main, PlugDeviceConfig.class, 3);

        config.findViewById(R.id.config_space_icon).performClick();
        PlugConfigSpace space = next(config, PlugConfigSpace.class, 0);
        space.findViewById(R.id.config_space_icon_office).performClick();
        space.findViewById(R.id.config_space_done).performClick();
        back(config, space);

        config.findViewById(R.id.config_location_icon).performClick();
        PlugConfigLocation location = next(config, PlugConfigLocation.class, 1);
        location.findViewById(R.id.config_location_icon_kitchen).performClick();
        location.findViewById(R.id.config_location_done).performClick();
        back(config, location);

        config.findViewById(R.id.config_device_icon).performClick();
        PlugConfigDevice device = next(config, PlugConfigDevice.class, 2);
        // The others preset opens the camera (request 0 from the device screen) for a custom
        // photo.
        device.findViewById(R.id.config_device_icon_others).performClick();
        BPointCamera camera = next(device, BPointCamera.class, 0);
        // The preview is fed 0x1565c0, the colour blue() later looks for in the taken photo.
        CameraStandIn.look((SurfaceView) camera.findViewById(R.id.preview_surface), 0x1565c0);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        camera.findViewById(R.id.btnUsePhoto).performClick();
        back(device, camera);
        ((EditText) device.findViewById(R.id.edittext)).setText("Desk fan");
        device.findViewById(R.id.config_name_done_text).performClick();
        back(config, device);
        assertEquals("Desk fan", ((TextView) config.findViewById(R.id.config_device_text)).getText().toString());

        // Add to list finishes the config screen; once its result reaches main, both the stored
        // row and the list row must carry office, kitchen, others, the typed name and the blue
        // photo.
        config.findViewById(R.id.config_addtolist_text).performClick();
        back(main, config);
        DeviceProfile stored = stored();
        assertEquals("office", stored.getSpaceIndex());
        assertEquals("kitchen", stored.getLocationIndex());
        assertEquals("others", stored.getEquipmentIndex());
        assertEquals("Desk fan", stored.getEquipmentName());
        assertTrue(blue(stored.getImage(DeviceProfile.ImageKind.EQUIPMENT)));
        // A custom name replaces the title-cased index in the row text.
        assertEquals("Office > Kitchen > Desk fan", ((TextView) row().findViewById(R.id.control_plug_description)).getText().toString());
        assertTrue(blue(((BitmapDrawable) ((ImageView) row().findViewById(R.id.control_plug_icon)).getDrawable()).getBitmap()));
    }

    @Test
    public void aCustomSpaceAndLocationKeepTheirPhotoAndNameOnReopenAndACancelledCamera() {
        DeviceProfile row = registered();
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Opaque 0x1565c0, so blue() matches the stored images.
        photo.eraseColor(0xff1565c0);
        // A space index of others with a name and photo is a custom space; the location below is
        // set up the same way.
        row.setSpaceIndex("others"); row.setSpaceName("Cabin"); row.setImage(DeviceProfile.ImageKind.SPACE, photo);
        row.setLocationIndex("others"); row.setLocationName("Porch"); row.setImage(DeviceProfile.ImageKind.LOCATION, photo);
        start(row);
        row().findViewById(R.id.control_plug_icon).performClick();
        PlugDeviceConfig config = next(main, PlugDeviceConfig.class, 3);

        config.findViewById(R.id.config_space_icon).performClick();
        // Tapping others opens the camera; cancelling it and pressing done must keep the earlier
        // name and photo.
        back(config, photoCancelled(next(config, PlugConfigSpace.class, 0), R.id.config_space_icon_others, R.id.config_space_done));
        config.findViewById(R.id.config_location_icon).performClick();
        back(config, photoCancelled(next(config, PlugConfigLocation.class, 1), R.id.config_location_others, R.id.config_location_done));

        config.findViewById(R.id.config_addtolist_text).performClick();
        back(main, config);
        DeviceProfile stored = stored();
        assertEquals("Cabin", stored.getSpaceName());
        assertEquals("Porch", stored.getLocationName());
        assertTrue(blue(stored.getImage(DeviceProfile.ImageKind.SPACE)));
        assertTrue(blue(stored.getImage(DeviceProfile.ImageKind.LOCATION)));
    }

    @Test
    public void aCancelledCameraWithNoEarlierLocationLeavesNoneChosen() {
        // Empty extras mean no location was chosen before.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlugConfigLocation.class)
                .putExtra("location_resource_index", "").putExtra("location_resource_name", "");
        PlugConfigLocation location = Robolectric.buildActivity(PlugConfigLocation.class, intent).setup().get();
        photoCancelled(location, R.id.config_location_others, R.id.config_location_done);
        // With nothing earlier to keep, the cancelled camera leaves the choice view hidden and the
        // returned name empty.
        assertFalse(location.findViewById(R.id.config_location_choice).isShown());
        assertEquals("", shadowOf(location).getResultIntent().getStringExtra("location_resource_name"));
    }

    @Test
    public void devicePresetsShowTheirImagesWhenNothingIsChosenYet() {
        DeviceProfile row = registered();
        // An empty equipment index means no preset is selected.
        row.setEquipmentIndex("");
        start(row);
        row().findViewById(R.id.control_plug_icon).performClick();
        PlugDeviceConfig config = next(main, PlugDeviceConfig.class, 3);
        config.findViewById(R.id.config_device_icon).performClick();
        PlugConfigDevice device = next(config, PlugConfigDevice.class, 2);

        ViewGroup presets = (ViewGroup) device.findViewById(R.id.config_device_icon_fan).getParent();
        // The fan preset's parent holds all 14 presets; each must show its normal image, named
        // icon03_ plus the view's tag plus _normal.
        assertEquals(14, presets.getChildCount());
        for (int i = 0; i < presets.getChildCount(); i++) {
            ImageView preset = (ImageView) presets.getChildAt(i);
            assertEquals("icon03_" + preset.getTag() + "_normal",
                    device.getResources().getResourceEntryName(shadowOf(preset.getDrawable()).getCreatedFromResId()));
        }
    }

    @Test
    public void alarmsAreEditedAndDoneWritesTheChangedSlotsToThePlugAndTheDatabase() {
        start(registered());
        row().findViewById(R.id.control_alarm_button).performClick();
        PlugMultiAlarmSetting alarms = next(main, PlugMultiAlarmSetting.class, 0);
        // Views numbered 3 belong to slot index 2: the switch turns it on and the text opens its
        // time screen with request code 1.
        alarms.findViewById(R.id.alarm_switch_3).performClick();
        alarms.findViewById(R.id.alarm_text_3).performClick();

        PlugAlarmTimeSetting time = next(alarms, PlugAlarmTimeSetting.class, 1);
        ((TimePicker) time.findViewById(R.id.alarm_timePickerFrom)).setHour(6);
        ((TimePicker) time.findViewById(R.id.alarm_timePickerFrom)).setMinute(30);
        ((TimePicker) time.findViewById(R.id.alarm_timePickerTo)).setHour(7);
        ((TimePicker) time.findViewById(R.id.alarm_timePickerTo)).setMinute(45);
        // The days screen also opens with request code 1; tapping Sunday and Saturday and going
        // back leaves 0x3E, bits 1 to 5 (Monday to Friday), which the list shows as Weekdays.
        time.findViewById(R.id.frequency_setting_arrow).performClick();
        PlugAlarmFrequency days = next(time, PlugAlarmFrequency.class, 1);
        days.findViewById(R.id.lo_sunday).performClick();
        days.findViewById(R.id.lo_saturday).performClick();
        days.findViewById(R.id.bpoint_back).performClick();
        back(time, days);
        assertEquals(View.VISIBLE, time.findViewById(R.id.tv_save).getVisibility());
        time.findViewById(R.id.tv_save).performClick();
        back(alarms, time);
        assertEquals("06:30 - 07:45", ((TextView) alarms.findViewById(R.id.alarm_text_3)).getText().toString());
        assertEquals("Weekdays", ((TextView) alarms.findViewById(R.id.freq_text_3)).getText().toString());

        alarms.findViewById(R.id.bpoint_alarm_done).performClick();
        assertTrue(Host.runUntil(() -> plug.schedule[2][0] == 390, 10));
        assertArrayEquals(new int[] {390, 465, 0x3E}, plug.schedule[2]);
        back(main, alarms);
        DeviceProfile.Slot slot = stored().getSlot(2);
        assertTrue(slot.enabled);
        assertEquals(6, slot.startHour); assertEquals(30, slot.startMinute);
        assertEquals(7, slot.endHour); assertEquals(45, slot.endMinute);
        assertEquals(0x3E, slot.snoozeMinutes);
        assertEquals("button_clock_on", rowIcon(R.id.control_alarm_button));
    }

    @Test
    public void singleAlarmPlugSetsItsOneAlarmOnItsOwnScreen() {
        // Built before start() with a title marking a single-alarm plug; start() keeps it because
        // plug is no longer null.
        plug = new PlugStandIn(CODE, true);
        plug.setTitle("com.bpoint.ALARM_SINGLE");
        DeviceProfile row = registered();
        row.setEnabled(true);
        start(row);
        // No alarm is running yet, so the row's alarm text is hidden.
        assertEquals(View.INVISIBLE, row().findViewById(R.id.control_alarm_text).getVisibility());

        row().findViewById(R.id.control_alarm_button).performClick();
        PlugAlarmSetting alarm = next(main, PlugAlarmSetting.class, 0);
        alarm.findViewById(R.id.alarm_switch).performClick();
        // The end is 90 minutes ahead; normalize carries the minute overflow into the hour and,
        // past midnight, the day.
        Time end = new Time();
        end.setToNow();
        end.minute += 90;
        end.normalize(true);
        ((TimePicker) alarm.findViewById(R.id.alarm_timePicker)).setHour(end.hour);
        ((TimePicker) alarm.findViewById(R.id.alarm_timePicker)).setMinute(end.minute);
        alarm.findViewById(R.id.bpoint_done_icon).performClick();
        assertTrue(Host.runUntil(() -> plug.parameter == 90, 10));
        DeviceProfile.Slot slot = stored().getSlot(0);
        assertTrue(slot.enabled);
        assertEquals(end.hour, slot.endHour);
        assertEquals(end.minute, slot.endMinute);
        back(main, alarm);
        // The row then shows the end as HH:MM OFF, for example 07:05 OFF.
        String text = String.format("%02d:%02d OFF", end.hour, end.minute);
        assertEquals(text, ((TextView) row().findViewById(R.id.control_alarm_text)).getText().toString());
    }

    @Test
    public void alarmFinishedOnThePlugReachesTheRow() {
        plug = new PlugStandIn(CODE, true);
        plug.setTitle("com.bpoint.ALARM_SINGLE");
        DeviceProfile row = registered();
        row.setEnabled(true);
        // Slot 0 is enabled, ends two hours from now and was set just now, so the row shows a
        // running alarm.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 2);
        DeviceProfile.Slot slot = row.getSlot(0);
        slot.enabled = true; slot.startHour = 0; slot.startMinute = 0; slot.snoozeMinutes = 0;
        slot.endHour = end.get(Calendar.HOUR_OF_DAY); slot.endMinute = end.get(Calendar.MINUTE);
        slot.lastTriggered = System.currentTimeMillis();
        start(row);
        assertEquals(View.VISIBLE, row().findViewById(R.id.control_alarm_text).getVisibility());

        // The alarm ending on the plug must reach the row: the alarm text hides and the alarm
        // button stays visible.
        plug.finishAlarm();
        assertTrue(Host.runUntil(() -> row().findViewById(R.id.control_alarm_text).getVisibility() == View.INVISIBLE, 10));
        assertEquals(View.VISIBLE, row().findViewById(R.id.control_alarm_button).getVisibility());
    }

    @Test
    public void powerSwitchedOnThePlugItselfReachesTheRow() {
        start(registered());
        // A press on the plug itself, not on the screen, must reach the row as the off icon.
        plug.pressButton();
        assertTrue(Host.runUntil(() -> rowShows(R.id.control_power_button, "button_power_off"), 10));
    }
}
