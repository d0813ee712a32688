/*
 * Runs a firmware update for one device through BPointService and shows its broadcasts on screen.
 * onCreate reads the device from the intent, registers FwReceiver for the four update actions and
 * binds the service. The file button stays disabled until the binding succeeds. Once connected,
 * the service's own Entity replaces the intent copy and the current image is queried. A picked
 * file is read fully into memory and passed to sendFirmware. Progress, finish and error broadcasts
 * then drive the progress bar, the status text and the button.
 */
package com.pelretro.bpoint;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows which image the device under DEVICE_BASE runs, sends it a firmware image picked from a
 * file and shows the progress. Leaving the screen stops the transfer.
 */
public class BPointFwUpdate extends Activity {
	private Entity device;
	private TextView statusText;
	private ProgressBar progressBar;
	private Button selectButton;
	private FwReceiver receiver;
	private BPointService.LocalBinder serviceBinder;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBinder = (BPointService.LocalBinder) service;
			// The parcelled entity is a plain copy; the service's own object is used instead.
			device = (Entity) serviceBinder.getDevice(device);
			statusText.setText(device.getTitle());
			selectButton.setEnabled(true);
			// Asks the device which image it runs; the answer comes as ACTION_CURRENT_IMAGE.
			serviceBinder.startFwUpdate(device);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpoint_fw_update);
		statusText = (TextView) findViewById(R.id.fw_update_status);
		progressBar = (ProgressBar) findViewById(R.id.fw_update_progress);
		selectButton = (Button) findViewById(R.id.fw_update_select);
		// Disabled because a click ends in sendFirmware, which needs serviceBinder;
		// onServiceConnected enables it.
		selectButton.setEnabled(false);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				// Any MIME type is accepted, and the chosen content Uri comes back through
				// onActivityResult. requestCode is not checked there because this is the only
				// request this screen makes.
				startActivityForResult(intent, 0);
			}
		});

		// This copy is used only until the service connects, when the service's matching object
		// replaces it.
		device = (Entity) getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");

		receiver = new FwReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bpoint.ACTION_CURRENT_IMAGE");
		filter.addAction("com.bpoint.ACTION_FW_UPDATE_PROGRESS");
		filter.addAction("com.bpoint.ACTION_FW_UPDATE_FINISH");
		filter.addAction("com.bpoint.ACTION_FW_UPDATE_ERROR");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

		bindService(new Intent(this, BPointService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The binder is null if the service never connected, so stopFwUpdate is called only after
		// a successful bind.
		if (serviceBinder != null)
			serviceBinder.stopFwUpdate(device);
		unregisterReceiver(receiver);
		unbindService(serviceConnection);
	}

	/**
	 * Reads the picked file whole and sends it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			byte[] buffer = new byte[4096];
			int n;
			// InputStream.read returns -1 at end of stream, which ends the loop. Each pass appends
			// up to 4096 bytes, so a 10000-byte file takes reads of 4096, 4096 and 1808.
			while ((n = in.read(buffer)) > 0)
				os.write(buffer, 0, n);
			in.close();
		} catch (IOException e) {
			// On a read error the button stays enabled, so another file can be picked.
			statusText.setText(R.string.fw_update_failed);
			return;
		}

		// The button stays disabled through the transfer. Only an error broadcast enables it
		// again, so a finished update leaves it disabled.
		selectButton.setEnabled(false);
		progressBar.setProgress(0);
		serviceBinder.sendFirmware(device, os.toByteArray());
	}

	private class FwReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.bpoint.ACTION_CURRENT_IMAGE")) {
				statusText.setText(getString(R.string.fw_update_image, device.getTitle(), intent.getStringExtra("image_type")));
			} else if (action.equals("com.bpoint.ACTION_FW_UPDATE_PROGRESS")) {
				// The progress is a fraction from 0 to 1.
				float progress = intent.getFloatExtra("com.bpoint.BPointUI.FW_PROGRESS", 0);
				// Scaled to percent and truncated by the cast, e.g. 0.375 becomes 37.
				progressBar.setProgress((int) (progress * 100));
			} else if (action.equals("com.bpoint.ACTION_FW_UPDATE_FINISH")) {
				progressBar.setProgress(100);
				statusText.setText(R.string.fw_update_finished);
			} else if (action.equals("com.bpoint.ACTION_FW_UPDATE_ERROR")) {
				statusText.setText(R.string.fw_update_failed);
				selectButton.setEnabled(true);
			}
		}
	}
}
