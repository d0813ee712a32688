/*
 * Drives PinService through ServiceRig against a VendorStandIn. The first test registers a device
 * and checks its firmware title, the clock written with the year as an offset from 2000, and
 * storage. The second connects a stored device, then checks that an S reply and a firmware-image
 * query end in broadcasts.
 */
package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.pelretro.bpointservice.database.PinDao;
import com.pelretro.bpointservice.model.Basic;
import com.pelretro.bpointservice.service.PinService;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.VendorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PinService created on the running BPointService, with a stand-in of its vendor device. */
@RunWith(RobolectricTestRunner.class)
public class PinServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:04";
    private final VendorStandIn vendor = new VendorStandIn(ADDRESS);

    @Test
    public void registeredDeviceGetsItsClockAfterTheFirmwareReadAndIsStored() {
        ServiceRig rig = new ServiceRig(PinService::new);
        Basic pin = ServiceRig.entity(new Basic(), ADDRESS, "pelreTro");
        assertTrue(rig.register(vendor, pin, () -> vendor.clock != null && rig.count(ServiceRig.UPDATE, pin) > 0));
        assertEquals("pelreTro V1.0", pin.getTitle());
        Time now = new Time();
        now.setToNow();
        // The first clock byte must equal the current year, read here with
        // android.text.format.Time, minus 2000.
        assertEquals(now.year - 2000, vendor.clock[0]);

        rig.binder.saveDevices();
        assertEquals(ADDRESS, new PinDao(RuntimeEnvironment.getApplication()).getAllPins().get(0).getCode());
    }

    @Test
    public void otherFramesAndTheImageTypeEndInBroadcasts() {
        Basic stored = ServiceRig.entity(new Basic(), ADDRESS, "pelreTro");
        new PinDao(RuntimeEnvironment.getApplication()).insertPin(stored);
        ServiceRig rig = new ServiceRig(PinService::new);
        assertTrue(rig.connect(vendor, VendorStandIn.ADVERTISED, () -> rig.count(ServiceRig.UPDATE, stored) > 0));

        vendor.reply('S', 1);
        // The S reply must bring exactly one more update, making two with the one from connecting.
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.UPDATE, stored) == 2, 10));
        rig.binder.startFwUpdate(stored);
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.IMAGE, null) > 0, 10));
        // The latest broadcast after the image query must carry image type B.
        assertEquals("B", rig.received.get(rig.received.size() - 1).getStringExtra("image_type"));
    }
}
