package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.Profile;

import java.util.ArrayList;

/**
 * Stores each Profile as one TABLE_BED row: _id, device_common and device_common_apex, read back
 * by position 0 to 2.
 */
public class BedDao {
	
	private SQLiteDatabase db=null;
	
	public BedDao(Context context){
		db = BedDbHelper.openBedDatabase(context);
	}

	public void close(){
		db.close();
	}
	
	public Profile insert(Profile profile){
		ContentValues values = toContentValues(profile);
		
        // Inserting Row
		profile.setId(db.insert("TABLE_BED", null, values));
		return profile;
	}
	
	public boolean update(Profile profile){
		ContentValues values = toContentValues(profile);			
        String strFilter = "_id=" + profile.getId();

        return db.update("TABLE_BED", values, strFilter, null)>0 ? true :false ;
	}

	public boolean delete(long id){
        String strFilter = "_id=" + id;

        return db.delete("TABLE_BED", strFilter, null)>0 ? true :false ;
	}
	
	public ArrayList<Profile> getAll(){
		ArrayList<Profile> list = new ArrayList<Profile>();
		
		Cursor c =db.query("TABLE_BED",null, null, null, null, null, null, null);

		while(c.moveToNext()){
			Profile profile = readRow(c);
			list.add(profile);
		}
		c.close();
		
		return list;
	}
	
	public Profile readRow(Cursor c){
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
		// Code, serial and description are joined with "##" and must not contain it.
		return String.format("%s##%s##%s", profile.getCode(), profile.getSerial(), profile.getDescription());
	}

	private void decodeDeviceCommon(Profile profile, String common){
		String vec[] = common.split("##");
		profile.setCode(vec[0]);
		profile.setSerial(vec[1]);
		profile.setDescription(vec[2]);
	}

	/**
	 * Always writes the fixed nickname "My Smart Bed##", whatever the profile holds, so every
	 * saved row reads back with that nickname.
	 */
	private String encodeDeviceApex(Profile profile){
		return String.format("%s##","My Smart Bed");
	}

	private void decodeDeviceApex(Profile profile, String apex){
		// split drops the trailing empty field, so vec[0] is the whole nickname.
		String vec[] = apex.split("##");
		profile.setNickname(vec[0]);
	}
}
