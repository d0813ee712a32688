/*
 * Defines the TABLE_COMFORT schema and returns the open database. openComfortDatabase first opens
 * the file directly to inspect an existing table and may reset its stored version. It then closes
 * the file and reopens it through this SQLiteOpenHelper at version 1, which decides whether
 * onCreate, onUpgrade or onDowngrade runs. The KEY_ names and COL_ positions describe the same
 * columns.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.log.Logger;

public class ComfortDbHelper extends SQLiteOpenHelper {


	static final String TABLE_COMFORT = "TABLE_COMFORT";

	static final String KEY_ID_NEW = "_id";
	static final String KEY_DEVICE_COMMON="device_common";	
	static final String KEY_DEVICE_LOCATION="device_location";
	static final String KEY_DEVICE_SPACE_IMAGE="space_image";
	static final String KEY_DEVICE_LOCATION_IMAGE="location_image";
	static final String KEY_DEVICE_FUNCTION="device_function";	
	static final String KEY_DEVICE_ENV_SETTINGS="device_env_settings";
	static final String KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[]={
		"air_conditioner_schedule_settings_0",
		"air_conditioner_schedule_settings_1",
		"air_conditioner_schedule_settings_2",
		"air_conditioner_schedule_settings_3"
	};

	/**
	 * This column is not part of the created table; openComfortDatabase only checks whether an
	 * existing table has it.
	 */
	static final String KEY_DEVICE_ROOM_ID="space_id";
	static final String KEY_DEVICE_IR_PAIRED_EQUIPMENT="ir_paired_equipment";

	/**
	 * These positions match the column order in onCreate's CREATE TABLE, since readers query all
	 * columns and read by index.
	 */
	static final int COL_ID_NEW = 0;
	static final int COL_DEVICE_COMMON = 1;
	static final int COL_DEVICE_LOCATION = 2;
	static final int COL_DEVICE_SPACE_IMAGE = 3;
	static final int COL_DEVICE_LOCATION_IMAGE = 4;
	static final int COL_DEVICE_FUNCTION = 5;
	static final int COL_DEVICE_ENV_SETTINGS = 6;
	static final int COL_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[]={
		7,
		8,
		9,
		10
	};
	static final int COL_DEVICE_IR_PAIRED_EQUIPMENT = 11;

	final String logTag = this.getClass().getSimpleName();

	private static SQLiteDatabase sharedDb=null;

	public static SQLiteDatabase openComfortDatabase(Context context){

		sharedDb = context.openOrCreateDatabase("bPoint_comfort.db",Context.MODE_PRIVATE, null);

		// chk ends true only when sqlite_master already lists a table named TABLE_COMFORT.
		Cursor cur=sharedDb.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_COMFORT' ", null);
		boolean chk=false;
		if(cur.moveToNext()){
			if(cur.getInt(0)>0) 
				chk = true;
			else
				chk = false;
		}
		cur.close();

		if (chk==true){

			// A query on an empty table still reports its column names, so getColumnIndex works
			// without any rows.
			cur = sharedDb.query(TABLE_COMFORT, null, null, null, null, null, null);

			int indx=cur.getColumnIndex(KEY_DEVICE_ROOM_ID);

			// an existing table with a space_id column gets its version reset to 1
			if(indx!=-1)
			{
				sharedDb.setVersion(1);
			}
			cur.close();
		}

		sharedDb.close();
		sharedDb = null ;

		// sharedDb was just set to null, so this always reopens through the helper. A file newly
		// created by openOrCreateDatabase has version 0 and gets onCreate; version 1 opens with no
		// callback; a higher version reaches onDowngrade, which only logs.
		if(sharedDb==null||!sharedDb.isOpen())	
			sharedDb= new ComfortDbHelper(context, "bPoint_comfort.db", null, 1).getWritableDatabase();

		sharedDb.getVersion();
		return sharedDb;		
	}

	public ComfortDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run without error on a database that already has the table, as
		// onUpgrade does.
		String CREATE_COMFORT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_COMFORT + " (" + KEY_ID_NEW + " INTEGER PRIMARY KEY, "
		+ KEY_DEVICE_COMMON + " TEXT," + KEY_DEVICE_LOCATION + " TEXT," + KEY_DEVICE_SPACE_IMAGE + " BLOB,"
		+ KEY_DEVICE_LOCATION_IMAGE + " BLOB," + KEY_DEVICE_FUNCTION + " TEXT," 
		+ KEY_DEVICE_ENV_SETTINGS + " TEXT," + KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[0] + " TEXT,"
		+ KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[1] + " TEXT,"
		+ KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[2] + " TEXT,"
		+ KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[3] + " TEXT,"
		+ KEY_DEVICE_IR_PAIRED_EQUIPMENT + " TEXT);";

		db.execSQL(CREATE_COMFORT_TABLE);
		Logger.log(logTag, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.log(logTag, "oldversion=" + oldVersion);

		if(newVersion>oldVersion) {
			db.beginTransaction();
			// oldVersion 2 runs its own step and then the step for 3; versions 1 and 3 run only
			// their own step; any other value runs none. All steps share one transaction.
			switch (oldVersion) {
			case 1:
				upgradeFrom1(db);
				break;
			case 2:
				upgradeFrom2(db);
				upgradeFrom3(db);
				break;
			case 3: 
				upgradeFrom3(db);
				break;				
			}	
			db.setTransactionSuccessful(); 
			db.endTransaction();
			onCreate(db);
		} else onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.log(logTag, "onDowngrade old="+oldVersion+"onDowngrade new="+newVersion);
	}

	private void upgradeFrom1(SQLiteDatabase db) {

	}

	private void upgradeFrom2(SQLiteDatabase db) {

	}

	private void upgradeFrom3(SQLiteDatabase db) {

	}
}
