/*
 * Lets the user choose cool (mode 0) or heat (mode 1) for a schedule and returns the choice to the
 * caller. The starting mode comes from the "ACMode" extra in onCreate. onServiceBound sets the
 * layout and binds the views. Tapping either option changes acMode and redraws the check marks.
 * Both the back button and the system back key return the current mode.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bpoint.bluetooth.le.R;

public class ComfortScheduelACMode extends ComfortBaseActivity {
	private ImageView backButton;
	private LinearLayout coolOption;
	private LinearLayout heatOption;
	private ImageView coolCheck;
	private ImageView heatCheck;
	private int acMode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, so the screen starts on cool.
		acMode = getIntent().getIntExtra("ACMode", 0);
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
		intent.putExtra("ACMode", acMode);		
		setResult(RESULT_OK, intent);
		finish();
	}	
	protected void bindViews() {
		coolOption = (LinearLayout) findViewById(R.id.lo_ac_cool);
		heatOption = (LinearLayout) findViewById(R.id.lo_ac_heat);
		coolCheck = (ImageView) findViewById(R.id.ac_cool_check);
		heatCheck = (ImageView) findViewById(R.id.ac_heat_check);		
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ComfortScheduelACMode.this.onBackPressed();
			}
		});
		coolOption.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				acMode = 0;
				refreshView();
			}
		});
		heatOption.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				acMode = 1;
				refreshView();
			}
		});
        // This draws the check for the incoming mode as soon as the views are bound.
        refreshView();
	}
	@Override
	protected void refreshView() {		
		// Any value other than 0 counts as heat, so a mode of 2 shows the heat check.
		if (acMode == 0) {
			// Resource id 0 clears the image, leaving only the selected option checked.
			heatCheck.setImageResource(0);
			coolCheck.setImageResource(R.drawable.air_check_icon);
		} else {
			coolCheck.setImageResource(0);
			heatCheck.setImageResource(R.drawable.air_check_icon);
		}		
	}
	@Override
	protected void onServiceBound() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_schuduel_setting_ac_mode);
		bindViews();	
	}
}
