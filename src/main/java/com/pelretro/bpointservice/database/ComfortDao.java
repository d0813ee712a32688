/*
 * Stores Room objects in TABLE_COMFORT and takes column names and positions from ComfortDbHelper,
 * so writes by name and reads by position refer to the same schema. toContentValues runs encode
 * helpers that join fields with '##' and, inside a field, with '-'; readRow reverses each one. The
 * four schedule columns map to zone slots (category 0, index -1) and (category 1, indexes 0 to 2),
 * and both sides must use the same mapping. The function column is decoded before schedules and
 * paired equipment because those build AirConditioner objects from the room's display unit.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Appliance;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.brewdog.bcamera.BitmapEncoder;

import java.util.ArrayList;

public class ComfortDao {

	private SQLiteDatabase db=null;

	public ComfortDao(Context context){
		db = ComfortDbHelper.openComfortDatabase(context);
	}

	public void close(){
		db.close();
	}
	
	public Room insert(Room room){
		ContentValues values = toContentValues(room);
		
        // Inserting Row
		room.setId(db.insert(ComfortDbHelper.TABLE_COMFORT, null, values));
		return room;
	}
	
	public boolean update(Room room){
		ContentValues values = toContentValues(room);			
        String strFilter = ComfortDbHelper.KEY_ID_NEW + "=" + room.getId();

        return db.update(ComfortDbHelper.TABLE_COMFORT, values, strFilter, null)>0 ? true :false ;
	}

	public boolean delete(long id){
        String strFilter = ComfortDbHelper.KEY_ID_NEW + "=" + id;

        return db.delete(ComfortDbHelper.TABLE_COMFORT, strFilter, null)>0 ? true :false ;
	}
	
	public ArrayList<Room> getAll(){
		ArrayList<Room > houseList = new ArrayList<Room >();
		
		// Null columns returns the table's columns in creation order, which is what the COL_
		// positions assume.
		Cursor c =db.query(ComfortDbHelper.TABLE_COMFORT,null, null, null, null, null, null, null);

		while(c.moveToNext()){
			houseList.add(readRow(c));
		}
		c.close();
		
		return houseList;
	}
	
	public Room readRow(Cursor c){
		Room room = new Room();

		room.setId(c.getLong(ComfortDbHelper.COL_ID_NEW));
		decodeDeviceCommon(room, c.getString(ComfortDbHelper.COL_DEVICE_COMMON));
		decodeLocation(room, c.getString(ComfortDbHelper.COL_DEVICE_LOCATION));
		room.setImage(Room.ImageType.SPACE, BitmapEncoder.decode(c.getBlob(ComfortDbHelper.COL_DEVICE_SPACE_IMAGE)));
		room.setImage(Room.ImageType.LOCATION, BitmapEncoder.decode(c.getBlob(ComfortDbHelper.COL_DEVICE_LOCATION_IMAGE)));
		decodeFunction(room, c.getString(ComfortDbHelper.COL_DEVICE_FUNCTION));
		decodeEnvSettings(room, c.getString(ComfortDbHelper.COL_DEVICE_ENV_SETTINGS));
		decodeSchedule(0, -1 ,room, c.getString(ComfortDbHelper.COL_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[0]));
		decodeSchedule(1, 0, room, c.getString(ComfortDbHelper.COL_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[1]));
		decodeSchedule(1, 1, room, c.getString(ComfortDbHelper.COL_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[2]));
		decodeSchedule(1, 2, room, c.getString(ComfortDbHelper.COL_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[3]));
		decodeIrEquipment(room, c.getString(ComfortDbHelper.COL_DEVICE_IR_PAIRED_EQUIPMENT));
		return room;
	}
	
	private ContentValues toContentValues(Room room){
		ContentValues values = new ContentValues(); 

		values.put(ComfortDbHelper.KEY_DEVICE_COMMON, encodeDeviceCommon(room));
		values.put(ComfortDbHelper.KEY_DEVICE_LOCATION, encodeLocation(room));
		
		// A missing image is written as an explicit null, so an update clears any image the row
		// held before.
		if(room.getImage(Room.ImageType.SPACE) == null){
			values.put(ComfortDbHelper.KEY_DEVICE_SPACE_IMAGE, (byte[])null);
		} else {
			values.put(ComfortDbHelper.KEY_DEVICE_SPACE_IMAGE, BitmapEncoder.encode(room.getImage(Room.ImageType.SPACE)));		
		}
		if(room.getImage(Room.ImageType.LOCATION) == null){
			values.put(ComfortDbHelper.KEY_DEVICE_LOCATION_IMAGE, (byte[])null);
		} else {
			values.put(ComfortDbHelper.KEY_DEVICE_LOCATION_IMAGE, BitmapEncoder.encode(room.getImage(Room.ImageType.LOCATION)));
		}
		values.put(ComfortDbHelper.KEY_DEVICE_FUNCTION, encodeFunction(room));
		values.put(ComfortDbHelper.KEY_DEVICE_ENV_SETTINGS, encodeEnvSettings(room));
		values.put(ComfortDbHelper.KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[0], encodeSchedule(0, -1, room));
		values.put(ComfortDbHelper.KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[1], encodeSchedule(1, 0, room));
		values.put(ComfortDbHelper.KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[2], encodeSchedule(1, 1, room));
		values.put(ComfortDbHelper.KEY_DEVICE_AIR_CONDITIONER_SCHEDULE_SETTINGS[3], encodeSchedule(1, 2, room));		
		values.put(ComfortDbHelper.KEY_DEVICE_IR_PAIRED_EQUIPMENT, encodeIrEquipment(room));
		return values;
	}
	
	private String encodeDeviceCommon(Room room){
		return String.format("%s##%s##%s", room.getCode(), room.getSerial(), room.getDescription());
	}

	private void decodeDeviceCommon(Room room, String common){
		String vec[] = common.split("##", -1);
		room.setCode(vec[0]);
		room.setSerial(vec[1]);
		room.setDescription(vec[2]);
	}

	private String encodeLocation(Room room){
		String spaceIndex =room.getSpaceIndex();
		String spaceName=room.getSpaceName();
		String locationIndex=room.getLocationIndex();
		String locationName=room.getLocationName();
		
		return String.format("%s##%s##%s##%s", spaceIndex, spaceName, locationIndex, locationName);
	}

	private void decodeLocation(Room room, String location){
		// -1 keeps an empty name at the end (a photo's name left blank), so vec[3] exists.
		String vec[] = location.split("##", -1);
		room.setSpaceIndex(vec[0]);
		room.setSpaceName(vec[1]);
		room.setLocationIndex(vec[2]);
		room.setLocationName(vec[3]);
	}

	private String encodeFunction(Room room){
		// Celsius is stored as 0 and every other unit as 1; decodeFunction reads any value except
		// "0" back as Fahrenheit.
		int unit=room.getUnit()==Room.DisplayUnit.C_DEGREE?0:1;
		
		return String.format("%d##%d",room.isProximityOn()? 1 : 0, unit);
	}
	
	private void decodeFunction(Room room, String function){
		String vec[]=function.split("##");
		// Any value other than "1" turns proximity off.
		if(vec[0].equals("1")) room.setProximityOn(Boolean.valueOf(true));
		else room.setProximityOn(Boolean.valueOf(false));
		if(vec[1].equals("0")) room.setUnit(Room.DisplayUnit.C_DEGREE);
		else room.setUnit(Room.DisplayUnit.F_DEGREE);
	}	

	private String encodeEnvSettings(Room room){
		int locked=room.isLocked()? 1: 0;
		int pending=room.isPending()? 1 : 0;
		
		// Format is "locked-co2Limit##pending-vocLimit", for example "1-1500##0-30". A negative
		// number would add an extra '-' and break the split on decode.
		return String.format("%d-%d##%d-%d",
				locked,room.getCo2Limit(),pending,room.getVocLimit());
	}
	
	private void decodeEnvSettings(Room room, String strEnvsett){
		String vec[]=strEnvsett.split("##");
		
		String pow[]=vec[0].split("-");
		// Any value other than "1" reads as unlocked, and the same applies below for pending.
		if(pow[0].equals("1")) room.setLocked(true);
		else room.setLocked(false);
		room.setCo2Limit(Integer.parseInt(pow[1]));

		String timedelay[]=vec[1].split("-");
		if(timedelay[0].equals("1")) room.setPending(true);
		else room.setPending(false);
		room.setVocLimit(Integer.parseInt(timedelay[1]));			
	}
	
	private String encodeSchedule(int category, int index, Room room){
		Room.Setting setting = room.getZones().getZone(category, index);
		Object obj = setting.payload;
		// Base part is "id-flag-start-end-brightness-timestamp##", for example
		// "3-1-0800-1600-128-0##". The time strings must not contain '-'.
		String result = String.format("%d-%d-%s-%s-%d-%d##", setting.id, setting.flag?1:0,
				setting.startTime, setting.endTime, setting.brightness, setting.timestamp);
		
		// With no payload the string ends in '##', which split drops, so decodeSchedule sees one
		// part and stops after the base fields.
		if (obj==null)
			return result;
		
		// Only air-conditioner payloads are written; any other appliance payload stores the base
		// part alone. The cast assumes every payload is an Appliance.
		if(((Appliance)obj).type.equals("AIR_CONDITIONER")){
			AirConditioner appliance = (AirConditioner)setting.payload;
			result = String.format(result + "%s-%s-%s-%s-%s-%s", appliance.type, appliance.extra, appliance.status,
					appliance.swing, appliance.temperature, appliance.timer);
		}
		
		return result;
	}
	
	private void decodeSchedule(int category, int index, Room room, String strSchedule){
		String vec[]=strSchedule.split("##");
		// Fills in the Setting the room already holds for this slot instead of creating one, so
		// fields not read here keep their old values.
		Room.Setting setting =room.getZones().getZone(category, index);

		String settings[]=vec[0].split("-");
		// Fields are read by position in the order encodeSchedule writes them.
		setting.id=Integer.parseInt(settings[0]);

		if(settings[1].equals("1")) setting.flag= true;
		else setting.flag=false;

		setting.startTime=settings[2];
		setting.endTime=settings[3];

		// Strings with only four base fields still load: "3-1-0800-1600" gives brightness 0x80
		// (128) and timestamp 0.
		if(settings.length<5) setting.brightness = 0x80;
		else setting.brightness = Integer.parseInt(settings[4]);
		if(settings.length<6) setting.timestamp = 0;
		else setting.timestamp = Long.parseLong(settings[5]);

		// With no payload part, the setting's payload stays as it was.
		if(vec.length==1) 
			return;
		else {
			String payload[]=vec[1].split("-");
			// Payload types other than AIR_CONDITIONER are ignored.
			if(payload[0].equals("AIR_CONDITIONER")){
				AirConditioner payloadDev=new AirConditioner(room.getUnit());
				payloadDev.type=payload[0];
				payloadDev.extra=payload[1];
				payloadDev.status=payload[2];
				payloadDev.swing=payload[3];
				payloadDev.temperature=payload[4];
				// The payload needs six '-' parts, so none of its fields may contain '-'.
				payloadDev.timer=payload[5];
				room.getZones().getZone(category, index).setPayload(payloadDev);
			}
		}
	}
	
	private String encodeIrEquipment(Room room){
		String result="";
		
		ArrayList<Appliance> equipmentList=(ArrayList<Appliance>)(ArrayList)room.getDevices();
		for(Appliance temp:equipmentList){
			if(temp.type.equals("AIR_CONDITIONER")){
				Appliance appliance=temp;
				// Only air conditioners are saved, each as "type-extra-status-busy##" with busy as
				// 1 or 0; a room without any yields the empty string.
				result=String.format(result + "%s-%s-%s-%d##", appliance.type, appliance.extra, appliance.status, appliance.busy?1:0);
			}
		}
		return result;
	}
	
	private void decodeIrEquipment(Room room, String strEquipment){
		// An empty string splits into one empty part, which matches no type, so nothing is added;
		// parts of any other type are skipped.
		String vec[]=strEquipment.split("##");
		for(String equipment:vec){
			String oneDev[]=equipment.split("-");
			if(oneDev[0].equals("AIR_CONDITIONER")){
				AirConditioner payload=new AirConditioner(room.getUnit());
				payload.type=oneDev[0];
				payload.extra=oneDev[1];
				payload.status=oneDev[2];
				// Only 1 marks the unit busy.
				payload.busy=Integer.parseInt(oneDev[3])==1?true:false;
				room.setDevice(payload);
			}
		}
	}
}
