/*
 * Edits one schedule entry, made of a start time, an end time and a repeat-day mask, identified by
 * "tableidx". onCreate reads the values from the intent, with defaults of 08:00 to 12:00, maps
 * 24:00 to 0:00 and builds the views. Any picker change, or opening the frequency screen, sets
 * modified, and each refresh then shows the Save button. The frequency row starts
 * PlugAlarmFrequency with request code 1, and onActivityResult takes the returned mask. Save
 * returns all six values as RESULT_OK, and Close finishes without setting a result.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.comfort.ComfortAcRemoter;
import com.pelretro.bpoint.utility.BPoint_utility;

public class PlugAlarmTimeSetting extends Activity{
	
	private Context mContext;
	private int startHour; 
	private int startMinute; 
	private int endHour; 
	private int endMinute; 
	private int frequency;
	private TimePicker timePicker_from; 
	private TimePicker timePicker_to;
	
	private LinearLayout mainLayout;
	private TextView frequencyText;
	private TextView saveButton;
	private TextView closeButton;
	
	private RelativeLayout frequencyLayout;
	
	/**
	 * Not edited here; it is passed back unchanged so the caller knows which entry the result
	 * belongs to.
	 */
	private int tableIndex;
	
	/**
	 * Stays false until the user changes something; refreshViews uses it to show or hide Save.
	 */
	private boolean modified;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mContext = this;
		this.modified = false;
		
		Intent i = getIntent();
		tableIndex = i.getIntExtra("tableidx", 0);
		startHour = i.getIntExtra("StartTimeHH", 8);
		startMinute = i.getIntExtra("StartTimeMM", 0);
		endHour = i.getIntExtra("EndTimeHH", 12);
		endMinute = i.getIntExtra("EndTimeMM", 0);
		frequency = i.getIntExtra("Frequency", 0);
		// TimePicker hours run 0 to 23, so exactly 24:00 becomes 00:00; for example, an end of
		// 24:00 is shown as 00:00 and, if saved, returned as EndTimeHH 0. Hour 24 with any other
		// minute is left as it is.
		if ((startHour == 24) && (startMinute == 0)){
			startHour = 0;
		}
		if ((endHour == 24) && (endMinute == 0)){
			endHour = 0;
		}
		setUpViews();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the frequency screen; resultCode is not checked, and the views are
		// refreshed for every request code.
		if (requestCode == 1){
			frequency = data.getIntExtra("Frequency", 0);
		}
	
		refreshViews();
		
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
	protected void onDestroy()	{
		super.onDestroy();
	}

	protected void setUpViews() {
		// Force portrait mode, regardless of sensor orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.plug_alarm_setting);

		bindViews();
		
		// A child's share of a weighted LinearLayout is its weight divided by the sum, so 75 gives
		// each weighted child a larger share than 100 when soft keys are present.
		if(BPoint_utility.needsSoftKeys(mContext)){
			mainLayout.setWeightSum(75);
		}else{
			mainLayout.setWeightSum(100);
		}

		refreshViews();
	}

	protected void bindViews() {
		
		frequencyText = (TextView) findViewById(R.id.frequency_setting_textView);
		frequencyLayout = (RelativeLayout) findViewById(R.id.frequency_setting_arrow);
		timePicker_from = (TimePicker) findViewById(R.id.alarm_timePickerFrom);
		timePicker_to = (TimePicker) findViewById(R.id.alarm_timePickerTo);		
		mainLayout = (LinearLayout)findViewById(R.id.control_main);
		// The pickers are filled before their listeners are attached below, so loading the initial
		// times does not set modified.
		updateTimePickers();

		closeButton = (TextView)findViewById(R.id.tv_close);
		saveButton = (TextView)findViewById(R.id.tv_save);
		
		frequencyLayout.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View view) {
            	// Marks the entry changed as soon as the frequency screen opens, even if the same
            	// mask comes back.
            	modified = true;
            	
                Intent i = new Intent();
				i.setClass(mContext, PlugAlarmFrequency.class);
				i.putExtra("Frequency", frequency);
				// Code 1 is the value onActivityResult checks before reading the "Frequency"
				// extra.
				startActivityForResult(i, 1);
				
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                
            }
        }); 
		timePicker_from.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				modified = true;
				// The picker's hour is 0 to 23, so a saved start never uses 24.
				startHour = hourOfDay;
				startMinute = minute;
				refreshViews();
			}
		});					
		timePicker_to.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				modified = true;
				endHour = hourOfDay;
				endMinute = minute;
				refreshViews();
			}
		});	
	    
		closeButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {		   	
			    Intent i = new Intent(mContext, ComfortAcRemoter.class);		
				// No setResult runs before finish, so the caller receives RESULT_CANCELED and the
				// edits are dropped.
				finish();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				// Result keys match the input keys, so the caller reads and writes an entry with
				// the same names.
				i.putExtra("tableidx", tableIndex);
				i.putExtra("StartTimeHH", startHour);
				i.putExtra("StartTimeMM", startMinute);
				i.putExtra("EndTimeHH", endHour);
				i.putExtra("EndTimeMM", endMinute);
				i.putExtra("Frequency", frequency);
				PlugAlarmTimeSetting.this.setResult(RESULT_OK, i);
				PlugAlarmTimeSetting.this.finish();
			}
		});
	}

	protected void updateFrequencyText(){
		
		// Turns the mask into the day text through BPoint_utility, with the flag argument set to
		// false.
		String cycleText = BPoint_utility.formatRepeatDays(mContext, frequency, false);
		
		frequencyText.setText(cycleText);
	}

	protected void updateTimePickers(){
		timePicker_from.setCurrentHour(startHour);
		timePicker_from.setCurrentMinute(startMinute);
			
		timePicker_to.setCurrentHour(endHour);
		timePicker_to.setCurrentMinute(endMinute);
	}

	/**
	 * GONE removes the button from the layout entirely rather than leaving a blank space, and
	 * disabling it also blocks clicks.
	 */
	protected void setSaveEnabled(boolean enabled){
		if (enabled){
			saveButton.setVisibility(View.VISIBLE);
		}else{
			saveButton.setVisibility(View.GONE);
		}
		saveButton.setEnabled(enabled);
	}

    
	protected void refreshViews() {
		// runOnUiThread runs the block at once when already on the UI thread; each refresh
		// reapplies the day text, both picker times and Save's visibility from the fields.
		runOnUiThread(new Runnable() {
			public void run() {
				updateFrequencyText();
				updateTimePickers();
				setSaveEnabled(modified);
			}
		});
	}
}
