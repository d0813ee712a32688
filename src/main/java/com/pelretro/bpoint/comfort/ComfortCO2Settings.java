/*
 * Shows the current CO2 reading and lets the user pick one of four CO2 alarm limits for the device
 * inherited from ComfortBaseActivity. onServiceBound sets the layout, binds the views and then
 * builds AlarmOptions, which highlights the icon that matches the device's stored limit. Tapping
 * an icon hides every icon, shows the tapped one, stores its limit on the device and passes the
 * device to the binder's setProximity. Selection is shown only by alpha: 1 means selected and 0
 * means hidden.
 */
package com.pelretro.bpoint.comfort;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.service.ComfortService;

import java.util.ArrayList;

public class ComfortCO2Settings extends ComfortBaseActivity {
	private ImageView backButton;
	private TextView co2Text;
	/**
	 * Stays null until onServiceBound runs, and onDestroy drops it again.
	 */
	private AlarmOptions alarmOptions;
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
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		alarmOptions=null;
	}
	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		co2Text = (TextView) findViewById(R.id.current_environment_co2);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ComfortCO2Settings.this.onBackPressed();
			}
		});
	}	
	@Override
	protected void onServiceBound() {
		// The layout is set here rather than in onCreate, so bindViews and the AlarmOptions
		// constructor must run after it, in this order, or findViewById finds nothing.
		setContentView(R.layout.comfort_settings_co2);
		bindViews();
		alarmOptions = new AlarmOptions();
	}	
	/**
	 * List position encodes the limit: index 0 is 4000, 1 is 2000, 2 is 1000 and 3 is 400, and
	 * selectCurrentAlarm depends on that order.
	 */
	private class AlarmOptions {
		private ArrayList<ImageView> alarmIcons = new ArrayList<ImageView>();
		public AlarmOptions() {
			alarmIcons.add((ImageView) findViewById(R.id.alarm_4000));
			alarmIcons.add((ImageView) findViewById(R.id.alarm_2000));
			alarmIcons.add((ImageView) findViewById(R.id.alarm_1000));
			alarmIcons.add((ImageView) findViewById(R.id.alarm_400));
			
			// Clearing runs before highlighting, so a stored limit outside the four values leaves
			// every icon hidden.
			clearSelection();
			selectCurrentAlarm();

			/*Icon onClick listeners*/
			for (ImageView icon : alarmIcons) {
				icon.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// The view and device updates are posted to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								clearSelection();
								// The binder is fetched again on each click from serviceBinder for
								// deviceBase, rather than kept from binding time.
								ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) serviceBinder.getDeviceData(deviceBase);
								switch (view.getId()) {
									case R.id.alarm_4000: {
										// icon is the icon this listener was attached to, which is
										// the clicked view, so it reappears after clearSelection
										// hid it.
										icon.setAlpha(1.0f);
										device.setCo2Limit(4000);
										binder.setProximity(device);
										break;
									}
									case R.id.alarm_2000: {
										icon.setAlpha(1.0f);
										device.setCo2Limit(2000);
										binder.setProximity(device);
										break;
									}
									case R.id.alarm_1000: {
										icon.setAlpha(1.0f);
										device.setCo2Limit(1000);
										binder.setProximity(device);
										break;
									}
									case R.id.alarm_400: {
										icon.setAlpha(1.0f);
										device.setCo2Limit(400);
										binder.setProximity(device);
										break;
									}
								}
							}
						});
					}
				});
			}
		}
		private void clearSelection() {
			for (ImageView alarm : alarmIcons)
				alarm.setAlpha(0.0f);
		}
		private void selectCurrentAlarm() {
			int alarm = device.getCo2Limit();
			switch (alarm) {
				// Indices follow the list order, so a limit of 1000 gives index 2, which is the
				// alarm_1000 icon.
				case 400: alarmIcons.get(3).setAlpha(1.0f); break;	
				case 1000: alarmIcons.get(2).setAlpha(1.0f); break;
				case 2000: alarmIcons.get(1).setAlpha(1.0f); break;
				case 4000: alarmIcons.get(0).setAlpha(1.0f); break;
			}
		}
	}
	@Override
	protected void refreshView() {		
		runOnUiThread(new Runnable() {
			public void run() {
				// "%4d" left-pads to four characters, so 400 becomes " 400" and 4000 stays "4000".
				// Wider values are printed in full.
				String co2 = String.format("%4d",device.getCo2());
				co2Text.setText(co2);
			}
		});		
	}
}
