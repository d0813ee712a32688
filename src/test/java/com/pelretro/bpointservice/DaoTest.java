/*
 * Round-trips each model through its DAO on the Robolectric application context: insert, change,
 * update, read back, delete, and confirm the table is empty again. named gives every entity the
 * same code and a serial chosen per test. assertOne checks that a list holds exactly that one row
 * with the expected serial and description. Further tests cover empty text fields, a plug table
 * that lacks later columns, and a few model rules that need no database.
 */
package com.pelretro.bpointservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.database.ArkyDao;
import com.pelretro.bpointservice.database.BedDao;
import com.pelretro.bpointservice.database.CandleDao;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.database.PinDao;
import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.database.PlugDbHelper;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Basic;
import com.pelretro.bpointservice.model.Device;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.model.Profile;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.model.Schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/** Each DAO stores, updates, reads back and deletes its entity; the models keep what they are given. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills the shared fields and returns the same object, so it can be passed straight into an
     * insert. The description starts as first, so an update that changes it can be seen.
     */
    private static <T extends Entity> T named(T e, String serial) {
        e.setCode("AA:BB:CC:DD:EE:01");
        e.setSerial(serial);
        e.setDescription("first");
        return e;
    }

    /**
     * Checks that the list holds exactly one row, so a duplicated or leftover row from insert or
     * update is caught as well.
     */
    private static void assertOne(List<? extends Entity> all, String serial, String description) {
        assertEquals(1, all.size());
        assertEquals("AA:BB:CC:DD:EE:01", all.get(0).getCode());
        assertEquals(serial, all.get(0).getSerial());
        assertEquals(description, all.get(0).getDescription());
    }

    @Test
    public void plugDaoRoundTripsProfileAndSlots() {
        PlugDao dao = new PlugDao(context);
        // insertPlug returns the stored profile; its slots are changed and its id is later passed
        // to deletePlug.
        DeviceProfile plug = dao.insertPlug(named(new DeviceProfile(), "bPoint_Plug"));
        DeviceProfile.Slot slot = plug.getSlot(1);
        // Every slot field is set to a value other than a fresh slot's, so a column that update or
        // read leaves out shows up as a mismatch.
        slot.enabled = true; slot.startHour = 7; slot.startMinute = 30; slot.endHour = 8; slot.endMinute = 15;
        slot.snoozeMinutes = 0x41; slot.lastTriggered = 12345L;
        plug.setDescription("second");
        assertTrue(dao.updatePlug(plug));
        List<DeviceProfile> all = dao.getAllPlugs();
        assertOne(all, "bPoint_Plug", "second");
        DeviceProfile.Slot back = all.get(0).getSlot(1);
        assertTrue(back.enabled);
        assertEquals(7, back.startHour); assertEquals(30, back.startMinute);
        assertEquals(8, back.endHour); assertEquals(15, back.endMinute);
        assertEquals(0x41, back.snoozeMinutes); assertEquals(12345L, back.lastTriggered);
        // Deletion is by id and reports success; the read that follows confirms that no row is
        // left.
        assertTrue(dao.deletePlug(plug.getId()));
        assertEquals(0, dao.getAllPlugs().size());
    }

    @Test
    public void comfortDaoRoundTripsRoom() {
        ComfortDao dao = new ComfortDao(context);
        Room room = named(new Room(), "bPointCOMFORT");
        room.setSpaceIndex("home"); room.setSpaceName("Home"); room.setLocationIndex("bedroom"); room.setLocationName("Bedroom");
        // The insert's return value is not kept; delete later takes this same object's id.
        dao.insert(room);
        // The limits and description change only after insert, so they can reach the table only
        // through update.
        room.setCo2Limit(1500);
        room.setVocLimit(300);
        room.setDescription("second");
        assertTrue(dao.update(room));
        List<Room> all = dao.getAll();
        assertOne(all, "bPointCOMFORT", "second");
        assertEquals(1500, all.get(0).getCo2Limit());
        assertEquals(300, all.get(0).getVocLimit());
        assertEquals("Bedroom", all.get(0).getLocationName());
        assertTrue(dao.delete(room.getId()));
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void bedDaoRoundTripsPreferences() {
        BedDao dao = new BedDao(context);
        Preferences pref = dao.insert(named(new Preferences(), "APEX BLE Bedding"));
        // The morning range and second title are set after insert and checked after update; the
        // description stays first.
        pref.getMorning().count = 1; pref.getMorning().start = 480; pref.getMorning().end = 720;
        pref.setTitle2("bed");
        assertTrue(dao.update(pref));
        List<Preferences> all = dao.getAll();
        assertOne(all, "APEX BLE Bedding", "first");
        assertEquals(480, all.get(0).getMorning().start);
        assertEquals(720, all.get(0).getMorning().end);
        assertEquals("bed", all.get(0).getTitle2());
        assertTrue(dao.delete(pref.getId()));
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void bedDaoRoundTripsProfile() {
        BedDao dao = new BedDao(context);
        Profile profile = dao.insert(named(new Profile(), "RLBLE:1"));
        profile.setDescription("second");
        assertTrue(dao.update(profile));
        // Profiles are stored through BedDao like Preferences, but are listed with getAllProfiles.
        assertOne(dao.getAllProfiles(), "RLBLE:1", "second");
        assertTrue(dao.delete(profile.getId()));
        assertEquals(0, dao.getAllProfiles().size());
    }

    @Test
    public void arkyDaoRoundTripsSchedule() {
        ArkyDao dao = new ArkyDao(context);
        Schedule schedule = dao.insert(named(new Schedule(), "01"));
        // The label is set only after insert, so reading tank back proves that update stores it.
        schedule.setLabel("tank");
        assertTrue(dao.update(schedule));
        List<Schedule> all = dao.getAll();
        assertOne(all, "01", "first");
        assertEquals("tank", all.get(0).getLabel());
        assertTrue(dao.delete(schedule.getId()));
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void candleDaoRoundTripsDevice() {
        CandleDao dao = new CandleDao(context);
        Device candle = dao.insert(named(new Device(), "candle01"));
        // The control's on flag and level are changed after insert and must survive update and
        // read.
        candle.getControl().on = true;
        candle.getControl().level = 2;
        candle.setDescription("second");
        assertTrue(dao.update(candle));
        List<Device> all = dao.getAll();
        assertOne(all, "candle01", "second");
        assertTrue(all.get(0).getControl().on);
        assertEquals(2, all.get(0).getControl().level);
        assertTrue(dao.delete(candle.getId()));
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void pinDaoRoundTripsBasic() {
        PinDao dao = new PinDao(context);
        Basic pin = dao.insertPin(named(new Basic(), "pelreTro"));
        pin.setDescription("second");
        assertTrue(dao.updatePin(pin));
        assertOne(dao.getAllPins(), "pelreTro", "second");
        assertTrue(dao.deletePin(pin.getId()));
        assertEquals(0, dao.getAllPins().size());
    }

    @Test
    public void emptyTextFieldsReadBack() {
        Room room = named(new Room(), "bPointCOMFORT");
        room.setDescription("");
        ComfortDao comfort = new ComfortDao(context);
        comfort.insert(room);
        assertOne(comfort.getAll(), "bPointCOMFORT", "");
        Basic pin = named(new Basic(), "pelreTro");
        pin.setDescription("");
        PinDao pins = new PinDao(context);
        pins.insertPin(pin);
        assertOne(pins.getAllPins(), "pelreTro", "");
        Preferences pref = named(new Preferences(), "APEX BLE Bedding");
        pref.setDescription("");
        pref.setTitle2("");
        BedDao bed = new BedDao(context);
        bed.insert(pref);
        assertOne(bed.getAll(), "APEX BLE Bedding", "");
        assertEquals("", bed.getAll().get(0).getTitle2());
        // The Preferences row inserted above also appears in getAllProfiles, with the same serial
        // and an empty description.
        assertOne(bed.getAllProfiles(), "APEX BLE Bedding", "");
        Device candle = named(new Device(), "candle01");
        candle.setDescription("");
        // Info of type 1 with empty text; its text is checked after reading back.
        candle.setInfo((byte) 1, "");
        CandleDao candles = new CandleDao(context);
        candles.insert(candle);
        assertOne(candles.getAll(), "candle01", "");
        assertEquals("", candles.getAll().get(0).getInfo().text);
    }

    @Test
    public void oldPlugTableGetsEveryLaterColumn() {
        // Opens the plug database directly, drops the time column and the two alarm columns of
        // each of five slots, which makes eleven columns, then sets the version back to 4.
        SQLiteDatabase db = PlugDbHelper.openDatabase(context);
        db.execSQL("ALTER TABLE TABLE_PLUG DROP COLUMN time");
        for (int i = 1; i <= 5; i++) {
            db.execSQL("ALTER TABLE TABLE_PLUG DROP COLUMN alarm_week_of_day_" + i);
            db.execSQL("ALTER TABLE TABLE_PLUG DROP COLUMN alarm_setup_time_" + i);
        }
        db.setVersion(4);
        // Closing the handle makes the next PlugDao open the database again and see version 4.
        db.close();
        // A new PlugDao on the version-4 database must make insert and read back work again
        // despite the dropped columns.
        PlugDao dao = new PlugDao(context);
        dao.insertPlug(named(new DeviceProfile(), "bPoint_Plug"));
        assertOne(dao.getAllPlugs(), "bPoint_Plug", "first");
    }

    @Test
    public void modelsKeepWhatTheyAreGiven() throws Exception {
        // writeObject throws NotSerializableException if Device.Channel, or an object it refers
        // to, cannot be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new Device.Channel());
        assertTrue(new Room().findDeviceObject("AIR_CONDITIONER") instanceof AirConditioner);
        // findDeviceObject returns an AirConditioner for its type name and null for a name it does
        // not know.
        assertNull(new Room().findDeviceObject("TV"));
        DeviceProfile plug = new DeviceProfile();
        plug.setSlotCount(6);
        // With six slots, index 5 is valid, and a fresh slot's startHour is -1.
        assertEquals(-1, plug.getSlot(5).startHour);
    }
}
