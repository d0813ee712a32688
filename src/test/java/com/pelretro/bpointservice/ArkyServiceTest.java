package com.pelretro.bpointservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpointservice.database.ArkyDao;
import com.pelretro.bpointservice.model.Schedule;
import com.pelretro.bpointservice.service.ArkyService;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyLucky;
import com.pelretro.stubs.ArkyStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

/** ArkyService created on the running BPointService, with an Arky stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArkyServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    private final ArkyStandIn arky = new ArkyStandIn(ADDRESS);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's NotificationManager, so that notifications the service posts can
     * be read back by id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private ServiceRig connectStored(Schedule stored) {
        new ArkyDao(app).insert(stored);
        ServiceRig rig = new ServiceRig(ArkyService::new);
        assertTrue(rig.connect(arky, ArkyStandIn.ADVERTISED, () -> rig.count(ServiceRig.UPDATE, stored) > 0));
        return rig;
    }

    @Test
    public void registeredArkyConnectsWritesItsScheduleAndIsStored() {
        ServiceRig rig = new ServiceRig(ArkyService::new);
        Schedule schedule = ServiceRig.entity(new Schedule(), ADDRESS, "01");
        schedule.findPoint(2).highlighted = true;
        assertTrue(rig.register(arky, schedule, () -> rig.count(ServiceRig.UPDATE, schedule) > 0));
        assertNotNull(arky.clock);
        // Rows 0 and 2 differ only in their first byte, which follows the highlighted flag set on
        // point 2 above.
        assertArrayEquals(new byte[] {0, 0, 0, 24, 0}, arky.schedule[0]);
        assertArrayEquals(new byte[] {1, 0, 0, 24, 0}, arky.schedule[2]);
        assertTrue(arky.switches[2]);

        rig.binder.startFwUpdate(schedule);
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.IMAGE, null) > 0, 10));

        // saveDevices persists the registered schedule, which is then read back through a fresh
        // ArkyDao.
        rig.binder.saveDevices();
        assertEquals(ADDRESS, new ArkyDao(app).getAll().get(0).getCode());
    }

    @Test
    public void binderCallsReachTheDeviceAndItsAlarmsPostNotifications() {
        ServiceRig rig = connectStored(ServiceRig.entity(new Schedule(), ADDRESS, "01"));
        // Looks up the service's schedule through a new entity with the same code and serial.
        Schedule schedule = (Schedule) rig.binder.getDevice(ServiceRig.entity(new Schedule(), ADDRESS, "01"));
        ArkyService.ScheduleBinder binder = (ArkyService.ScheduleBinder) rig.binder.getDeviceData(schedule);

        Schedule.TimeRange entry = schedule.findPoint(1);
        entry.highlighted = true; entry.start = "6:15"; entry.end = "7:45";
        binder.applySchedule(schedule, entry);
        assertTrue(Host.runUntil(() -> arky.switches[1], 10));
        // The row follows the entry: highlighted gives 1, 6:15 gives 6 and 15, and 7:45 gives 7
        // and 45.
        assertArrayEquals(new byte[] {1, 6, 15, 7, 45}, arky.schedule[1]);

        // index 3 is armed on the phone; its alarm posts the feeding notification
        Schedule.TimeRange feeding = schedule.findPoint(3);
        feeding.highlighted = true; feeding.start = "7:30";
        binder.applySchedule(schedule, feeding);
        // Fires the first scheduled alarm whose saved intent has this action, as found by
        // ServiceRig.fireAlarm.
        rig.fireAlarm("com.bpoint.ACTION_SCHEDULE_ALARM");
        assertTrue(Host.runUntil(() -> notifications.getNotification(3) != null, 10));
        assertEquals(app.getString(R.string.arky_notification_feeding_title),
                notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE));

        // the temperature warning, once enabled, follows the device's status frame
        schedule.getOffsets().enabled = true;
        // Status frame with 40 as its first value; the temperature notification is checked only
        // after offsets were enabled on the line above.
        arky.status(40, 0);
        assertTrue(Host.runUntil(() -> notifications.getNotification(4) != null, 10));
        assertEquals(app.getString(R.string.arky_notification_temperature_high_hint),
                notifications.getNotification(4).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void feedingAlarmsOfTwoFeedersAreBothArmed() {
        ServiceRig rig = new ServiceRig(ArkyService::new);
        // No device is connected in this test; the alarms are armed by applySchedule alone.
        ArkyService.ScheduleBinder binder = (ArkyService.ScheduleBinder) rig.binder.getDeviceData(ServiceRig.entity(new Schedule(), ADDRESS, "01"));
        for (String address : new String[] {ADDRESS, "C0:FF:EE:00:00:09"}) {
            Schedule schedule = ServiceRig.entity(new Schedule(), address, "01");
            Schedule.TimeRange feeding = schedule.findPoint(3);
            feeding.highlighted = true; feeding.start = "7:30";
            binder.applySchedule(schedule, feeding);
        }
        // Two addresses with the same feeding entry must give two scheduled alarms of this action,
        // one for each feeder, rather than one.
        assertEquals(2, rig.alarms("com.bpoint.ACTION_SCHEDULE_ALARM").size());
    }

    @Test
    public void luckyAlarmWithNoTaskOfTheAppPostsItsNotification() {
        connectStored(ServiceRig.entity(new Schedule(), ADDRESS, "02"));
        // Same status frame as the next test, but with no running task set, so notification 5 must
        // appear without the app on top.
        arky.status(55, 0x01 | 0x08 | 0x20);
        assertTrue(Host.runUntil(() -> notifications.getNotification(5) != null, 10));
    }

    @Test
    public void statusFrameUpdatesTheScheduleAndItsLuckyAlarmOpensTheCookie() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, BPointDeviceMain.class);
        // Makes the shadow ActivityManager report BPointDeviceMain as the top activity of the only
        // running task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ServiceRig rig = connectStored(ServiceRig.entity(new Schedule(), ADDRESS, "02"));
        Schedule schedule = (Schedule) rig.binder.getDevice(ServiceRig.entity(new Schedule(), ADDRESS, "02"));

        arky.status(55, 0x01 | 0x08 | 0x20);
        assertTrue(Host.runUntil(() -> notifications.getNotification(5) != null, 10));
        assertTrue(schedule.getEnabled());
        // Temperature is held as text, so the 55 from the frame reads back as a string.
        assertEquals("55", schedule.getTemperature());

        // The first action of notification 5 carries the intent that opens ArkyLucky; its saved
        // intent is reused to build the activity.
        Intent open = shadowOf(notifications.getNotification(5).actions[0].actionIntent).getSavedIntent();
        ArkyLucky lucky = Robolectric.buildActivity(ArkyLucky.class, open).setup().get();
        Host.run(1);
        // Once the activity is shown, notification 5 is gone after one Host.run step.
        assertNull(notifications.getNotification(5));
        lucky.findViewById(R.id.uncheck_layout).performClick();
        Host.run(1);
        int index = open.getIntExtra("lucky_index", 0);
        // The cookie text is the string resource named after lucky_index; for example, index 2
        // looks up arky_lucky_2, and a missing extra gives index 0.
        assertEquals(app.getString(app.getResources().getIdentifier("arky_lucky_" + index, "string", app.getPackageName())),
                ((TextView) lucky.findViewById(R.id.lucky_cookie_text)).getText().toString());
        lucky.findViewById(R.id.check_layout).performClick();
        assertTrue(lucky.isFinishing());
    }
}
