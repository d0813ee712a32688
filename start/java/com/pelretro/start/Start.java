package com.pelretro.start;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.stubs.ComfortStandIn;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program under Robolectric as Android would (the README's start command; not a test):
 * Bluetooth on, BPointService created and bound, the launcher screen BPointDeviceMain started, the
 * main looper run; prints what the main screen shows and saves it as target/main-screen.png.
 * With -Dstandins=true a smart plug and a comfort sensor are present (stand-ins under stubs/),
 * registered as a user's earlier registration leaves them; the service scans, connects and runs
 * their sessions before the main screen starts. With -Dplug.title=com.bpoint.ALARM_SINGLE the plug
 * reports that firmware title, which makes it the single-alarm plug.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        boolean standIns = Boolean.getBoolean("standins");
        PlugStandIn plug = null;
        ComfortStandIn sensor = null;
        if (standIns) {
            DeviceProfile row = new DeviceProfile();
            row.setCode("AA:BB:CC:DD:EE:01"); row.setSerial("bPoint_Plug"); row.setDescription("2026-01-01 00:00:00");
            row.setSpaceIndex("home"); row.setLocationIndex("living_room"); row.setEquipmentIndex("table_lamp");
            PlugDao plugs = new PlugDao(RuntimeEnvironment.getApplication());
            plugs.insertPlug(row);
            plugs.close();
            Room room = new Room();
            room.setCode("AA:BB:CC:DD:EE:02"); room.setSerial("bPointCOMFORT"); room.setDescription("2026-01-01 00:00:01");
            room.setSpaceIndex("home"); room.setSpaceName("Home"); room.setLocationIndex("bedroom"); room.setLocationName("Bedroom");
            ComfortDao rooms = new ComfortDao(RuntimeEnvironment.getApplication());
            rooms.insert(room);
            rooms.close();
            plug = new PlugStandIn("AA:BB:CC:DD:EE:01", true);
            if (System.getProperty("plug.title") != null) plug.setTitle(System.getProperty("plug.title"));
            plug.install();
            sensor = new ComfortStandIn("AA:BB:CC:DD:EE:02", 452, 236, 680, 140);
            sensor.install();
        }
        BPointService service = Host.startService();
        Host.run(1);
        boolean scanning = !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
        System.out.println("BPointService started" + (scanning ? ", scanning" : ", not scanning"));
        if (standIns) {
            plug.advertise(-58, PlugStandIn.ADVERTISED);
            sensor.advertise(-64, ComfortStandIn.ADVERTISED);
            Host.run(7);
            Host.runUntil(() -> {
                for (Entity device : Host.binder(service).getDevices()) {
                    if (device.getPriority() != 3) return false;
                    if (device instanceof DeviceProfile && !((DeviceProfile) device).isPowerOn()) return false;
                    if (device instanceof Room && ((Room) device).getTemperature() == -127) return false;
                }
                return true;
            }, 60);
        }
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        Host.run(10);
        System.out.println("--- main screen ---");
        System.out.print(Host.screenText(main));
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("row " + i + " icons: " + icons(list.getChildAt(i)));
        File png = new File("target/main-screen.png");
        Host.savePng(main, png);
        System.out.println("--- saved " + png);
    }

    /** The drawables a row shows, by resource name. */
    private static String icons(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return id == 0 ? "" : view.getResources().getResourceEntryName(id) + " ";
        }
        String out = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += icons(((ViewGroup) view).getChildAt(i));
        return out;
    }
}
