package com.pelretro.bpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.smartplug.PlugDeviceConfig;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.stubs.Host;
import com.pelretro.stubs.PlugStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The main screen's own jobs, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private static final String PLUG = "AA:BB:CC:DD:EE:01";

    /**
     * The service is started before the screen launches, so the screen has a service to bind.
     * Compare the add-result test, which skips this.
     */
    private static BPointDeviceMain launcher() {
        Host.startService();
        Host.run(1);
        return Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * This assumes the latest dialog is an AlertDialog whose message sits in R.id.message.
     */
    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /**
     * The button is clicked on whichever dialog was shown last, then Host runs so the click's
     * effects land before the next assertion.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Host.run(1);
    }

    /** Opens More from the main screen, picks row `pick` there and hands its result back. */
    private static void more(BPointDeviceMain main, int pick) {
        main.findViewById(R.id.bpoint_more).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BPointMore more = Robolectric.buildActivity(BPointMore.class, request).setup().get();
        ListView rows = more.getListView();
        // pick is passed as both position and id. In these tests, row 0 leads to the handshake
        // prompts and row 3 to the website.
        rows.performItemClick(rows.getChildAt(pick), pick, pick);
        shadowOf(main).receiveResult(request, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        Host.run(1);
    }

    /** A registered plug stand-in, connected and listed on the launcher screen. */
    private static BPointDeviceMain launcherWithPlug(PlugStandIn plug) {
        DeviceProfile profile = new DeviceProfile();
        profile.setCode(PLUG); profile.setSerial("bPoint_Plug"); profile.setDescription("2026-01-01 00:00:00");
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(profile);
        plug.install();
        BPointDeviceMain main = launcher();
        // The plug advertises only after launch. The wait needs both a single list row and a
        // non-empty title on the service's first device, for up to 30.
        plug.advertise(-60, PlugStandIn.ADVERTISED);
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1 && !profile(main).getTitle().isEmpty(), 30));
        return main;
    }

    private static Entity profile(BPointDeviceMain main) {
        // get(0) assumes the service already holds at least one device and throws otherwise.
        return main.getService().getDevices().get(0);
    }

    /**
     * An empty list means no LE scan is running on the default adapter.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void addByScanRegistersAndConnectsThePlug() {
        PlugStandIn plug = new PlugStandIn(PLUG, false);
        plug.install();
        BPointDeviceMain main = launcher();
        main.findViewById(R.id.bpoint_add).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BPointDeviceScan scan = Host.launch(BPointDeviceScan.class, request);
        plug.advertise(-55, PlugStandIn.ADVERTISED);
        Host.run(1);
        ListView rows = scan.getListView();
        // The row joins the name, address and signal with two spaces each. The -55 comes from the
        // advertise call just above.
        assertEquals("bPoint_Plug  " + PLUG + "  -55 dBm", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent config = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(PlugDeviceConfig.class.getName(), config.getComponent().getClassName());
        PlugDeviceConfig add = Host.launch(PlugDeviceConfig.class, config);
        add.findViewById(R.id.config_addtolist_text).performClick();
        // The result passes config to scan to main. Scan must report RESULT_OK before its result
        // goes on to main.
        shadowOf(scan).receiveResult(config, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1 && plug.isConnected(), 30));
        assertEquals(PLUG, new PlugDao(RuntimeEnvironment.getApplication()).getAllPlugs().get(0).getCode());
    }

    @Test
    public void addResultBeforeTheServiceIsBoundLeavesTheListToTheBinding() {
        // Host.startService is never called here, so the result arrives while the screen has no
        // bound service.
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.bpoint_add).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceProfile added = new DeviceProfile();
        added.setCode(PLUG); added.setSerial("bPoint_Plug"); added.setPriority(3);
        // The profile travels in the "com.bpoint.BPointUI.DEVICE_BASE" extra. The list still stays
        // at zero, leaving it to the later binding.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("com.bpoint.BPointUI.DEVICE_BASE", added));
        assertEquals(0, ((ListView) main.findViewById(R.id.deviceListView)).getAdapter().getCount());
    }

    @Test
    public void scanSkipsRegisteredDevicesAndBackCancels() {
        PlugStandIn plug = new PlugStandIn(PLUG, false);
        BPointDeviceMain main = launcherWithPlug(plug);
        main.findViewById(R.id.bpoint_add).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BPointDeviceScan scan = Host.launch(BPointDeviceScan.class, request);
        plug.advertise(-55, PlugStandIn.ADVERTISED);
        Host.run(1);
        // The plug is already registered by launcherWithPlug, so its advertisement adds no row to
        // the scan list.
        assertEquals(0, scan.getListView().getAdapter().getCount());
        // Leaving with back sets RESULT_CANCELED, not a device result.
        scan.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void handshakeClosesTheDevicesUntilItEnds() {
        PlugStandIn plug = new PlugStandIn(PLUG, false);
        BPointDeviceMain main = launcherWithPlug(plug);
        // With a device present, row 0 asks to confirm the handshake. Confirming launches
        // BPointHandshake after disconnecting the plug and stopping every scan.
        more(main, 0);
        assertEquals(main.getString(R.string.more_handshake_msg), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BPointHandshake.class.getName(), request.getComponent().getClassName());
        assertFalse(plug.isConnected());
        assertTrue(scans().isEmpty());

        BPointHandshake handshake = Host.launch(BPointHandshake.class, request);
        handshake.onBackPressed();
        shadowOf(main).receiveResult(request, shadowOf(handshake).getResultCode(), null);
        // Returning from the handshake restarts scanning, and a fresh advertisement reconnects the
        // plug within 30.
        assertFalse(scans().isEmpty());
        plug.advertise(-60, PlugStandIn.ADVERTISED);
        assertTrue(Host.runUntil(plug::isConnected, 30));
    }

    @Test
    public void firmwareUpdateSendsThePickedImageToThePlug() throws Exception {
        PlugStandIn plug = new PlugStandIn(PLUG, false);
        BPointDeviceMain main = launcherWithPlug(plug);
        main.findViewById(R.id.bpoint_edit).performClick();
        BPointDeviceEdit edit = Host.launch(BPointDeviceEdit.class, shadowOf(main).getNextStartedActivityForResult().intent);
        edit.getListView().getChildAt(0).findViewById(R.id.device_info).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        BPointFwUpdate update = Host.launch(BPointFwUpdate.class, shadowOf(edit).getNextStartedActivityForResult().intent);
        assertTrue(Host.runUntil(() -> Host.screenText(update).contains("bPointFW(1.0.3), image A"), 10));

        update.findViewById(R.id.fw_update_select).performClick();
        Intent pick = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // 8 blocks of 16 bytes: size 32 (in 4-byte words) at bytes 6-7, image B.
        byte[] image = new byte[8 * 16];
        // The bytes from index 4 through 15 form the header the plug should receive: 1, 0, 32, 0,
        // four 'B's and four zeros. A size of 32 words is 128 bytes, which is 8 blocks of 16.
        image[4] = 1; image[6] = 32; image[8] = image[9] = image[10] = image[11] = 'B';
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(Host.runUntil(() -> Host.screenText(update).contains(update.getString(R.string.fw_update_finished)), 20));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.fw_update_progress)).getProgress());
        assertEquals(8, plug.imageBlocks);
        assertArrayEquals(new byte[] {1, 0, 32, 0, 'B', 'B', 'B', 'B', 0, 0, 0, 0}, plug.imageHeader);
    }

    @Test
    public void editDeletesADeviceAndTheMainScreenDropsIt() {
        DeviceProfile plug = new DeviceProfile();
        plug.setCode("AA:BB:CC:DD:EE:01"); plug.setSerial("bPoint_Plug"); plug.setDescription("2026-01-01 00:00:00");
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(plug);
        BPointService service = Host.startService();
        Host.run(1);
        // Every device the service holds gets priority 3 before the screen launches, and the list
        // then shows the plug at once with no advertising.
        for (Entity device : Host.binder(service).getDevices()) device.setPriority(3);
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertEquals(1, list.getAdapter().getCount());

        main.findViewById(R.id.bpoint_edit).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BPointDeviceEdit edit = Host.launch(BPointDeviceEdit.class, request);
        assertTrue(Host.screenText(edit).contains(edit.getString(R.string.bpoint_edit_connected)));
        // The edit button is clicked on both sides of the row's deviceListViewEdit control. After
        // the second click and a run, the edit list is empty.
        edit.findViewById(R.id.bpoint_edit).performClick();
        Host.run(1);
        edit.getListView().getChildAt(0).findViewById(R.id.deviceListViewEdit).performClick();
        edit.findViewById(R.id.bpoint_edit).performClick();
        Host.run(1);
        assertEquals(0, edit.getListView().getAdapter().getCount());
        edit.onBackPressed();
        // The edit screen's result goes back to main after back is pressed. Main is then expected
        // to have dropped the device from the service, the DAO and its list.
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.run(1);

        assertEquals(0, Host.binder(service).getDevices().size());
        assertEquals(0, new PlugDao(RuntimeEnvironment.getApplication()).getAllPlugs().size());
        assertEquals(0, list.getAdapter().getCount());
        // With no devices left, the vPager view is expected to be visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vPager).getVisibility());
    }

    @Test
    public void backAsksBeforeExit() {
        BPointDeviceMain main = launcher();
        main.onBackPressed();
        assertEquals(main.getString(R.string.common_exit), dialogText());
        // The negative button keeps the screen open. A second back followed by the positive button
        // finishes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void moreOpensTheWebsite() {
        BPointDeviceMain main = launcher();
        more(main, 3);
        // Row 3 starts an ACTION_VIEW activity directly, with no dialog shown.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/en", view.getDataString());
    }

    @Test
    public void handshakeWithoutDevicesTellsThereIsNone() {
        BPointDeviceMain main = launcher();
        more(main, 0);
        // With no devices, row 0 shows the no-handshake message. The positive button only
        // dismisses the dialog.
        assertEquals(main.getString(R.string.more_no_handshake_msg), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
