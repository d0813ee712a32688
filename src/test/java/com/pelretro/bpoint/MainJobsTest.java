package com.pelretro.bpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's own jobs, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private static BPointDeviceMain launcher() {
        Host.startService();
        Host.run(1);
        return Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
    }

    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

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
        rows.performItemClick(rows.getChildAt(pick), pick, pick);
        shadowOf(main).receiveResult(request, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        Host.run(1);
    }

    @Test
    public void editDeletesADeviceAndTheMainScreenDropsIt() {
        DeviceProfile plug = new DeviceProfile();
        plug.setCode("AA:BB:CC:DD:EE:01"); plug.setSerial("bPoint_Plug"); plug.setDescription("2026-01-01 00:00:00");
        new PlugDao(RuntimeEnvironment.getApplication()).insertPlug(plug);
        BPointService service = Host.startService();
        Host.run(1);
        for (Entity device : Host.binder(service).getDevices()) device.setPriority(3);
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        assertEquals(1, list.getAdapter().getCount());

        main.findViewById(R.id.bpoint_edit).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BPointDeviceEdit edit = Host.launch(BPointDeviceEdit.class, request);
        assertTrue(Host.screenText(edit).contains(edit.getString(R.string.bpoint_edit_connected)));
        edit.findViewById(R.id.bpoint_edit).performClick();
        Host.run(1);
        edit.getListView().getChildAt(0).findViewById(R.id.deviceListViewEdit).performClick();
        edit.findViewById(R.id.bpoint_edit).performClick();
        Host.run(1);
        assertEquals(0, edit.getListView().getAdapter().getCount());
        edit.onBackPressed();
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.run(1);

        assertEquals(0, Host.binder(service).getDevices().size());
        assertEquals(0, new PlugDao(RuntimeEnvironment.getApplication()).getAllPlugs().size());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vPager).getVisibility());
    }

    @Test
    public void backAsksBeforeExit() {
        BPointDeviceMain main = launcher();
        main.onBackPressed();
        assertEquals(main.getString(R.string.common_exit), dialogText());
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
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/en", view.getDataString());
    }

    @Test
    public void handshakeWithoutDevicesTellsThereIsNone() {
        BPointDeviceMain main = launcher();
        more(main, 0);
        assertEquals(main.getString(R.string.more_no_handshake_msg), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
