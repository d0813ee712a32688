/*
 * Converts Preferences and Profile objects to and from rows of one table through a single database
 * handle that is held from the constructor until close(). A write turns each object into
 * ContentValues whose text columns are built by encode helpers. A read walks a cursor over all
 * rows and passes each column to the matching decode helper, which splits the text and assigns
 * fields by position. Each encode and decode pair must keep the same field order and separator,
 * because that string layout is all that links a write to a later read.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.model.Profile;

import java.util.ArrayList;

/**
 * Reads and writes Preferences rows in TABLE_BED, packing fields into '##'-joined text columns.
 * Stores each Profile as one TABLE_BED row: _id, device_common and device_common_apex, read back
 * by position 0 to 2.
 */
public class BedDao
{
/**
 * The constructor opens this handle once per instance, and every read and write here shares it;
 * after close() the handle is closed, so the instance cannot be reused.
 */
private 						SQLiteDatabase db;

							    public BedDao(Context context)
							    {
							        db = BedDbHelper.openDatabase(context);
							    }

							    public void close()
							    {
							        db.close();
							    }

								public Preferences insert(Preferences preferences)
								{
								    ContentValues values = toContentValues(preferences);
								    // SQLiteDatabase.insert returns the new row id, or -1 when the
								    // insert fails, and that value becomes the object's id in
								    // either case.
								    preferences.setId(db.insert("TABLE_BED", null, values));
								    return preferences;
								}

								public boolean update(Preferences preferences)
								{
								    ContentValues values = toContentValues(preferences);
								    String where = "_id=" + preferences.getId();
								    // Returns false when no row has that id, since only a count
								    // above zero counts as success.
								    return db.update("TABLE_BED", values, where, null) > 0;
								}

							    public boolean delete(long id)
							    {
							        String where = "_id=" + id;
							        return db.delete("TABLE_BED", where, null) > 0;
							    }

							    public ArrayList<Preferences> getAll() 
							    {
							        ArrayList<Preferences> ret = new ArrayList<Preferences>();
							        // Null columns selects every column in table order, which
							        // readRow depends on because it reads the first three by
							        // position.
							        Cursor c = db.query("TABLE_BED", null, null, null, null, null, null, null);
							        while (c.moveToNext())
							        {
							        	ret.add(readRow(c));
							        }
							        c.close();
							        return ret;
							    }
							    
							    public Preferences readRow(Cursor c)
							    {
							    	Preferences device = new Preferences();
									device.setId(c.getLong(0));
							    	decodeDeviceCommon(device, c.getString(1));
							    	decodeDeviceApex(device, c.getString(2));
							    	
							    	// getColumnIndex gives -1 when the column is absent; requiring
							    	// index > 0 skips that case and also position 0, which is _id.
							    	int index = c.getColumnIndex("device_status_apex");
							    	if(index > 0) decodeDeviceStatus(device, c.getString(index));
							        return device;
							    }
							    
							    /**
							     * Expects four '##' parts: morning, afternoon and evening as
							     * count-start-end, then enabled-timestamp. For
							     * "2-100-200##0-0-0##1-300-400##1-1700", morning gets count 2,
							     * start 100 and end 200, and status becomes enabled with timestamp
							     * 1700. Each part is split on '-', so the numbers must be
							     * non-negative for their positions to line up.
							     */
							    private void decodeDeviceStatus(Preferences pref, String deviceStatus)
							    {
							    	if(deviceStatus == null) return;
									String tokens[] = deviceStatus.split("##");
									
									if(tokens[0] != null)
									{
										String time[] = tokens[0].split("-");
										pref.getMorning().count = Integer.parseInt(time[0]);
										pref.getMorning().start = Long.parseLong(time[1]);
										pref.getMorning().end = Long.parseLong(time[2]);
									}
									if(tokens[1] != null)
									{
										String time[] = tokens[1].split("-");
										pref.getAfternoon().count = Integer.parseInt(time[0]);
										pref.getAfternoon().start = Long.parseLong(time[1]);
										pref.getAfternoon().end = Long.parseLong(time[2]);
									}
									if(tokens[2] != null)
									{
										String time[] = tokens[2].split("-");
										pref.getEvening().count = Integer.parseInt(time[0]);
										pref.getEvening().start = Long.parseLong(time[1]);
										pref.getEvening().end = Long.parseLong(time[2]);
									}
									if(tokens[3] != null)
									{
										String time[] = tokens[3].split("-");
										// Only 1 enables; any other number disables.
										pref.getStatus().enabled = Integer.parseInt(time[0]) == 1 ? true: false;
										pref.getStatus().timestamp = Long.parseLong(time[1]);
									}
								}

							    private ContentValues toContentValues(Preferences pref)
							    {
							        ContentValues values = new ContentValues();
							        values.put("device_common",     encodeDeviceCommon(pref));
							        values.put("device_common_apex",encodeDeviceApex(pref));
							        // Only the Preferences path writes this column; the Profile
							        // path leaves it out.
							        values.put("device_status_apex",encodeDeviceStatus(pref));
							        return values;
							    }

							    private String encodeDeviceCommon(Preferences pref)
							    {
							    	// String.format writes a null field as the text "null", and a
							    	// '##' inside any field shifts the fields after it on decode.
							    	// For example, code "A1", serial "S9" and description "Bed"
							    	// give "A1##S9##Bed".
							    	return String.format("%s##%s##%s", pref.getCode(), pref.getSerial(), pref.getDescription());
							    }

							    private void decodeDeviceCommon(Preferences pref, String desc)
							    {
							        // -1 keeps a trailing empty description, so "A1##S9##" yields
							        // three tokens with "" last.
							        String[] tokens = desc.split("##", -1);
							        pref.setCode(tokens[0]);
							        pref.setSerial(tokens[1]);
							        pref.setDescription(tokens[2]);
							    }

							    private String encodeDeviceApex(Preferences pref)
							    {

							    	// decode keeps the empty field after the trailing '##', so
							    	// "Title##" reads back as ["Title", ""].
							    	return String.format("%s##", pref.getTitle2());
							    	
							    }

							    private void decodeDeviceApex(Preferences pref, String desc)
							    {
							        String[] tokens = desc.split("##", -1);
							        pref.setTitle2(tokens[0]);
							    }

							    private String encodeDeviceStatus(Preferences pref)
							    {
							    	// The order here must match decodeDeviceStatus token by token;
							    	// booleans are written as 1 or 0.
							    	return String.format("%d-%d-%d##%d-%d-%d##%d-%d-%d##%d-%d",
							    			pref.getMorning().count,
							    			pref.getMorning().start,
							    			pref.getMorning().end,
							    			pref.getAfternoon().count,
							    			pref.getAfternoon().start,
							    			pref.getAfternoon().end,
							    			pref.getEvening().count,
							    			pref.getEvening().start,
							    			pref.getEvening().end,
							    			pref.getStatus().enabled ? 1: 0,
							    			pref.getStatus().timestamp
							    			);
							    }

	/**
	 * Profile rows share TABLE_BED with Preferences rows, so getAll and getAllProfiles both see
	 * every row.
	 */
	public Profile insert(Profile profile){
		ContentValues values = toContentValues(profile);
		
        // Inserting Row
		profile.setId(db.insert("TABLE_BED", null, values));
		return profile;
	}
	
	public boolean update(Profile profile){
		ContentValues values = toContentValues(profile);			
        String strFilter = "_id=" + profile.getId();

        // Sets only device_common and device_common_apex, leaving any stored device_status_apex as
        // it was.
        return db.update("TABLE_BED", values, strFilter, null)>0 ? true :false ;
	}

	public ArrayList<Profile> getAllProfiles(){
		ArrayList<Profile> list = new ArrayList<Profile>();
		
		Cursor c =db.query("TABLE_BED",null, null, null, null, null, null, null);

		while(c.moveToNext()){
			list.add(readProfileRow(c));
		}
		c.close();
		
		return list;
	}
	
	/**
	 * Reads the same first three positions as readRow and ignores the status column.
	 */
	public Profile readProfileRow(Cursor c){
		Profile profile = new Profile();

		profile.setId(c.getLong(0));
		decodeDeviceCommon(profile, c.getString(1));
		decodeDeviceApex(profile, c.getString(2));
		return profile;
	}
	
	private ContentValues toContentValues(Profile profile){
		ContentValues values = new ContentValues(); 

		values.put("device_common", encodeDeviceCommon(profile));
		values.put("device_common_apex", encodeDeviceApex(profile));
		
		return values;
	}
	
	private String encodeDeviceCommon(Profile profile){
		return String.format("%s##%s##%s", profile.getCode(), profile.getSerial(), profile.getDescription());
	}

	private void decodeDeviceCommon(Profile profile, String common){
		String vec[] = common.split("##", -1);
		profile.setCode(vec[0]);
		profile.setSerial(vec[1]);
		profile.setDescription(vec[2]);
	}

	private String encodeDeviceApex(Profile profile){
		// Writes the fixed nickname "My Smart Bed" whatever the profile holds, so every profile
		// stored here reads back with that nickname.
		return String.format("%s##","My Smart Bed");
	}

	private void decodeDeviceApex(Profile profile, String apex){
		// -1 keeps the field before the trailing "##" even when empty, so vec[0] is the whole nickname.
		String vec[] = apex.split("##", -1);
		profile.setNickname(vec[0]);
	}
}
