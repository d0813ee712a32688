/*
 * Stores Schedule objects as rows of TABLE_ARKY, flattening the unit, switch state, time ranges
 * and threshold into text columns and parsing them back. The connection comes from
 * ArkyDbHelper.openDatabase at construction and stays open until close(). Writes go through
 * toContentValues and reads through readRow, which must agree with the column order that
 * ArkyDbHelper.onCreate creates; update and delete match rows by _id.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.model.Schedule;

import java.util.ArrayList;
import java.util.Iterator;

public class ArkyDao
{
private 						SQLiteDatabase db;

							    public ArkyDao(Context context)
							    {
							        db = ArkyDbHelper.openDatabase(context);
							    }

							    public void close()
							    {
							        db.close();
							    }

								public Schedule insert(Schedule program)
								{
								    ContentValues values = toContentValues(program);
								    // SQLiteDatabase.insert returns the new row id, or -1 on
								    // failure, and that value becomes the Schedule's id.
								    program.setId(db.insert("TABLE_ARKY", null, values));
								    return program;
								}

								public boolean update(Schedule program)
								{
								    ContentValues values = toContentValues(program);
								    String where = "_id=" + program.getId();
								    // Returns true only if a row with this _id existed and was
								    // updated.
								    return db.update("TABLE_ARKY", values, where, null) > 0;
								}

							    public boolean delete(long id)
							    {
							        String where = "_id=" + id;
							        return db.delete("TABLE_ARKY", where, null) > 0;
							    }

							    public ArrayList<Schedule> getAll() 
							    {
							        ArrayList<Schedule> ret = new ArrayList<Schedule>();
							        // Reads all columns in table order, with no filter or sort; an
							        // empty table yields an empty list.
							        Cursor c = db.query("TABLE_ARKY", null, null, null, null, null, null, null);
							        while (c.moveToNext())
							        {
							        	ret.add(readRow(c));
							        }
							        c.close();
							        return ret;
							    }
							    
							    public Schedule readRow(Cursor c)
							    {
							    	Schedule program = new Schedule();

									// Columns are read by position, from 0 as _id to 8 as
									// water_temperature_settings, so the cursor must carry every
									// column in the order ArkyDbHelper creates them.
									program.setId(c.getLong(0));
									program.setDescription(c.getString(1));
									program.setCode(c.getString(2));
									program.setSerial(c.getString(3));
							    	decodeSettings(     program, c.getString(4));
							    	program.setLabel(c.getString(5));
							    	decodeSwitchStatus( program, c.getString(6));
							    	decodeTimers(       program, c.getString(7));
							    	decodeWaterTemperature(program, c.getString(8));

							        return program;
							    }

							    private ContentValues toContentValues(Schedule program)
							    {
							        ContentValues values = new ContentValues();
							        // Schedule fields go into columns with other names:
							        // description into time, code into address, serial into name
							        // and label into aliases_name.
							        values.put("time", 		program.getDescription());
							        values.put("address", 	program.getCode());
							        values.put("name", 		program.getSerial());
							        values.put("settings", 	encodeSettings(program));
							        values.put("aliases_name", program.getLabel());
							        values.put("switch_status", encodeSwitchStatus(program));
							        values.put("timer_status",  encodeTimers(program).toString());
							        values.put("water_temperature_settings",  encodeWaterTemperature(program).toString());
							        
							        return values;
							    }

							    private String encodeSettings(Schedule program)
							    {

							    	// C_DEGREE is stored as "0##" and every other unit as "1##".
							    	return String.format("%d##", program.getUnit() ==  Schedule.TempUnit.C_DEGREE ? 0: 1);
							    	
							    }

							    private void decodeSettings(Schedule program, String desc)
							    {
							        // "1##".split("##") gives ["1"] because trailing empty strings
							        // are dropped; only "1" maps to F_DEGREE, and anything else
							        // falls back to C_DEGREE.
							        String[] tokens = desc.split("##");
							        if( tokens[0].equals("1") ) program.setUnit(Schedule.TempUnit.F_DEGREE);
							        else program.setUnit(Schedule.TempUnit.C_DEGREE);
							    }

							    private String encodeSwitchStatus(Schedule program)
							    {
							    	// The single enabled flag is written three times, so true
							    	// becomes "1##1##1".
							    	return String.format("%d##%d##%d",
							    			program.getEnabled() ? 1: 0,
							    			program.getEnabled() ? 1: 0,
							    			program.getEnabled() ? 1: 0
							    			);
							    }

							    private void decodeSwitchStatus(Schedule program, String desc)
							    {
							        String[] tokens = desc.split("##");
							        // Each call overwrites the last, so only the third token
							        // decides the result; fewer than three tokens throws
							        // ArrayIndexOutOfBoundsException.
							        program.setEnabled(tokens[0].equals("1") ? true: false);
							        program.setEnabled(tokens[1].equals("1") ? true: false);
							        program.setEnabled(tokens[2].equals("1") ? true: false);
							    }

							    private StringBuffer encodeTimers(Schedule program)
							    {
							    	StringBuffer time = new StringBuffer();
							    	Iterator<Schedule.TimeRange> iterator = program.getPoints().iterator();

							    	while(iterator.hasNext())
							    	{
							    		Schedule.TimeRange segment = iterator.next();
							    		// Each range becomes index-enabled-highlighted-start-end
							    		// followed by ##, so index 2, enabled, not highlighted,
							    		// 08:00 to 12:00 gives "2-1-0-08:00-12:00##".
							    		time.append(String.format("%d-%d-%d-%s-%s##",
								    			segment.index,
								    			segment.enabled ? 1: 0,
								    			segment.highlighted ? 1: 0,
								    			segment.start,
								    			segment.end
								    			)
						    			);
							    	}

							    	return time;
							    }

							    private void decodeTimers(Schedule program, String desc)
							    {
							        String[] tokens = desc.split("##");
							        for(int i=0 ; i<tokens.length ; i++)
							        {
							        	// Each token needs five dash-separated parts with a
							        	// numeric first part, or parsing throws; the values are
							        	// written onto the TimeRange that findPoint returns for
							        	// the index, and no range is added here.
							        	String token[] = tokens[i].split("-");
							        	int index = Integer.parseInt(token[0]);
							        	Schedule.TimeRange element = program.findPoint(index);
							        	element.index = index;
							        	element.enabled    = token[1].equals("1") ? true: false;
							        	element.highlighted = token[2].equals("1") ? true: false;
							        	element.start     = token[3];
							        	element.end       = token[4];
							        }
							    }

							    private StringBuffer encodeWaterTemperature(Schedule program)
							    {
							    	StringBuffer time = new StringBuffer();
							    	Schedule.Threshold threshold = program.getOffsets();

						    		// Stored as enabled-upper-lower, so enabled with upper 30 and
						    		// lower 20 gives "1-30-20".
						    		time.append(String.format("%d-%d-%d",
							    			threshold.enabled ? 1: 0,
							    			threshold.upper,
							    			threshold.lower
							    			)
					    			);

							    	return time;
							    }

							    private void decodeWaterTemperature(Schedule program, String desc)
							    {
							        String[] token = desc.split("-");

					        		// Writes straight into the object returned by getOffsets
					        		// rather than setting a new threshold.
					        		program.getOffsets().enabled       = token[0].equals("1") ? true: false;
					        		program.getOffsets().upper         = Integer.parseInt(token[1]);
					        		program.getOffsets().lower         = Integer.parseInt(token[2]);
							    }

}
