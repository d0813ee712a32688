package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.database.BedDao;
import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.stubs.BeddingStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** ApexService (bedding) created on the running BPointService, with a bedding stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApexServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final BeddingStandIn bed = new BeddingStandIn(ADDRESS);

    @Test
    public void registeredBedConnectsRunsItsSessionAndIsStored() {
        ServiceRig rig = new ServiceRig(ApexService::new);
        Preferences pref = ServiceRig.entity(new Preferences(), ADDRESS, "APEX BLE Bedding");
        // register must end with the bed's clock set and at least one update broadcast for the
        // row.
        assertTrue(rig.register(bed, pref, () -> bed.clock != null && rig.count(ServiceRig.UPDATE, pref) > 0));
        // The title comes out as the bed's version, V1.02, and the priority reaches 3.
        assertEquals("V1.02", pref.getTitle());
        assertEquals(3, pref.getPriority());
        Time now = new Time();
        now.setToNow();
        // The bed's clock holds the year as years since 2000, taken from Time.year, which is the
        // full year.
        assertEquals(now.year - 2000, bed.clock[0]);

        // A firmware update must lead to an image broadcast whose latest entry has image_type B.
        rig.binder.startFwUpdate(pref);
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.IMAGE, null) > 0, 10));
        assertEquals("B", rig.received.get(rig.received.size() - 1).getStringExtra("image_type"));

        // saveDevices writes the held bed to BedDao under its address.
        rig.binder.saveDevices();
        assertEquals(ADDRESS, new BedDao(RuntimeEnvironment.getApplication()).getAll().get(0).getCode());
    }

    @Test
    public void alarmOpensTheScreenWhoseSnoozeRingsAgainInNineMinutesAndStopEndsTheMassage() {
        // An enabled bed is already in the database when the rig is built.
        Preferences stored = ServiceRig.entity(new Preferences(), ADDRESS, "APEX BLE Bedding");
        stored.getStatus().enabled = true;
        new BedDao(RuntimeEnvironment.getApplication()).insert(stored);
        ServiceRig rig = new ServiceRig(ApexService::new);
        assertTrue(rig.connect(bed, BeddingStandIn.ADVERTISED, () -> rig.count(ServiceRig.UPDATE, stored) > 0));
        Preferences pref = (Preferences) rig.binder.getDevice(stored);

        // Updates are counted before the alarm, so the wait below needs a fresh status report.
        int updates = rig.count(ServiceRig.UPDATE, stored);
        ((ApexService.AlarmBinder) rig.binder.getDeviceData(pref)).scheduleAlarm(pref, 0);
        // the bed reports its status (ATR) after the switch
        assertTrue(Host.runUntil(() -> bed.massage == 1 && rig.count(ServiceRig.UPDATE, stored) > updates, 10));
        // The alarm starts the massage and opens the alarm screen; snooze finishes the screen and
        // stops the massage.
        ApexAlarmNotification screen = openAlarmScreen();
        screen.findViewById(R.id.apex_alarm_snooze).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(Host.runUntil(() -> bed.massage == 0, 10));

        long now = System.currentTimeMillis();
        // fireAlarm gives the snooze's trigger time: 9 minutes (540000 ms) from now, within 5
        // seconds.
        assertEquals(9 * 60 * 1000L, rig.fireAlarm("com.bpoint.ACTION_SNOOZE_ALARM") - now, 5000);
        assertTrue(Host.runUntil(() -> bed.massage == 1, 10));
        // The snoozed alarm rings again, turning the massage back on and reopening the screen;
        // stop then ends the massage.
        screen = openAlarmScreen();
        screen.findViewById(R.id.apex_alarm_stop).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(Host.runUntil(() -> bed.massage == 0, 10));
    }

    @Test
    public void snoozesOfTwoBedsRingEachForItsOwnBed() {
        String other = "C0:FF:EE:00:00:09";
        BedDao rows = new BedDao(RuntimeEnvironment.getApplication());
        rows.insert(ServiceRig.entity(new Preferences(), ADDRESS, "APEX BLE Bedding"));
        rows.insert(ServiceRig.entity(new Preferences(), other, "APEX BLE Bedding"));
        ServiceRig rig = new ServiceRig(ApexService::new);
        for (Preferences pref : rows.getAll()) {
            // Each stored row is swapped for the service's held profile before its snooze.
            Preferences held = (Preferences) rig.binder.getDevice(pref);
            ((ApexService.AlarmBinder) rig.binder.getDeviceData(held)).snoozeAlarm(held, true);
        }
        Set<String> ringing = new HashSet<>();
        // Each snooze alarm carries its bed in DEVICE_BASE; both codes in the set mean neither
        // bed's snooze replaced the other's.
        for (Intent alarm : rig.alarms("com.bpoint.ACTION_SNOOZE_ALARM")) {
            ringing.add(((Preferences) alarm.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE")).getCode());
        }
        assertEquals(Set.of(ADDRESS, other), ringing);
    }

    private static ApexAlarmNotification openAlarmScreen() {
        // The service starts the screen from the application, so it is taken from the
        // application's shadow, not an activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ApexAlarmNotification.class.getName(), next.getComponent().getClassName());
        ApexAlarmNotification screen = Robolectric.buildActivity(ApexAlarmNotification.class, next).setup().get();
        Host.run(1);
        return screen;
    }
}
