/*
 * Keeps pin.db, whose TABLE_PIN holds an id and one device_common text column, and returns it
 * opened for writing. openPinDatabase probes the file directly and sets its stored version to 1 if
 * the table already has a space_id column. It then closes the file and reopens it through this
 * helper at version 1, so SQLiteOpenHelper chooses which callback runs.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.log.Logger;

public class PinDbHelper extends SQLiteOpenHelper {

	static final String TABLE_PIN = "TABLE_PIN";

	static final String KEY_ID_NEW = "_id";
	static final String KEY_DEVICE_COMMON="device_common";

	final String logTag = this.getClass().getSimpleName();

	private static SQLiteDatabase sharedDb=null;

	public static SQLiteDatabase openPinDatabase(Context context){

		sharedDb = context.openOrCreateDatabase("pin.db",Context.MODE_PRIVATE, null);

		// chk is true only when sqlite_master already lists TABLE_PIN.
		Cursor cur=sharedDb.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_PIN' ", null);
		boolean chk=false;
		if(cur.moveToNext()){
			if(cur.getInt(0)>0) 
				chk = true;
			else
				chk = false;
		}
		cur.close();

		if (chk==true){

			cur = sharedDb.query(TABLE_PIN, null, null, null, null, null, null);

			int indx=cur.getColumnIndex("space_id");

			// an existing table with a space_id column gets its version reset to 1
			if(indx!=-1)
			{
				sharedDb.setVersion(1);
			}
			cur.close();
		}

		sharedDb.close();
		sharedDb = null ;

		// This test is always true after the null assignment. A newly created file at version 0
		// gets onCreate, version 1 opens with no callback, and any higher version reaches
		// onDowngrade, which only logs.
		if(sharedDb==null||!sharedDb.isOpen())	
			sharedDb= new PinDbHelper(context, "pin.db", null, 1).getWritableDatabase();

		sharedDb.getVersion();
		return sharedDb;
	}

	public PinDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PIN + " (" + KEY_ID_NEW + " INTEGER PRIMARY KEY, "
		+ KEY_DEVICE_COMMON + " TEXT);";

		db.execSQL(CREATE_DEVICE_TABLE);
		Logger.log(logTag, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.log(logTag, "oldversion=" + oldVersion);

		if(newVersion>oldVersion) {
			db.beginTransaction();
			// Version 2 chains into the step for 3; versions 1 and 3 run only their own step;
			// other versions run none, all inside one transaction.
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
