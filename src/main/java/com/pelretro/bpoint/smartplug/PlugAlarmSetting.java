/*
 * Sets the single timer held in slot 0 of a plug's DeviceProfile. onCreate inflates the layout and
 * binds to BPointService. When the connection arrives, the profile for the Entity passed in the
 * intent is fetched, slot 0 is copied into alarmEntry, and the views are filled. onResume wires
 * the on/off switch, a key-click sound on picker changes, and the back and Done buttons. Done
 * stamps the start with the current time and the end with the picker, writes slot 0, saves the
 * profile through the service, sends the schedule through the device binder and returns the
 * profile. onPause frees the sound pool and onDestroy unbinds.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.PlugServiceController;

public class PlugAlarmSetting extends Activity{
	
	/**
	 * Set in onServiceConnected; null until the service connects.
	 */
	private BPointService.LocalBinder serviceBinder;
	
	private ImageView deviceIcon;
	private ImageView switchImage;
	private TextView alarmTextView;
	private TextView doneButton;
	private TextView spaceNameText;
	private TextView locationNameText;
	private TextView deviceNameText;
	private ImageView backButton;
	
	private TimePicker timePicker;
	private SoundPool soundPool;

	private Entity deviceBase = null;
	/**
	 * The service's profile for deviceBase; updateViews and Done both dereference it.
	 */
	private DeviceProfile profile = null;
	
	/**
	 * Working copy of slot 0, edited by the switch and the picker and written back into the
	 * profile only when Done is tapped.
	 */
	DeviceProfile.Slot alarmEntry;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Created before binding so the switch listener always has an object to toggle, even
		// before onServiceConnected copies the stored slot into it.
		alarmEntry = new DeviceProfile.Slot();
		initWindow();
		spaceNameText = (TextView)findViewById(R.id.alarm_space_name);
		locationNameText = (TextView)findViewById(R.id.alarm_location_name);
		deviceNameText = (TextView)findViewById(R.id.alarm_device_name);
		backButton = (ImageView)findViewById(R.id.alarm_bpoint_back);
		doneButton = (TextView)findViewById(R.id.bpoint_done_icon);
		deviceIcon = (ImageView)findViewById(R.id.alarm_device_icon);
		alarmTextView = (TextView)findViewById(R.id.bpoint_alarm_text_icon);
		switchImage = (ImageView)findViewById(R.id.alarm_switch);
		timePicker=(TimePicker)findViewById(R.id.alarm_timePicker);
		deviceBase = getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
		Intent bindIntent = new Intent(this, BPointService.class);
		// The views are filled only in onServiceConnected. Until then profile and serviceBinder
		// are null.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		switchImage.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(alarmEntry.enabled)
				{
					alarmEntry.enabled = false;
					switchImage.setImageResource(R.drawable.general_switch_off);
					timePicker.setVisibility(View.INVISIBLE);
				}
				else
				{
					alarmEntry.enabled = true;
					switchImage.setImageResource(R.drawable.general_switch_on);
					timePicker.setVisibility(View.VISIBLE);
					
					// A value of -1 is treated as no stored end time; when either part is set, the
					// picker jumps to the saved end, otherwise it keeps whatever it shows.
					if(alarmEntry.endHour != -1 || alarmEntry.endMinute != -1)
					{
						timePicker.setCurrentHour(alarmEntry.endHour);
						timePicker.setCurrentMinute(alarmEntry.endMinute);
					}
				}
			}
		});
		
		//Add Sound
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loads a system click sound at priority 1; the id is captured for the picker listener
		// below.
		final int soundId = soundPool.load("/system/media/audio/ui/KeypressStandard.ogg", 1);
		
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Plays at full left and right volume, priority 0, no loop and normal rate each
				// time the picked time changes.
				soundPool.play(soundId, 1, 1, 0, 0, 1);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 PlugAlarmSetting.this.onBackPressed();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires the service connection to have completed, since serviceBinder and
				// profile are set only in onServiceConnected.
				PlugServiceController.DeviceBinder controller = (PlugServiceController.DeviceBinder) serviceBinder.getDeviceData(profile);
				// The start time is not picked by the user; it is the moment Done is tapped, taken
				// from the device clock.
				final Time now = new Time();
				now.setToNow();
				
				
				alarmEntry.startHour = now.hour;
				alarmEntry.startMinute = now.minute;
				alarmEntry.endHour = timePicker.getCurrentHour();
				alarmEntry.endMinute = timePicker.getCurrentMinute();
				// Slot 0 is the only slot this screen reads or writes.
				profile.setSlot(0, alarmEntry);
				
				// The device binder was fetched above, before saveDevice runs, and the schedule
				// is then sent through it.
				serviceBinder.saveDevice(profile);
				controller.setSchedulePower(profile);
				
				Intent returnIntent = new Intent();
				// Returns the updated profile under the same key used for the incoming entity, so
				// the caller can read it back by one name.
				returnIntent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", profile);
				PlugAlarmSetting.this.setResult(RESULT_OK, returnIntent);
				PlugAlarmSetting.this.finish();
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		soundPool.release();
	}
	
	@Override
	protected void onDestroy()	{
		super.onDestroy();
		unbindService(serviceConnection);
	}

	
	public void updateViews() {
		
		
		// Depends on onServiceConnected having set profile and copied slot 0; an enabled entry
		// shows the picker at the stored end time.
		if(alarmEntry.enabled)
		{
			timePicker.setCurrentHour(alarmEntry.endHour);
			timePicker.setCurrentMinute(alarmEntry.endMinute);
			timePicker.setVisibility(View.VISIBLE);
			switchImage.setImageResource(R.drawable.general_switch_on);
		}
		else
		{
			timePicker.setVisibility(View.INVISIBLE);
			switchImage.setImageResource(R.drawable.general_switch_off);
		}

		
		// The message resource is chosen from the profile's current enabled state, not from
		// alarmEntry.
		if(profile.isEnabled())
			alarmTextView.setText(getResources().getString(R.string.alarm_to_power_off_message));
		else
			alarmTextView.setText(getResources().getString(R.string.alarm_to_power_on_message));
	
		// The picker is put in 24-hour mode after its hour is set; getCurrentHour still returns 0
		// to 23 either way.
		timePicker.setIs24HourView(true);
		spaceNameText.setText(profile.getSpaceName());
		locationNameText.setText(profile.getLocationName());
		deviceNameText.setText(profile.getEquipmentName());
		deviceIcon.setImageResource(getIconResourceId());
		
	}
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = (BPointService.LocalBinder) service;
			// Looks up the service's profile for the entity passed in the intent, then casts it to
			// DeviceProfile.
			profile = (DeviceProfile) serviceBinder.getDevice(deviceBase);
			if(serviceBinder!=null)
			{
				// Copies slot 0 field by field into alarmEntry, so switch and picker edits go into
				// alarmEntry and reach the profile only through setSlot in Done.
				alarmEntry.enabled = profile.getSlot(0).enabled;
				alarmEntry.startHour = profile.getSlot(0).startHour;
				alarmEntry.startMinute = profile.getSlot(0).startMinute;
				alarmEntry.endHour = profile.getSlot(0).endHour;
				alarmEntry.endMinute = profile.getSlot(0).endMinute;
				updateViews();
				
			}
			
		}

		// Nothing is reset here, so serviceBinder and profile keep their last values after a
		// disconnect.
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * The drawable name is built from the equipment index, so "<index>" gives "icon03_<index>_active".
	 * getIdentifier returns 0 when no such drawable exists.
	 */
	private int getIconResourceId()
	{
		
		String iconName = "icon03_"+profile.getEquipmentIndex()+"_active";
		return getResources().getIdentifier(iconName, "drawable", this.getPackageName() );
	}
	/**
	 * Must run before the findViewById calls in onCreate, because it inflates the layout those
	 * views come from.
	 */
	private void initWindow()
	{
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		final int width = metrics.widthPixels;
		setContentView (R.layout.alarm_setting);
	}


}
