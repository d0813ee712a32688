/*
 * Edits one temperature entry of a comfort schedule: the whole-day entry when no "group" extra is
 * given, otherwise one of three daily segments whose start time can also be moved. Once the
 * service is bound, the entry is fetched from the device's zones and the views are wired. For a
 * segment, the entry's own end and the preceding segment's start are then read to fix the range
 * its start time may take. refreshView fills the screen from the entry; the arrows, mode buttons
 * and time picker then change the screen or the entry's payload. Done writes time and temperature
 * into the entry and returns RESULT_OK with the group index, while Cancel and Back return
 * RESULT_CANCELED without writing them.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpoint.utility.ColorPoint;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.log.Logger;

public class ComfortAdjustTemperature extends ComfortBaseActivity {
	final String logTag = this.getClass().getSimpleName();
	
	/**
	 * -1 selects the whole-day entry; 0, 1 and 2 are the sleep, day and night segments named in
	 * refreshView, and loadNeighborSchedule treats them as a ring of three when finding the
	 * preceding segment.
	 */
	private int groupIndex;
	private int sectionMode;	// 0: whole-day schedule, 1: segmented schedule
	/**
	 * setting is the entry being edited and is changed in place; currentSetting and
	 * previousSetting are filled by loadNeighborSchedule.
	 */
	private Room.Setting setting, previousSetting, currentSetting;
	private TextView cancelButton, doneButton;
	private ColorPoint colorPoint;
	private TextView temperatureText, timeFromText, timeDescriptionText, sectionNameText, coolingModeText, heatingModeText;
	private TimePicker timePicker;
	private ImageView upIcon, downIcon;
	/**
	 * previousStartHour/Minute hold the preceding segment's start and endHour/endMinute this
	 * entry's end; together they bound the start time in adjustToValidTime. They are loaded only
	 * in segmented mode and stay 0 otherwise.
	 */
	private int previousStartHour, previousStartMinute, endHour, endMinute;
	private int crossesMidnight = 0;	// 1 when this segment ends before the previous one starts, i.e. the range wraps past midnight
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		groupIndex = intent.getIntExtra("group", -1);
		// A missing extra gives -1 and whole-day mode; any other value, even one outside 0..2,
		// selects segmented mode.
		sectionMode = groupIndex == -1 ? 0 : 1;
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Gives the same result as Cancel; neither intent carries the group extra.
		setResult(RESULT_CANCELED, new Intent(ComfortAdjustTemperature.this.context, ComfortTemperatureSettings.class));
		finish();
	}
	
	private void initViews() {
		cancelButton = (TextView) findViewById(R.id.bpoint_cancel);
		doneButton = (TextView) findViewById(R.id.bpoint_done);
		colorPoint = (ColorPoint) findViewById(R.id.color_point);
		temperatureText = (TextView) findViewById(R.id.temperature);
		upIcon = (ImageView) findViewById(R.id.up_icon);
		downIcon = (ImageView) findViewById(R.id.down_icon);
		timeFromText = (TextView) findViewById(R.id.time_from);
		timePicker = (TimePicker) findViewById(R.id.tpPicker);
		sectionNameText = (TextView) findViewById(R.id.section_name);
		timeDescriptionText = (TextView) findViewById(R.id.time_description);
		coolingModeText = (TextView) findViewById(R.id.air_mode_cooling);
		heatingModeText = (TextView) findViewById(R.id.air_mode_heating);
		
		coolingModeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching mode writes straight into the entry's payload ("0" cooling, "3"
				// heating), so the change is already in the entry even if the screen is later
				// cancelled.
				coolingModeText.setSelected(true);
				coolingModeText.setTextColor(Color.WHITE);
				heatingModeText.setSelected(false);
				heatingModeText.setTextColor(getResources().getColor(R.color.textColor));
				((AirConditioner) setting.payload).swing = "0";
			}
		});
		
		heatingModeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coolingModeText.setSelected(false);
				coolingModeText.setTextColor(getResources().getColor(R.color.textColor));
				heatingModeText.setSelected(true);
				heatingModeText.setTextColor(Color.WHITE);
				((AirConditioner) setting.payload).swing = "3";
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ComfortAdjustTemperature.this.context, ComfortTemperatureSettings.class);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In segmented mode the picker's start time is stored in setting.startTime as
				// "HHMM", e.g. 7:05 becomes "0705". This is the form that loadNeighborSchedule and
				// refreshView parse. updateSchedule runs before the temperature value below is
				// stored.
				if(sectionMode != 0) {
					// update time
					String time = String.format("%02d%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					setting.startTime = time;
			        
					// Whole-day mode skips this block, so its start time is never rewritten and
					// linkZones is not called.
					device.getZones().linkZones(sectionMode, groupIndex);
				}
				
		        String temperature = temperatureText.getText().toString();
		        // The label's last character is cut and the rest is stored as the temperature
		        // without any range check here; the arrows are what keep it within bounds.
		        temperature = temperature.substring(0, temperature.length()-1);
		        setting.setTemperatureValue(temperature);
		        
		        Intent intent = new Intent(context, ComfortTemperatureSettings.class);
		        // The group index goes back as received, -1 in whole-day mode.
		        intent.putExtra("group", groupIndex);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		upIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        String temperature = temperatureText.getText().toString();
		        // The last character of the label is cut and the rest must be an integer, or
		        // parseInt throws NumberFormatException.
		        temperature = temperature.substring(0, temperature.length()-1);
		        int temperatureValue = Integer.parseInt(temperature);
		        temperatureValue ++;
		        // The bound is tested after the step, so Celsius stays within 18..30 and any other
		        // unit within 64..86; e.g. at 30 °C the next value 31 fails and the display stays
		        // at 30.
		        if(device.getUnit() == Room.DisplayUnit.C_DEGREE) {
		        	if(temperatureValue > 30) return;
		        }
		        else {
		        	if(temperatureValue > 86) return;
		        }
		        
		        // Only the display changes; the value reaches the entry when Done is pressed.
		        showTemperature(temperatureValue);
			}
		});
		
		downIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        String temperature = temperatureText.getText().toString();
		        temperature = temperature.substring(0, temperature.length()-1);
		        int temperatureValue = Integer.parseInt(temperature);
		        temperatureValue --;
		        if(device.getUnit() == Room.DisplayUnit.C_DEGREE) {
		        	// Lower bounds mirror the up arrow: 18 in Celsius, 64 otherwise.
		        	if(temperatureValue < 18) return;
		        }
		        else {
		        	if(temperatureValue < 64) return;
		        }
		        
		        showTemperature(temperatureValue);
			}
		});
		
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Logger.log(logTag, "onTimeChanged() hour = " + hourOfDay + "minute = " + minute);
				int[] timeAfterAdjustment = adjustToValidTime(hourOfDay, minute);	// keeps the start time away from the neighbouring segments
				// Both branches of adjustToValidTime fill both elements, so the picker is set to
				// the kept or snapped time and the label shows it as HH:MM.
				if(timeAfterAdjustment[0] != -1) {
					timePicker.setCurrentHour(timeAfterAdjustment[0]);
					timePicker.setCurrentMinute(timeAfterAdjustment[1]);
					String timeString = String.format("%02d:%02d", timeAfterAdjustment[0], timeAfterAdjustment[1]);
					timeFromText.setText(timeString);				
				}
			}
		});
	}
	
	// Returns the given time if it lies within the allowed range, else the nearer boundary of that range.
	private int[] adjustToValidTime(int inputHour, int inputMinute) {
		// Times are compared as minutes since midnight. Without a wrap the allowed range runs from
		// five minutes after the preceding start to five minutes before this end; e.g. start 06:00
		// (360) and end 18:00 (1080) allow 365..1075, and 20:00 (1200) is 125 from 1075 but 835
		// from 365, so it becomes 17:55.
		int[] newTime = {-1, -1};
		
		int inputInMinutes = inputHour * 60 + inputMinute;
		// With a wrap the range is split at midnight into 0..end-5 and previous start+5..1440;
		// e.g. previous start 22:00 and end 06:00 give 0..355 and 1325..1440, and 12:00 (720) is
		// 365 from 355 but 605 from 1325, so it snaps to 05:55.
		if(crossesMidnight == 1) {
	        int nextStartInMinutes = endHour * 60 + endMinute;
	        int minusFiveInMinutes = nextStartInMinutes < 5 ? nextStartInMinutes : (nextStartInMinutes - 5);
	        // When the end is before 00:05 this first range becomes 1435..end, which holds no
	        // time.
	        int plusFiveInMinutes = nextStartInMinutes < 5 ? 1435 : 0;	// the part after midnight starts at 0
			
			boolean nonNeighborOverlap = false;
			if(inputInMinutes >= plusFiveInMinutes && inputInMinutes <= minusFiveInMinutes) {
				newTime[0] = inputHour;
				newTime[1] = inputMinute;
				nonNeighborOverlap = true;
			}
			
			int prevStartInMinutes = previousStartHour * 60 + previousStartMinute;
			plusFiveInMinutes = prevStartInMinutes + 5;
			minusFiveInMinutes = 1440;	// the part before midnight runs up to 24:00

			if(inputInMinutes >= plusFiveInMinutes && inputInMinutes <= minusFiveInMinutes) {
				newTime[0] = inputHour;
				newTime[1] = inputMinute;
				nonNeighborOverlap = true;
			}

			if(!nonNeighborOverlap) {
				prevStartInMinutes = previousStartHour * 60 + previousStartMinute;
		        nextStartInMinutes = endHour * 60 + endMinute;
		        // Snapping uses the same two limits as the non-wrapping case, previous start+5 and
		        // end-5.
		        plusFiveInMinutes = nextStartInMinutes < 5 ? 1435 : (prevStartInMinutes + 5);
		        minusFiveInMinutes = nextStartInMinutes < 5 ? nextStartInMinutes : (nextStartInMinutes - 5);
				// A tie goes to plusFiveInMinutes, because only a strictly greater distance picks
				// the other limit.
				if(Math.abs(inputInMinutes - plusFiveInMinutes) > Math.abs(inputInMinutes - minusFiveInMinutes)) {
					// snap to the nearer boundary
					newTime[0] = minusFiveInMinutes / 60;
					newTime[1] = minusFiveInMinutes % 60;
				}
				else {
					newTime[0] = plusFiveInMinutes / 60;
					newTime[1] = plusFiveInMinutes % 60;
				}
			}
		}
		else {
	        int prevStartInMinutes = previousStartHour * 60 + previousStartMinute;
	        int nextStartInMinutes = endHour * 60 + endMinute;
	        int minusFiveInMinutes = nextStartInMinutes < 5 ? nextStartInMinutes : (nextStartInMinutes - 5);
	        // An end before 00:05 gives the empty range 1435..end, so every input snaps to 23:55
	        // or to the end, whichever is nearer; e.g. end 00:02 and input 10:00 (600) give 598
	        // against 835, so 00:02.
	        int plusFiveInMinutes = nextStartInMinutes < 5 ? 1435 : (prevStartInMinutes + 5);
			
			boolean nonNeighborOverlap = false;
			if(inputInMinutes >= plusFiveInMinutes && inputInMinutes <= minusFiveInMinutes) {
				newTime[0] = inputHour;
				newTime[1] = inputMinute;
				nonNeighborOverlap = true;
			}
			
			if(!nonNeighborOverlap) {
				prevStartInMinutes = previousStartHour * 60 + previousStartMinute;
		        nextStartInMinutes = endHour * 60 + endMinute;
		        plusFiveInMinutes = nextStartInMinutes < 5 ? 1435 : (prevStartInMinutes + 5);
		        minusFiveInMinutes = nextStartInMinutes < 5 ? nextStartInMinutes : (nextStartInMinutes - 5);
				if(Math.abs(inputInMinutes - plusFiveInMinutes) > Math.abs(inputInMinutes - minusFiveInMinutes)) {
					// snap to the nearer boundary
					newTime[0] = minusFiveInMinutes / 60;
					newTime[1] = minusFiveInMinutes % 60;
				}
				else {
					newTime[0] = plusFiveInMinutes / 60;
					newTime[1] = plusFiveInMinutes % 60;
				}
			}
		}
		
		return newTime;
	}
	
	private void loadNeighborSchedule() {
		// early stop
		if(groupIndex == -1) return;
		
		// deal with this schedule
		endHour = Integer.parseInt(setting.endTime.substring(0, 2));
		// The end read here is this entry's own end, the upper limit for its start.
		endMinute = Integer.parseInt(setting.endTime.substring(2, 4));
		// setting.endTime and the neighbour's setting.startTime are read as "HHMM".
		// Any string shorter than four characters throws here.
		int endInMinutes = endHour * 60 + endMinute;
		
		// decide neighbor index
		int previousIndex = groupIndex - 1;
		// Segment 0 wraps to segment 2: -1 + 3 = 2, and 2 % 3 = 2.
		if(previousIndex < 0) {
			previousIndex += 3;
			previousIndex = previousIndex % 3;
		}
		
		// The neighbour is taken from the segmented set (first argument 1), the same set this
		// entry comes from in segmented mode.
		Room.Setting previousSetting = device.getZones().getZone(1, previousIndex);
		previousStartHour = Integer.parseInt(previousSetting.startTime.substring(0, 2));
		previousStartMinute = Integer.parseInt(previousSetting.startTime.substring(2, 4));
		int previousInMinutes = previousStartHour * 60 + previousStartMinute;
		// e.g. previous start 22:00 (1320) and end 06:00 (360) give -960, so the range wraps; the
		// flag is only set here and is never reset to 0.
		if(endInMinutes - previousInMinutes < 0) {
			crossesMidnight = 1;
		}
		
		currentSetting = setting;
		this.previousSetting = previousSetting;
	}
	
	private void showTemperature(int temperature) {
		// display info
        String temperatureString = BPoint_utility.formatTemperatureLabel(device.getUnit(), 
        		String.format("%d", temperature), true, true);
        // The span covers the whole label, so every character takes the large font style.
        int offset = temperatureString.length();
        SpannableString spannableString = new SpannableString(temperatureString);
        spannableString.setSpan(new TextAppearanceSpan(context, R.style.device_control_font_size_80),
        		0, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.setText(spannableString);
	}
	
	@Override
	protected void onServiceBound() {
		// Views exist only once this layout is set, so initViews must come after setContentView,
		// and loadNeighborSchedule after setting has been fetched.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.comfort_schedule_setting);
		
		// Whole-day mode asks for (0, -1), segmented mode for (1, groupIndex).
		setting = device.getZones().getZone(sectionMode, groupIndex);
		
		initViews();
		loadNeighborSchedule();
	}

	@Override
	protected void refreshView() {
		runOnUiThread(new Runnable() {
			public void run() {
				colorPoint.setColor(setting.color);
				// A groupIndex outside -1..2 leaves the section name as the layout set it.
				if(groupIndex == 0) {
					sectionNameText.setText(getString(R.string.comfort_favored_temperature_sleeptime));
				}
				else if(groupIndex == 1) {
					sectionNameText.setText(getString(R.string.comfort_favored_temperature_daytime));
				}
				else if(groupIndex == 2) {
					sectionNameText.setText(getString(R.string.comfort_favored_temperature_nighttime));
				}
				else if(groupIndex == -1) {
					sectionNameText.setText(getString(R.string.comfort_favored_temperature_all_day));
				}
				
		        String temperatureString = BPoint_utility.formatTemperatureLabel(device.getUnit(), 
		        		setting.getTemperatureValue(), true, true);
		        int offset = temperatureString.length();
		        SpannableString spannableString = new SpannableString(temperatureString);
		        spannableString.setSpan(new TextAppearanceSpan(context, R.style.device_control_font_size_80),
		        		0, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        temperatureText.setText(spannableString);
		        
		        // Whole-day mode hides and disables the picker and shows the fixed full-day range
		        // instead of a start time.
		        if(sectionMode == 0) {
		        	timeDescriptionText.setText(getString(R.string.comfort_favored_temperature_all_day));
		        	timeFromText.setText("00:00 - 24:00");
		    		timePicker.setEnabled(false);
		    		timePicker.setVisibility(View.GONE);
		        }
		        else {
					// startTime is read as "HHMM"; e.g. "0705" shows as 07:05.
					timeFromText.setText(String.format("%s:%s", setting.startTime.substring(0, 2), setting.startTime.substring(2, 4)));
		    		timePicker.setEnabled(true);
		    		timePicker.setVisibility(View.VISIBLE);
					
					int intHour = Integer.parseInt(setting.startTime.substring(0, 2));
					int intMin = Integer.parseInt(setting.startTime.substring(2, 4));
					timePicker.setCurrentHour(intHour);
					timePicker.setCurrentMinute(intMin);
		        }
		        
		        // This local named setting shadows the field, so the field is reached through
		        // ComfortAdjustTemperature.this.
		        AirConditioner setting = (AirConditioner) ComfortAdjustTemperature.this.setting.payload;
		        // A swing value other than "0" or "3" leaves both mode buttons as they were.
		        if(setting.swing.equals("0")) {
					coolingModeText.setSelected(true);
					coolingModeText.setTextColor(Color.WHITE);
					heatingModeText.setSelected(false);
					heatingModeText.setTextColor(getResources().getColor(R.color.textColor));
				}
				else if(setting.swing.equals("3")) {
					coolingModeText.setSelected(false);
					coolingModeText.setTextColor(getResources().getColor(R.color.textColor));
					heatingModeText.setSelected(true);
					heatingModeText.setTextColor(Color.WHITE);
				}
			}
		});
	}
}
