/*
 * Walks the user through a location test for the air conditioner appliance in three screens:
 * ready, testing and finished. updateStep draws the screen that testState names on the UI thread,
 * and each screen's action button moves testState forward and calls updateStep again. While
 * testing, a shared scheduled executor resends a command every two seconds. A one-minute timer
 * ends that round and, if the user has not confirmed yet, redraws the testing screen to start
 * another. Confirming the finish returns RESULT_OK, while the back button stops everything and
 * returns RESULT_CANCELED.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Appliance;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComfortAirConditionerLocationTest extends ComfortBaseActivity {
	final String logTag = this.getClass().getSimpleName();

	/**
	 * States in screen order; the shown code only moves forward, from the ready button to START
	 * and from the beep button to FINISH.
	 */
	private enum TestState {
		READY_LOCATION_TEST,
		START_LOCATION_TEST,
		FINISH_LOCATION_TEST,
	}
	
	private int scheduleIndex;	// "index" extra passed in by the caller
	private ImageView templateImage, backButton, questionButton;
	private TextView hintText, descriptionText;
	private RelativeLayout actionFrame1;
	private LinearLayout actionFrame2;
	private TextView actionText, actionText2;	// actionText2 is not used
	/**
	 * Read by updateStep to pick the screen and by the timeout to see whether the user has already
	 * moved on.
	 */
	private TestState testState = TestState.READY_LOCATION_TEST;
	private AnimationDrawable pairingAnimation;
	/**
	 * Shared by the repeating send and the timeout; once it is shut down, showTestingStep returns
	 * early, because scheduling on a shut-down executor is rejected with an exception.
	 */
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
	private boolean exited;
	private Animation flipInAnimation, flipOutAnimation;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		scheduleIndex = intent.getIntExtra("index", -1);
		deviceBase = intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
	}

	protected void onStart() {
		// The animations are loaded before super.onStart and dropped in onStop, so they exist only
		// while the activity is started.
		loadFlipAnimations();
		super.onStart();
	}
	
	protected void onStop() {
		clearFlipAnimations();
		super.onStop();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Also when left by the system back key: the repeating send and the timeout end here.
		executor.shutdownNow();
		executor = null;
	}
	
	private void loadFlipAnimations() {
		// set animation
		flipInAnimation = AnimationUtils.loadAnimation(ComfortAirConditionerLocationTest.this, R.anim.flip_left_in);
		flipOutAnimation = AnimationUtils.loadAnimation(ComfortAirConditionerLocationTest.this, R.anim.flip_left_out);
	}
	
	private void clearFlipAnimations() {
		flipInAnimation = null;
		flipOutAnimation = null;
	}
	
	/**
	 * Looks up the air conditioner and sends appliance.format(isOn) as status text through
	 * controller; both callers pass false.
	 */
	private void sendTestCommand(boolean isOn, String cap) {
		Appliance appliance = device.findDevice("AIR_CONDITIONER");
		controller.setStatusText(device, appliance.format(isOn));
	}
	
	private void showReadyStep() {
		final Appliance appliance = device.findDevice("AIR_CONDITIONER");
		
		// display info
		templateImage.setImageResource(R.drawable.image_before_paring);
		// The appliance status fills the second placeholder of the hint.
		String string = String.format(getString(R.string.comfort_ready_location_test_hint), getDeviceName(), appliance.status);
		hintText.setText(string);
		string = String.format(getString(R.string.comfort_ready_location_test_description), getDeviceName(), getDeviceName());
		descriptionText.setText(string);
		
		// layout
		actionFrame1.setVisibility(View.VISIBLE);
		actionFrame2.setVisibility(View.GONE);
		
		string = getString(R.string.comfort_pair_action_i_am_ready);
		actionText.setText(string);
		
		actionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One send happens before switching to the testing screen, which then repeats it.
				sendTestCommand(false, appliance.status);
				
				testState = TestState.START_LOCATION_TEST;
				updateStep();
			}
		});
	}
	

	private void showTestingStep() {
		final Appliance appliance = device.findDevice("AIR_CONDITIONER");
		
		// display info
		if(executor.isShutdown()) return;	// prevent any more incoming action
		templateImage.setImageResource(R.drawable.image_before_testingoff);
		String string = String.format(getString(R.string.comfort_start_location_test_hint), getDeviceName(), appliance.status);
		hintText.setText(string);
		string = String.format(getString(R.string.comfort_start_location_test_description), getDeviceName(), getDeviceName());
		descriptionText.setText(string);
		descriptionText.setGravity(Gravity.CENTER);
		
		// layout
		actionFrame1.setVisibility(View.VISIBLE);
		actionFrame2.setVisibility(View.GONE);
		
		// This drawable replaces the one set above and is cast to AnimationDrawable, so the
		// resource must be an animation list or the cast throws.
		templateImage.setImageResource(R.drawable.comfort_pairing_air_conditioner);
		pairingAnimation = (AnimationDrawable) templateImage.getDrawable();
		pairingAnimation.start();
		
		string = getString(R.string.comfort_pair_action_i_heard_beep);
		actionText.setText(string);
		
		if(executor.isShutdown()) return;	// prevent any more incoming action
		
		// The first send comes after one second, then each next one two seconds after the previous
		// finishes.
		final ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				sendTestCommand(false, appliance.status);
			}
		}, 1, 2, TimeUnit.SECONDS);
		
		// Runs on an executor thread after one minute, and updateStep hands the redraw back to the
		// UI thread. While still in START, the redraw runs showTestingStep again with a new repeat
		// and timeout, so sending goes on in one-minute rounds until the beep button is tapped.
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				future.cancel(true);
				executor.purge();
				
				if(pairingAnimation != null) pairingAnimation.stop();
				
				if(testState != TestState.START_LOCATION_TEST) return;	// state has already moved on
				
				updateStep();
			}
		}, 1, TimeUnit.MINUTES);
		
		actionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the repeating send is cancelled here; the pending timeout still fires
				// later, finds FINISH and returns without redrawing.
				future.cancel(true);
				executor.purge();
				
				if(pairingAnimation != null) pairingAnimation.stop();
				
				testState = TestState.FINISH_LOCATION_TEST;
				updateStep();
			}
		});
	}
	
	private void showFinishStep() {
		// display info
		templateImage.setImageResource(R.drawable.image_pairing_finish);
		String string = getString(R.string.comfort_finish_pair_hint);
		hintText.setText(string);
		string = String.format(getString(R.string.comfort_finish_locaiton_test_description), getDeviceName(), getDeviceName());
		descriptionText.setText(string);
		
		// layout
		actionFrame1.setVisibility(View.VISIBLE);
		actionFrame2.setVisibility(View.GONE);
		
		string = getString(R.string.comfort_location_action_noted);
		actionText.setText(string);
		
		actionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the executor before leaving, so no pending send or timeout runs after the
				// result is set.
				executor.shutdownNow();
				
				Intent intent = new Intent(ComfortAirConditionerLocationTest.this.context, ComfortAirConditionerSelect.class);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	private void updateStep() {
		// updateStep may be called from executor threads, so drawing is always posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				switch(testState) {
					case READY_LOCATION_TEST:
						showReadyStep();
						break;
						
					case START_LOCATION_TEST:
						showTestingStep();
						break;
						
					case FINISH_LOCATION_TEST:
						showFinishStep();
						break;
				}
			}
		});
	}
	
	private void bindViews() {
		templateImage = (ImageView) findViewById(R.id.pair_template_image);
		hintText = (TextView) findViewById(R.id.pair_template_hint);
		descriptionText = (TextView) findViewById(R.id.pair_template_description);
		actionFrame1 = (RelativeLayout) findViewById(R.id.pair_template_action_frame_1);
		actionFrame2 = (LinearLayout) findViewById(R.id.pair_template_action_frame_2);
		actionText = (TextView) findViewById(R.id.pair_template_action_1_1);
		actionText2 = (TextView) findViewById(R.id.pair_template_action_2_1);
				
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		questionButton = (ImageView) findViewById(R.id.bpoint_question);
		
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pairingAnimation != null) pairingAnimation.stop();
				exited = true;
				// Ends any repeating send and timeout before the screen closes.
				executor.shutdownNow();

				Intent intent = new Intent(ComfortAirConditionerLocationTest.this.context, ComfortAirConditionerSelect.class);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		questionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}
	
	private String getDeviceName() {
		
		Appliance appliance = device.findDevice("AIR_CONDITIONER");
		
		String index = BPoint_utility.brandKey(appliance.extra);
		// brandKey turns the appliance's extra into a resource name; getIdentifier returns 0 when
		// no string of that name exists, and callers then receive null.
		int resId = getResources().getIdentifier(index, "string", getPackageName());
		if(resId != 0)
			return getString(resId);
		else
			return null;
	}

	@Override
	protected void onServiceBound() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_air_conditioner_pair);
		bindViews();
		// The first screen drawn is READY_LOCATION_TEST, the initial testState.
		updateStep();
	}

	@Override
	protected void refreshView() {
		
	}
}
