/*
 * Edits one comfort schedule, made of a start slot and an end slot in the device's zones, and
 * sends the result to the controller. Once the service is bound, the two Room.Setting objects are
 * fetched and the views are wired. loadSettings then copies temperature, times, AC mode and
 * frequency into working fields and into orig copies. Each sub-screen (time, frequency, AC mode)
 * is opened with startActivityForResult, and its reply lands in onActivityResult, which updates
 * one working field and calls refreshView. refreshView redraws the texts and shows Save only while
 * hasChanges finds a difference; Save writes both slots through saveSettings before calling
 * setScheduleV2.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Room;

import java.util.Calendar;

public class ComfortScheduel_setting extends ComfortBaseActivity {

	/**
	 * These are the schedule type and slot indexes passed to getZone; onCreate fixes them to type
	 * 1, with slot 0 for the start and slot 1 for the end.
	 */
	private int scheduleType;
	private int startSlot;
	private int endSlot;
	private Room.Setting startSchedule;
	private Room.Setting endSchedule;
    
	private TextView closeButton;
	private TextView saveButton;
	private TextView startTimeText;
	private TextView endTimeText;
	private RelativeLayout startTimeArrow;
	private RelativeLayout endTimeArrow;
	private TextView frequencyText;
	private TextView acModeText;
	private RelativeLayout frequencyArrow;
	private RelativeLayout acModeArrow;
	private TextView temperatureText;
	private ImageView upIcon;
	private ImageView downIcon;
	
	/**
	 * These hold the values as loaded by loadSettings; hasChanges compares the working fields
	 * below against them to decide whether Save is shown.
	 */
	private int origTemperature;
	private int origStartHour;
	private int origStartMinute;
	private int origEndHour;
	private int origEndMinute;
	private int origFrequency;
	private int origAcMode;
	
	private int temperature;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private int frequency;
	private int acMode; // 0 = cooling, 1 = heating
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		this.startSlot = 0;
		this.endSlot = 1;
		this.scheduleType = 1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes 1 and 2 are also the modes setTime expects, because the start and end
		// arrows open the time screen with those codes. A missing extra falls back to 08:00.
		switch (requestCode) {
		case 1:
		case 2:
			this.setTime(requestCode, data.getIntExtra("TimeHH", 8), data.getIntExtra("TimeMM", 0));
			break;
		
		case 3: // frequency
			this.frequency = data.getIntExtra("Frequency", 0);
			// A result of 0 is replaced by 128, that is 1 << 7, which lies above the seven day
			// bits 0 to 6 that the frequency screen sets.
			if( this.frequency == 0 ) {
				this.frequency = (int)Math.pow(2, 7);
			}
			break;
			
		case 4: // ac Mode
			this.acMode = data.getIntExtra("ACMode", 0);
			break;
		}
		// This runs for every request code, so the texts and the Save button always reflect the
		// latest working values.
		refreshView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(context, ComfortTemperatureSettings.class);
        finish();
	}

	private void initViews() {
		this.closeButton = (TextView) findViewById(R.id.tv_close);
		this.saveButton = (TextView) findViewById(R.id.tv_save);
		this.startTimeText = (TextView) findViewById(R.id.scheduel_start_time_text);
		this.endTimeText = (TextView) findViewById(R.id.scheduel_end_time_text);
		this.startTimeArrow = (RelativeLayout) findViewById(R.id.scheduel_start_time_arrow);
		this.endTimeArrow = (RelativeLayout) findViewById(R.id.scheduel_end_time_arrow);
		this.frequencyText = (TextView) findViewById(R.id.frequency_setting_textView);
		this.acModeText = (TextView) findViewById(R.id.scheduel_ac_mode_text);
		this.frequencyArrow = (RelativeLayout) findViewById(R.id.frequency_setting_arrow);
		this.acModeArrow = (RelativeLayout) findViewById(R.id.scheduel_ac_mode_arrow);
		this.temperatureText = (TextView) findViewById(R.id.temperature);
		this.upIcon = (ImageView) findViewById(R.id.up_icon);
		this.downIcon = (ImageView) findViewById(R.id.down_icon);
		
		this.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Close finishes without calling saveSettings, so the working values are dropped.
				Intent intent = new Intent(context, ComfortAcRemoter.class);
		        finish();
			}
		});
		
		this.saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSettings();
				Intent intent = new Intent(context, ComfortAcRemoter.class);
		        finish();
			}
		});
		
		this.upIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Celsius values are capped at 30 and any other unit at 86; a click at the cap
				// returns without redrawing.
				if( device.getUnit() == Room.DisplayUnit.C_DEGREE ) {
					if( temperature >= 30 ) {
						return;
					}
				}else {
					if( temperature >= 86 ) {
						return;
					}
				}
				// showTemperature updates the label at once; refreshView then redraws it on the UI
				// thread together with the Save button state.
				temperature++;
				showTemperature(temperature);
				refreshView();
			}
		});
		
		this.downIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( device.getUnit() == Room.DisplayUnit.C_DEGREE ) {
					// The lower bounds mirror the up icon: 18 in Celsius and 64 otherwise.
					if( temperature <= 18 ) {
						return;
					}
				}else {
					if( temperature <= 64 ) {
						return;
					}
				}
				temperature--;
				showTemperature(temperature);
				refreshView();
			}
		});
		
		this.startTimeArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        // start activity
		        intent.setClass(context, ComfortScheduelTimeSetting.class);
		        // Setting mode = Start time (mode 1)
		        intent.putExtra("timemode", 1);
		        // The edited time goes in TimeHH/TimeMM and the other end of the schedule in
		        // TimeHHx/TimeMMx. Request code 1 marks the reply as the start time.
		        intent.putExtra("TimeHH", startHour);
		        intent.putExtra("TimeMM", startMinute);
		        intent.putExtra("TimeHHx", endHour);
		        intent.putExtra("TimeMMx", endMinute);
		        Bundle bundle = new Bundle();
		        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
		        intent.putExtras(bundle);
		        startActivityForResult(intent, 1);
		        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
		this.endTimeArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        // start activity
		        intent.setClass(context, ComfortScheduelTimeSetting.class);
		        // Setting mode = End time (mode 2)
		        intent.putExtra("timemode", 2);
		        // This mirrors the start arrow with the roles swapped: the end time is edited, and
		        // request code 2 routes the reply to the end fields.
		        intent.putExtra("TimeHH", endHour);
		        intent.putExtra("TimeMM", endMinute);
		        intent.putExtra("TimeHHx", startHour);
		        intent.putExtra("TimeMMx", startMinute);
		        Bundle bundle = new Bundle();
		        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
		        intent.putExtras(bundle);
		        startActivityForResult(intent, 2);
		        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
		this.frequencyArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.setClass(context, ComfortSchuduelFrequnecy.class);
		        // The current day bit mask is sent so the frequency screen can tick the matching
		        // days.
		        intent.putExtra("Frequency", frequency);
		        Bundle bundle = new Bundle();
		        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
		        intent.putExtras(bundle);
		        startActivityForResult(intent, 3);
		        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
		this.acModeArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.setClass(context, ComfortScheduelACMode.class);
		        // acMode 0 or 1 is sent as is; the reply under code 4 replaces the field directly.
		        intent.putExtra("ACMode", acMode);
		        Bundle bundle = new Bundle();
		        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
		        intent.putExtras(bundle);
		        startActivityForResult(intent, 4);
		        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
	}
	
	@Override
	protected void onServiceBound() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.comfort_schedule_setting_v2);
		
		// Both slots must be fetched before loadSettings, which reads from them, and before any
		// click can reach saveSettings.
		this.startSchedule = device.getZones().getZone(this.scheduleType, this.startSlot);
		this.endSchedule = device.getZones().getZone(this.scheduleType, this.endSlot);
		
		// initViews needs the layout set above, and loadSettings only fills fields; the views show
		// those values once refreshView runs.
		initViews();
		
		loadSettings();
	}

	@Override
	protected void refreshView() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateTexts();
				updateSaveButton();
			}
		});
	}
	
	private void showTemperature(int temperature) {
		String body;
		
		// The label is built from the bare integer, with the unit added by BPoint_utility for the
		// device. The span covers the whole string, so the number and the unit share the size-80
		// style.
		body = String.format("%d", temperature);
		String temperatureString = BPoint_utility.formatTemperatureLabel(
				this.device.getUnit(), body, true, true);
		
		Spannable span = new SpannableString(temperatureString);
		span.setSpan(new TextAppearanceSpan(context, R.style.device_control_font_size_80), 0, temperatureString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureText.setText(span);
	}
	
	private void updateTexts() {
		showTemperature(this.temperature);
		
		String startTime = BPoint_utility.formatClockTime(this.startHour, this.startMinute);
		this.startTimeText.setText(startTime);
		String endTime = BPoint_utility.formatClockTime(this.endHour, this.endMinute);
		this.endTimeText.setText(endTime);
		String frequency = BPoint_utility.formatRepeatDays(context, this.frequency, true);
		this.frequencyText.setText(frequency);
		// Any acMode other than 0 is shown as heating.
		if( this.acMode == 0 ) {
			this.acModeText.setText(getString(R.string.comfort_air_conditioner_mode_cooling));
		}else {
			this.acModeText.setText(getString(R.string.comfort_air_conditioner_mode_Heating));
		}
	}
	
	/**
	 * The temperature is the slot value formatted for the device's unit and parsed back to an int.
	 * It therefore holds the number in that unit, which is what the up and down limits check.
	 */
	private void loadSettings() {
		// temperature
		this.temperature = Integer.parseInt(BPoint_utility.formatTemperatureLabel(
				this.device.getUnit(), this.startSchedule.getTemperatureValue(), true, false));
		this.origTemperature = this.temperature;
		
		// start time
		String startTimeString = this.startSchedule.startTime;
		// Times are stored as four-digit HHMM strings: "0730" gives hour 7 and minute 30.
		this.startHour = Integer.parseInt(startTimeString.substring(0, 2));
		this.startMinute = Integer.parseInt(startTimeString.substring(2, 4));
		this.origStartHour = this.startHour;
		this.origStartMinute = this.startMinute;
		
		// end time
		String endTimeString = this.endSchedule.startTime;
		// The end time is read from the end slot's startTime, which is where saveSettings writes
		// it.
		this.endHour = Integer.parseInt(endTimeString.substring(0, 2));
		this.endMinute = Integer.parseInt(endTimeString.substring(2, 4));
		this.origEndHour = this.endHour;
		this.origEndMinute = this.endMinute;
		
		// ac mode
		AirConditioner ac = (AirConditioner)this.startSchedule.payload;
		// swing: 0 = cooling, 3 = heating
		if( ac.swing.equals("0") ) {
			this.acMode = 0;
		}else if( ac.swing.equals("3") ) {
			this.acMode = 1;
		}
		// When swing is neither "0" nor "3", acMode keeps its previous value, which is 0 on a
		// first load.
		this.origAcMode = this.acMode;
		
		// frequency
		this.frequency = this.startSchedule.brightness;
		// The repeat-day bit mask is kept in the slot's brightness field.
		this.origFrequency = this.frequency;
	}
	
	private void saveSettings() {
		// The Calendar is read once, so both slots below get the same timestamp in milliseconds.
		Calendar now = Calendar.getInstance();
		
		// temperature
		this.startSchedule.setTemperatureValue(String.valueOf(this.temperature));
		// Both slots carry the same temperature.
		this.endSchedule.setTemperatureValue(String.valueOf(this.temperature));
		
		// start time
		String startTime = String.format("%02d%02d", this.startHour, this.startMinute);
		// The start slot keeps the start time in startTime and the end time in
		// endTime. The end slot stores them the other way round, which matches what
		// loadSettings reads from each slot.
		this.startSchedule.startTime = startTime;
		this.endSchedule.endTime = startTime;
		
		// end time
		String endTime = String.format("%02d%02d", this.endHour, this.endMinute);
		this.startSchedule.endTime = endTime;
		this.endSchedule.startTime = endTime;
		
		// ac mode (swing)
		AirConditioner ac = (AirConditioner)this.startSchedule.payload;
		// swing: 0 = cooling, 3 = heating
		if( this.acMode == 0 ) {
			// Only the start slot's payload receives the swing value; acMode values other than 0
			// and 1 leave swing unchanged.
			ac.swing = "0";
		}else if( this.acMode == 1 ) {
			ac.swing = "3";
		}
		
		// frequency is stored in "brightness"
		this.startSchedule.brightness = this.frequency;
		this.endSchedule.brightness = this.frequency;
		
		// set time stamp
		this.startSchedule.timestamp = now.getTimeInMillis();
		this.endSchedule.timestamp = now.getTimeInMillis();
		
		// This runs last, once both slots hold the new values.
		controller.setScheduleV2(this.device);
	}
	
	private void setTime(int mode, int hour, int minute) {
		// Mode 1 sets the start time and mode 2 the end time; any other mode changes nothing.
		if( mode == 1 ) { // start
			this.startHour = hour;
			this.startMinute = minute;
		}else if( mode == 2 ) { // end
			this.endHour = hour;
			this.endMinute = minute;
		}
	}
	
	private void updateSaveButton() {
		// Save is hidden with GONE, so it takes no layout space when there is nothing to save.
		if( this.hasChanges() ) {
			saveButton.setVisibility(View.VISIBLE);
		}else {
			saveButton.setVisibility(View.GONE);
		}
	}
	
	private boolean hasChanges() {
		// The fields are checked in turn, and the first difference returns true. For example,
		// moving the temperature up one and back down leaves it equal to origTemperature, so Save
		// hides again.
		if( this.origTemperature != this.temperature) {
			return true;
		}
		if( (this.origStartHour != this.startHour) || (this.origStartMinute != this.startMinute) ) {
			return true;
		}
		if( (this.origEndHour != this.endHour) || (this.origEndMinute != this.endMinute) ) {
			return true;
		}
		if( this.origFrequency != this.frequency ) {
			return true;
		}
		if( this.acMode != this.origAcMode ) {
			return true;
		}
		
		return false;
	}
	
}
