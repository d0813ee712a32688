/*
 * Shows nearby plugs and comfort sensors that are not registered yet, and returns the configured
 * device to the caller. onCreate registers ScanReceiver for scan broadcasts and binds
 * BPointService. Once the service is bound it is told to scan, and onDestroy stops the scan and
 * releases both. Each accepted broadcast appends the address to codes, the serial to serials and a
 * label to adapter, all at the same index, which onListItemClick relies on. A pick opens a config
 * screen, and only a RESULT_OK from it ends this screen.
 */
package com.pelretro.bpoint;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelretro.bpoint.comfort.ComfortChoose;
import com.pelretro.bpoint.smartplug.PlugDeviceConfig;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;

import java.util.ArrayList;

/**
 * Lists plugs and comfort sensors found by the service's filtered scan that are not registered
 * yet. A pick opens the device's config screen, whose result is handed back to the caller.
 */
public class BPointDeviceScan extends ListActivity {
	/**
	 * Device addresses, kept at the same index as serials and the adapter rows; also used to drop
	 * repeated broadcasts for the same address.
	 */
	private ArrayList<String> codes = new ArrayList<String>();
	private ArrayList<String> serials = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ScanReceiver receiver;
	private BPointService.LocalBinder serviceBinder;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBinder = (BPointService.LocalBinder) service;
			// Scanning starts only once the binder exists. Broadcasts handled before then skip the
			// registered-device check in ScanReceiver.
			serviceBinder.scanAll(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);

		receiver = new ScanReceiver();
		IntentFilter filter = new IntentFilter("com.bpoint.ACTION_STATUS_SCAN_DEVICE");
		// From Android 13 a runtime receiver needs an export flag; RECEIVER_NOT_EXPORTED limits it
		// to broadcasts sent from inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

		bindService(new Intent(this, BPointService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The binder stays null if the service never connected, so the scan is stopped only when
		// it was started.
		if (serviceBinder != null)
			serviceBinder.scanAll(false);
		unregisterReceiver(receiver);
		unbindService(serviceConnection);
	}

	/**
	 * The broadcast carries the device kind (the serial) under "SERIAL".
	 */
	private class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
			String serial = intent.getStringExtra("SERIAL");
			String code = device.getAddress();
			// Only the two accepted kinds get past this test, so in onListItemClick any serial
			// other than bPoint_Plug is a comfort sensor.
			if (!"bPoint_Plug".equals(serial) && !"bPointCOMFORT".equals(serial))
				return;
			if (codes.contains(code))
				return;
			if (serviceBinder != null) {
				for (Entity registered : serviceBinder.getDevices()) {
					if (code.equals(registered.getCode()))
						return;
				}
			}
			codes.add(code);
			serials.add(serial);
			// The RSSI extra defaults to 0 when absent, which shows as "0 dBm".
			adapter.add(serial + "  " + code + "  " + intent.getIntExtra("RSSI", 0) + " dBm");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Entity device = new Entity();
		device.setCode(codes.get(position));
		device.setSerial(serials.get(position));
		device.setPriority(0);

		Intent intent = new Intent(this, serials.get(position).equals("bPoint_Plug") ? PlugDeviceConfig.class : ComfortChoose.class);
		intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", device);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the config screen, leaves this list open so
		// another device can be picked.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
