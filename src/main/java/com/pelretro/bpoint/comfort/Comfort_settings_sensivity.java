/*
 * Lets the user choose one of three air-alarm levels. Each level pairs a CO2 limit from
 * sensitivityValues with a VOC limit from sensitivityDelays, by index. Once the service is bound,
 * the screen sets its layout, works out the starting level from the device's VOC limit, and marks
 * the matching row with a check icon. Taps write both limits onto the Room and redraw. Pressing
 * back sends controller.setProximity(device) only if the chosen level differs from the starting
 * one.
 */
package com.pelretro.bpoint.comfort;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bpoint.bluetooth.le.R;

public class Comfort_settings_sensivity extends ComfortBaseActivity {

	private ImageView backButton;
	private ImageView lowIcon, mediumIcon, highIcon;
	private LinearLayout lowLayout, mediumLayout, highLayout;
	/**
	 * Index 0 is the low row, 1 medium and 2 high. The VOC values go down as the index goes up, so
	 * checking them from index 0 picks the right level.
	 */
	private final static int sensitivityValues[] = {8000, 6000, 4000};
    private final static int sensitivityDelays[] = {800, 600, 500};
    private int currentLevel;
    private int selectedLevel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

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
		// The device fields were already changed by the taps, so this call only has to send them.
		if (selectedLevel != currentLevel)
			controller.setProximity(device);
		super.onBackPressed();
	}

	protected void bindViews() {
		
		lowIcon = (ImageView) findViewById(R.id.air_alarm_low);
		mediumIcon = (ImageView) findViewById(R.id.air_alarm_medium);
		highIcon = (ImageView) findViewById(R.id.air_alarm_high);
		lowLayout = (LinearLayout)findViewById(R.id.lo_air_alarm_low);
		mediumLayout = (LinearLayout)findViewById(R.id.lo_air_alarm_medium);
		highLayout = (LinearLayout)findViewById(R.id.lo_air_alarm_high);
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		
		// Derive the stored level from the device's current delay.
		if (device.getVocLimit() >= sensitivityDelays[0])
			currentLevel = 0;
		else if (device.getVocLimit() >= sensitivityDelays[1])
			currentLevel = 1;
		else if (device.getVocLimit() >= sensitivityDelays[2])
			currentLevel = 2;
		// A VOC limit of 700 fails the 800 check and passes 600, giving level 1. Below 500 nothing
		// matches, and currentLevel keeps its default of 0.
		selectedLevel = currentLevel;
		
		// The command is sent only on leaving (onBackPressed), and only when the chosen level
		// differs from the one read at bind time. The clicks below only set fields on device.
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed so the back button and the system back key both send
				// the change.
				onBackPressed();
			}
		});

		lowLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This changes the Room that came from the service, not a copy held by this
				// screen.
				device.setCo2Limit(sensitivityValues[0]);
				device.setVocLimit(sensitivityDelays[0]);				
				refreshView();
				selectedLevel = 0;
			}
		});
		
		mediumLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				device.setCo2Limit(sensitivityValues[1]);
				device.setVocLimit(sensitivityDelays[1]);				
				refreshView();
				selectedLevel = 1;
			}
		});

		highLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				device.setCo2Limit(sensitivityValues[2]);
				device.setVocLimit(sensitivityDelays[2]);				
				refreshView();
				selectedLevel = 2;
			}
		});

	}

	@Override
	protected void onServiceBound() {
		// The layout is set only here, after device is known, because bindViews reads the device
		// straight away.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_settings_sensitivity);
		bindViews();
	}

	@Override
	protected void refreshView() {
		
	    // Uses the same thresholds as the level check in bindViews; a VOC limit below 500 leaves
	    // every icon as it was.
	    if (device.getVocLimit() >= sensitivityDelays[0]) {    	
	    	lowIcon.setImageResource(R.drawable.air_check_icon);
	    	mediumIcon.setImageResource(0);
	    	highIcon.setImageResource(0);   	
	    } else if (device.getVocLimit() >= sensitivityDelays[1]) {
	    	lowIcon.setImageResource(0);
	    	mediumIcon.setImageResource(R.drawable.air_check_icon);
	    	highIcon.setImageResource(0); 	
	    } else if (device.getVocLimit() >= sensitivityDelays[2])	{
	    	lowIcon.setImageResource(0);
	    	mediumIcon.setImageResource(0);
	    	highIcon.setImageResource(R.drawable.air_check_icon); 	
	    }
	 }
}
