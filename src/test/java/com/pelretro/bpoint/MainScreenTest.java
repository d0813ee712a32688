/*
 * Robolectric tests of the main device list screen, each one starting BPointService through the
 * Host stubs before launching BPointDeviceMain. With an empty database, the quick-start pager
 * shows and the list is empty. Two stored devices set to priority 3 show as one plug row and one
 * comfort row, and the pager hides. When a connected plug loses its link, the open list empties
 * and the pager comes back.
 */
package com.pelretro.bpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.comfort.ComfortDeviceItemView;
import com.pelretro.bpoint.smartplug.PlugDeviceView;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.ConnectTest;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launcherShowsQuickStartWithoutDevices() {
        Host.startService();
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vPager).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.deviceListView)).getAdapter().getCount());
    }

    @Test
    public void launcherListsConnectedPlugAndComfortSensor() {
        DeviceProfile plug = new DeviceProfile();
        plug.setCode("AA:BB:CC:DD:EE:01"); plug.setSerial("bPoint_Plug"); plug.setDescription("2026-01-01 00:00:00");
        // The device is stored before the service starts, so the service finds it when it loads
        // its devices.
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(plug);
        Room room = new Room();
        room.setCode("AA:BB:CC:DD:EE:02"); room.setSerial("bPointCOMFORT"); room.setDescription("2026-01-01 00:00:01");
        room.setSpaceIndex("home"); room.setSpaceName("Home"); room.setLocationIndex("bedroom"); room.setLocationName("Bedroom");
        new ComfortDao(RuntimeEnvironment.getApplication()).insert(room);

        BPointService service = Host.startService();
        Host.run(1);
        // Sets priority 3 on every device the service holds, the same level the lost-link test
        // waits for after a real connection.
        for (Entity device : Host.binder(service).getDevices()) device.setPriority(3);
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));

        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.vPager).getVisibility());
        boolean plugRow = false, comfortRow = false;
        // Rows are told apart by their view class; getChildCount counts only the rows laid out,
        // which here are both.
        for (int i = 0; i < list.getChildCount(); i++) {
            plugRow |= list.getChildAt(i) instanceof PlugDeviceView;
            comfortRow |= list.getChildAt(i) instanceof ComfortDeviceItemView;
        }
        assertTrue(plugRow && comfortRow);
    }

    @Test
    public void lostLinkTakesThePlugOffTheMainScreen() {
        DeviceProfile row = new DeviceProfile();
        row.setCode("AA:BB:CC:DD:EE:01"); row.setSerial("bPoint_Plug");
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(row);
        PlugStandIn plug = new PlugStandIn(row.getCode(), false);
        BPointService service = ConnectTest.startWith(plug, PlugStandIn.ADVERTISED);
        Entity profile = (Entity) Host.binder(service).getDevice(row);
        assertTrue(Host.runUntil(() -> profile.getPriority() == 3, 30));
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertEquals(1, list.getAdapter().getCount());

        plug.dropLink();
        // The open list must empty by itself within 5, without the screen being reopened.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 0, 5));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vPager).getVisibility());
    }
}
