/*
 * Opens the plug database file and keeps TABLE_PLUG at the 50-column layout that PlugDao reads by
 * position. openDatabase first inspects the file directly and forces the stored version back to 1
 * when the table still has an old space_id column. It then reopens the file through this helper at
 * version 7, so SQLiteOpenHelper calls onCreate for a new file, onUpgrade for an older version or
 * onDowngrade for a newer one. onUpgrade runs the migration steps in one transaction, starting at
 * the stored version and continuing through each later step, and each step appends columns in the
 * order readPlug expects. The opened handle is kept in a static field and returned to the caller.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.log.Logger;

public class PlugDbHelper extends SQLiteOpenHelper {
    final String tag = getClass().getSimpleName();
    private static final String DB_NAME = "bPoint_plug.db";
    private static final String DB_TABLE_NAME = "TABLE_PLUG";
    /**
     * The helper is opened at version 7, and each lower value selects the step where onUpgrade
     * starts.
     */
    private static final int INIT_DB_VERSION = 1;
    private static final int NEW_DB_VERSION_2 = 2;
    private static final int NEW_DB_VERSION_3 = 3;
    private static final int NEW_DB_VERSION_4 = 4;
    private static final int NEW_DB_VERSION_5 = 5;
    private static final int NEW_DB_VERSION_6 = 6;
    private static final int NEW_DB_VERSION_7 = 7;

    private static final String FIELD_ID = "_id";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_PLUG_NAME = "name";
    private static final String FIELD_SPACE_INDEX = "space_index";
    private static final String FIELD_SPACE_NAME = "space_name";
    private static final String FIELD_LOCATION_INDEX = "location_index";
    private static final String FIELD_LOCATION_NAME = "location_name";
    private static final String FIELD_EQUIPMENT_INDEX = "equipment_index";
    private static final String FIELD_EQUIPMENT_NAME = "equipment_name";
    private static final String FIELD_EQUIPMENT_PROXIMITY = "equipment_proximity";
    private static final String FIELD_EQUIPMENT_POWER = "equipment_power";
    private static final String FIELD_ALARM_STATE = "alarm_state";
    private static final String FIELD_ALARM_HOUR_START_ = "alarm_hour_start_";
    private static final String FIELD_ALARM_MINUTES_START_ = "alarm_minutes_start_";
    private static final String FIELD_ALARM_HOUR_STOP_ = "alarm_hour_stop_";
    private static final String FIELD_ALARM_MINUTES_STOP_ = "alarm_minutes_stop_";
    private static final String FIELD_IMAGE_SPACE = "space_image";
    private static final String FIELD_IMAGE_LOCATION = "location_image";
    private static final String FIELD_IMAGE_EQUIPMENT = "equipment_image";
    private static final String FIELD_TIME_CONTENT = "time";
    private static final String FIELD_WEEK_OF_DAY = "alarm_week_of_day_";
    private static final String FIELD_ALARM_SETUP_TIME = "alarm_setup_time_";

    /**
     * Shared by all calls of openDatabase; each call replaces it with the handle that call
     * returns.
     */
    private static SQLiteDatabase database;

    /**
     * openDatabase constructs the helper with DB_NAME and NEW_DB_VERSION_7.
     */
    public PlugDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The file is opened twice. The first open is direct and does no version handling, so the
     * existing table can be inspected. The second open goes through the helper, which creates or
     * upgrades the table, so this must run before PlugDao reads or writes TABLE_PLUG.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        // Counts tables named TABLE_PLUG in sqlite_master; a count above zero means the table
        // already exists.
        Cursor cursor = database.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_PLUG' ", null);
        boolean isExist = false;
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                isExist = true;
            }
        }
        cursor.close();

        // A table still having the old space_id column is marked as version 1 so that it gets migrated
        if (isExist) {
            Cursor table = database.query(DB_TABLE_NAME, null, null, null, null, null, null);
            // getColumnIndex gives -1 when the column is absent, so only a table that still has
            // space_id is reset. Setting version 1 makes the helper below call onUpgrade(db, 1,
            // 7), which runs the whole chain starting with migrateFromV1.
            if (table.getColumnIndex("space_id") != -1) {
                database.setVersion(INIT_DB_VERSION);
            }
            table.close();
        }

        // The direct handle is closed so that the helper opens the file afresh and sees the
        // version just written.
        database.close();
        database = null;

        // database was set to null just above, so the helper is opened here. A stored version of 0
        // leads to onCreate, 1 to 6 to onUpgrade, 7 to neither, and anything above 7 to
        // onDowngrade.
        if (database == null || !database.isOpen()) {
            database = new PlugDbHelper(context, DB_NAME, null, NEW_DB_VERSION_7).getWritableDatabase();
        }

        database.getVersion();

        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order fixes the indexes that readPlug uses: _id is 0, images are 36 to 38,
        // time is 39, week-of-day is 40 to 44 and setup time is 45 to 49. IF NOT EXISTS makes this
        // a no-op when the table is already present, which lets onUpgrade call it afterwards.
        // Unlike columns added by the upgrade steps, these columns have no DEFAULT values.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+DB_TABLE_NAME+" ("
                + FIELD_ID + " INTEGER PRIMARY KEY, "
                + FIELD_ADDRESS + " TEXT,"
                + FIELD_PLUG_NAME + " TEXT,"
                + FIELD_SPACE_INDEX + " TEXT,"
                + FIELD_SPACE_NAME + " TEXT,"
                + FIELD_LOCATION_INDEX + " TEXT,"
                + FIELD_LOCATION_NAME + " TEXT,"
                + FIELD_EQUIPMENT_INDEX + " TEXT,"
                + FIELD_EQUIPMENT_NAME + " TEXT,"
                + FIELD_EQUIPMENT_PROXIMITY + " INTEGER,"
                + FIELD_EQUIPMENT_POWER + " INTEGER,"
                + FIELD_ALARM_STATE + " INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "1 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "1 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "1 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "1 INTEGER,"
                + FIELD_ALARM_STATE + "_2 INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "2 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "2 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "2 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "2 INTEGER,"
                + FIELD_ALARM_STATE + "_3 INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "3 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "3 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "3 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "3 INTEGER,"
                + FIELD_ALARM_STATE + "_4 INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "4 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "4 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "4 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "4 INTEGER,"
                + FIELD_ALARM_STATE + "_5 INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "5 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "5 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "5 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "5 INTEGER,"
                + FIELD_IMAGE_SPACE + " BLOB,"
                + FIELD_IMAGE_LOCATION + " BLOB,"
                + FIELD_IMAGE_EQUIPMENT + " BLOB,"
                + FIELD_TIME_CONTENT + " TEXT,"
                + FIELD_WEEK_OF_DAY + "1 INTEGER,"
                + FIELD_WEEK_OF_DAY + "2 INTEGER,"
                + FIELD_WEEK_OF_DAY + "3 INTEGER,"
                + FIELD_WEEK_OF_DAY + "4 INTEGER,"
                + FIELD_WEEK_OF_DAY + "5 INTEGER,"
                + FIELD_ALARM_SETUP_TIME + "1 BIGINT,"
                + FIELD_ALARM_SETUP_TIME + "2 BIGINT,"
                + FIELD_ALARM_SETUP_TIME + "3 BIGINT,"
                + FIELD_ALARM_SETUP_TIME + "4 BIGINT,"
                + FIELD_ALARM_SETUP_TIME + "5 BIGINT"
                + ");");

        Logger.log(tag,"onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Logger.log(tag,"oldversion="+oldVersion);
        // Each case falls through, so the stored version's step and every later one run. ALTER
        // TABLE ADD COLUMN appends columns, so these steps must run in this order to keep the
        // positions that readPlug expects.
        if(newVersion > oldVersion){
            // The steps commit together only once setTransactionSuccessful is reached.
            db.beginTransaction();
            // Example: a stored version of 4 has 39 columns and enters at case 4. addTimeColumn
            // brings it to 40 columns, addWeekOfDayColumns to 45 and addSetupTimeColumns to 50,
            // which is the full layout.
            switch(oldVersion){
                case INIT_DB_VERSION:
                    migrateFromV1(db);
                case NEW_DB_VERSION_2:
                    addAlarmColumnsV2(db);
                case NEW_DB_VERSION_3:
                    addImageColumns(db);
                case NEW_DB_VERSION_4:
                    addTimeColumn(db);
                case NEW_DB_VERSION_5:
                    addWeekOfDayColumns(db);
                case NEW_DB_VERSION_6:
                    addSetupTimeColumns(db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // After migration the table exists, so the IF NOT EXISTS in onCreate leaves it
            // unchanged.
            onCreate(db);
        }else {
            onCreate(db);
        }
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Logger.log(tag,"onDowngrade old="+oldVersion);
        Logger.log(tag,"onDowngrade new="+newVersion);
    }

    /**
     * Rebuilds a version-1 table into the 16-column layout (indexes 0 to 15) that the later steps
     * extend. The old table is replaced rather than altered because its values move to different
     * column names.
     */
    private void migrateFromV1(SQLiteDatabase db){
        // Create temporary table with the new layout
        db.execSQL("CREATE TABLE "+DB_TABLE_NAME+"_TEMP ("
                + FIELD_ID + " INTEGER PRIMARY KEY, "
                + FIELD_ADDRESS + " TEXT,"
                + FIELD_PLUG_NAME + " TEXT,"
                + FIELD_SPACE_INDEX + " TEXT,"
                + FIELD_SPACE_NAME + " TEXT,"
                + FIELD_LOCATION_INDEX + " TEXT,"
                + FIELD_LOCATION_NAME + " TEXT,"
                + FIELD_EQUIPMENT_INDEX + " TEXT,"
                + FIELD_EQUIPMENT_NAME + " TEXT,"
                + FIELD_EQUIPMENT_PROXIMITY + " INTEGER,"
                + FIELD_EQUIPMENT_POWER + " INTEGER,"
                + FIELD_ALARM_STATE + " INTEGER,"
                + FIELD_ALARM_HOUR_START_ + "1 INTEGER,"
                + FIELD_ALARM_MINUTES_START_ + "1 INTEGER,"
                + FIELD_ALARM_HOUR_STOP_ + "1 INTEGER,"
                + FIELD_ALARM_MINUTES_STOP_ + "1 INTEGER"
                + ");");
        Logger.log(tag, "updateDatabase0");

        // Fill table with existing data
        Cursor oldPlugs = db.rawQuery("SELECT * FROM "+DB_TABLE_NAME+" ORDER BY ID", null);
        // One ContentValues is reused, but each iteration puts the same keys, so no value carries
        // over from one row to the next. _id is not copied, so each row gets a fresh id from
        // INTEGER PRIMARY KEY.
        ContentValues cv = new ContentValues();
        while(oldPlugs.moveToNext()){
            cv.put(FIELD_ADDRESS, oldPlugs.getString(oldPlugs.getColumnIndex(FIELD_ADDRESS)));
            cv.put(FIELD_PLUG_NAME, "");
            // The old space_name value becomes the new space_index, and the new name column starts
            // empty; location values and device_name follow the same pattern.
            cv.put(FIELD_SPACE_INDEX, oldPlugs.getString(oldPlugs.getColumnIndex(FIELD_SPACE_NAME)));
            cv.put(FIELD_SPACE_NAME, "");
            cv.put(FIELD_LOCATION_INDEX, oldPlugs.getString(oldPlugs.getColumnIndex(FIELD_LOCATION_NAME)));
            cv.put(FIELD_LOCATION_NAME, "");
            cv.put(FIELD_EQUIPMENT_INDEX, oldPlugs.getString(oldPlugs.getColumnIndex("device_name")));
            cv.put(FIELD_EQUIPMENT_NAME, "");
            cv.put(FIELD_EQUIPMENT_PROXIMITY, 0);
            cv.put(FIELD_EQUIPMENT_POWER, 0);
            // Slot 0 starts disabled with -1 in all four time fields, which matches the defaults
            // that addAlarmColumnsV2 gives slots 1 to 4.
            cv.put(FIELD_ALARM_STATE, 0);
            cv.put(FIELD_ALARM_HOUR_START_ + "1", -1);
            cv.put(FIELD_ALARM_MINUTES_START_ + "1", -1);
            cv.put(FIELD_ALARM_HOUR_STOP_ + "1", -1);
            cv.put(FIELD_ALARM_MINUTES_STOP_ + "1", -1);
            long result = db.insert(DB_TABLE_NAME+"_TEMP", null, cv);
            Logger.log(tag, "id= " + result);
        }
        oldPlugs.close();

        // Drop old table
        db.execSQL("DROP TABLE IF EXISTS "+DB_TABLE_NAME);

        // Rename temporary table to the original name
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+"_TEMP RENAME TO "+DB_TABLE_NAME);
    }

    /**
     * Appends slots 1 to 4 at indexes 16 to 35, with five columns per slot in the order flag,
     * start hour, start minute, stop hour, stop minute. Existing rows get flag 0 and -1 for every
     * time.
     */
    private void addAlarmColumnsV2(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_STATE + "_2 integer DEFAULT 0");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_START_ + "2 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_START_ + "2 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_STOP_ + "2 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_STOP_ + "2 integer DEFAULT -1");

        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_STATE + "_3 integer DEFAULT 0");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_START_ + "3 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_START_ + "3 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_STOP_ + "3 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_STOP_ + "3 integer DEFAULT -1");

        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_STATE + "_4 integer DEFAULT 0");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_START_ + "4 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_START_ + "4 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_STOP_ + "4 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_STOP_ + "4 integer DEFAULT -1");

        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_STATE + "_5 integer DEFAULT 0");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_START_ + "5 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_START_ + "5 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_HOUR_STOP_ + "5 integer DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_MINUTES_STOP_ + "5 integer DEFAULT -1");
    }

    /**
     * Adds indexes 36 to 38 with no default, so existing rows hold NULL images.
     */
    private void addImageColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_IMAGE_SPACE + " blob");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_IMAGE_LOCATION + " blob");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_IMAGE_EQUIPMENT + " blob");
    }

    /**
     * Adds index 39, which is NULL for existing rows; readPlug turns that into an empty
     * description.
     */
    private void addTimeColumn(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_TIME_CONTENT + " TEXT");
    }

    /**
     * Adds indexes 40 to 44, and existing rows get 127, which PlugDao reads as each slot's
     * snoozeMinutes.
     */
    private void addWeekOfDayColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_WEEK_OF_DAY + "1 integer DEFAULT 127");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_WEEK_OF_DAY + "2 integer DEFAULT 127");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_WEEK_OF_DAY + "3 integer DEFAULT 127");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_WEEK_OF_DAY + "4 integer DEFAULT 127");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_WEEK_OF_DAY + "5 integer DEFAULT 127");
    }

    /**
     * Adds indexes 45 to 49 as BIGINT with a default of -1 for existing rows; PlugDao reads these
     * as lastTriggered.
     */
    private void addSetupTimeColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_SETUP_TIME + "1 bigint DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_SETUP_TIME + "2 bigint DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_SETUP_TIME + "3 bigint DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_SETUP_TIME + "4 bigint DEFAULT -1");
        db.execSQL("ALTER TABLE "+DB_TABLE_NAME+" ADD COLUMN " + FIELD_ALARM_SETUP_TIME + "5 bigint DEFAULT -1");
    }
}
