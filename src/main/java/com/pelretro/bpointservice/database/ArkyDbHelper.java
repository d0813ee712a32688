/*
 * Opens arky.db for ArkyDao and creates TABLE_ARKY in it. openDatabase first probes the file over
 * a plain connection and marks it as version 1 when the table already has a space_id column. It
 * then closes that probe and reopens the file through this helper at version 1, so
 * SQLiteOpenHelper applies its version callbacks.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArkyDbHelper extends SQLiteOpenHelper
{
final 							String tag = getClass().getSimpleName();
private static					SQLiteDatabase database;

		  public 				ArkyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		  {
		      super(context, name, factory, version);
		  }

		  // 利用這個方法開啟資料庫。它會先在背景自動執行onCreate()這個方法後才打開。
		  // 但是如果不是空的DB，它不會再執行onCreate
		  public static SQLiteDatabase openDatabase(Context context)
		  {
			  // A file this probe creates has user_version 0, which later makes the helper call
			  // onCreate.
			  database = context.openOrCreateDatabase("arky.db", Context.MODE_PRIVATE, null);

			  boolean exist = false;
			  String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_ARKY' ";
			  Cursor cursor = database.rawQuery(sql, null);

			  if(cursor.moveToNext())
			  {
				  int count = cursor.getInt(0);
				  if(count > 0) exist = true;
			  }
			  cursor.close();

			  if (exist)
			  {
				  Cursor table = database.query("TABLE_ARKY", null, null, null, null, null, null);
				  if( table.getColumnIndex("space_id") != -1 )
				  {
					  // Version 1 equals the helper's version, so the helper then runs none of its
					  // callbacks for this file.
					  database.setVersion(1);
				  }
				  table.close();
			  }
			  database.close();
			  // Cleared after closing, so the check below always opens a fresh helper connection,
			  // and that connection is the one returned.
			  database = null;
			      
			  if (database == null || !database.isOpen())
			  {
				  database = new ArkyDbHelper(context, "arky.db", null, 1).getWritableDatabase();
			  }

		      database.getVersion();
		      
		      return database;
		  }

		  @Override
		  public void onCreate(SQLiteDatabase db)
		  {
			  // ArkyDao.readRow reads these columns by index, so reordering them would shift what
			  // it reads.
			  db.execSQL(      "CREATE TABLE IF NOT EXISTS " + "TABLE_ARKY ("            +
					  		   "_id INTEGER PRIMARY KEY, "								+
					  		   "time TEXT,"                   							+
			                   "address TEXT,"						 					+
			                   "name TEXT,"						 						+
					  		   "settings TEXT,"                   						+
			                   "aliases_name TEXT,"						 				+
			                   "switch_status TEXT,"						 			+
			                   "timer_status TEXT,"						 				+
			                   "water_temperature_settings TEXT" 						+
			                   ");");
		  }

		  /*
		   * The oldVersion argument refers to the version of the old database file, and the newVersion is the the version of code.
		   * During an "upgrade" the newVersion will be greater than oldVersion, and during a "downgrade" the newVersion will be less than the oldVersion. */
		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		  {
		      // Migration runs in its own transaction only when the version grows; both branches
		      // end in onCreate, which adds the table only if it is missing.
		      if(newVersion > oldVersion)
		      {
		    	  db.beginTransaction();
		          if (oldVersion == 1)
		          {
		        	  migrateFromV1(db);
		          }
		          db.setTransactionSuccessful();
		          db.endTransaction();
		          onCreate(db);
		      }
		      else{
		          onCreate(db);
		      }
		  }

		  /**
		   * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
		   * newer file opens unchanged.
		   */
		  @Override
		  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		  {
		  }

		  private void migrateFromV1(SQLiteDatabase db)
		  {
		  }

	 
}
