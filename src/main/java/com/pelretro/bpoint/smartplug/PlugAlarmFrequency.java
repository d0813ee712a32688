/*
 * Edits a weekly repeat mask in which bit n stands for the checkbox at index n, from Sunday at bit
 * 0 to Saturday at bit 6. The caller passes the mask as the "Frequency" extra, and onCreate reads
 * it before setUpLayout binds the views and ticks the matching boxes. Tapping a day's row toggles
 * its box. Leaving by the hardware back key or the back image rebuilds the mask from the boxes and
 * returns it as a RESULT_OK "Frequency" extra.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bpoint.bluetooth.le.R;

import java.util.ArrayList;

public class PlugAlarmFrequency extends Activity {	
	
	private Context mContext;
	/**
	 * Repeat mask read from and written back to the "Frequency" extra; only the low bits, one per
	 * checkbox, are read, and saving rebuilds it from those bits alone.
	 */
	private int mFrequency;
	private LinearLayout sundayLayout;
	private LinearLayout mondayLayout;
	private LinearLayout tuesdayLayout;
	private LinearLayout wednesdayLayout;
	private LinearLayout thursdayLayout;
	private LinearLayout fridayLayout;
	private LinearLayout saturdayLayout;	
	
	private ImageView backButton;
	/**
	 * List position is the bit position in mFrequency, so the order of the add calls in bindViews
	 * fixes which day each bit means.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private ArrayList<LinearLayout> linearLayouts = new ArrayList<LinearLayout>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which leaves every day unchecked.
		mFrequency = getIntent().getIntExtra("Frequency", 0);
		
		mContext = this;
		// Must run after mFrequency is read, because setUpLayout ends by applying the mask to the
		// boxes.
		setUpLayout();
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
	
	@Override
	public void onBackPressed(){
		
		// Leaving this screen always reports RESULT_OK with the rebuilt mask, so backing out
		// counts as accepting the current ticks.
		saveFrequencyFromCheckBoxes();
		
		Intent intent = new Intent();
		intent.putExtra("Frequency", mFrequency); 
		PlugAlarmFrequency.this.setResult(RESULT_OK, intent);
		PlugAlarmFrequency.this.finish();
				
	}

	protected void setUpLayout() {
		// Force portrait mode, regardless of sensor orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bpointplug_alarm_frequency);
		bindViews();
		// Runs after bindViews has filled checkBoxes; with an empty list the loop would do nothing
		// and no box would reflect the mask.
		applyFrequencyToCheckBoxes();
	}

	protected void bindViews() {
		backButton = (ImageView)findViewById(R.id.bpoint_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the image tap down the same path as the hardware back key, so both return
				// the mask.
				PlugAlarmFrequency.this.onBackPressed();
			}
		});
		sundayLayout = (LinearLayout)findViewById(R.id.lo_sunday);
		mondayLayout = (LinearLayout)findViewById(R.id.lo_monday);
		tuesdayLayout = (LinearLayout)findViewById(R.id.lo_tuesday);
		wednesdayLayout = (LinearLayout)findViewById(R.id.lo_wednesday);
		thursdayLayout = (LinearLayout)findViewById(R.id.lo_thursday);
		fridayLayout = (LinearLayout)findViewById(R.id.lo_friday);
		saturdayLayout = (LinearLayout)findViewById(R.id.lo_saturday);	
		
		// Add order is Sunday to Saturday, giving indices 0 to 6, and the row listeners below use
		// these same indices.
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_sunday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_monday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_tuseday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_wednesday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_thursday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_friday));
		checkBoxes.add((CheckBox)findViewById(R.id.checkBox_saturday));
		
		// Each row toggles the box at its own index, so a tap anywhere on the row flips that day;
		// the hard-coded index must match the add order above.
		sundayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(0).isChecked() == true){
					checkBoxes.get(0).setChecked(false);
				}else{
					checkBoxes.get(0).setChecked(true);
				}
				
			}
		});
		mondayLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(1).isChecked() == true){
					checkBoxes.get(1).setChecked(false);
				}else{
					checkBoxes.get(1).setChecked(true);
				}
				
			}
		});
		tuesdayLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(2).isChecked() == true){
					checkBoxes.get(2).setChecked(false);
				}else{
					checkBoxes.get(2).setChecked(true);
				}
				
			}
		});
		
		wednesdayLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(3).isChecked() == true){
					checkBoxes.get(3).setChecked(false);
				}else{
					checkBoxes.get(3).setChecked(true);
				}
				
			}
		});
		thursdayLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(4).isChecked() == true){
					checkBoxes.get(4).setChecked(false);
				}else{
					checkBoxes.get(4).setChecked(true);
				}
				
			}
		});
		fridayLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(5).isChecked() == true){
					checkBoxes.get(5).setChecked(false);
				}else{
					checkBoxes.get(5).setChecked(true);
				}
				
			}
		});
		saturdayLayout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				if (checkBoxes.get(6).isChecked() == true){
					checkBoxes.get(6).setChecked(false);
				}else{
					checkBoxes.get(6).setChecked(true);
				}
				
			}
		});
		
	}	
	
	protected void applyFrequencyToCheckBoxes() {
		for(int cnt = 0; cnt < checkBoxes.size(); cnt++) {
			// Shifts bit cnt down to bit 0 and tests it; for example, mask 65 (0x41) has bits 0
			// and 6 set, which checks Sunday and Saturday and clears the other five.
			boolean isChecked = (((mFrequency >> cnt) & 0x0001) == 1);
			if (isChecked) {
				checkBoxes.get(cnt).setChecked(true);
			} else {
				checkBoxes.get(cnt).setChecked(false);
			}
		}

	}
	protected void saveFrequencyFromCheckBoxes(){
		// Starts from zero so bits from the incoming mask that no box covers are dropped; with
		// Monday and Friday ticked the result is 0x02 | 0x20 = 34.
		mFrequency = 0;
		for(int cnt = 0; cnt < checkBoxes.size(); cnt++) {
			if (checkBoxes.get(cnt).isChecked()){
				mFrequency |= (0x0001 << cnt);
			}
			else{
				mFrequency &= (~(0x0001 << cnt));
			}
		}
	}
}
