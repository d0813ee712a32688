/*
 * Shows a time picker for one end of a schedule and returns the chosen time to the screen that
 * opened it. onCreate reads the mode and the starting time from the intent extras. The layout and
 * views are set up later, in onServiceBound through initViews. The picker listener keeps hour and
 * minute current. onBackPressed, which the back icon also calls, sends them back as TimeHH and
 * TimeMM with RESULT_OK.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.log.Logger;

public class ComfortScheduelTimeSetting extends ComfortBaseActivity {

	final String logTag = this.getClass().getSimpleName();
	
	private TextView titleText;
	private ImageView backButton;
	private TimePicker timePicker;
	
	/**
	 * These start as the incoming TimeHH and TimeMM values, or 1 when an extra is absent, and
	 * follow each picker change. A user who leaves without touching the picker gets the incoming
	 * time back.
	 */
	private int hour;
	private int minute;
	private int otherHour;
	private int otherMinute;
	private int mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// parse incoming data
		Intent intent = getIntent();
		// Mode 2 selects the end-time title; any other value, including the default 1, selects the
		// start-time title.
		this.mode = intent.getIntExtra("timemode", 1);
		this.hour = intent.getIntExtra("TimeHH", 1);
		this.minute = intent.getIntExtra("TimeMM", 1);
		this.otherHour = intent.getIntExtra("TimeHHx", 1);
		this.otherMinute = intent.getIntExtra("TimeMMx", 1);
		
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
		Intent intent = new Intent();
		intent.putExtra("TimeHH", this.hour);
		intent.putExtra("TimeMM", this.minute);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void initViews() {
		this.titleText = (TextView) findViewById(R.id.title_string);
		this.backButton = (ImageView) findViewById(R.id.bpoint_back);
		this.timePicker = (TimePicker) findViewById(R.id.tpPicker);
		
		updateTitle();
		// The picker is filled before its listener is attached below, so this initial setting does
		// not reach onTimeChanged.
		updateTimePicker();
		
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Logger.log(logTag, "onTimeChanged() hour = "+hourOfDay+"minute = "+minute);
				ComfortScheduelTimeSetting.this.hour = hourOfDay;
				ComfortScheduelTimeSetting.this.minute = minute;
			}
		});
	}
	
	protected void updateTitle() {
		if( this.mode == 2 ) { // end
			this.titleText.setText(getString(R.string.comfort_schedule_end));
		}else { // start
			this.titleText.setText(getString(R.string.comfort_schedule_start));
		}
	}
	
	protected void updateTimePicker() {
		this.timePicker.setCurrentHour(this.hour);
		this.timePicker.setCurrentMinute(this.minute);
	}
	
	@Override
	protected void onServiceBound() {
		// Views exist only after setContentView here, so initViews must run after it and not from
		// onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_scheduel_time_setting);
		initViews();
	}

	@Override
	protected void refreshView() {
		runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
	}

}
