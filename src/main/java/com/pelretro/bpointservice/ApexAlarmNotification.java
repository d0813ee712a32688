/*
 * Shows a full-screen alarm over the lock screen. onCreate wakes the screen, disables the
 * keyguard, plays the default alarm sound (falling back to the ringtone) and shows the current
 * time blinking. onStart registers a broadcast receiver and binds to BPointService; once
 * connected, the device's Preferences session is read from the binder and re-read on resume and on
 * either broadcast. Snooze and Stop both set notify type 0 through the alarm binder the service
 * returns for the device, stop the sound and finish. onDestroy releases the player and wake lock
 * and re-enables the keyguard.
 */
package com.pelretro.bpointservice;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.log.Logger;

import java.util.Calendar;

public class ApexAlarmNotification extends Activity {
	final String tag = this.getClass().getSimpleName();

	/*===========================================

					Variables

	============================================*/
	// Device
	private Entity device;
	/**
	 * Session for this device from the service binder; replaced on every refresh and passed to the
	 * alarm binder when a button is clicked.
	 */
	private Preferences deviceSession;

	// Service
	private BPointService.LocalBinder serviceBinder;
	/**
	 * Acquired in onCreate and released in onDestroy.
	 */
	PowerManager.WakeLock wakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	DeviceUpdateReceiver receiver;

	// UI
	private Context context;
	ObjectAnimator blinkAnimator;
	MediaPlayer alarmPlayer;

	private TextView snoozeButton;
	private TextView stopButton;
	private TextView timeText;

	/*===========================================

					Service Bind

	============================================*/
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iService) {
			// The service must hand back a BPointService.LocalBinder, or this cast throws.
			serviceBinder = (BPointService.LocalBinder) iService;
			// device is read from the launching intent in onCreate, before onStart binds, so it is
			// already set here.
			deviceSession = (Preferences) serviceBinder.getDevice(device);

			refreshAlarm();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/*===========================================

					Lifecycle Methods

	============================================*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Keyguard
		KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		// Disabled just after the wake lock is taken, and re-enabled in onDestroy.
		this.keyguardLock = keyguardManager.newKeyguardLock("");
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on as soon as the
		// lock is acquired, and ON_AFTER_RELEASE keeps it on for a short time after release.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "INFO");
		wakeLock.acquire();
		this.keyguardLock.disableKeyguard();

		// UI
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setContentView, which is called just below; the platform throws if a
		// window feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This value picks the layout, the time format and the blink colour; with "bpoint" every
		// else branch runs.
		String customer = "bpoint";
		if (customer.equals("apexcare")) {
			setContentView(R.layout.apex_alarm_notification);
		} else {
	        setContentView(R.layout.ormate_alarm_notification);
		}

		// A touch outside the window does not close the alarm, so it only ends through a button.
		this.setFinishOnTouchOutside(false);

		// Device
		Intent intent = getIntent();
		// Key under which the launching intent carries the Entity; every binder lookup in this
		// class uses it.
		this.device = (Entity) intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");

		snoozeButton = (TextView) findViewById(R.id.apex_alarm_snooze);
		stopButton = (TextView) findViewById(R.id.apex_alarm_stop);
		timeText = (TextView) findViewById(R.id.apex_alarm_time);

		snoozeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// save alarm mode
				ApexService.AlarmBinder binder = (ApexService.AlarmBinder) serviceBinder
						.getDeviceData(device);

				// Both buttons rely on serviceBinder and deviceSession, which are first set in
				// onServiceConnected.
				binder.setNotifyType(deviceSession, 0);

				// Snooze differs from Stop only by this call to snoozeAlarm with true.
				binder.snoozeAlarm(deviceSession, true);
				if (alarmPlayer != null) {
					alarmPlayer.stop();
				}

				finish();

			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// save alarm mode
				ApexService.AlarmBinder binder = (ApexService.AlarmBinder) serviceBinder
						.getDeviceData(device);
				binder.setNotifyType(deviceSession, 0);

				if (alarmPlayer != null) {
					alarmPlayer.stop();
				}

				finish();
			}
		});

		Uri alarmUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);

		// MediaPlayer.create returns null when it can't prepare the URI; if both attempts fail no
		// sound plays, so every later use of alarmPlayer checks for null.
		alarmPlayer = MediaPlayer.create(getApplicationContext(), alarmUri);

		if (alarmPlayer == null) {
			// alarm url을 null이면 ringtone url을 받아와 실행한다.
			alarmUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			alarmPlayer = MediaPlayer.create(getApplicationContext(), alarmUri);
		}
		if (alarmPlayer != null) {
			alarmPlayer.start();
		}

		Calendar cal = Calendar.getInstance();
		if (customer.equals("apexcare")) {
			// Calendar.HOUR is the 12-hour field, so 14:05 shows as "2:05 pm"; its 0 is shown as 12.
			String time = String.format("%d:%02d", cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR),
					cal.get(Calendar.MINUTE));
			int amPm = cal.get(Calendar.AM_PM);
			String formatted = time + " " + (amPm == Calendar.AM ? "am" : "pm");
			timeText.setText(formatted);

			// ofInt alone would interpolate the packed colour as one integer; the ArgbEvaluator
			// set below blends each channel so the text fades smoothly to transparent.
			blinkAnimator = ObjectAnimator.ofInt(timeText,"textColor", Color.rgb(8, 88, 183), Color.TRANSPARENT);
		} else {
			SpannableString time = new SpannableString(String.format("%d:%02d%s",
					cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE),
					cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));
			// The last two characters are the "AM"/"PM" suffix. For "7:05PM" (length 6), "7:05" (0 to
			// 4) is drawn at 84dp and "PM" (4 to 6) at 35dp; true means the sizes are in dip.
			time.setSpan(new AbsoluteSizeSpan(84, true), 0, time.length() - 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			time.setSpan(new AbsoluteSizeSpan(35, true), time.length() - 2,
					time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			timeText.setText(time);

			blinkAnimator = ObjectAnimator.ofInt(timeText,"textColor", Color.rgb(245, 130, 32), Color.TRANSPARENT);
		}

		// With REVERSE and an infinite repeat count, each 1000 ms pass fades out and the next
		// fades back in, until onDestroy cancels it.
		blinkAnimator.setDuration(1000);
		blinkAnimator.setEvaluator(new ArgbEvaluator());
		blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		blinkAnimator.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new receiver is made on each start and unregistered in onStop, so registrations stay
		// paired.
		receiver = new DeviceUpdateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bpoint.ACTION_CHANGE");
		filter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
		registerReceiver(receiver, filter);
		
		Intent intent = new Intent(this, BPointService.class);
		// Binding is asynchronous: serviceBinder can still be null right after this call, and
		// onServiceConnected does the first refresh when it arrives.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		if (serviceBinder == null) {
			return;
		}

		Logger.log(tag, "onStart()");
	}

	@Override
	protected void onStop() {
		// Undoes the registration and binding from onStart.
		unregisterReceiver(receiver);
		unbindService(serviceConnection);

		Logger.log(tag, "onStop()");

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume can come before the connection callback; in that case the refresh is left to
		// onServiceConnected.
		if (serviceBinder == null) {
			return;
		}

		this.refreshAlarm();

		Logger.log(tag, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.log(tag, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.log(tag, "onDestroy()");
		
		// blinkAnimator is set in both branches of onCreate, so it exists here.
		blinkAnimator.cancel();
		if (alarmPlayer != null) {
			// Frees the native player; stop() in the button handlers does not release it.
			alarmPlayer.release();
		}

		if (keyguardLock != null) {
			wakeLock.release();
		}

		if (keyguardLock != null)
			this.keyguardLock.reenableKeyguard();
	}

	/*===========================================

					Receiver

	============================================*/
	private class DeviceUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive before the service is connected are ignored.
			if (serviceBinder == null) {
				return;
			}

			// Both actions lead to the same refresh of the session.
			if (action.equals("com.bpoint.ACTION_DEVICE_UPDATE")) {
				refreshAlarm();
			} else if (action.equals("com.bpoint.ACTION_CHANGE")) {
				refreshAlarm();
			}
		}
	}

	/*===========================================

					Method

	============================================*/
	private void refreshAlarm() {
		// Re-queries the binder and replaces the stored session; nothing else changes here, and
		// the new session is used on the next button click.
		deviceSession = (Preferences) serviceBinder.getDevice(device);
	}

}
