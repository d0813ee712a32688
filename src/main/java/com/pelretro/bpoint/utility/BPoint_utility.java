/*
 * Static helpers for the BPoint screens: schedule timing over a Room's zone settings, temperature,
 * repeat-day and 12-hour clock formatting, a firmware range check and a soft-key check. The
 * schedule helpers read times as "HHMM" strings, parse the first four characters, and place them
 * through Calendar on today's date or on a given start. findActiveSchedule picks the window that
 * holds the current time. clearExpiredSchedule uses its result with isScheduleDue to clear a
 * finished flag, and hasActiveSchedule only asks whether any flag is set. Temperatures are divided
 * by ten before display, and a raw -127 shows dashes.
 */
package com.pelretro.bpoint.utility;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.FirmwareRange;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class BPoint_utility {

	/**
	 * endTime holds the end time as "HHMM", and fewer than four digits throws. The end
	 * is placed on msStart's day and moved one day later if it falls before the start. Example:
	 * start 22:00 with "0630" is due from 06:30 the next day. The milliseconds come from msStart.
	 */
	public static boolean isScheduleDue(long msStart,Room.Setting setting)
	{
		long currentTime;
		Calendar cal = Calendar.getInstance();
		Calendar calStart = Calendar.getInstance();
		int hour=0;
		int minute=0;
		hour = Integer.parseInt(setting.endTime.substring(0, 2));
		minute = Integer.parseInt(setting.endTime.substring(2,4));
		Calendar calEnd= Calendar.getInstance();
	
		currentTime = cal.getTimeInMillis();
		
		calStart.setTimeInMillis(msStart);
		calEnd.setTimeInMillis(msStart);
		calEnd.set(Calendar.HOUR_OF_DAY, hour);
		calEnd.set(Calendar.MINUTE, minute);
		calEnd.set(Calendar.SECOND, 00);
		// calStart holds msStart itself, so this compares the start with the end placed on the
		// same day; an equal end counts as the same day.
		if (calStart.getTimeInMillis() <= calEnd.getTimeInMillis())
		{
			if (currentTime >= calEnd.getTimeInMillis())
				return true;
		}
		else
		{
			// An end before the start means the window crosses midnight, so the end moves to the
			// next day.
			calEnd.add(Calendar.DAY_OF_MONTH, 1);
			if (currentTime >= calEnd.getTimeInMillis())
				return true;
		}
		return false;
	}
	
	/**
	 * Clears the flag only when the found row is 1 with brightness 128, the mode's row-0 setting
	 * is flagged, and its end time has passed.
	 */
	public static void clearExpiredSchedule(Room group)
	{

		Object[] activeSchedule = findActiveSchedule(group);
		
		if (activeSchedule != null)
		{
			Room.Setting curSetting;
			AirConditioner airCon = (AirConditioner)group.findDevice("AIR_CONDITIONER");
			// findActiveSchedule returns {row, mode}; the mode is the zone index and the row is
			// the zone row.
			int selectedIndex = (Integer)activeSchedule[1];
			int selectedRow = (Integer)activeSchedule[0];
			// Row 0 of the mode carries the flag and timestamp, and the found row supplies the
			// brightness test. A mode-0 result has row -1, so only mode 1, row 1 can pass.
			curSetting = group.getZones().getZone(selectedIndex, 0);
			Room.Setting rowSetting = group.getZones().getZone(selectedIndex, selectedRow);
			
			if (((rowSetting.brightness == 128) && (selectedRow == 1)) && (curSetting.flag))
			{
				// The setting's timestamp serves as the start, and its end time is placed after
				// it.
				if (isScheduleDue(curSetting.timestamp, curSetting))
				{
					curSetting.flag = false;
				}
			}	
		}
		
	}
	/**
	 * Returns {row, mode}: {-1, 0} when the global setting (0, -1) is flagged and now lies
	 * strictly inside its window. Returns {row, 1} for the first zone row whose window holds now.
	 * Returns null otherwise. A flagged global setting stops the rows from being checked at all.
	 * startTime is the start "HHMM" and endTime the end, both on today's date.
	 */
	public static Object[] findActiveSchedule(Room group)
	{
		// Filled only on a match; every miss falls through to null, so callers test for null
		// rather than for -1.
		Object[] retValue = {-1, -1};
		Calendar cal = Calendar.getInstance();
		long currentTime;
		
		currentTime = cal.getTimeInMillis();
		Room.Setting setting;
		setting = group.getZones().getZone(0, -1);
		if (setting.flag)
		{
			int hour, minute;
			// Runs once, for the single global setting.
			for (int row = 0; row < 1; row++)
			{
				hour = Integer.parseInt(setting.startTime.substring(0, 2));
				minute = Integer.parseInt(setting.startTime.substring(2,4));
				// cal keeps today's date and the current seconds, and only the hour and minute
				// change, so both start and end land on today.
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				long msStart = cal.getTimeInMillis();
				
				hour = Integer.parseInt(setting.endTime.substring(0, 2));
				minute = Integer.parseInt(setting.endTime.substring(2,4));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				long msEnd = cal.getTimeInMillis();
			
				// Both ends are exclusive here, while the rows below include the start. A global
				// window whose end is before its start never matches.
				if ((currentTime > msStart) && (currentTime < msEnd))
				{
					retValue[0] = -1;
					retValue[1] = 0;
					return retValue;
				}
			}
		}
		else
		{
			// Rows 0 to getGroupCount()-1 of zone 1 are tried in order, and the first window that
			// holds the current time wins.
			for (int row = 0; row < group.getGroupCount(); row++)
			{
				setting = group.getZones().getZone(1, row);
				int hour, minute;
				
				hour = Integer.parseInt(setting.startTime.substring(0, 2));
				minute = Integer.parseInt(setting.startTime.substring(2,4));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				long msStart = cal.getTimeInMillis();
				
				hour = Integer.parseInt(setting.endTime.substring(0, 2));
				minute = Integer.parseInt(setting.endTime.substring(2,4));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				long msEnd = cal.getTimeInMillis();
			
				// The range wraps past midnight
				if (msEnd < msStart)
				{
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					long msMidnight = cal.getTimeInMillis();
					// msMidnight is today's midnight, so this branch covers start until the next
					// midnight. Example: 22:00–06:00 matches from 22:00, or before 06:00.
					if ((currentTime >= msStart) && (currentTime < (msMidnight+ (24 * 3600 * 1000))))
					{
						retValue[0] = row;
						retValue[1] = 1;
						return retValue;
					}
					else if ((currentTime >= msMidnight) && (currentTime < msEnd))
					{
						retValue[0] = row;
						retValue[1] = 1;
						return retValue;
					}
				}
				else if ((currentTime >= msStart) && (currentTime < msEnd))
				{
					retValue[0] = row;
					retValue[1] = 1;
					return retValue;
				}
			}
		}
		return null;
	}
	
	/**
	 * Counts seconds from 2000-01-01 00:00:00.000 local time. Example: 86400 gives 2000-01-02 00:00.
	 */
	public static Calendar calendarFromSeconds(long seconds)
	{
		Calendar cal = Calendar.getInstance();
		Calendar refCal = Calendar.getInstance();
		refCal.clear();
		refCal.set(2000, 0, 1, 0, 0);
		// seconds is a long, so the product is computed in long arithmetic.
		long ms = refCal.getTimeInMillis() + (seconds * 1000);
		cal.set(2000, 0, 1, 0, 0);
		cal.setTimeInMillis(ms);
		return cal;
	}
	
	public static String formatTemperature(Room room, float value)
	{
		String strTemperature = "";
		// A raw -127 shows "- - ° ". Otherwise the value is divided by ten: 235 gives "23.5° " in
		// Celsius, and 23.5 * 9 / 5 + 32 gives "74.3° " in the other unit.
		if (value != -127)
		{
		if (room.getUnit() == Room.DisplayUnit.C_DEGREE)
			value = value / 10;
		else
			value = ((value / 10) * 9) / 5 + 32;
		strTemperature = String.format("%.01f° ", value);
		}
		else
			strTemperature = String.format("- - ° ");
		return strTemperature;
	}
	
	/**
	 * An empty value, or showValue false, gives "- -". unit plays no part.
	 */
	public static String formatTemperatureLabel(Room.DisplayUnit unit, String value, boolean showValue, boolean showDegree)
	{
		String strTemperature = "";
		if (value.equals(""))
			strTemperature = String.format("- -");
		else
		{
			if (showValue == true)
			{
				if (showDegree == true)
					strTemperature = String.format("%s°", value);
				else
					strTemperature = String.format("%s", value);
			}
			else
				strTemperature = String.format("- -");
		}
		return strTemperature;
	}
	
	public static String formatTemperatureWithUnit(Room.DisplayUnit unit, float value, boolean showDegreeString)
	{
		String strTemperature = "";
		String degreeString = "";
		if (showDegreeString)
			degreeString = "°";
		// Same conversion as formatTemperature, but the unit is passed in and the degree sign is
		// optional. -127 gives "- - " followed by the sign and a space.
		if (value != -127)
		{
			if (unit == Room.DisplayUnit.C_DEGREE)
				value = value / 10;
			else
				value = ((value / 10) * 9) / 5 + 32;
			strTemperature = String.format("%.01f%s", value, degreeString);
		}
		else
			strTemperature = String.format("- - %s ", degreeString);
		return strTemperature;
	}
	
	public static String formatRepeatDays(Context context, int value, boolean showNever)
	{
		String strTemp = "";
		// The index matches the bit position: bit 0 is Sunday through bit 6, Saturday.
		List<String> DAY_NAMES = new ArrayList<String>();
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_sun));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_mon));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_tue));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_wed));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_thr));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_fri));
		DAY_NAMES.add(context.getString(R.string.setting_schedule_week_of_day_item_sat));
		// Without showNever, -1 is treated as every day (127). With showNever, -1 fails every test
		// below and reaches the loop, which lists all seven days.
		if ((showNever != true) && (value == -1))
			value = 127;
		// Values 128–255 (bit 7 set) mean no repeat: showNever true gives the localized
		// never-repeat text and false gives "#None". Value 0 gives the opposite pairing.
		if ((value >> 7) == 1)
		{
			if (showNever == true)
				strTemp = context.getString(R.string.setting_schedule_week_of_day_item_never_repeat);
			else
				strTemp = "#None";				
		}
		else if (value == 0)
		{
			if (showNever == true)
				strTemp = "#None";
			else
				strTemp = context.getString(R.string.setting_schedule_week_of_day_item_never_repeat);
		}
		else if (value == 65)
		{
			// 65 is bits 0 and 6, Sunday and Saturday. 62 below is bits 1 to 5, Monday to Friday,
			// and 127 is all seven.
			strTemp = context.getString(R.string.setting_schedule_week_of_day_item_weekend);
		}
		else if (value == 62)
		{
			strTemp = context.getString(R.string.setting_schedule_week_of_day_item_weekday);					
		}
		else if (value == 127)
		{
			strTemp = context.getString(R.string.setting_schedule_week_of_day_item_everyday);					
		}
		else
		{
			// Any other mask lists the set days in week order, separated by spaces. Example: 10
			// (bits 1 and 3) gives the Monday and Wednesday names.
			boolean first = false;
			for (int i = 0; i < 7; i++)
			{
				boolean repeat = ((((value >> i) & 1) == 1) ? true : false);
				if (repeat)
				{
					if (!first)
					{
						strTemp = String.format("%s", DAY_NAMES.get(i));
						first = true;
					}
					else
						strTemp = String.format("%s %s", strTemp, DAY_NAMES.get(i));
				}
			}
		}
		return strTemp;
	}

	public static class DeviceComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs) {

			// The operands are swapped, so sorting orders descending by description.
			return ((Entity)rhs).getDescription().compareTo(((Entity)lhs).getDescription());
		}
	}

	public static String formatClockTime(int hour, int minute)
	{
        String formatString;
		// Hour 0 reads as 12AM and 12 as 12PM, and 13 to 23 have 12 subtracted. Example: (13, 5)
		// gives "01:05PM" and (0, 30) gives "12:30AM".
		if (hour >= 12)
		{
			hour -= 12;
			if (hour == 0)
        		hour = 12;

			formatString = "%02d:%02dPM";
        	
		}
		else
		{
			if (hour == 0)
        		hour = 12;
        	formatString = "%02d:%02dAM";
		}
		return String.format(formatString, hour, minute);
		
	}

	public static String formatClockTimeString(String timeString)
	{
        String formatString;
        int hour, minute;
        
		// The first four characters are parsed as "HHMM" and formatted as formatClockTime does; a
		// shorter string throws. Example: "0930" gives "09:30AM".
		hour = Integer.parseInt(timeString.substring(0, 2));
		minute = Integer.parseInt(timeString.substring(2, 4));
		if (hour >= 12)
		{
			hour -= 12;
			if (hour == 0)
        		hour = 12;

			formatString = "%02d:%02dPM";
        	
		}
		else
		{
			if (hour == 0)
        		hour = 12;
        	formatString = "%02d:%02dAM";
		}	
        return String.format(formatString, hour, minute); 
	}
	
	
	public static String brandKey(String brand)
	{
		return "comfort_air_brand_" + brand;
	}
	
	public static boolean hasActiveSchedule(Room group)
	{
		Room.Setting setting;
		boolean activateScheduler = false;
		
		// A flagged global setting (0, -1) answers at once. Otherwise any flagged setting from
		// getZones() counts, whatever the time.
		setting = group.getZones().getZone(0, -1);
		if (setting.flag)
		{
			return true;
		}
		for (Room.Setting it : group.getZones().getZones())
		{
			if (it.flag)
			{
				activateScheduler = true;
				break;
			}
		}

		return activateScheduler;
	}

	public static boolean isFirmwareInRange(Entity device)
	{
		// The firmware string comes from the entity's title, and the serial picks which bounds
		// apply; any other serial gives false.
		String firmware = device.getTitle();
		if (device.getSerial().equals("bPoint_Plug"))
		{
			if (firmware.equals(""))
			{
				return false;
			}
			// String.compareTo compares text character by character, so the bounds follow text
			// order, with the lower bound included and the upper excluded.
			if ((firmware.compareTo(FirmwareRange.FirmwareBounds.PLUG_LOWER) >= 0)
					&& (firmware.compareTo(FirmwareRange.FirmwareBounds.PLUG_UPPER) < 0) ) {
				return true;								
			}
		}
		else if (device.getSerial().equals("bPointCOMFORT"))
		{
			// A firmware containing "bPC_CAP_FW" is accepted before the empty check and the bound;
			// otherwise only the upper bound applies.
			if (firmware.contains("bPC_CAP_FW"))
			{
				return true;
			}
			if (firmware.equals(""))
			{
				return false;
			}
			if (firmware.compareTo(FirmwareRange.FirmwareBounds.COMFORT_UPPER) < 0)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean needsSoftKeys(Context context) {
		// Before KitKat this always answers false. From KitKat on, soft keys are needed only when
		// the device has neither a permanent menu key nor a hardware back key.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
	        boolean hasMenuKey, hasBackKey;
	        ViewConfiguration config = ViewConfiguration.get(context);
	        hasMenuKey = config.hasPermanentMenuKey();
	        hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	        if(!hasMenuKey & !hasBackKey)
	        	return true;
	        else
	        	return false;
		}
		else
		{
			return false;
		}
	}
}
