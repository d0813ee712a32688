/*
 * Opens bPoint_bed.db and keeps the TABLE_BED schema. It probes the file over a plain connection
 * and forces version 1 when TABLE_BED already holds a space_id column. It then closes the probe
 * and reopens the file through a helper built with version 1. The returned connection is also kept
 * in the static database field, which each call replaces.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.log.Logger;

public class BedDbHelper extends SQLiteOpenHelper
{
final 							String tag = getClass().getSimpleName();
private static					SQLiteDatabase database;

		  public 				BedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		  {
		      super(context, name, factory, version);
		  }

		  // 利用這個方法開啟資料庫。它會先在背景自動執行onCreate()這個方法後才打開。
		  // 但是如果不是空的DB，它不會再執行onCreate
		  public static SQLiteDatabase openDatabase(Context context)
		  {
			  database = context.openOrCreateDatabase("bPoint_bed.db", Context.MODE_PRIVATE, null);

			  boolean exist = false;
			  // count(*) yields exactly one row, so exist depends only on whether sqlite_master
			  // lists TABLE_BED.
			  String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_BED' ";
			  Cursor cursor = database.rawQuery(sql, null);

			  if(cursor.moveToNext())
			  {
				  int count = cursor.getInt(0);
				  if(count > 0) exist = true;
			  }
			  cursor.close();

			  if (exist)
			  {
				  Cursor table = database.query("TABLE_BED", null, null, null, null, null, null);
				  // getColumnIndex returns -1 when the column is absent, so only a table with
				  // space_id is forced to version 1.
				  if( table.getColumnIndex("space_id") != -1 )
				  {
					  database.setVersion(1);
				  }
				  table.close();
			  }
			  database.close();
			  database = null;
			      
			  if (database == null || !database.isOpen())
			  {
				  database = new BedDbHelper(context, "bPoint_bed.db", null, 1).getWritableDatabase();
			  }

		      database.getVersion();
		      
		      return database;
		  }

		  @Override
		  public void onCreate(SQLiteDatabase db)
		  {
			  // IF NOT EXISTS lets onUpgrade call this again on an existing file without failing.
			  db.execSQL(      "CREATE TABLE IF NOT EXISTS " + "TABLE_BED (" +
					  		   "_id INTEGER PRIMARY KEY, "                   +
					  		   "device_common TEXT,"                         +
			                   "device_common_apex TEXT,"                    +
					           "device_status_apex TEXT"                     +
			                   ");");
			  Logger.log(tag, "onCreate");
		  }

		  /*
		   * The oldVersion argument refers to the version of the old database file, and the newVersion is the the version of code.
		   * During an "upgrade" the newVersion will be greater than oldVersion, and during a "downgrade" the newVersion will be less than the oldVersion. */
		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		  {
			  Logger.log(tag, "oldversion=" + oldVersion);
		      if(newVersion > oldVersion)
		      {
		    	  db.beginTransaction();
		          // Case 2 runs the V2 step and then the V3 step, case 3 runs only the V3 step,
		          // and any other old version skips straight to commit and onCreate.
		          switch(oldVersion)
		          {
		          		case 1:
		        	  		migrateFromV1(db);
		        	  		break;

		          		case 2:
		                   addV2Columns(db);
		                   addV3Columns(db);
		                   break;

		        	  	case 3:
		        	  		addV3Columns(db);
			                break;
		          }
		          // Marked successful before endTransaction so the migration steps are committed
		          // rather than rolled back.
		          db.setTransactionSuccessful();
		          db.endTransaction();
		          onCreate(db);
		      }
		      else{
		          onCreate(db);
		      }
		  }

		  @Override
		  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		  {
			  // Only logs; this override keeps SQLiteOpenHelper from throwing when the file's
			  // version is above 1.
			  Logger.log(tag, "onDowngrade old=" + oldVersion + "onDowngrade new=" + newVersion);
		  }

		  private void migrateFromV1(SQLiteDatabase db)
		  {
		  }
		  private void addV2Columns(SQLiteDatabase db)
		  {
		  }
		  private void addV3Columns(SQLiteDatabase db)
		  {
		  }
	 
}
