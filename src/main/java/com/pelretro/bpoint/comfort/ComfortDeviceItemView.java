/*
 * Builds a list row for one comfort room shown inside BPointDeviceMain. Each time bind runs, it
 * fetches the current Room from the main activity's service. It then fills in the place path, a
 * connecting spinner, the temperature and humidity readouts, the schedule and air-quality button
 * icons, and whether the battery icon is visible. setListeners sends taps to the device config,
 * the remote or not-paired screen, the environment screen, or a battery dialog. Every lookup and
 * launch casts the context to BPointDeviceMain, so the row only works inside that activity.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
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
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;

public class ComfortDeviceItemView extends LinearLayout implements DeviceItem {

    Context context;
    TextView descriptionText;
    ImageView plugIcon;
    TextView tempText, humidityText;
    ImageView remoteButton, acButton;
    ProgressBar progressBar;
    ImageView batteryIcon;
    /**
     * The Entity given at construction; bind and every listener look up the device through this
     * field rather than through bind's argument.
     */
    private Entity deviceBase;

    public ComfortDeviceItemView(Context context, Entity device) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children here, which findViews
        // needs before it can find them.
        inflater.inflate(R.layout.comfort_device_item, this);
        deviceBase = device;
        findViews();
    }

    @Override
    public void bind(Entity deviceBase) {
    	if (this.deviceBase != null) {
    		// Fetches the Room from the service on every bind, so the row shows current values,
    		// not a copy saved earlier.
    		Room device = (Room)((BPointDeviceMain)context).getService().getDevice(this.deviceBase);
	    	String titleString = device.getSpaceName() + " > " + device.getLocationName() + " > " + device.getMode();
	    	descriptionText.setText(titleString);
	    	// Priority 1 shows the connecting spinner; any other value hides it.
	    	if (device.getPriority() == 1)
	    		progressBar.setVisibility(View.VISIBLE);
	    	else
	    		progressBar.setVisibility(View.GONE);
	   	
	    	String tempString = BPoint_utility.formatTemperature(device, device.getTemperature());
	    	int el = tempString.length();
	        SpannableString sp = new SpannableString(tempString);
	        TextAppearanceSpan ts = new TextAppearanceSpan(context, R.style.device_control_font_size_22);
	        // The last two characters get the small style and the rest get the large one; for a
	        // string of length 6, the large span covers 0..4 and the small span covers 4..6. The
	        // string must be at least two characters long.
	        sp.setSpan(ts, 0, el-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
	        ts = new TextAppearanceSpan(context, R.style.device_control_font_size_12);
	        sp.setSpan(ts, el-2, el, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        tempText.setText(sp);
	
	    	// Humidity is stored in tenths, and -1 means no reading: 553 becomes "55.3% ", whose
	    	// length of 6 gives "55.3" the large style and "% " the small one.
	    	if (device.getHumidity() == -1)
	    		tempString = "- - % ";
	    	else
	    		tempString = String.format("%.01f%% ", device.getHumidity()/(float)10);
	    	el = tempString.length();
	        sp = new SpannableString(tempString);
	        ts = new TextAppearanceSpan(context, R.style.device_control_font_size_22);
	        sp.setSpan(ts, 0, el-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ts = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
	        sp.setSpan(ts, el-2, el, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        humidityText.setText(sp);
	        
	        // Expired entries are cleared first so that an expired schedule does not light the
	        // active icon.
	        BPoint_utility.clearExpiredSchedule(device);
	    	if (!BPoint_utility.hasActiveSchedule(device))
	    		remoteButton.setImageResource(R.drawable.button_control_normal);
	    	else
	    		remoteButton.setImageResource(R.drawable.button_control_active);
	    	
	    	// A CO2 reading of 0 or 1 shows the empty icon. Otherwise "good" needs both readings
	    	// strictly below their limits, so VOC 300 with limit 800 and CO2 900 with limit 8000
	    	// shows good, while a reading equal to its limit shows poor.
	    	if (device.getCo2() == 1 || device.getCo2() == 0)
	    		acButton.setImageResource(R.drawable.button_environment_none);
	    	else if ((device.getVoc() < device.getVocLimit()) && (device.getCo2() < device.getCo2Limit()))
	    		acButton.setImageResource(R.drawable.button_environment_good);
	        else
	        	acButton.setImageResource(R.drawable.button_environment_poor);
	    	
	    	// The battery icon is visible only for a status from 0 to 5.
	    	if (device.getBatteryStatus() > 5 || device.getBatteryStatus() < 0)
	    		batteryIcon.setVisibility(View.INVISIBLE);
	    	else
	    		batteryIcon.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void setListeners() {

        plugIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BPointDeviceMain) context).openDeviceConfig(deviceBase);
            }
        });

        remoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Room device = (Room)((BPointDeviceMain)context).getService().getDevice(deviceBase);
            	// A room with no paired devices opens ComfortACNoParied with request code 0;
            	// otherwise the remote screen is opened through launch with 4.
            	if (device.getDeviceCount() == 0) {
          		    Intent intent = new Intent();
          		    intent.setClass(context, ComfortACNoParied.class);
          		    Bundle bundle = new Bundle();
          		    // Same key that ComfortBaseActivity.onCreate reads.
          		    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
          		    intent.putExtras(bundle);
                    ((BPointDeviceMain) context).startActivityForResult(intent, 0);
            	} else {
	        		Intent intent = new Intent();
	        		intent.setClass(context, ComfortAcRemoter.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
	        		intent.putExtras(bundle);
		        	((BPointDeviceMain) context).launch(intent, 4);
	        	}
            }
        });

        acButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(context, ComfortCurrentEnvironment.class);
        		Bundle bundle = new Bundle();
        		bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
        		intent.putExtras(bundle);
	        	((BPointDeviceMain) context).launch(intent, 4);
            }
        });

        batteryIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at tap time so the dialog shows the current battery status.
                Room device = (Room)((BPointDeviceMain)context).getService().getDevice(deviceBase);
             	showBatteryInfo(device);
            }
        });
    }

    private void findViews() {
        descriptionText = (TextView) findViewById(R.id.control_plug_description);
        plugIcon = (ImageView) findViewById(R.id.control_plug_icon);
        tempText = (TextView) findViewById(R.id.control_temp_Text);
        humidityText = (TextView) findViewById(R.id.control_humidity_Text);
        remoteButton = (ImageView) findViewById(R.id.control_remote_button);
        acButton = (ImageView) findViewById(R.id.control_airConditioner_button);
        progressBar = (ProgressBar) findViewById(R.id.connect_progressbar);
        batteryIcon = (ImageView) findViewById(R.id.battery_status);
    }

	private void showBatteryInfo(Room device) {
		// The context is cast to Activity to get its inflater.
		View dialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.bpoint_message_dialog, null);
		
		TextView msg = (TextView) dialogView.findViewById(R.id.message);       
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        msg.setText(String.format(context.getString(R.string.comfort_battery_info), device.getBatteryStatus()));
        // The listener is empty because an AlertDialog button dismisses the dialog by itself.
        dialog.setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        }
        });
        
        dialog.setView(dialogView);
        // Not cancelable, so OK is the only way to close it.
        dialog.setCancelable(false);        
        final AlertDialog alert = dialog.show();
    	Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    	positiveButton.setTextSize(16);
    	positiveButton.setTextColor(getResources().getColor(R.color.plugTextColor));			
	}
}
