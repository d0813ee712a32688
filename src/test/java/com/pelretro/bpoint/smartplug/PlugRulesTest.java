package com.pelretro.bpoint.smartplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.ConnectTest;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.PlugServiceController;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** The rules the plug's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One colour over 4 by 4 pixels, so pixel (1, 1) gives that colour back.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void plugDaoKeepsEachImageInItsColumnClearsARemovedOneAndKeepsSlotOne() {
        PlugDao dao = new PlugDao(context);
        DeviceProfile plug = PlugJobsTest.registered();
        // Space and location get images and equipment none; each must come back under its own
        // kind, with equipment null.
        plug.setImage(DeviceProfile.ImageKind.SPACE, solid(0xff2e7d32));
        plug.setImage(DeviceProfile.ImageKind.LOCATION, solid(0xff1565c0));
        DeviceProfile.Slot slot = plug.getSlot(0);
        // Slot 0 spans midnight, 22:30 to 06:15, with no days, and its lastTriggered must come
        // back exactly.
        slot.enabled = true; slot.startHour = 22; slot.startMinute = 30; slot.endHour = 6; slot.endMinute = 15;
        slot.snoozeMinutes = 0; slot.lastTriggered = 1234567L;
        dao.insertPlug(plug);
        DeviceProfile back = dao.getAllPlugs().get(0);
        assertEquals(0xff2e7d32, back.getImage(DeviceProfile.ImageKind.SPACE).getPixel(1, 1));
        assertEquals(0xff1565c0, back.getImage(DeviceProfile.ImageKind.LOCATION).getPixel(1, 1));
        assertNull(back.getImage(DeviceProfile.ImageKind.EQUIPMENT));
        DeviceProfile.Slot read = back.getSlot(0);
        assertTrue(read.enabled);
        assertArrayEquals(new int[] {22, 30, 6, 15, 0}, new int[] {read.startHour, read.startMinute, read.endHour, read.endMinute, read.snoozeMinutes});
        assertEquals(1234567L, read.lastTriggered);
        // Slot 1 was not set and reads back disabled.
        assertFalse(back.getSlot(1).enabled);

        // Setting an image to null and updating must clear that stored image while the new
        // equipment image is written.
        plug.setImage(DeviceProfile.ImageKind.SPACE, null);
        plug.setImage(DeviceProfile.ImageKind.EQUIPMENT, solid(0xff9e9e9e));
        dao.updatePlug(plug);
        back = dao.getAllPlugs().get(0);
        assertNull(back.getImage(DeviceProfile.ImageKind.SPACE));
        assertEquals(0xff9e9e9e, back.getImage(DeviceProfile.ImageKind.EQUIPMENT).getPixel(1, 1));
        dao.close();
    }

    @Test
    public void aSlotSwitchedOffIsSentAsZerosAndKeepsItsTimes() {
        DeviceProfile row = PlugJobsTest.registered();
        DeviceProfile.Slot slot = row.getSlot(0);
        // 07:00 to 08:00 on every day reaches the plug as {420, 480, 0x7F}.
        slot.enabled = true; slot.startHour = 7; slot.startMinute = 0; slot.endHour = 8; slot.endMinute = 0; slot.snoozeMinutes = 0x7F;
        PlugDao dao = new PlugDao(context);
        dao.insertPlug(row);
        dao.close();
        PlugStandIn plug = new PlugStandIn(row.getCode(), true);
        BPointService service = ConnectTest.startWith(plug, PlugStandIn.ADVERTISED);
        DeviceProfile profile = (DeviceProfile) Host.binder(service).getDevice(row);
        assertTrue(Host.runUntil(() -> profile.getPriority() == 3 && profile.isPowerOn(), 30));
        assertArrayEquals(new int[] {420, 480, 0x7F}, plug.schedule[0]);

        // The alarm list is opened directly with the service's profile in the DEVICE_BASE extra,
        // not through the main screen.
        Intent intent = new Intent(context, PlugMultiAlarmSetting.class).putExtra("com.bpoint.BPointUI.DEVICE_BASE", profile);
        PlugMultiAlarmSetting alarms = Host.launch(PlugMultiAlarmSetting.class, intent);
        // Switching the view numbered 1 (slot index 0) off and pressing done sends zeros, while
        // the profile keeps 7 and 8 as hours and only clears enabled.
        alarms.findViewById(R.id.alarm_switch_1).performClick();
        alarms.findViewById(R.id.bpoint_alarm_done).performClick();
        assertTrue(Host.runUntil(() -> plug.schedule[0][0] == 0, 10));
        assertArrayEquals(new int[] {0, 0, 0}, plug.schedule[0]);
        assertFalse(profile.getSlot(0).enabled);
        assertEquals(7, profile.getSlot(0).startHour);
        assertEquals(8, profile.getSlot(0).endHour);
    }

    @Test
    public void repeatDaysAreBitsSundayToSaturdayAndNoOthers() {
        // 0x81 sets bit 0 (Sunday) and bit 7, which lies past Saturday.
        Intent intent = new Intent(context, PlugAlarmFrequency.class).putExtra("Frequency", 0x81);
        PlugAlarmFrequency days = Robolectric.buildActivity(PlugAlarmFrequency.class, intent).setup().get();
        assertTrue(((CheckBox) days.findViewById(R.id.checkBox_sunday)).isChecked());
        assertFalse(((CheckBox) days.findViewById(R.id.checkBox_monday)).isChecked());
        assertFalse(((CheckBox) days.findViewById(R.id.checkBox_saturday)).isChecked());
        // Adding Wednesday (bit 3, 8) and Saturday (bit 6, 64) to Sunday (1) gives 73 = 0x49; bit
        // 7 is dropped.
        days.findViewById(R.id.lo_wednesday).performClick();
        days.findViewById(R.id.lo_saturday).performClick();
        days.findViewById(R.id.bpoint_back).performClick();
        assertEquals(0x49, shadowOf(days).getResultIntent().getIntExtra("Frequency", -1));
    }

    /** A slot due: the end time, on the day it was set or the day after if set past it, has passed. */
    @Test
    public void aOneTimeSlotIsDueOnceItsEndHasPassed() {
        BPointService service = Host.startService();
        // isScheduleSlotDue is reached through the binder that getDeviceData returns for a plug
        // row.
        PlugServiceController.DeviceBinder binder = (PlugServiceController.DeviceBinder) Host.binder(service).getDeviceData(PlugJobsTest.registered());
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;

        // Set two hours ago and ended one hour ago: due.
        assertTrue(binder.isScheduleSlotDue(slot(true, 0, now - 2 * hour, now - hour)));
        // Ends in an hour, so it is not due yet.
        assertFalse(binder.isScheduleSlotDue(slot(true, 0, now - hour, now + hour)));
        // Ended two minutes ago but set one minute ago, so its end falls on the next day and has
        // not come.
        assertFalse(binder.isScheduleSlotDue(slot(true, 0, now - 60 * 1000L, now - 2 * 60 * 1000L)));
        // Disabled, repeating (days 0x7F) and unset (lastTriggered -1) slots are not due.
        assertFalse(binder.isScheduleSlotDue(slot(false, 0, now - 2 * hour, now - hour)));
        assertFalse(binder.isScheduleSlotDue(slot(true, 0x7F, now - 2 * hour, now - hour)));
        assertFalse(binder.isScheduleSlotDue(slot(true, 0, -1, now - hour)));
    }

    /**
     * Keeps only the end's hour and minute; the days go into snoozeMinutes and the set time into
     * lastTriggered, the fields the slot holds them in.
     */
    private static DeviceProfile.Slot slot(boolean enabled, int days, long set, long end) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(end);
        DeviceProfile.Slot slot = new DeviceProfile.Slot();
        slot.enabled = enabled;
        slot.snoozeMinutes = days;
        slot.lastTriggered = set;
        slot.endHour = cal.get(Calendar.HOUR_OF_DAY);
        slot.endMinute = cal.get(Calendar.MINUTE);
        return slot;
    }
}
