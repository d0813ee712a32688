/*
 * Base screen for one comfort room device. onCreate reads an Entity from the launching intent and
 * binds to BPointService. When the connection arrives, it looks up the matching Room and device
 * binder, then calls the subclass hooks onServiceBound and refreshView in that order. From onStart
 * to onStop a receiver redraws on device-update and schedule-alarm broadcasts, and on change
 * broadcasts it shows a connection-lost dialog while the screen is resumed. The dialog's only
 * button sends the user back to BPointDeviceMain as a fresh task.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;

public abstract class ComfortBaseActivity extends Activity {

    protected Context context;
    /**
     * Null until the service connects; onStop checks for that before saving.
     */
    protected BPointService.LocalBinder serviceBinder;
    protected ComfortService.DeviceBinder controller;
    private AlertDialog.Builder dialog = null;
    protected Entity deviceBase;
    /**
     * Stays null until onServiceConnected, and the receiver uses that to ignore broadcasts that
     * come before the connection.
     */
    protected Room device;
    /**
     * A new instance is registered in each onStart and unregistered in onStop, so registrations
     * always come in pairs.
     */
    private ActionReceiver actionReceiver;
    /**
     * True only between onResume and onPause; it gates the dialog on change broadcasts.
     */
    private boolean resumed;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    	Intent intent = getIntent();
    	// ComfortDeviceItemView puts the Entity under this same key when it launches a comfort
    	// screen.
    	deviceBase = intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
        // Binding is asynchronous, so device and controller are still null when onCreate returns;
        // subclasses must do their device-dependent setup in onServiceBound.
        bindService(new Intent(this, BPointService.class), serviceConnection, BIND_AUTO_CREATE);
        dialog = null;
    }

    /**
     * Runs once the fields are set and just before the first refreshView; a subclass sets its
     * content view here, so refreshView can use the views.
     */
    protected abstract void onServiceBound();
    protected abstract void refreshView();

    @Override
    protected void onStart() {
        super.onStart();
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bpoint.ACTION_CHANGE");
        filter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
        filter.addAction("com.bpoint.ACTION_FW_UPDATE");
    	filter.addAction("com.bpoint.ACTION_SCHEDULE_ALARM");

        registerReceiver(actionReceiver, filter);
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before the service connects there is no device and no view to update.
            if (device == null)
                return;
            if(action.equals("com.bpoint.ACTION_DEVICE_UPDATE")) {
            	refreshView();
            } else if(action.equals("com.bpoint.ACTION_CHANGE")) {
        		if (resumed && device != null && device.getPriority() != 3)
        			showConnectionLostDialog();
            } else if(action.equals("com.bpoint.ACTION_SCHEDULE_ALARM")) {
            	// Expired schedule entries are removed before the redraw so they are not shown.
            	BPoint_utility.clearExpiredSchedule(device);
            	refreshView();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Change broadcasts that arrive while paused are dropped because resumed is false, so
        // resuming with a device at priority 4 shows the dialog at once.
        if (resumed && device != null && device.getPriority() == 4)
        	showConnectionLostDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(actionReceiver);
        // Writes device state through the service whenever the screen leaves the foreground.
        if (serviceBinder != null)
            serviceBinder.saveDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBinder = (BPointService.LocalBinder) service;
    		// The cast assumes the entity passed in resolves to a Room.
    		device = (Room)serviceBinder.getDevice(deviceBase);
            controller = (ComfortService.DeviceBinder) serviceBinder.getDeviceData(deviceBase);
            onServiceBound();
            refreshView();
        }

        public void onServiceDisconnected(ComponentName className)  { }

    };

    public void showConnectionLostDialog() {
    	// Posts to the UI thread so the public method can be called from any thread.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A non-null builder means a dialog is already up, so repeated calls show only
				// one.
				if (dialog == null) {
					View dialogView = getLayoutInflater().inflate(R.layout.bpoint_message_dialog, null);

					TextView msg = (TextView) dialogView.findViewById(R.id.message);
					dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

					msg.setText(String.format(getString(R.string.comfort_lost_connection)));
					dialog.setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ComfortBaseActivity.this.dialog = null;
							Intent intent = new Intent(context, BPointDeviceMain.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// CLEAR_TASK together with NEW_TASK clears the task, so the main
							// screen starts as its root and the finish below leaves nothing
							// stacked under it.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							finish();
						}
					});
					dialog.setView(dialogView);
					// Not cancelable, so OK is the only way out.
					dialog.setCancelable(false);
					AlertDialog alert = dialog.show();
					Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setTextSize(16);
					positiveButton.setTextColor(getResources().getColor(R.color.plugTextColor));
				}
			}
		});
	}
}
