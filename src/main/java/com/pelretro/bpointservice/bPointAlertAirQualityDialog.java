/*
 * Full-screen alert Activity that wakes the device, shows over the lock screen, plays the default
 * notification sound and states which air-quality limit a device has reached. The device key
 * arrives as a Parcelable intent extra. onStart binds BPointService, and onServiceConnected stores
 * the binder, looks up the Room for that key and fills the message. A broadcast receiver refreshes
 * the message on device updates, and the OK button sets the device flag to false through
 * ComfortService before finishing. onStart and onStop pair receiver registration with service
 * binding, and onCreate and onDestroy pair the wake lock, keyguard lock and MediaPlayer.
 */
package com.pelretro.bpointservice;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.log.Logger;

public class bPointAlertAirQualityDialog extends Activity
{
			PowerManager.WakeLock 		wakeLock;
			KeyguardManager.KeyguardLock keyguardLock;
final 		String 						tag = getClass().getSimpleName();
private		TextView					okButton;
private 	TextView					messageView;
private 	Context						context;
private 	Entity 						deviceBase;
private 	Room 						airQualityDevice;
			MediaPlayer					alarmPlayer;
			AlertReceiver 				alertReceiver;
/**
 * Set in onServiceConnected and never cleared afterwards, so the null checks elsewhere only hold
 * off work until the first connection.
 */
private 	BPointService.LocalBinder 	serviceBinder;

		  @Override
		  public void onCreate(Bundle savedInstanceState)
		  {
		      super.onCreate(savedInstanceState);

		      this.context   = this;
			  keyguardLock   = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("");
		      wakeLock 		 = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
		    						  PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
		    						  PowerManager.ON_AFTER_RELEASE,
		    						  "INFO");
			  // Wake first, then drop the keyguard, so the alert can appear even when the phone
			  // was asleep and locked; onDestroy undoes both.
			  wakeLock.acquire();
			  keyguardLock.disableKeyguard();

			  // setFlags takes the values first and the mask second, and only bits named in the
			  // mask are changed.
			  getWindow().setFlags(
					  WindowManager.LayoutParams.FLAG_FULLSCREEN       |
					  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON   |
					  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD ,
					  WindowManager.LayoutParams.FLAG_FULLSCREEN       |
					  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON   |
					  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON   |
					  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		      // Must come before setContentView, because Android rejects window features requested
		      // after content is added.
		      requestWindowFeature(Window.FEATURE_NO_TITLE);

		      setContentView(R.layout.air_notify_dialog);
		      setFinishOnTouchOutside(false);

		      deviceBase  	= getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
		      okButton  	= (TextView) 	findViewById(R.id.ok);
		      messageView	= (TextView) 	findViewById(R.id.message);

		      okButton.setOnClickListener(new View.OnClickListener()
		      {
			      public void onClick(View v)
			      {
			    	  // This relies on serviceBinder and airQualityDevice, which are set only in
			    	  // onServiceConnected; until then a tap is ignored.
			    	  if(serviceBinder == null) return;
			    	  // Asks the service for the per-device binder by key and sets the Room's flag
			    	  // to false, then closes the alert.
			    	  ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) serviceBinder.getDeviceData(deviceBase);
				      binder.setDeviceFlag(airQualityDevice, false);
				      finish();
			      }
		      });

		      this.alarmPlayer = new MediaPlayer();
	  }

	  @Override
	  protected void onStart()
	  {
		  super.onStart();

		  alertReceiver = new  AlertReceiver();
		  IntentFilter filter = new IntentFilter();
		  filter.addAction("com.bpoint.ACTION_CHANGE");
		  filter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
		  filter.addAction("com.bpoint.ACTION_FW_UPDATE");

		  // Registered here and unregistered in onStop, so updates arrive only between those two
		  // calls.
		  registerReceiver(alertReceiver, filter);

		  Intent intentService = new Intent(this, BPointService.class);
		  bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);

		  // Binding is asynchronous, so on the first start the binder is still null here and this
		  // log appears only on later starts.
		  if(serviceBinder == null) return;

		  Logger.log(tag, "onStart()");
	  }

	  @Override 
	  protected void onStop()
	  {
		  unregisterReceiver(alertReceiver);
		  unbindService(serviceConnection);
		  Logger.log(tag, "onStop()");
		  super.onStop();
	  }
	  
	  @Override
	  protected void onResume()
	  {
		  super.onResume();
		  // On first launch onServiceConnected fills the message instead; after that, each resume
		  // replays the sound and refreshes the text.
		  if(serviceBinder == null) return;
		  updateAlertMessage();
		  Logger.log(tag, "onResume()");
	  }
	  
	  @Override
	  protected void onPause()
	  {
		  super.onPause();
		  if(serviceBinder == null) return;
		  Logger.log(tag, "onPause()");
	  }

	  @Override
	  protected void onDestroy()
	  {
		  super.onDestroy();
          Logger.log(tag, "onDestroy()");

          alarmPlayer.release();

		  if (keyguardLock != null)
		  {
			  wakeLock.release();
		  }
		  
		  if (keyguardLock != null)
		  {
			  keyguardLock.reenableKeyguard();
		  }
	  }
	  
	  private ServiceConnection serviceConnection = new ServiceConnection()
	  {
		  public void onServiceDisconnected(ComponentName name)
		  {
		  }
		  // Runs on the main thread after bindService; the Room is looked up once here and reused
		  // by later refreshes and by the OK button.
		  public void onServiceConnected(ComponentName name, IBinder service)
		  {
			  serviceBinder = (BPointService.LocalBinder) service;
			  airQualityDevice = (Room) serviceBinder.getDevice(deviceBase);
			  updateAlertMessage();
		  }
	  };
	  
	  private void updateAlertMessage()
	  {
		  runOnUiThread(new Runnable()
		  {
			  public void run()
			  {	
				  try 
				  {
					  // reset returns the player to its idle state so a data source can be set
					  // again on every call; any playback failure is swallowed, so the text below
					  // is still updated.
					  alarmPlayer.reset();
					  alarmPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					  alarmPlayer.prepare();
					  alarmPlayer.start();

				  } catch (Exception e) { }

				  // This is the CO2 alarm, raised when the high limit reaches the max power value;
				  // that value is shown in the text after "spaceName > locationName > COMFORT".
				  if (airQualityDevice.getCo2() >= airQualityDevice.getCo2Limit())
				  {
					  // For example, a reading of 1200 against a limit of 1000 fills the
					  // resource's two placeholders with the location path and "1000"; %d needs an
					  // integer limit.
					  StringBuffer location = new StringBuffer(airQualityDevice.getSpaceName());
					  location.append(" > ").append(airQualityDevice.getLocationName()).append(" > ").append("COMFORT");
					  String limit = String.format("%d", airQualityDevice.getCo2Limit());
					  String message = String.format(getString(R.string.comfort_co2_alarm_message), location, limit);
					  messageView.setText(message);
				  }

				  // Checked after CO2, so when both limits are reached the VOC text replaces the
				  // CO2 text; when neither is reached, the previous text stays.
				  if (airQualityDevice.getVoc() >= airQualityDevice.getVocLimit())
				  {
					  StringBuffer location = new StringBuffer(airQualityDevice.getSpaceName());
					  location.append(" > ").append(airQualityDevice.getLocationName()).append(" > ").append("COMFORT");
					  String limit = String.format("%d", airQualityDevice.getVocLimit());
					  String message = String.format(getString(R.string.comfort_voc_alarm_message), location, limit);
					  messageView.setText(message);
				  }

			  }
		  });
	  }
	  
	  private class AlertReceiver extends BroadcastReceiver
	  {
		  @Override
		  public void onReceive(Context context, Intent intent)
		  {
			  String action = intent.getAction();
			  if(serviceBinder == null) return;
			  
			  // Only device updates refresh the alert; the change action is matched but does
			  // nothing, and the firmware-update action has no branch.
			  if (action.equals("com.bpoint.ACTION_DEVICE_UPDATE"))
			  {
				  updateAlertMessage();
			  } 
			  else if(action.equals("com.bpoint.ACTION_CHANGE"))
			  {
			  }
		  }
	  }
}
