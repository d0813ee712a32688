/*
 * Shows a popup saying no air conditioner is paired, and starts the pairing flow from it. Its
 * layout and buttons are set up only once the service is bound. OK opens
 * ComfortAirConditionerSelect with request 0, and Dismiss behaves like the back key. When a
 * selection succeeds, the popup starts ComfortAcRemoter with request 1. When the remoter finishes,
 * the popup closes and hands that result back to its own caller.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;

public class ComfortACNoParied extends ComfortBaseActivity{
	private TextView okButton;
	private TextView dismissButton;
	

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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    device.findDevice("AIR_CONDITIONER");
    	if (requestCode == 0) {
	    // A result code of 0 is Activity.RESULT_CANCELED, so backing out of the selection screen
	    // also closes this popup. Any code other than 0 or RESULT_OK does nothing, and the popup
	    // stays open.
	    if(resultCode == 0) {
			finish();
		}
		else if(resultCode == Activity.RESULT_OK) {
			// The paired air conditioner becomes the room's device, and settings (0,-1) and (1,0..2)
			// are reset before the remoter opens. The remoter reads setting (1,0) as its schedule
			// entry as soon as its service is bound.
			device.setDevice(device.getLastResult());
        	device.getZones().getZone(0, -1).resetToDefault();
        	device.getZones().getZone(1, 0).resetToDefault();
        	device.getZones().getZone(1, 1).resetToDefault();
        	device.getZones().getZone(1, 2).resetToDefault();
			Intent intent = new Intent();
			intent.setClass(context, ComfortAcRemoter.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
			intent.putExtras(bundle);
			// The remoter's result (request 1) is passed on to this popup's caller.
			startActivityForResult(intent, 1);
    	}}
    	else if (requestCode == 1) {
    		setResult(resultCode, data);
    		// Finishing right after relaying the result means the user goes back past this popup
    		// to whoever opened it, rather than seeing the popup again.
    		finish();
    	}
	}
	
	/**
	 * Must run after setContentView in onServiceBound, because before that findViewById finds none
	 * of these views.
	 */
	private void initViews() {
		okButton=(TextView)findViewById(R.id.textView_ok);
		dismissButton=(TextView)findViewById(R.id.textView_dismiss);
		
		/**okButton is clicked*/
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				device.findDeviceObject("AIR_CONDITIONER");
				Intent intent = new Intent();
				intent.setClass(context, ComfortAirConditionerSelect.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
				intent.putExtras(bundle);
				// Request code 0 sends the selection screen's result to the first branch of
				// onActivityResult.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				
			}
		});
		/**dismissButton is clicked*/
		dismissButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Closes the popup the same way the back key does, so the caller gets the default
				// result (RESULT_CANCELED, since no result is set).
				onBackPressed();
			}
		});
	}

	@Override
	protected void onServiceBound() {
		// The layout is set here rather than in onCreate, so nothing is shown or clickable until
		// the service is bound.
		setContentView(R.layout.comfort_ac_not_pair_message_popup);
		initViews();
	}

	@Override
	protected void refreshView() {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
    	        
	        }
		});
	}	
}
