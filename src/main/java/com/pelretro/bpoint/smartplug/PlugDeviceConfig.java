/*
 * Shows the space, location and equipment rows for a device entity passed as an intent extra.
 * onCreate binds BPointService; once it connects, the stored profile is loaded, or a new one is
 * seeded from the entity's code and serial, and all rows are drawn. Each row's icon launches its
 * picker activity with the current index, name and PNG image under that picker's key prefix.
 * onActivityResult writes the returned values into the profile and redraws that row. The add
 * button appears only when all three names are non-empty, and it hands the profile to the service
 * and returns it to the caller. The click handlers read deviceInfo, so they rely on the service
 * having connected first.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceScan;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.DeviceProfile.ImageKind;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;

import java.io.ByteArrayOutputStream;

/**
 * Edits the space, location and equipment of a device in a DeviceProfile, then registers or
 * saves it through BPointService.
 */
public class PlugDeviceConfig extends Activity {

	/**
	 * Null until onServiceConnected runs; while it is null, the add button click does nothing.
	 */
	private BPointService.LocalBinder service;
	
	/**
	 * Entity received from the caller, used only to look up the stored profile or to seed a new
	 * one.
	 */
	private Entity device = null;
	private DeviceProfile deviceInfo = null;
	
	private Context context;
	private TextView addButton;
	
	private ImageView backButton;
	
	private ImageView spaceIcon;
	private ImageView locationIcon;
	private ImageView deviceIcon;
	private TextView spaceText;
	private TextView locationText;
	private TextView deviceText;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			
			service = (BPointService.LocalBinder) binder;
				
			if(service != null) {
				deviceInfo = (DeviceProfile) service.getDevice(device);
				// No stored profile exists for this entity, so a new one carries only its code and
				// serial from the entity.
				if(deviceInfo == null) {
					deviceInfo = new DeviceProfile();
					deviceInfo.setCode(device.getCode());
					deviceInfo.setSerial(device.getSerial());
				}
					
				// Drawn only once the profile exists, because every refresh method reads
				// deviceInfo.
				refreshViews();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    context = this;
	    
	    initLayout();
	    
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		
		spaceIcon = (ImageView) findViewById(R.id.config_space_icon);
		locationIcon = (ImageView) findViewById(R.id.config_location_icon);
		deviceIcon = (ImageView) findViewById(R.id.config_device_icon);
		
		addButton = (TextView) findViewById(R.id.config_addtolist_text);
		
		spaceText = (TextView) findViewById(R.id.config_space_text);
		locationText = (TextView) findViewById(R.id.config_location_text);
		deviceText = (TextView) findViewById(R.id.config_device_text);
		
		Intent intent = getIntent();
		device = (Entity) intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
		
		Intent serviceIntent = new Intent(this,  BPointService.class);
		// BIND_AUTO_CREATE creates the service if needed, and the binding lasts until
		// unbindService in onDestroy.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent scanIntent = new Intent(context, BPointDeviceScan.class);
				// The intent only carries the RESULT_CANCELED result; its target class is not used
				// to start anything.
				setResult(RESULT_CANCELED, scanIntent);
				finish();
			}
		});
		
		spaceIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PlugConfigSpace.class);
				// The space choice lives in the profile's spaceIndex and spaceName (display name).
				// Location and equipment use their own index and name pairs.
				// onActivityResult writes them back the same way.
				intent.putExtra("space_resource_index", deviceInfo.getSpaceIndex());
				intent.putExtra("space_resource_name", deviceInfo.getSpaceName());

				Bitmap image = deviceInfo.getImage(DeviceProfile.ImageKind.SPACE);
				if(image != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.PNG, 100, stream);
					intent.putExtra("space_resource_image", stream.toByteArray());
				}
				
				// Request codes 0, 1 and 2 select the matching branch in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		
		locationIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PlugConfigLocation.class);
				intent.putExtra("location_resource_index", deviceInfo.getLocationIndex());
				intent.putExtra("location_resource_name", deviceInfo.getLocationName());
				
				Bitmap image = deviceInfo.getImage(DeviceProfile.ImageKind.LOCATION);
				if(image != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.PNG, 100, stream);
					intent.putExtra("location_resource_image", stream.toByteArray());
				}
				
				startActivityForResult(intent, 1);
			}
		});
		
		deviceIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PlugConfigDevice.class);
				intent.putExtra("equipment_resource_index", deviceInfo.getEquipmentIndex());
				intent.putExtra("equipment_resource_name", deviceInfo.getEquipmentName());
				
				Bitmap image = deviceInfo.getImage(DeviceProfile.ImageKind.EQUIPMENT);
				if(image != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.PNG, 100, stream);
					intent.putExtra("equipment_resource_image", stream.toByteArray());
				}
				
				startActivityForResult(intent, 2);
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(service != null) {
					// Priority 0 marks the device connected and registered; any other value
					// saves it. Either way the updated profile is returned to the caller.
					if(deviceInfo.getPriority() == 0) {
						service.setDeviceConnected(deviceInfo, true);
						// In this branch the returned profile also has its deleted flag set to
						// true.
						deviceInfo.setDeleted(true);
					}else {
						service.saveDevice(deviceInfo);
					}
					Intent intent = new Intent(context, BPointDeviceScan.class);
					// The profile goes back under the same extra key the entity arrived with.
					intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceInfo);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
   }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 0) { // Space
			// Any result other than RESULT_OK leaves the profile and the views unchanged.
			if (resultCode == RESULT_OK) {
				deviceInfo.setSpaceName(intent.getStringExtra("space_resource_name"));
				deviceInfo.setSpaceIndex(intent.getStringExtra("space_resource_index"));
				
				byte[] byteArray = intent.getByteArrayExtra("space_resource_image");
				if(byteArray != null) {
					Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					deviceInfo.setImage(ImageKind.SPACE, image);
				} else {
					// No image in the result clears the stored one, so picking a stock icon drops
					// an earlier photo.
					deviceInfo.setImage(ImageKind.SPACE, null);
				}
				
				refreshSpaceView();
			}
		}  else if (requestCode == 1) { // Location
			if (resultCode == RESULT_OK) {
				deviceInfo.setLocationName(intent.getStringExtra("location_resource_name"));
				deviceInfo.setLocationIndex(intent.getStringExtra("location_resource_index"));
				
				byte[] byteArray = intent.getByteArrayExtra("location_resource_image");
				if(byteArray != null) {
					Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					deviceInfo.setImage(ImageKind.LOCATION, image);
				} else {
					deviceInfo.setImage(ImageKind.LOCATION, null);
				}
				
				refreshLocationView();
			}
		} else if (requestCode == 2) { // Device
			if (resultCode == RESULT_OK) {
				deviceInfo.setEquipmentName(intent.getStringExtra("equipment_resource_name"));
				deviceInfo.setEquipmentIndex(intent.getStringExtra("equipment_resource_index"));
				
				byte[] byteArray = intent.getByteArrayExtra("equipment_resource_image");
				if(byteArray != null) {
					Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					deviceInfo.setImage(ImageKind.EQUIPMENT, image);
				} else {
					deviceInfo.setImage(ImageKind.EQUIPMENT, null);
				}
				
				refreshDeviceView();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
    }
	
	/**
	 * Example: index X looks up drawable icon01_X_active. Index "others" returns 0, and an index
	 * with no drawable also gives 0 through getIdentifier, so refreshSpaceView falls back to the
	 * photo or the placeholder.
	 */
	private int getSpaceIconRes() {

		int id;
		String idName = "icon01_" + deviceInfo.getSpaceIndex() + "_active";
		id = getResources().getIdentifier(idName, "drawable", getPackageName());
		
		if(deviceInfo.getSpaceIndex().equals("others")) {
			return 0;
		} else {
			return id;
		}
	}
	
	private int getLocationIconRes() {

		int id;
		String idName = "icon02_" + deviceInfo.getLocationIndex() + "_active";
		id = getResources().getIdentifier(idName, "drawable", getPackageName());
		
		if(deviceInfo.getLocationIndex().equals("others")) {
			return 0;
		} else {
			return id;
		}
	}
	
	private int getDeviceIconRes() {

		int id;
		String idName = "icon03_" + deviceInfo.getEquipmentIndex() + "_active";
		id = getResources().getIdentifier(idName, "drawable", getPackageName());
		
		if(deviceInfo.getEquipmentIndex().equals("others")) {
			return 0;
		} else {
			return id;
		}
	}
	
	private void refreshSpaceView() {
		
		int iconRes = getSpaceIconRes();
		// A positive id shows the stock icon; otherwise a stored photo is shown with the saved
		// name, and with neither the row shows the question-mark icon and a choose prompt.
		if(iconRes > 0) {
			spaceIcon.setImageResource(iconRes);
			spaceText.setText(deviceInfo.getSpaceName());
		} else {
			if(deviceInfo.getImage(ImageKind.SPACE) != null) {
				spaceIcon.setImageBitmap(deviceInfo.getImage(ImageKind.SPACE));
				spaceText.setText(deviceInfo.getSpaceName());
			} else {
				spaceIcon.setImageResource(R.drawable.icon01_undefined_question_circle_normal);
				spaceText.setText(R.string.config_device_choose_space);
			}
		}
		updateAddButton();
	}
	
	private void refreshLocationView() {
		
		int iconRes = getLocationIconRes();
		if(iconRes > 0) {
			locationIcon.setImageResource(iconRes);
			locationText.setText(deviceInfo.getLocationName());
		} else {
			if(deviceInfo.getImage(ImageKind.LOCATION) != null) {
				locationIcon.setImageBitmap(deviceInfo.getImage(ImageKind.LOCATION));
				locationText.setText(deviceInfo.getLocationName());
			} else {
				locationIcon.setImageResource(R.drawable.icon02_undefined_question_circle_normal);
				locationText.setText(R.string.config_device_choose_location);
			}
		}
		updateAddButton();
	}
	
	private void refreshDeviceView() {

		int iconRes = getDeviceIconRes();
		if(iconRes > 0) {
			deviceIcon.setImageResource(iconRes);
			deviceText.setText(deviceInfo.getEquipmentName());
		} else {
			if(deviceInfo.getImage(ImageKind.EQUIPMENT) != null) {
				deviceIcon.setImageBitmap(deviceInfo.getImage(ImageKind.EQUIPMENT));
				deviceText.setText(deviceInfo.getEquipmentName());
			} else {
				deviceIcon.setImageResource(R.drawable.icon03_undefined_question_circle_normal);
				deviceText.setText(R.string.config_device_choose_device);
			}
		}
		updateAddButton();
	}
	
	private void updateAddButton() {

		// All three names must be non-empty before the device can be added.
		if(deviceInfo.getSpaceName().equals("") || deviceInfo.getLocationName().equals("") || deviceInfo.getEquipmentName().equals("")) {
			addButton.setVisibility(View.INVISIBLE);
		} else {
			addButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Also called from onServiceConnected to draw all three rows once the profile is available.
	 */
	public void refreshViews() {
		
		refreshSpaceView();
		refreshLocationView();
		refreshDeviceView();
		updateAddButton();
	}
	
	private void initLayout() {

		// Locks the screen to portrait and loads the config_device layout that the onCreate
		// lookups use.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels; // screen width
		setContentView(R.layout.config_device);
	}
}
