/*
 * Lets the user pick the days a schedule repeats on, as a seven-bit mask, and returns that mask to
 * the caller. The mask arrives in the Frequency extra in onCreate. Once the service is bound, the
 * layout is set, initViews fills checkBoxes in Sunday-to-Saturday order, and applyFrequency ticks
 * the boxes. Tapping a day row toggles its box. onBackPressed, which the back icon also calls,
 * rebuilds the mask with collectFrequency and returns it with RESULT_OK.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bpoint.bluetooth.le.R;

import java.util.ArrayList;

public class ComfortSchuduelFrequnecy extends ComfortBaseActivity {

	private ImageView backButton;
	private LinearLayout sundayLayout;
	private LinearLayout mondayLayout;
	private LinearLayout tuesdayLayout;
	private LinearLayout wednesdayLayout;
	private LinearLayout thursdayLayout;
	private LinearLayout fridayLayout;
	private LinearLayout saturdayLayout;
	/**
	 * Index i in this list is bit i of the mask, so the order of the add calls in initViews fixes
	 * which day each bit means.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private ArrayList<LinearLayout> dayLayouts = new ArrayList<LinearLayout>();
	/**
	 * A missing extra gives 0, which leaves every box unticked.
	 */
	private int frequencyBits;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// parse incoming data
		Intent intent = getIntent();
		this.frequencyBits = intent.getIntExtra("Frequency", 0);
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
		// The mask is rebuilt from the boxes before it is returned, so the caller receives the
		// toggles made on the rows.
		this.collectFrequency();
		Intent intent = new Intent();
		intent.putExtra("Frequency", this.frequencyBits);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void initViews() {
		this.backButton = (ImageView) findViewById(R.id.bpoint_back);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.sundayLayout = (LinearLayout) findViewById(R.id.lo_sunday);
		this.mondayLayout = (LinearLayout) findViewById(R.id.lo_monday);
		this.tuesdayLayout = (LinearLayout) findViewById(R.id.lo_tuesday);
		this.wednesdayLayout = (LinearLayout) findViewById(R.id.lo_wednesday);
		this.thursdayLayout = (LinearLayout) findViewById(R.id.lo_thursday);
		this.fridayLayout = (LinearLayout) findViewById(R.id.lo_friday);
		this.saturdayLayout = (LinearLayout) findViewById(R.id.lo_saturday);
		
		// Sunday is index 0 and Saturday is index 6, matching the row listeners below.
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_sunday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_monday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_tuseday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_wednesday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_thursday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_friday));
		this.checkBoxes.add((CheckBox) findViewById(R.id.checkBox_saturday));
		
		this.sundayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each row flips the box with its own index; the other rows follow the same
				// pattern with indexes 1 to 6.
				if( checkBoxes.get(0).isChecked() ) {
					checkBoxes.get(0).setChecked(false);
				}else {
					checkBoxes.get(0).setChecked(true);
				}
			}
		});
		
		this.mondayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( checkBoxes.get(1).isChecked() ) {
					checkBoxes.get(1).setChecked(false);
				}else {
					checkBoxes.get(1).setChecked(true);
				}
			}
		});
		
		this.tuesdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkBoxes.get(2).isChecked() ) {
					checkBoxes.get(2).setChecked(false);
				}else {
					checkBoxes.get(2).setChecked(true);
				}
			}
		});
		
		this.wednesdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkBoxes.get(3).isChecked() ) {
					checkBoxes.get(3).setChecked(false);
				}else {
					checkBoxes.get(3).setChecked(true);
				}
			}
		});
		
		this.thursdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkBoxes.get(4).isChecked() ) {
					checkBoxes.get(4).setChecked(false);
				}else {
					checkBoxes.get(4).setChecked(true);
				}
			}
		});
		
		this.fridayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkBoxes.get(5).isChecked() ) {
					checkBoxes.get(5).setChecked(false);
				}else {
					checkBoxes.get(5).setChecked(true);
				}
			}
		});
		
		this.saturdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkBoxes.get(6).isChecked() ) {
					checkBoxes.get(6).setChecked(false);
				}else {
					checkBoxes.get(6).setChecked(true);
				}
			}
		});
	}
	
	@Override
	protected void onServiceBound() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_scheduel_setting_frequmecy_v2);
		// applyFrequency reads checkBoxes, which initViews fills, so initViews must run first.
		initViews();
		applyFrequency();
	}

	@Override
	protected void refreshView() {

	}
	
	protected void applyFrequency() {
		// Each box is set explicitly either way. For example, 65 = 1 + 64 ticks only Sunday and
		// Saturday, and bits at 7 and above are not shown.
		for( int i=0; i<this.checkBoxes.size(); i++ ) {
			// bit i set = day i checked, starting from Sunday
			if (((this.frequencyBits>>i)&1) == 1 ) {
				this.checkBoxes.get(i).setChecked(true);
			}else {
				this.checkBoxes.get(i).setChecked(false);
			}
		}
	}
	
	protected void collectFrequency() {
		// The mask is rebuilt from 0 using only the seven boxes, so an incoming bit above 6, such
		// as 128, is not returned. Ticking Monday and Wednesday gives 2 + 8 = 10.
		this.frequencyBits = 0;
		for( int i=0; i<this.checkBoxes.size(); i++ ) {
			if (this.checkBoxes.get(i).isChecked()) {
				this.frequencyBits |= (1 << i);
			}else {
				this.frequencyBits &= ~(1 << i);
			}
		}
	}
	
}
