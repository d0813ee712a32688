/*
 * Stores Basic records in TABLE_PIN by packing each record's code, serial and description into the
 * single device_common text column beside _id. Writes go through toContentValues and encodeDevice.
 * getAllPins reads every row and rebuilds each record with readPin and decodeDevice, so the encode
 * and decode steps must agree on the separator and the field order. The database handle is opened
 * in the constructor and stays in use until close is called.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.Basic;

import java.util.ArrayList;

public class PinDao {
    private static final String DB_TABLE_NAME = "TABLE_PIN";
    private static final String FIELD_ID = "_id";
    private static final String FIELD_DEVICE_COMMON = "device_common";

    private SQLiteDatabase db;

    public PinDao(Context context) {
        db = PinDbHelper.openPinDatabase(context);
    }

    public void close() {
        db.close();
    }

    public Basic insertPin(Basic pin) {
        ContentValues cv = toContentValues(pin);
        // insert returns the new row id, or -1 if the insert fails, and that value is written back
        // onto the same object that is returned.
        pin.setId(db.insert(DB_TABLE_NAME, null, cv));
        return pin;
    }

    public boolean updatePin(Basic pin) {
        ContentValues cv = toContentValues(pin);
        // Only the row whose _id matches is rewritten; an id with no row gives an update count of
        // 0 and so false.
        String where = FIELD_ID + "=" + pin.getId();
        int updateNum = db.update(DB_TABLE_NAME, cv, where, null);
        if (updateNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean deletePin(long id) {
        String where = FIELD_ID + "=" + id;
        int deleteNum = db.delete(DB_TABLE_NAME, where, null);
        if (deleteNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<Basic> getAllPins() {
        ArrayList<Basic> pins = new ArrayList<Basic>();
        Cursor cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            pins.add(readPin(cursor));
        }
        cursor.close();
        return pins;
    }

    /**
     * Reads by column index, so column 0 of the cursor must be _id and column 1 device_common.
     */
    public Basic readPin(Cursor cursor) {
        Basic pin = new Basic();
        pin.setId(cursor.getLong(0));
        decodeDevice(pin, cursor.getString(1));
        return pin;
    }

    private ContentValues toContentValues(Basic pin) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_DEVICE_COMMON, encodeDevice(pin));
        return cv;
    }

    // The three device fields are stored together in one column, separated by "##"
    private String encodeDevice(Basic device) {
        // A null field is formatted as the text "null" and later reads back as that string.
        return String.format("%s##%s##%s",
                device.getCode(),
                device.getSerial(),
                device.getDescription());
    }

    private void decodeDevice(Basic device, String raw) {
        // The limit of -1 keeps trailing empty pieces, so "A##B##" gives a description of "". The
        // value needs at least two separators or source[2] throws, and any pieces after the third
        // are dropped.
        String source[] = raw.split("##", -1);
        device.setCode(source[0]);
        device.setSerial(source[1]);
        device.setDescription(source[2]);
    }

}
