/*
 * Works as an on-screen remote for the room's air conditioner. Three local fields (powerOn, mode
 * and targetTemp) hold the remote's state. The buttons change them, refreshView redraws every
 * panel on the UI thread, and sendCommand writes the whole state into the AirConditioner object
 * and sends it through the controller. loadDeviceState sets the state from the active schedule. It
 * runs when the views are set up, after a sub-screen returns, after the schedule switch is
 * toggled, and when a schedule alarm broadcast arrives while the screen is resumed. Views and
 * scheduleEntry exist only after onServiceBound, so every handler relies on the service having
 * been bound first.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.AirConditioner;
import com.pelretro.bpointservice.model.Room;

import java.util.Calendar;

public class ComfortAcRemoter extends ComfortBaseActivity{
	
	final String tag=this.getClass().getSimpleName();
	
	/**
	 * Starts false; loadDeviceState may switch it on or off from the schedule, and the power
	 * button toggles it.
	 */
	private boolean powerOn = false;
	private int mode = 0; // 0=Cool, 1=Heat
	/**
	 * Replaced in initViews by a default that depends on the unit, and possibly again by
	 * loadDeviceState.
	 */
	private int targetTemp = 25; // default target temperature
	
	private ImageView backButton;
	private ImageView settingsButton;
	private ImageView powerButton;
	private ImageView coolButton;
	private ImageView heatButton;
	private ImageView tempUpButton;
	private ImageView tempDownButton;
	private TextView targetTempText;
	private TextView targetTempDotText;
	private TextView currentTempText;
	private ImageView scheduleSwitch;
	private TextView scheduleCycleText;
	private TextView scheduleTimeText;
	private LinearLayout scheduleLayout;
	private TextView scheduleTempText; // Schedule target temperature value
	private TextView equipmentNameText;
	private TextView commandDescriptionText;
	/**
	 * Bound in onServiceBound to setting (1,0) and stays null until then. The switch handler and
	 * updateSchedule read it and change its fields in place.
	 */
	private Room.Setting scheduleEntry;
	/**
	 * Created at the end of initViews; scheduleHintHide and onDestroy both check for null because
	 * of this.
	 */
	private Handler handler;
	ScheduleReceiver receiver;
	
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
		// start ACTION_SCHEDULE_ALARM receiver;
		receiver = new ScheduleReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bpoint.ACTION_SCHEDULE_ALARM");
		// A new receiver is registered on every resume and removed in onPause. Schedule alarms
		// therefore reach this screen only while it is in the foreground.
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// stop ACTION_SCHEDULE_ALARM receiver;
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler != null) {
			// Drops any pending hint-hide so it does not run against a destroyed activity.
			handler.removeCallbacks(hideHintRunnable);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
    	// The settings button and both schedule views all use request 0, so every one of those
    	// sub-screens returns here.
    	if(requestCode == 0) {
        		if(resultCode == Activity.RESULT_OK) {
    		        // Only an OK result pushes the device configuration to the controller. The
    		        // state reload below runs for any result.
    		        runOnUiThread(new Runnable() {	
    		        	@Override
    		    		public void run() {
    		        		controller.setAirConditioner(device, true);
    		        	}
    		        });
    			}
        		// Reloads for any result code, since the sub-screen may have edited the schedule
        		// settings.
        		loadDeviceState();
                refreshView();
		}
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		settingsButton = (ImageView) findViewById(R.id.settings);
		commandDescriptionText = (TextView)findViewById(R.id.command_description);
		powerButton = (ImageView)findViewById(R.id.img_ac_poweronoff);
		coolButton = (ImageView)findViewById(R.id.img_ac_cool);
		heatButton = (ImageView)findViewById(R.id.img_ac_warm);
		tempUpButton = (ImageView)findViewById(R.id.iv_arrow_up);
		tempDownButton = (ImageView)findViewById(R.id.iv_arrow_dowm);
		targetTempText = (TextView)findViewById(R.id.text_target_tempValue);
		targetTempDotText = (TextView)findViewById(R.id.text_target_tempValueddot);
		currentTempText = (TextView)findViewById(R.id.text_current_temp);
		scheduleSwitch = (ImageView) findViewById(R.id.iv_scheduel_switch_onoff);
		scheduleCycleText = (TextView)findViewById(R.id.text_scheduel_cycle);
		scheduleTimeText = (TextView)findViewById(R.id.text_scheduel_time);
		scheduleTempText = (TextView)findViewById(R.id.text_scheduel_target_tempture);
		scheduleLayout = (LinearLayout)findViewById(R.id.lo_scheduel_string);
		equipmentNameText = (TextView)findViewById(R.id.equipment_name);
		
		// 25 °C and 77 °F are the same temperature, so the starting target agrees whichever unit
		// the room shows.
		if (device.getUnit() == Room.DisplayUnit.C_DEGREE) {
			targetTemp = 25;
		} else {
			targetTemp = 77;
		}
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ComfortSettings.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.flip_left_in, R.anim.flip_left_out);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Hands the device back under the DEVICE_BASE key with RESULT_OK.
				// ComfortACNoParied passes this result on to its own caller when it opened this
				// screen.
				data.putExtra("com.bpoint.BPointUI.DEVICE_BASE", device);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		
		tempDownButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Temperature buttons do nothing while power is off. The limits are 18..30 °C or
				// 64..86 °F, inclusive: at 18 °C a press is ignored, and at 19 °C it lowers the
				// target to 18.
				if(!powerOn) return;
				if (device.getUnit() == Room.DisplayUnit.C_DEGREE) {
					if (targetTemp <= 18) return;
				} else if (targetTemp <= 64) return;
				targetTemp--;
				showCommandHint(true, 5);
				refreshView();
				// Every change sends the full state (power, mode and target temperature), not only
				// the field that changed.
				sendCommand();
			}
		});
		
		tempUpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!powerOn) return;
				if (device.getUnit() == Room.DisplayUnit.C_DEGREE) {
					if (targetTemp >= 30) return;
				} else if (targetTemp >= 86) return;
				targetTemp++;
				showCommandHint(true, 4);
				refreshView();
				sendCommand();
			}
		});
		
		powerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other buttons, power works in either state and simply flips it.
				// Turning power on shows hint 0, and turning it off shows hint 1.
				if(powerOn) {
					showCommandHint(true, 1);
					powerOn = false;
				} else {
					showCommandHint(true, 0);
					powerOn = true;
				}
				handler.postDelayed(hideHintRunnable, 1000);
				refreshView();
				sendCommand();
			}
		});
		
		coolButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!powerOn) return;
				// Pressing the mode that is already active sends nothing. The same holds for heat
				// with mode 1.
				if(mode == 0) return;
				mode = 0;
				showCommandHint(true, 2);
				refreshView();
				sendCommand();
			}
		});
		


		heatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!powerOn) return;
				if(mode == 1) return;
				mode = 1;
				showCommandHint(true, 3);
				refreshView();
				sendCommand();
			}
		});
		
		
		// Both this text and the schedule row open the schedule editor for group 1, the group
		// scheduleEntry comes from, and both use request 0.
		scheduleTempText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ComfortScheduel_setting.class);
				intent.putExtra("group", 1);
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
		scheduleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ComfortScheduel_setting.class);
				intent.putExtra("group", 1);
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		
		scheduleSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the on/off flag and stamps the current time. It then saves the change
				// through setScheduleV2 and reloads the state, so power follows the updated
				// schedule.
				boolean on_Flag = scheduleEntry.flag;
				Calendar now = Calendar.getInstance();
				scheduleEntry.flag = (on_Flag == true ? false : true);
				scheduleEntry.timestamp = now.getTimeInMillis();
				controller.setScheduleV2(device);
				loadDeviceState();
			    refreshView();
			}
		});
		
		// Made before any hint can be shown. The hint starts hidden, and state is loaded and drawn
		// only once all views are found.
		handler = new Handler();
		showCommandHint(false, 0);
		loadDeviceState();
        refreshView();
	}
	
	private void updateInfoText() {
		String name = device.getSpaceName() + " > " + device.getLocationName() + " > " + device.getMode();
		equipmentNameText.setText(name);
		String appendedText = "";
		// A temperature of -1 means there is no reading, so a fixed dashed text is shown instead
		// of a formatted value.
		if (device.getTemperature() == -1) {
			appendedText = String.format("Now: - -");
		} else {
			appendedText = String.format("%s %s", getString(R.string.comfort_ac_reomter_temperature_now), BPoint_utility.formatTemperatureWithUnit(device.getUnit(), device.getTemperature(), true));
		}
		currentTempText.setText(appendedText);
	
	}
	
	private void updateControls() {
		// The power state picks the active or inactive images and the text colour. The target
		// temperature is redrawn in both branches and is greyed out while power is off.
		if (powerOn) {
			powerButton.setImageResource(R.drawable.button_remoter_power_on);
			if(mode == 0) {
				coolButton.setImageResource(R.drawable.button_cooler_active);
				heatButton.setImageResource(R.drawable.button_heater_off);
			} else if(mode == 1) {
				coolButton.setImageResource(R.drawable.button_cooler_off);
				heatButton.setImageResource(R.drawable.button_heater_active);
			}
			targetTempText.setTextColor(getResources().getColor(R.color.ac_remoter_text_normal));
			targetTempDotText.setTextColor(getResources().getColor(R.color.ac_remoter_text_normal));
			showTargetTemp(targetTemp);
			tempUpButton.setImageResource(R.drawable.button_temp_up_normal);
			tempDownButton.setImageResource(R.drawable.button_temp_down_normal);
		} else {
			powerButton.setImageResource(R.drawable.button_remoter_power_off);
			if(mode == 0) {
				coolButton.setImageResource(R.drawable.button_cooler_inactive);
				heatButton.setImageResource(R.drawable.button_heater_off);
			} else if(mode == 1) {
				coolButton.setImageResource(R.drawable.button_cooler_off);
				heatButton.setImageResource(R.drawable.button_heater_inactive);
			}
			targetTempText.setTextColor(getResources().getColor(R.color.ac_remoter_text_gray));
			targetTempDotText.setTextColor(getResources().getColor(R.color.ac_remoter_text_gray));
			showTargetTemp(targetTemp);
			tempUpButton.setImageResource(R.drawable.button_temp_up_disable);
			tempDownButton.setImageResource(R.drawable.button_temp_down_disable);
		}
	}
	
	/**
	 * Formats the number with the room's unit and applies the size-100 text style across the whole
	 * label.
	 */
	protected void showTargetTemp(int temp) {
		String str = BPoint_utility.formatTemperatureLabel(device.getUnit(), String.format("%d", temp), true, false);
		int len = str.length();
		SpannableString ss = new SpannableString(str);
		ss.setSpan(new TextAppearanceSpan(context, R.style.device_control_font_size_100), 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		targetTempText.setText(ss);
	}

	@Override
	protected void onServiceBound() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_ac_reomter);
		scheduleEntry = device.getZones().getZone(1, 0);
		initViews();
		
	}

	@Override
	protected void refreshView() {
		// Wrapped in runOnUiThread so callers do not need to be on the UI thread; on the UI thread
		// it runs at once.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateInfoText();
				updateControls();
				updateSchedule();
			}
		});
	}


	protected void updateSchedule() {
		String temp = String.format("%s ", BPoint_utility.formatTemperatureLabel(device.getUnit(),scheduleEntry.getTemperatureValue(), true, true));
		scheduleTempText.setText(temp);
		// In a schedule entry, startTime and endTime are "HHMM" text, and
		// brightness holds the weekday mask.
		String data = String.format("%s~%s", BPoint_utility.formatClockTimeString(scheduleEntry.startTime), BPoint_utility.formatClockTimeString(scheduleEntry.endTime));
		scheduleTimeText.setText(data);
		String str = BPoint_utility.formatRepeatDays(context, scheduleEntry.brightness, true);
		scheduleCycleText.setText(str);
		
		// All three schedule texts use the same colour whatever the flag is; only the switch image
		// shows whether the schedule is on.
		int color = getResources().getColor(R.color.backgroundColor);
		if(scheduleEntry.flag) {
			this.scheduleSwitch.setImageResource(R.drawable.general_switch_on);
		} else {
			this.scheduleSwitch.setImageResource(R.drawable.general_switch_off);
		}

		this.scheduleCycleText.setTextColor(color);
		this.scheduleTimeText.setTextColor(color);
		this.scheduleTempText.setTextColor(color);
	}
	
	protected void loadDeviceState() {
		// Element 0 is the setting id and element 1 is the group; a null result leaves the current
		// state untouched.
		Object[] obj = BPoint_utility.findActiveSchedule(device);
		Calendar calendar_now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so currentDay is 0..6. For example,
		// Wednesday (4) gives 3, which tests bit 3 (value 8) of the weekday mask.
		int currentDay = calendar_now.get(Calendar.DAY_OF_WEEK) - 1;
		
		if (obj == null)
			return;
		
		int group = (Integer)obj[1];
		int id = (Integer)obj[0];
		AirConditioner ac = (AirConditioner) device.findDevice("AIR_CONDITIONER");
		Room.Setting homeEntry = device.getZones().getZone(group, 0);
		Room.Setting scheduleEntry = device.getZones().getZone(group, id);
		
		// If the active entry is id 0 and switched on, power, mode and target are taken from it,
		// but only on a scheduled day. On other days the state is left as it was.
		if ((id == 0) && (scheduleEntry.flag == true)) {
			// 128 means every day, otherwise one bit per weekday
			boolean onDay = (scheduleEntry.brightness == 128) ? true : ((scheduleEntry.brightness >> currentDay) & 1) == 1;
			// Swing "0" maps to cool and "3" to heat, the inverse of sendCommand. Any other swing
			// value keeps the current mode. The entry's temperature text must be a plain integer,
			// or Integer.valueOf throws.
			if (onDay) {
				this.powerOn = true;
				// retrieve mode
				if (ac.swing.equals("0")) {	// if swing == 0, mode = 0
					mode = 0;
				} else if (ac.swing.equals("3")) { // if swing == 3, mode = 1
					mode = 1;
				}
				// retrieve target temperature
				this.targetTemp = Integer.valueOf(scheduleEntry.getTemperatureValue());
			}
		} else {
			// Entry id 1 with the home entry switched on turns power off on a scheduled day. For
			// an every-day mask, the home flag is first cleared in memory once isScheduleDue
			// reports it. Every other case turns power off.
			if(homeEntry.flag && (id == 1)) {
				boolean onDay = true;
				if(scheduleEntry.brightness == 128) {
					if (BPoint_utility.isScheduleDue(homeEntry.timestamp, homeEntry)) {
						homeEntry.flag = false;
					}
				} else {
					// For example, a mask of 2 on a Monday (currentDay 1) has bit 1 set, so Monday
					// counts as a scheduled day.
					onDay = (((scheduleEntry.brightness >> currentDay) & 1) == 1) ? true : false;
				}
				if(onDay) {
		        	this.powerOn = false;
				}
			} else {
				this.powerOn = false;
			}
		}
	}
	
	protected void sendCommand() {
		AirConditioner ac = (AirConditioner) device.findDevice("AIR_CONDITIONER");
        // The mode is sent through the swing field: cool is "0" and heat is "3". loadDeviceState
        // reads the same values back.
        if(mode == 1) {
           	ac.swing = "3";
        } else if(mode == 0) {
        	ac.swing = "0";
        }
    	ac.setTemperature(Integer.toString(targetTemp));
		// The command text is built from the AirConditioner's fields plus the power flag, then
		// sent as the device's status text.
		String command = ac.format(powerOn);
		controller.setStatusText(device, command);
	}
	
	/**
	 * Positions 0..5 pick the power on/off, cool, heat, and temperature up/down strings; any other
	 * position shows a dashed placeholder. Hiding needs no position.
	 */
	private void showCommandHint(boolean visible, int position) {
		if(visible) {
			String text = "------";
			switch(position) {
			case 0: {
				text = String.format(getString(R.string.comfort_ac_remoter_power_on));
				break;
			}
			case 1: {
				text = String.format(getString(R.string.comfort_ac_remoter_power_off));
				break;
			}
			case 2: {
				text = String.format(getString(R.string.comfort_ac_remoter_mode_cool));
				break;
			}
			case 3: {
				text = String.format(getString(R.string.comfort_ac_remoter_mode_heat));
				break;
			}
			case 4: {
				text = String.format(getString(R.string.comfort_ac_remoter_temperature_up));
				break;
			}
			case 5: {
				text = String.format(getString(R.string.comfort_ac_remoter_temperature_down));
				break;
			}
			}
			commandDescriptionText.setText(text);
			commandDescriptionText.setVisibility(View.VISIBLE);
			commandDescriptionText.setEnabled(true);
			// Schedule for hint message hide
			scheduleHintHide();	
		} else {
			commandDescriptionText.setVisibility(View.GONE);
			commandDescriptionText.setEnabled(false);
		}
	}
	
	private void scheduleHintHide() {
		if(handler == null) return;
		// Removing before posting restarts the one-second timer, so quick repeated taps keep the
		// hint visible until one second after the last tap.
		handler.removeCallbacks(hideHintRunnable);
		handler.postDelayed(hideHintRunnable, 1000);
	}
	
	/**
	 * Hides the hint and redraws the screen, running on the thread whose looper the handler was
	 * created on.
	 */
	private final Runnable hideHintRunnable = new Runnable() {
		
		@Override
		public void run() {
			showCommandHint(false, 0);
			refreshView();
		}
	};
	
	private class ScheduleReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so in practice every broadcast received here
			// triggers a reload and redraw.
			if(action.equals("com.bpoint.ACTION_SCHEDULE_ALARM")) {
				loadDeviceState();
				refreshView();
			}
		}
	}
	
}
