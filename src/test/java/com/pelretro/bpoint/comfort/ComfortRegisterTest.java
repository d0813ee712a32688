/*
 * Drives the comfort sensor's registration end to end under Robolectric with native graphics, so
 * the stored photo is a real bitmap whose pixels can be read. One test goes from the main screen
 * through the scan list, the choose screen, the space screen and the location screen with its
 * camera. It then adds the sensor, checks the list row, the connection and the stored Room row,
 * and reconfigures that same row. The other test launches the space and location screens alone and
 * checks that a cancelled photo leaves nothing chosen. Screens are chained with the open and back
 * helpers of ComfortScreensTest, which hand each child's result to its parent.
 */
package com.pelretro.bpoint.comfort;

import static com.pelretro.bpoint.comfort.ComfortScreensTest.back;
import static com.pelretro.bpoint.comfort.ComfortScreensTest.open;
import static com.pelretro.bpoint.comfort.ComfortScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointCamera;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.BPointDeviceScan;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.stubs.CameraStandIn;
import com.pelretro.stubs.ComfortStandIn;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Registering a new sensor, with a photo taken for its location (real bitmaps: native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComfortRegisterTest {
    @Test
    public void newSensorIsNamedWithAPhotoStoredAndConnected() {
        CameraStandIn.install();
        ComfortStandIn sensor = new ComfortStandIn(ComfortScreensTest.ADDRESS, 452, 236, 680, 140);
        sensor.install();
        Host.startService();
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        BPointDeviceScan scan = open(main, R.id.bpoint_add, BPointDeviceScan.class);
        // The advertisement is sent only once the scan screen is open, and Host.run(1) lets the
        // list take it before its first child is clicked.
        sensor.advertise(-60, ComfortStandIn.ADVERTISED);
        Host.run(1);
        ListView found = scan.getListView();
        found.performItemClick(found.getChildAt(0), 0, 0);
        // The scan screen starts ComfortChoose for a result, and the choose screen is launched
        // from that very intent.
        Intent chooseRequest = shadowOf(scan).getNextStartedActivityForResult().intent;
        ComfortChoose choose = Host.launch(ComfortChoose.class, chooseRequest);

        // Picking the home icon and then done finishes the space screen; back checks that it is
        // finishing and hands its result to choose, whose text then reads Home.
        ComfortSpace space = open(choose, R.id.config_space_icon, ComfortSpace.class);
        space.findViewById(R.id.config_space_icon_home).performClick();
        space.findViewById(R.id.config_space_done).performClick();
        back(choose, space);
        assertEquals("Home", text(choose, R.id.config_space_text));

        // The location is a photo of the room, named by the user.
        ComfortLocation location = open(choose, R.id.config_location_icon, ComfortLocation.class);
        // The others icon on the location screen opens the camera rather than a preset location,
        // as open asserts.
        BPointCamera camera = open(location, R.id.config_location_others, BPointCamera.class);
        // The preview is filled with one colour so that the photo's middle pixel can be checked
        // further down.
        CameraStandIn.look((SurfaceView) camera.findViewById(R.id.preview_surface), 0x1565c0);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        camera.findViewById(R.id.btnUsePhoto).performClick();
        // Using the photo finishes the camera, and its result reaches the location screen, where
        // the typed name is then confirmed.
        back(location, camera);
        ((EditText) location.findViewById(R.id.edittext)).setText("Nursery");
        location.findViewById(R.id.config_name_done_text).performClick();
        back(choose, location);
        assertEquals("Nursery", text(choose, R.id.config_location_text));

        // Adding to the list finishes choose; once its result reaches the scan screen, that screen
        // is finishing too, so results travel back to the main screen in two steps.
        choose.findViewById(R.id.config_addtolist_text).performClick();
        back(scan, choose);
        back(main, scan);
        ListView list = (ListView) main.findViewById(R.id.deviceListView);
        // Adding and connecting do not complete within the click, so the test waits for both
        // exactly one row and a live link.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1 && sensor.isConnected(), 30));
        // The row joins the space name, the location name and the sensor type with " > ".
        assertEquals("Home > Nursery > COMFORT", text(list.getChildAt(0), R.id.control_plug_description));
        // A fresh ComfortDao reads back what was written, so these asserts check the database
        // rather than the in-memory room.
        Room row = new ComfortDao(RuntimeEnvironment.getApplication()).getAll().get(0);
        assertEquals("home", row.getSpaceIndex());
        assertEquals("Home", row.getSpaceName());
        // A photo location is stored under the index others together with the name the user typed.
        assertEquals("others", row.getLocationIndex());
        assertEquals("Nursery", row.getLocationName());
        Bitmap photo = row.getImage(Room.ImageType.LOCATION);
        assertNotNull(photo);
        // The centre pixel is checked against a tolerance rather than the exact preview colour:
        // strongly blue, with little red.
        int middle = photo.getPixel(150, 150);
        assertTrue(Color.blue(middle) > 0xb0 && Color.red(middle) < 0x40);

        // Configured again from the row: the location keeps the name given to the photo, the space
        // becomes the office, and the row and the stored row follow.
        ComfortChoose again = open(main, list.getChildAt(0).findViewById(R.id.control_plug_icon), ComfortChoose.class);
        ComfortLocation reopened = open(again, R.id.config_location_icon, ComfortLocation.class);
        assertEquals("Nursery", text(reopened, R.id.config_location_choice));
        // Pressing done without a new pick keeps the named photo as the location.
        reopened.findViewById(R.id.config_location_done).performClick();
        back(again, reopened);
        ComfortSpace office = open(again, R.id.config_space_icon, ComfortSpace.class);
        office.findViewById(R.id.config_space_icon_office).performClick();
        office.findViewById(R.id.config_space_done).performClick();
        back(again, office);
        again.findViewById(R.id.config_addtolist_text).performClick();
        back(main, again);
        // The description is polled as well, because the list already holds one row and the count
        // alone is 1 before the change lands.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1 && sensor.isConnected()
                && text(list.getChildAt(0), R.id.control_plug_description).equals("Office > Nursery > COMFORT"), 30));
        row = new ComfortDao(RuntimeEnvironment.getApplication()).getAll().get(0);
        assertEquals("Office", row.getSpaceName());
        assertEquals("Nursery", row.getLocationName());
    }

    /**
     * Covers a first pick of others on each screen with the photo cancelled: the result carries no
     * space or location extras, and the others icon stays at its normal drawable.
     */
    @Test
    public void spaceAndLocationOpenedWithNothingChosenStayUnchosenWhenThePhotoIsCancelled() {
        ComfortSpace space = Host.launch(ComfortSpace.class, new Intent());      // no extras: nothing chosen before
        space.findViewById(R.id.config_space_icon_others).performClick();
        // Clicking others started an activity for a result; cancelling it with no data is the path
        // under test.
        shadowOf(space).receiveResult(shadowOf(space).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        space.findViewById(R.id.config_space_done).performClick();
        assertNull(shadowOf(space).getResultIntent().getStringExtra("space_resource_index"));
        assertNull(shadowOf(space).getResultIntent().getStringExtra("space_resource_name"));
        assertEquals(R.drawable.icon01_others_normal, ComfortScreensTest.icon(space.getWindow().getDecorView(), R.id.config_space_icon_others));
        // Unlike the space screen, the location screen gets its name extra present but null, so
        // both an absent and a null earlier choice are covered.
        ComfortLocation location = Host.launch(ComfortLocation.class, new Intent().putExtra("location_resource_name", (String) null));
        location.findViewById(R.id.config_location_others).performClick();
        shadowOf(location).receiveResult(shadowOf(location).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        location.findViewById(R.id.config_location_done).performClick();
        assertNull(shadowOf(location).getResultIntent().getStringExtra("location_resource_name"));
        assertEquals(R.drawable.icon02_others_normal, ComfortScreensTest.icon(location.getWindow().getDecorView(), R.id.config_location_others));
    }
}
