/*
 * Drives KingtronicService through ServiceRig against an RlbleStandIn, which sends text frames to
 * the service. The tests check that a registered bed gets a firmware read after its first status
 * and is then stored. They also check that each frame ends in its broadcast, and that destroying
 * BPointService stops the handler threads of its device services.
 */
package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelretro.bpointservice.database.BedDao;
import com.pelretro.bpointservice.model.Profile;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.KingtronicService;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.RlbleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** KingtronicService created on the running BPointService, with an RLBLE stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KingtronicServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:05";
    private final RlbleStandIn bed = new RlbleStandIn(ADDRESS);

    @Test
    public void registeredBedReadsItsFirmwareAfterItsFirstStatusAndIsStored() {
        ServiceRig rig = new ServiceRig(KingtronicService::new);
        Profile profile = ServiceRig.entity(new Profile(), ADDRESS, "RLBLE:01");
        // Registration counts as done once the profile reaches priority 3 and a change broadcast
        // has arrived.
        assertTrue(rig.register(bed, profile, () -> profile.getPriority() == 3 && rig.count(ServiceRig.CHANGE, null) > 0));

        bed.send("ATR");
        // the first status, then the firmware read it asks for
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.UPDATE, profile) == 2, 10));

        rig.binder.saveDevices();
        assertEquals(ADDRESS, new BedDao(RuntimeEnvironment.getApplication()).getAllProfiles().get(0).getCode());
    }

    @Test
    public void serviceDestroyEndsTheThreadsOfItsDeviceServices() throws InterruptedException {
        // Snapshot of the live threads before the service starts, so that only threads started
        // afterwards are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BPointService service = Host.startService();
        service.addService(new KingtronicService(service));
        List<Thread> started = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts threads with this name that were not alive before the service started.
            if (t.getName().equals("actionHandlerThread") && !before.contains(t)) started.add(t);
        }
        assertEquals(3, started.size());   // plug, comfort and this one
        // onDestroy is called directly on the service, and every counted thread must then end.
        service.onDestroy();
        for (Thread t : started) {
            // Each thread gets up to five seconds to end.
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void framesEndInTheirBroadcasts() {
        Profile stored = ServiceRig.entity(new Profile(), ADDRESS, "RLBLE:01");
        new BedDao(RuntimeEnvironment.getApplication()).insert(stored);
        ServiceRig rig = new ServiceRig(KingtronicService::new);
        assertTrue(rig.connect(bed, RlbleStandIn.ADVERTISED,
                () -> ((Profile) rig.binder.getDevice(stored)).getPriority() == 3));

        bed.send("ATCA");
        // ATCA must produce exactly one alarm-finish broadcast.
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.ALARM_FINISH, null) == 1, 10));
        String[] updates = {"ATCX", "ATCP", "ATCQ"};
        for (int i = 0; i < updates.length; i++) {
            bed.send(updates[i]);
            // n copies the loop index into an effectively final local so the lambda can use it;
            // each frame adds one update, so after frame i the count is i plus one.
            int n = i + 1;
            assertTrue(updates[i], Host.runUntil(() -> rig.count(ServiceRig.UPDATE, stored) == n, 10));
        }
        rig.binder.startFwUpdate(stored);
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.IMAGE, null) > 0, 10));
        // Checks the image type carried by the last broadcast received.
        assertEquals("B", rig.received.get(rig.received.size() - 1).getStringExtra("image_type"));
    }
}
