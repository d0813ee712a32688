/*
 * Drives CandleService through ServiceRig against a CandleStandIn, which records the auth key and
 * channel frames written to it. One test registers a new device, then checks authentication,
 * title, channels and storage. The other stores the device with CandleDao first so that the scan
 * connects it. It then feeds a settings frame and a firmware-image query and waits for the
 * broadcasts they lead to.
 */
package com.pelretro.bpointservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelretro.bpointservice.database.CandleDao;
import com.pelretro.bpointservice.model.Device;
import com.pelretro.bpointservice.service.CandleService;
import com.pelretro.stubs.CandleStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CandleService created on the running BPointService, with a candle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CandleServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:03";
    private final CandleStandIn candle = new CandleStandIn(ADDRESS);

    @Test
    public void registeredCandleAuthenticatesWritesItsChannelsAndIsStored() {
        ServiceRig rig = new ServiceRig(CandleService::new);
        Device device = ServiceRig.entity(new Device(), ADDRESS, "candle01");
        device.getChannel(1).brightness = 100;
        assertTrue(rig.register(candle, device, () -> rig.count(ServiceRig.UPDATE, device) > 0));
        // The written auth key is the six bytes of the phone adapter address that ServiceRig sets
        // before the service is added.
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, candle.authKey);
        assertEquals("01020304", device.getTitle());
        // Every channel up to getMaxChannels must have been written, not only channel 1, whose
        // brightness was changed.
        for (int i = 0; i < device.getMaxChannels(); i++) assertNotNull(candle.channels[i]);
        // Only the low seven bits of channel 1's second byte carry the brightness, so the top bit
        // is masked off before comparing with 100.
        assertEquals(100, candle.channels[1][1] & 0x7f);

        rig.binder.saveDevices();
        assertEquals(ADDRESS, new CandleDao(RuntimeEnvironment.getApplication()).getAll().get(0).getCode());
    }

    @Test
    public void settingsFrameAndReplyToTheImageQueryEndInDeviceUpdates() {
        Device stored = ServiceRig.entity(new Device(), ADDRESS, "candle01");
        new CandleDao(RuntimeEnvironment.getApplication()).insert(stored);
        ServiceRig rig = new ServiceRig(CandleService::new);
        assertTrue(rig.connect(candle, CandleStandIn.ADVERTISED, () -> rig.count(ServiceRig.UPDATE, stored) > 0));
        Device device = (Device) rig.binder.getDevice(stored);

        // The state, power flag and brightness read back from this frame's three arguments; hue is
        // expected at 10 even though the frame does not pass it.
        candle.settings(true, 80, 2);
        assertTrue(Host.runUntil(() -> device.getState() == 2, 10));
        assertTrue(device.getPowered());
        assertEquals(80, device.getSettings().brightness);
        assertEquals(10, device.getSettings().hue);

        // Counts the updates already received, so the update caused by the image query can be told
        // apart from earlier ones.
        int updates = rig.count(ServiceRig.UPDATE, stored);
        rig.binder.startFwUpdate(stored);
        assertTrue(Host.runUntil(() -> rig.count(ServiceRig.IMAGE, null) > 0, 10));
        assertTrue(rig.count(ServiceRig.UPDATE, stored) > updates);
    }
}
