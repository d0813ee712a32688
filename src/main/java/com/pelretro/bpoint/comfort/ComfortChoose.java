/*
 * Lets the user give a device a space and a location, each made of a name, an icon key and an
 * optional photo, and then hand the device back to the caller. After service binding, loadAll
 * creates a Room from deviceBase if there is none and fills the space, location and device rows.
 * Tapping the space or location icon opens ComfortSpace or ComfortLocation with the current
 * values, using request codes 0 and 1. onActivityResult writes the returned values into the device
 * and refreshes that row. The add button is visible only while the space name, location name and
 * mode are all non-empty. Tapping it returns the device with RESULT_OK.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceScan;
import com.pelretro.bpointservice.model.Room;

import java.io.ByteArrayOutputStream;

/*
 *  This class is to pick up resources for a description of devices.
 * */
public class ComfortChoose extends ComfortBaseActivity {	
	private ImageView backButton;
	private ImageView spaceIcon;
	private ImageView locationIcon;
	private TextView addToListText;
	private TextView spaceText;
	private TextView locationText;
	private TextView deviceText;
	final String className = getClass().getSimpleName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the space picker started by the space icon's listener, and 1 is the
		// location picker.
		if (requestCode == 0) {
			switch (resultCode) {
				case Activity.RESULT_OK: {
					// The chosen name goes into spaceName and the icon key into spaceIndex.
					// refreshSpace reads them back from these same fields.
					device.setSpaceName(data.getStringExtra("space_resource_name"));
					device.setSpaceIndex(data.getStringExtra("space_resource_index"));
					// The image extra is present only when the picker had a photo. If it is
					// absent, the device keeps its previous image.
					byte[] bytes = data.getByteArrayExtra("space_resource_image");
					if (bytes != null) {
						Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						device.setImage(Room.ImageType.SPACE, bm);
					}
					refreshSpace();
					break;
				}
				case Activity.RESULT_CANCELED : {
					// do nothing
					break;
				}
			}
		}
		if (requestCode == 1) {
			switch (resultCode) {
				case Activity.RESULT_OK : {
					device.setLocationName(data.getStringExtra("location_resource_name"));
					device.setLocationIndex(data.getStringExtra("location_resource_index"));
					byte[] bytes = data.getByteArrayExtra("location_resource_image");
					if (bytes != null) {
						Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						device.setImage(Room.ImageType.LOCATION, bm);
					}
					refreshLocation();
					break;
				}
				case Activity.RESULT_CANCELED : {
					// do nothing
					break;
				}
			}
		}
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
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Builds a drawable name from the space index; an index c gives "icon01_c_active". "others"
	 * always gives 0 so that the photo or placeholder branch is used. getIdentifier also gives 0
	 * when no drawable matches.
	 */
	private int spaceIconResId() {
		String resName = "icon01_" + device.getSpaceIndex() + "_active";
		int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
		return device.getSpaceIndex().equals("others") ? 0 : resId;
	}
	
	/**
	 * This works like spaceIconResId with the "icon02_" prefix: an index k gives
	 * "icon02_k_active", and "others" or an unknown drawable gives 0.
	 */
	private int locationIconResId() {
		String resName = "icon02_" + device.getLocationIndex() + "_active";
		int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
		return device.getLocationIndex().equals("others") ? 0 : resId;
	}
	/**
	 * The row falls back in three steps: the built-in icon when one resolves, otherwise the stored
	 * photo with its custom name, otherwise a question-mark placeholder with the prompt text.
	 */
	private void refreshSpace() {
		int resId = spaceIconResId();
		if (resId > 0) {
			spaceIcon.setImageResource(resId);
			spaceText.setText(device.getSpaceName());
		} else {
			if (device.getImage(Room.ImageType.SPACE) != null) {
				spaceIcon.setImageBitmap(device.getImage(Room.ImageType.SPACE));
				spaceText.setText(device.getSpaceName());
			} else {
				spaceIcon.setImageResource(R.drawable.icon01_undefined_question_circle_normal);
				spaceText.setText(R.string.config_device_choose_space);
			}
		}
		
		updateAddButton();
	}
	private void refreshLocation() {
		int resId = locationIconResId();
		if (resId > 0) {
			locationIcon.setImageResource(resId);
			locationText.setText(device.getLocationName());
		} else {
			if (device.getImage(Room.ImageType.LOCATION) != null) {
				locationIcon.setImageBitmap(device.getImage(Room.ImageType.LOCATION));
				locationText.setText(device.getLocationName());
			} else {
				locationIcon.setImageResource(R.drawable.icon02_undefined_question_circle_normal);
				locationText.setText(R.string.config_device_choose_location);
			}
		}
		updateAddButton();
	}
	/**
	 * The mode text is written only when the device has no equipment image.
	 */
	private void refreshDevice() {
		if (device.getImage(Room.ImageType.EQUIPMENT) == null) {
			deviceText.setText(device.getMode());
		}
		updateAddButton();
	}	
	/**
	 * Precondition: all three getters must return non-null, because equals is called on them. An
	 * empty string in any of them hides the button.
	 */
	private void updateAddButton() {
		if (device.getSpaceName().equals("") || device.getLocationName().equals("") || device.getMode().equals("") ) 
			addToListText.setVisibility(View.INVISIBLE);
		else
			addToListText.setVisibility(View.VISIBLE);
	}
	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		spaceIcon = (ImageView) findViewById(R.id.config_space_icon);
		locationIcon = (ImageView) findViewById(R.id.config_location_icon);
		
		addToListText = (TextView) findViewById(R.id.config_addtolist_text);
		spaceText = (TextView) findViewById(R.id.config_space_text);
		locationText = (TextView) findViewById(R.id.config_location_text);
		deviceText = (TextView) findViewById(R.id.config_device_text);
		
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ComfortChoose.this.onBackPressed();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ComfortChoose.this.onBackPressed();
			}
		});		
		spaceIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, ComfortSpace.class);
				intent.putExtra("space_resource_index", device.getSpaceIndex());
				intent.putExtra("space_resource_name", device.getSpaceName());
				// The photo travels to the picker as a PNG so the picker can show it and return it
				// unchanged. PNG is lossless, and the quality argument is ignored for it.
				Bitmap bm = device.getImage(Room.ImageType.SPACE);
				if (bm != null) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, os);
					byte[] bytes = os.toByteArray();
					intent.putExtra("space_resource_image", bytes);
				}
				startActivityForResult(intent, 0);
			}
		});
		locationIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, ComfortLocation.class);
				intent.putExtra("location_resource_index", device.getLocationIndex());
				intent.putExtra("location_resource_name", device.getLocationName());
				Bitmap bm = device.getImage(Room.ImageType.LOCATION);
				if (bm != null) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, os);
					byte[] bytes = os.toByteArray();
					intent.putExtra("location_resource_image", bytes);
				}
				startActivityForResult(intent, 1);
			}
		});		
		addToListText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				// Nothing happens while serviceBinder is null, so the screen stays open.
				if (serviceBinder != null) {
					serviceBinder.setDeviceConnected(device, true);
					device.setDeleted(true);
					// The intent only carries the device back through setResult. Its target class
					// is not started from here.
					Intent intent = new Intent(context, BPointDeviceScan.class);						
					intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", device);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	@Override
	protected void refreshView() {
		
	}
	public void loadAll() {
		// A Room is created only when none exists, and it takes the code and serial from
		// deviceBase. An existing device keeps its space and location.
		if (device == null) {
			device = new Room();
			device.setCode(deviceBase.getCode());
			device.setSerial(deviceBase.getSerial());
		}

		refreshSpace();
		refreshLocation();
		refreshDevice();
		updateAddButton();
	}
	@Override
	protected void onServiceBound() {
		// bindViews must run before loadAll, because the refresh methods write into the bound
		// views.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_choose);
		bindViews();		
		loadAll();
	}
}
