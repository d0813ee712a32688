/*
 * Stores Device objects in TABLE_CANDLE through one database handle that is opened in the
 * constructor and held until close(). Writes build ContentValues column by column. The identity
 * fields, location, light setting and three schedule channels are joined with single '#'
 * separators, and the image is stored as an encoded blob. Reads walk every row, and readRow
 * rebuilds a Device by column position. Each encode helper has a decode partner that reads the
 * fields back in the same order.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.Device;
import com.pelretro.brewdog.bcamera.BitmapEncoder;

import java.util.ArrayList;

public class CandleDao {

	private SQLiteDatabase db=null;

	public CandleDao(Context context){
		db = CandleDbHelper.openDatabase(context);
	}

	public void close(){
		db.close();
	}
	
	public Device insert(Device dev){
		ContentValues values = toContentValues(dev);
		
        // Inserting Row
		dev.setId(db.insert("TABLE_CANDLE", null, values));
		return dev;
	}
	
	public boolean update(Device dev){
		ContentValues values = toContentValues(dev);			
        String strFilter = "_id=" + dev.getId();

        return db.update("TABLE_CANDLE", values, strFilter, null)>0 ? true :false ;
	}

	public boolean delete(long id){
        String strFilter = "_id=" + id;

        return db.delete("TABLE_CANDLE", strFilter, null)>0 ? true :false ;
	}
	
	public ArrayList<Device> getAll(){
		ArrayList<Device > houseList = new ArrayList<Device >();
		
		// Null columns returns every column in table order, which readRow's positional reads rely
		// on.
		Cursor c =db.query("TABLE_CANDLE",null, null, null, null, null, null, null);

		while(c.moveToNext()){
			houseList.add(readRow(c));
		}
		c.close();
		
		return houseList;
	}
	
	/**
	 * Reads columns by position, so the query must return them in this order: _id, device_common,
	 * auth_key, location, profile_index, profile_img, pump, light, theme, schedule_0,
	 * schedule_1, schedule_2.
	 */
	public Device readRow(Cursor c){
		Device dev = new Device();

		dev.setId(c.getLong(0));
		dev.setSeed(c.getLong(2));
		decodeDeviceCommon(dev, c.getString(1));
		decodeLocation(dev, c.getString(3));
		dev.setIcon((byte)(c.getInt(4)), BitmapEncoder.decode(c.getBlob(5)));

		dev.setPowered( c.getInt(6)==1 );
		decodeLight(dev, c.getString(7));
		dev.setState((byte)c.getInt(8));
		decodeSchedule(0, dev, c.getString(9));
		decodeSchedule(1, dev, c.getString(10));
		decodeSchedule(2, dev, c.getString(11));
		
		return dev;
	}
	
	private ContentValues toContentValues(Device dev){
		ContentValues values = new ContentValues(); 

		values.put("device_common", encodeDeviceCommon(dev));
		values.put("auth_key", dev.getSeed());
		values.put("location", encodeLocation(dev));
		values.put("profile_index", dev.getIcon().kind);
		// The image column is left out when there is no image, so an update then keeps whatever
		// blob the row already holds.
		if (dev.getIcon().image!=null)
			values.put("profile_img", BitmapEncoder.encode(dev.getIcon().image));

		// The boolean is stored as 1 or 0, and readRow treats only 1 as powered.
		values.put("pump", dev.getPowered());
		values.put("light", encodeLight(dev));
		values.put("theme", dev.getState());

		values.put("schedule_0", encodeSchedule(0, dev));
		values.put("schedule_1", encodeSchedule(1, dev));
		values.put("schedule_2", encodeSchedule(2, dev));
		return values;
	}
	
	private String encodeDeviceCommon(Device dev){
		return String.format("%s#%s#%s", dev.getCode(), dev.getSerial(), dev.getDescription());
	}

	private void decodeDeviceCommon(Device dev, String common){
		// A '#' inside code or serial shifts every later field; -1 keeps an empty trailing
		// description.
		String vec[] = common.split("#", -1);
		dev.setCode(vec[0]);
		dev.setSerial(vec[1]);
		dev.setDescription(vec[2]);
	}

	private String encodeLocation(Device dev){
		byte icon_type = dev.getInfo().alignment;
		String device_location = dev.getInfo().text;
		return String.format("%d#%s", icon_type, device_location);
	}

	private void decodeLocation(Device dev, String location){
		// -1 keeps empty text; a '#' inside the text cuts it at that point on read.
		String vec[] = location.split("#", -1);
		dev.setInfo((byte)Integer.parseInt(vec[0]), vec[1]);
	}

	private String encodeLight(Device dev){
		int enabled = dev.getControl().on ? 1 : 0;
		byte mode = dev.getControl().level;
		byte hsv_h = dev.getControl().color.red;
		byte hsv_s = dev.getControl().color.green;
		byte hsv_v = dev.getControl().color.blue;
		// Bytes print as signed numbers: a color byte holding 200 is written as -56, parseInt
		// reads -56, and the cast restores the same byte. The minus sign causes no problem because
		// the separator is '#'.
		return String.format("%d#%d#%d#%d#%d", enabled, mode, hsv_h, hsv_s, hsv_v);
	}
	
	private void decodeLight(Device dev, String light){
		String vec[] = light.split("#");

		boolean enabled = vec[0].equals("1");
		byte mode = (byte)Integer.parseInt(vec[1]);
		byte hsv_h = (byte)Integer.parseInt(vec[2]);
		byte hsv_s = (byte)Integer.parseInt(vec[3]);
		byte hsv_v = (byte)Integer.parseInt(vec[4]);
		
		// setControl receives the three color bytes in the same red, green, blue order that
		// encodeLight wrote them; the level is applied separately through setControlMode.
		dev.setControl(enabled, hsv_h, hsv_s, hsv_v);		
		dev.setControlMode(mode);
	}
	
	private String encodeSchedule(int ch, Device dev){
		Device.Channel channel = dev.getChannel(ch);
		int active = channel.active?1:0;
		// Eleven fields in a fixed order, which decodeSchedule reads back as indexes 0 to 10.
		return String.format("%d#%d#%d#%d#%d#%d#%d#%d#%d#%d#%d", active, channel.brightness, channel.warmth, channel.saturation, channel.hue, 
				channel.intensity, channel.contrast, channel.mode, channel.color.red, channel.color.green, channel.color.blue);
	}

	private void decodeSchedule(int ch, Device dev, String schedule){
		// Builds a fresh Channel and passes it to setChannel, so every field of the stored channel
		// comes from this string.
		Device.Channel channel = new Device.Channel();

		String vec[] = schedule.split("#");
		
		channel.active = vec[0].equals("1");
		channel.brightness = (byte)Integer.parseInt(vec[1]);
		channel.warmth = (byte)Integer.parseInt(vec[2]);
		channel.saturation = (byte)Integer.parseInt(vec[3]);
		channel.hue = (byte)Integer.parseInt(vec[4]);					
		channel.intensity = (byte)Integer.parseInt(vec[5]);
		channel.contrast = (byte)Integer.parseInt(vec[6]);
		channel.mode = (byte)Integer.parseInt(vec[7]);
		channel.color.red= (byte)Integer.parseInt(vec[8]);
		channel.color.green= (byte)Integer.parseInt(vec[9]);
		channel.color.blue= (byte)Integer.parseInt(vec[10]);	

		dev.setChannel(ch, channel);
	}
}
