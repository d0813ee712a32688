/*
 * Shows one smart plug as a list row and turns taps on it into plug commands. The constructor
 * inflates plug_device_item and finds its children. bind then looks up the device's DeviceProfile
 * through the service binder held by the hosting BPointDeviceMain activity, and fills in the
 * description, icon, connect progress bar, power and proximity images and the alarm area.
 * setListeners wires the icon to device config, power and proximity to PlugServiceController
 * commands, and the alarm controls to one of two alarm setting screens. Power and proximity keep
 * their on/off state as Boolean view tags written by bind, so bind must run before those buttons
 * are tapped. Proximity changes and alarm editing each ask for confirmation first when the other
 * feature is in use.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.DeviceItem;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.PlugServiceController;

public class PlugDeviceView extends LinearLayout implements DeviceItem {
	/**
	 * Entity this row shows, fixed at construction; every handler looks its DeviceProfile up from
	 * the service again on each call instead of keeping it.
	 */
	private Entity device;
	Context context;
	
	TextView descriptionView;
	ImageView iconView;
	ImageView powerButton;
	ImageView proximityButton;
	ImageView alarmButton;
	TextView alarmText;
	ProgressBar progressBar;

	/**
	 * The layout is inflated into this view before findViews, so the lookups find their children.
	 * The context must be a BPointDeviceMain activity, because every handler casts it.
	 */
	public PlugDeviceView(Context context, Entity device) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.plug_device_item, this);
		this.device = device;
		findViews();
	}

	@Override
	public void bind(Entity entity) {
		// Draws from the profile of the device given to the constructor. A null device leaves the
		// row as it was inflated.
		if (device != null)
		{
			int deviceIconId;
			BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
			DeviceProfile profile = (DeviceProfile)service.getDevice(device);
			String description;
			// Each empty name is handed to the activity to localize before the three names are
			// joined into the description.
			if (profile.getSpaceName().equals(""))
			{
				((BPointDeviceMain)context).localizeDeviceName(profile);
			}
			if (profile.getLocationName().equals(""))
			{
				((BPointDeviceMain)context).localizeLocation(profile);
			}
			if (profile.getEquipmentName().equals(""))
			{
				((BPointDeviceMain)context).localizeDeviceType(profile);
			}
			description = profile.getSpaceName() + " > " + profile.getLocationName() + " > " + profile.getEquipmentName();
			descriptionView.setText(description);	
			// A custom equipment image takes priority over the icon looked up from the equipment index.
			if (profile.getImage(DeviceProfile.ImageKind.EQUIPMENT) == null)
			{
				deviceIconId = ((BPointDeviceMain)context).getIconId(profile.getEquipmentIndex());
				iconView.setImageResource(deviceIconId);	
			}
			else
			{
				iconView.setImageBitmap(profile.getImage(DeviceProfile.ImageKind.EQUIPMENT));
			}
			// Priority 1 shows the connect progress bar; any other value hides it and frees its
			// space.
			if (profile.getPriority() == 1)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.GONE);
			// The tag stores the power state as a Boolean. The power click handler reads and flips
			// it, so a tap before bind finds no tag and fails when it is unboxed.
			powerButton.setTag(profile.isPowerOn());
			if (profile.isPowerOn())
				powerButton.setImageResource(R.drawable.button_power_on);
			else
				powerButton.setImageResource(R.drawable.button_power_off);
			// Same tag scheme for proximity; toggleProximity reads and flips this tag.
			proximityButton.setTag(profile.isProximityOn());
			if (profile.isProximityOn())
				proximityButton.setImageResource(R.drawable.button_proximity_active);
			else
				proximityButton.setImageResource(R.drawable.button_proximity_normal);
			// The title picks the alarm display: the single-alarm plug shows slot 0's time, and
			// any other plug shows a clock icon covering all slots.
			if (profile.getTitle().equals("com.bpoint.ALARM_SINGLE"))
				updateAlarmView(true);
			else
				updateAlarmView(false);
		}
	}

	@Override
	public void setListeners() {
		iconView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				((BPointDeviceMain)context).openDeviceConfig(device);	
			}
			
		});
		powerButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
				if (service != null)
				{
					PlugServiceController.DeviceBinder controller = (PlugServiceController.DeviceBinder)service.getDeviceData(device);
					DeviceProfile profile = (DeviceProfile)service.getDevice(device);
					// The opposite of the shown state goes into the profile, then the tag is
					// flipped to match, so the next tap toggles back.
					profile.setEnabled(!((Boolean)v.getTag()).booleanValue());
					v.setTag(Boolean.valueOf(!((Boolean)v.getTag()).booleanValue()));
					// The profile is fetched again and sent to the controller. With no service
					// bound, the tap does nothing.
					controller.setPower((DeviceProfile)service.getDevice(device), true);
				}
			}
			
		});
		proximityButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				toggleProximity();					
			}
			
		});
		// Goes through openAlarmSettings, which may first ask to switch proximity off.
		alarmButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
				DeviceProfile profile = (DeviceProfile)service.getDevice(device);
				openAlarmSettings();					
			}
			
		});
		// Tapping the time text opens the settings screen at once, with no proximity prompt.
		alarmText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
				DeviceProfile profile = (DeviceProfile)service.getDevice(device);
				startAlarmSettings(profile);					
			}
			
		});
	}

	/**
	 * Must run after the layout is inflated; each id comes from plug_device_item.
	 */
	private void findViews() {
		descriptionView = (TextView)findViewById(R.id.control_plug_description);
		iconView = (ImageView)findViewById(R.id.control_plug_icon);
		powerButton = (ImageView)findViewById(R.id.control_power_button);
		proximityButton = (ImageView)findViewById(R.id.control_proximity_button);
		alarmButton = (ImageView)findViewById(R.id.control_alarm_button);
		alarmText = (TextView)findViewById(R.id.control_alarm_text);
		progressBar = (ProgressBar)findViewById(R.id.connect_progressbar);
	}
	
	// If any schedule slot is active, asks before switching the schedules off; otherwise toggles proximity directly.
	private void toggleProximity()
	{
		// Scans every slot; one enabled slot is enough to require the confirmation dialog.
		boolean anySlotEnabled = false;
		final BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
		final DeviceProfile profile = (DeviceProfile)service.getDevice(device);
		
		for (int i = 0; i < profile.getSlotCount(); i++)
		{
			if (profile.getSlot(i).enabled)
				anySlotEnabled = true;
		}
		if (anySlotEnabled)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.bpoint_message_dialog, null);
			TextView messageText = (TextView)dialogLayout.findViewById(R.id.message);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

			messageText.setText(context.getString(R.string.scheduler_will_disable));
			
			// On OK, each enabled slot is cleared on the device with setScheduleSlot(profile, i,
			// 0, 0) and marked disabled locally, and then proximity is sent. Without a controller,
			// nothing changes.
			builder.setPositiveButton(getResources().getString(R.string.common_ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlugServiceController.DeviceBinder controller = null;
					if (service != null)
					{
						controller = (PlugServiceController.DeviceBinder)service.getDeviceData(device);
					}
					
					for (int i = 0; i < profile.getSlotCount(); i++)
					{
						if (profile.getSlot(i).enabled && (controller != null))
						{
							controller.setScheduleSlot(profile, i, 0, 0);
							profile.getSlot(i).enabled = false;
						}
					}
					if (controller != null)
					{
						controller.setProximity(profile, false);
					}		
				}});
			// Cancel only closes the dialog and leaves the slots and proximity untouched.
			builder.setNegativeButton(getResources().getString(R.string.common_cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
				}});
			
			builder.setView(dialogLayout);
			// Not cancelable, so back or a touch outside cannot dismiss it; one of the two buttons
			// must be chosen.
			builder.setCancelable(false);
			final AlertDialog alert = builder.show();
			// AlertDialog.getButton returns the buttons only after the dialog is shown, so the
			// styling comes after show.
			Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setTextSize(16);
			okButton.setTextColor(getResources().getColor(R.color.plugTextColor));
			Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			cancelButton.setTextSize(16);
			cancelButton.setTextColor(getResources().getColor(R.color.plugTextColor));
		}
		else
		{
			PlugServiceController.DeviceBinder controller = null;
			if (service != null)
			{
				controller = (PlugServiceController.DeviceBinder)service.getDeviceData(device);
			}
			// Flips the profile's active flag and the tag together, as the power handler does,
			// then sends the proximity command. With no controller, the state stays as it was.
			if (controller != null)
			{
				((DeviceProfile)service.getDevice(device)).setActive(!((Boolean)proximityButton.getTag()).booleanValue());
				proximityButton.setTag(Boolean.valueOf(!((Boolean)proximityButton.getTag()).booleanValue()));
				controller.setProximity(profile, false);
				
			}
		}
	}
	
	// With proximity active, asks before opening the alarm settings; otherwise opens them directly.
	private void openAlarmSettings()	
	{
		final BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
		final DeviceProfile profile = (DeviceProfile)service.getDevice(device);
	
		// A plug in proximity mode is asked to leave it before its alarms are edited.
		if (profile.isProximityOn())
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.bpoint_message_dialog, null);
			TextView messageText = (TextView)dialogLayout.findViewById(R.id.message);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

			messageText.setText(context.getString(R.string.proximity_will_disable));
			
			// On OK, proximity is switched off when a controller exists, and the settings screen
			// opens either way.
			builder.setPositiveButton(getResources().getString(R.string.common_ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlugServiceController.DeviceBinder controller = null;
					if (service != null)
					{
						controller = (PlugServiceController.DeviceBinder)service.getDeviceData(device);
					}
					if (controller != null)
					{
						controller.setProximity(profile, false);
					}
					startAlarmSettings(profile);
								
				}});
			builder.setNegativeButton(getResources().getString(R.string.common_cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {						
				}});
			
			builder.setView(dialogLayout);
			builder.setCancelable(false);
			final AlertDialog alert = builder.show();
			Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setTextSize(16);
			okButton.setTextColor(getResources().getColor(R.color.plugTextColor));
			Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			cancelButton.setTextSize(16);
			cancelButton.setTextColor(getResources().getColor(R.color.plugTextColor));
		}
		else
		{
			startAlarmSettings(profile);
		}	
	}
	
	private void startAlarmSettings(Entity entity)
	{
		Intent intent = new Intent();

		// The single-alarm plug (see bind) sets its one alarm on its own screen.
		if (entity.getTitle().equals("com.bpoint.ALARM_SINGLE"))
			intent.setClass(context, PlugAlarmSetting.class);
		else
			intent.setClass(context, PlugMultiAlarmSetting.class);
		Bundle bundle = new Bundle();
		// The entity travels as a Parcelable under this key for the settings screen to read, and
		// the activity launches that screen with request code 0.
		bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", entity);
		intent.putExtras(bundle);
		((BPointDeviceMain)context).launch(intent, 0);
	}
	
	private void updateAlarmView(boolean singleAlarm)
	{
		BPointService.LocalBinder service = ((BPointDeviceMain)context).getService();
		DeviceProfile profile = (DeviceProfile)service.getDevice(device);
		if (singleAlarm)
		{
			alarmButton.setImageResource(R.drawable.button_clock);
			// Only slot 0 counts for the single-alarm plug. When it is enabled, the clock button
			// gives way to text showing slot 0's end time, followed by OFF when the profile is
			// enabled and ON otherwise. Example: enabled with end 7:05 gives "07:05 OFF".
			if (profile.getSlot(0).enabled)
			{
				alarmButton.setVisibility(View.GONE);
				alarmText.setVisibility(View.VISIBLE);
				String textString = "";
				if (profile.isEnabled())
					textString = String.format("%02d:%02d OFF", profile.getSlot(0).endHour, profile.getSlot(0).endMinute);
				else
					textString = String.format("%02d:%02d ON", profile.getSlot(0).endHour, profile.getSlot(0).endMinute);
				alarmText.setText(textString);
			}
			else
			{
				alarmButton.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the text's space in the row while the button
				// shows.
				alarmText.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// Multi-alarm rows never show the text. The clock image becomes clock_on once any slot
			// is enabled, and the scan stops at the first one found.
			alarmText.setVisibility(View.GONE);
			alarmButton.setVisibility(View.VISIBLE);
			boolean anySlotEnabled = false;
			for (int i = 0; i < profile.getSlotCount(); i++)
			{
				if (profile.getSlot(i).enabled)
				{
					anySlotEnabled = true;		
					break;
				}
			}
			if (anySlotEnabled)
			{
				alarmButton.setImageResource(R.drawable.button_clock_on);
			}
			else
			{
				alarmButton.setImageResource(R.drawable.button_clock);
			}
		}
		
	}
	
}
