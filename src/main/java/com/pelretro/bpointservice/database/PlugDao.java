/*
 * Persists DeviceProfile objects as rows of TABLE_PLUG. toContentValues flattens a profile,
 * including its five alarm slots and three images, into one row for insert and update. readPlug
 * rebuilds a profile from a row by column index. insertPlug, updatePlug and deletePlug address
 * rows by _id, and getAllPlugs returns every row as a new profile. The database handle is opened
 * once in the constructor through PlugDbHelper.openDatabase, which creates or migrates the table
 * first.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.brewdog.bcamera.BitmapEncoder;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.log.Logger;

import java.util.ArrayList;

/**
 * Data access for TABLE_PLUG. The column names match PlugDbHelper, but DeviceProfile fields are
 * stored by position rather than by meaning. For example, getCode goes to address, getSerial to
 * name. readPlug relies on the same mapping.
 */
public class PlugDao {
    private static final String DB_TABLE_NAME = "TABLE_PLUG";
    private static final String FIELD_ID = "_id";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_PLUG_NAME = "name";
    private static final String FIELD_SPACE_INDEX = "space_index";
    private static final String FIELD_SPACE_NAME = "space_name";
    private static final String FIELD_LOCATION_INDEX = "location_index";
    private static final String FIELD_LOCATION_NAME = "location_name";
    private static final String FIELD_EQUIPMENT_INDEX = "equipment_index";
    private static final String FIELD_EQUIPMENT_NAME = "equipment_name";
    /**
     * Holds isActive as 1 or 0.
     */
    private static final String FIELD_EQUIPMENT_PROXIMITY = "equipment_proximity";
    /**
     * Holds isEnabled as 1 or 0.
     */
    private static final String FIELD_EQUIPMENT_POWER = "equipment_power";
    /**
     * Slot 0 uses this bare name, and slots 1 to 4 append "_2" to "_5".
     */
    private static final String FIELD_ALARM_STATE = "alarm_state";
    /**
     * Each of the four time prefixes gets the slot number plus one appended, so slot 0's start
     * hour goes to alarm_hour_start_1.
     */
    private static final String FIELD_ALARM_HOUR_START_ = "alarm_hour_start_";
    private static final String FIELD_ALARM_MINUTES_START_ = "alarm_minutes_start_";
    private static final String FIELD_ALARM_HOUR_STOP_ = "alarm_hour_stop_";
    private static final String FIELD_ALARM_MINUTES_STOP_ = "alarm_minutes_stop_";
    private static final String FIELD_IMAGE_SPACE = "space_image";
    private static final String FIELD_IMAGE_LOCATION = "location_image";
    private static final String FIELD_IMAGE_EQUIPMENT = "equipment_image";
    /**
     * Holds the profile's description.
     */
    private static final String FIELD_TIME_CONTENT = "time";
    /**
     * Suffixed 1 to 5, this holds each slot's snoozeMinutes.
     */
    private static final String FIELD_WEEK_OF_DAY = "alarm_week_of_day_";
    /**
     * Suffixed 1 to 5, this holds each slot's lastTriggered value.
     */
    private static final String FIELD_ALARM_SETUP_TIME = "alarm_setup_time_";

    /**
     * Every method here uses this handle, and close ends its use, so calls made after close fail
     * on the closed database.
     */
    private SQLiteDatabase db;

    public PlugDao(Context context) {
        db = PlugDbHelper.openDatabase(context);
    }

    public void close() {
        db.close();
    }

    public DeviceProfile insertPlug(DeviceProfile plug) {
        ContentValues cv = toContentValues(plug);
        // The row id returned by insert, or -1 if the insert fails, is written onto the profile
        // that was passed in, which is also the return value.
        plug.setId(db.insert(DB_TABLE_NAME, null, cv));
        return plug;
    }

    public boolean updatePlug(DeviceProfile plug) {
        // Logs the active flag, which is the value stored in the equipment_proximity column.
        Logger.log("Test", "proximity = " + plug.isActive());
        // Every column except _id is rewritten, so the stored row is replaced by the profile's
        // current state.
        ContentValues cv = toContentValues(plug);
        String where = FIELD_ID + "=" + plug.getId();
        // Returns true when at least one row with this _id changed; an id with no row gives false.
        int updateNum = db.update(DB_TABLE_NAME, cv, where, null);
        if (updateNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean deletePlug(long id) {
        // Returns true only when a row with this id existed and was removed.
        String where = FIELD_ID + "=" + id;
        int deleteNum = db.delete(DB_TABLE_NAME, where, null);
        if (deleteNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<DeviceProfile> getAllPlugs() {
        ArrayList<DeviceProfile> plugs = new ArrayList<DeviceProfile>();
        // No selection or projection is given, so the query returns every row with all columns in
        // table order, which readPlug's index-based reads need.
        Cursor cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            plugs.add(readPlug(cursor));
        }
        cursor.close();
        return plugs;
    }

    /**
     * Reads by column index, so the table must keep PlugDbHelper's column order. Slot i (0-based)
     * uses columns 11+5i to 15+5i; for example, slot 2 uses 21 to 25. snoozeMinutes is at 40+i and
     * lastTriggered at 45+i. A flag is true only when the stored value is exactly 1.
     */
    public DeviceProfile readPlug(Cursor cursor) {
        DeviceProfile plug = new DeviceProfile();
        plug.setId(cursor.getLong(0));
        plug.setCode(cursor.getString(1));
        plug.setSerial(cursor.getString(2));
        // A NULL in column 3 (space_index) reads back as the space index "home".
        if (cursor.getString(3) != null) {
            plug.setSpaceIndex(cursor.getString(3));
        } else {
            plug.setSpaceIndex("home");
        }
        plug.setSpaceName(cursor.getString(4));
        plug.setLocationIndex(cursor.getString(5));
        plug.setLocationName(cursor.getString(6));
        plug.setEquipmentIndex(cursor.getString(7));
        plug.setEquipmentName(cursor.getString(8));
        // Columns 9 and 10 hold the active and enabled flags, which toContentValues writes as 1 or
        // 0.
        plug.setActive(cursor.getInt(9) == 1);
        plug.setEnabled(cursor.getInt(10) == 1);
        plug.getSlot(0).enabled = (cursor.getInt(11) == 1);
        plug.getSlot(0).startHour = cursor.getInt(12);
        plug.getSlot(0).startMinute = cursor.getInt(13);
        plug.getSlot(0).endHour = cursor.getInt(14);
        plug.getSlot(0).endMinute = cursor.getInt(15);
        plug.getSlot(1).enabled = (cursor.getInt(16) == 1);
        plug.getSlot(1).startHour = cursor.getInt(17);
        plug.getSlot(1).startMinute = cursor.getInt(18);
        plug.getSlot(1).endHour = cursor.getInt(19);
        plug.getSlot(1).endMinute = cursor.getInt(20);
        plug.getSlot(2).enabled = (cursor.getInt(21) == 1);
        plug.getSlot(2).startHour = cursor.getInt(22);
        plug.getSlot(2).startMinute = cursor.getInt(23);
        plug.getSlot(2).endHour = cursor.getInt(24);
        plug.getSlot(2).endMinute = cursor.getInt(25);
        plug.getSlot(3).enabled = (cursor.getInt(26) == 1);
        plug.getSlot(3).startHour = cursor.getInt(27);
        plug.getSlot(3).startMinute = cursor.getInt(28);
        plug.getSlot(3).endHour = cursor.getInt(29);
        plug.getSlot(3).endMinute = cursor.getInt(30);
        plug.getSlot(4).enabled = (cursor.getInt(31) == 1);
        plug.getSlot(4).startHour = cursor.getInt(32);
        plug.getSlot(4).startMinute = cursor.getInt(33);
        plug.getSlot(4).endHour = cursor.getInt(34);
        plug.getSlot(4).endMinute = cursor.getInt(35);
        // The three images come from the BLOB columns at indexes 36 to 38.
        plug.setImage(DeviceProfile.ImageKind.SPACE, BitmapEncoder.decode(cursor.getBlob(36)));
        plug.setImage(DeviceProfile.ImageKind.LOCATION, BitmapEncoder.decode(cursor.getBlob(37)));
        plug.setImage(DeviceProfile.ImageKind.EQUIPMENT, BitmapEncoder.decode(cursor.getBlob(38)));
        // Column 39 holds the description. It is NULL in rows that received the time column during
        // an upgrade and were not written since, and NULL reads back as an empty string.
        if(cursor.getString(39)== null){
            plug.setDescription("");
        }else{
            plug.setDescription(cursor.getString(39));
        }
        // Columns 40 to 44 are the alarm_week_of_day_ columns.
        plug.getSlot(0).snoozeMinutes = cursor.getInt(40);
        plug.getSlot(1).snoozeMinutes = cursor.getInt(41);
        plug.getSlot(2).snoozeMinutes = cursor.getInt(42);
        plug.getSlot(3).snoozeMinutes = cursor.getInt(43);
        plug.getSlot(4).snoozeMinutes = cursor.getInt(44);
        // Columns 45 to 49 are the alarm_setup_time_ columns, read as longs.
        plug.getSlot(0).lastTriggered = cursor.getLong(45);
        plug.getSlot(1).lastTriggered = cursor.getLong(46);
        plug.getSlot(2).lastTriggered = cursor.getLong(47);
        plug.getSlot(3).lastTriggered = cursor.getLong(48);
        plug.getSlot(4).lastTriggered = cursor.getLong(49);
        return plug;
    }

    /**
     * Puts every column except _id, so these keys must cover all the columns readPlug reads and
     * must match the names PlugDbHelper creates.
     */
    private ContentValues toContentValues(DeviceProfile plug) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_ADDRESS, plug.getCode());
        cv.put(FIELD_PLUG_NAME, plug.getSerial());
        cv.put(FIELD_SPACE_INDEX, plug.getSpaceIndex());
        cv.put(FIELD_SPACE_NAME, plug.getSpaceName());
        cv.put(FIELD_LOCATION_INDEX, plug.getLocationIndex());
        cv.put(FIELD_LOCATION_NAME, plug.getLocationName());
        cv.put(FIELD_EQUIPMENT_INDEX, plug.getEquipmentIndex());
        cv.put(FIELD_EQUIPMENT_NAME, plug.getEquipmentName());
        // Booleans are stored as 1 or 0 to match readPlug's test for exactly 1.
        cv.put(FIELD_EQUIPMENT_PROXIMITY, plug.isActive() ? 1 : 0);
        cv.put(FIELD_EQUIPMENT_POWER, plug.isEnabled() ? 1 : 0);
        // Slot 0's flag uses the unsuffixed alarm_state column, while its times use suffix 1. For
        // example, slot 2 writes alarm_state_3 and the four time columns ending in 3.
        cv.put(FIELD_ALARM_STATE, plug.getSlot(0).enabled ? 1 : 0);
        cv.put(FIELD_ALARM_HOUR_START_ + "1", plug.getSlot(0).startHour);
        cv.put(FIELD_ALARM_MINUTES_START_ + "1", plug.getSlot(0).startMinute);
        cv.put(FIELD_ALARM_HOUR_STOP_ + "1", plug.getSlot(0).endHour);
        cv.put(FIELD_ALARM_MINUTES_STOP_ + "1", plug.getSlot(0).endMinute);
        cv.put(FIELD_ALARM_STATE + "_2", plug.getSlot(1).enabled ? 1 : 0);
        cv.put(FIELD_ALARM_HOUR_START_ + "2", plug.getSlot(1).startHour);
        cv.put(FIELD_ALARM_MINUTES_START_ + "2", plug.getSlot(1).startMinute);
        cv.put(FIELD_ALARM_HOUR_STOP_ + "2", plug.getSlot(1).endHour);
        cv.put(FIELD_ALARM_MINUTES_STOP_ + "2", plug.getSlot(1).endMinute);
        cv.put(FIELD_ALARM_STATE + "_3", plug.getSlot(2).enabled ? 1 : 0);
        cv.put(FIELD_ALARM_HOUR_START_ + "3", plug.getSlot(2).startHour);
        cv.put(FIELD_ALARM_MINUTES_START_ + "3", plug.getSlot(2).startMinute);
        cv.put(FIELD_ALARM_HOUR_STOP_ + "3", plug.getSlot(2).endHour);
        cv.put(FIELD_ALARM_MINUTES_STOP_ + "3", plug.getSlot(2).endMinute);
        cv.put(FIELD_ALARM_STATE + "_4", plug.getSlot(3).enabled ? 1 : 0);
        cv.put(FIELD_ALARM_HOUR_START_ + "4", plug.getSlot(3).startHour);
        cv.put(FIELD_ALARM_MINUTES_START_ + "4", plug.getSlot(3).startMinute);
        cv.put(FIELD_ALARM_HOUR_STOP_ + "4", plug.getSlot(3).endHour);
        cv.put(FIELD_ALARM_MINUTES_STOP_ + "4", plug.getSlot(3).endMinute);
        cv.put(FIELD_ALARM_STATE + "_5", plug.getSlot(4).enabled ? 1 : 0);
        cv.put(FIELD_ALARM_HOUR_START_ + "5", plug.getSlot(4).startHour);
        cv.put(FIELD_ALARM_MINUTES_START_ + "5", plug.getSlot(4).startMinute);
        cv.put(FIELD_ALARM_HOUR_STOP_ + "5", plug.getSlot(4).endHour);
        cv.put(FIELD_ALARM_MINUTES_STOP_ + "5", plug.getSlot(4).endMinute);
        if (plug.getImage(DeviceProfile.ImageKind.SPACE) == null) {
            // The cast selects the byte[] overload of ContentValues.put, because a bare null would
            // be ambiguous. A missing image is stored as NULL.
            cv.put(FIELD_IMAGE_SPACE, (byte[])null);
        } else {
            cv.put(FIELD_IMAGE_SPACE, BitmapEncoder.encode(plug.getImage(DeviceProfile.ImageKind.SPACE)));
        }
        if (plug.getImage(DeviceProfile.ImageKind.LOCATION) == null) {
            cv.put(FIELD_IMAGE_LOCATION, (byte[])null);
        } else {
            cv.put(FIELD_IMAGE_LOCATION, BitmapEncoder.encode(plug.getImage(DeviceProfile.ImageKind.LOCATION)));
        }
        if (plug.getImage(DeviceProfile.ImageKind.EQUIPMENT) == null) {
            cv.put(FIELD_IMAGE_EQUIPMENT, (byte[])null);
        } else {
            cv.put(FIELD_IMAGE_EQUIPMENT, BitmapEncoder.encode(plug.getImage(DeviceProfile.ImageKind.EQUIPMENT)));
        }
        cv.put(FIELD_TIME_CONTENT, plug.getDescription());
        cv.put(FIELD_WEEK_OF_DAY + "1", plug.getSlot(0).snoozeMinutes);
        cv.put(FIELD_WEEK_OF_DAY + "2", plug.getSlot(1).snoozeMinutes);
        cv.put(FIELD_WEEK_OF_DAY + "3", plug.getSlot(2).snoozeMinutes);
        cv.put(FIELD_WEEK_OF_DAY + "4", plug.getSlot(3).snoozeMinutes);
        cv.put(FIELD_WEEK_OF_DAY + "5", plug.getSlot(4).snoozeMinutes);
        // lastTriggered is a long, which matches the BIGINT columns and readPlug's getLong.
        cv.put(FIELD_ALARM_SETUP_TIME + "1", plug.getSlot(0).lastTriggered);
        cv.put(FIELD_ALARM_SETUP_TIME + "2", plug.getSlot(1).lastTriggered);
        cv.put(FIELD_ALARM_SETUP_TIME + "3", plug.getSlot(2).lastTriggered);
        cv.put(FIELD_ALARM_SETUP_TIME + "4", plug.getSlot(3).lastTriggered);
        cv.put(FIELD_ALARM_SETUP_TIME + "5", plug.getSlot(4).lastTriggered);
        return cv;
    }
}
