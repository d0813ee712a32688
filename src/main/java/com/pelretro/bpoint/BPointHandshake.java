package com.pelretro.bpoint;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;

/**
 * Shown while every device is disconnected so that another phone can connect to them. Leaving
 * the screen ends it, and the caller then reconnects.
 */
public class BPointHandshake extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setPadding(48, 48, 48, 48);
		text.setTextSize(18);
		text.setText(R.string.handshake_running);
		setContentView(text);
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
}
