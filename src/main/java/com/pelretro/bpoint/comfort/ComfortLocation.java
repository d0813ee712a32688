/*
 * Lets the user pick a location from twelve built-in icons or a thirteenth photo option. It
 * receives the current key, name and image from ComfortChoose and returns them with RESULT_OK.
 * Each icon's view tag is its location key, and names and drawables are found by building resource
 * names from that tag. Choosing the photo option saves the current choice and starts BPointCamera.
 * A returned image switches the screen to a name editor, whose done button returns the key, the
 * typed name and the photo. A cancelled camera restores the saved choice. The done text on the
 * main screen returns the current choice without editing.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ComfortLocation extends Activity {
	private ImageView backButton;
	private TextView doneText;
	private TextView choiceText;
	/**
	 * Order matters: indices 0 to 11 are built-in locations and index 12 is the photo option whose
	 * listener starts the camera.
	 */
	private ArrayList<ImageView> locationIcons = new ArrayList<ImageView>();
	
	private Context context;
	private String locationIndex;
	private String locationName;
	/**
	 * Holds the key and name chosen before the camera was opened, so a cancel can put them back.
	 */
	private String pendingIndex;
	private String pendingName;
	/**
	 * Comes from the caller or the camera. It is returned whenever it is non-null, even if a
	 * built-in icon is chosen afterwards.
	 */
	private Bitmap photoBitmap = null;
	
	private TextView nameDoneText;
	private EditText nameEditText;
	private ImageView photoIcon;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// setupWindow sets the layout first, because all the findViewById calls below depend on
		// it.
		setupWindow();
		
		/* Get the resources passed by ComfortChoose */
		Intent intent = getIntent();
		locationIndex = intent.getStringExtra("location_resource_index");
		locationName = intent.getStringExtra("location_resource_name");
		Bundle bundle = intent.getExtras();
		byte[] bytes = bundle.getByteArray("location_resource_image");
		if (bytes != null) {
			photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_bedroom));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_bathroom));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_cafeteria));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_dining_room));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_garage));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_guest_room));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_kitchen));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_living_room));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_lobby));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_meeting_room));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_reception));
		locationIcons.add((ImageView) findViewById(R.id.config_location_icon_study_room));
		/* Add photo icon*/
		locationIcons.add((ImageView) findViewById(R.id.config_location_others));
		doneText = (TextView) findViewById(R.id.config_location_done);
		choiceText = (TextView) findViewById(R.id.config_location_choice);
		// restoreSelection goes through selectLocation, which replaces locationName with the
		// built-in name for the matching tag.
		restoreSelection();
		// The name passed in is kept, so a custom name given to a photo survives reopening.
		locationName = intent.getStringExtra("location_resource_name");
		choiceText.setText(locationName);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The listeners are attached in onResume and re-attached on every resume. They reuse the
		// views found in onCreate.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ComfortLocation.this.onBackPressed();
			}
		});
		doneText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("location_resource_index", locationIndex);
				intent.putExtra("location_resource_name", locationName);
				if (photoBitmap != null) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					byte[] bytes = os.toByteArray();
					intent.putExtra("location_resource_image", bytes);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Each built-in icon selects its own list index.
		locationIcons.get(0).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(0);
			}
		});
		locationIcons.get(1).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(1);
			}
		});
		locationIcons.get(2).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(2);
			}
		});
		locationIcons.get(3).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(3);
			}
		});
		locationIcons.get(4).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(4);
			}
		});
		locationIcons.get(5).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(5);
			}
		});
		locationIcons.get(6).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(6);
			}
		});
		locationIcons.get(7).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(7);
			}
		});
		locationIcons.get(8).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(8);
			}
		});
		locationIcons.get(9).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(9);
			}
		});
		locationIcons.get(10).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(10);
			}
		});
		locationIcons.get(11).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectLocation(11);
			}
		});
		locationIcons.get(12).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The current key and name are saved before switching to the photo option, so a
				// cancelled camera can restore the earlier choice.
				pendingIndex = locationIndex;
				pendingName = locationName;
				// selectLocation(12) makes locationIndex the photo option's tag before the camera
				// runs, and showNameEditor relies on that.
				selectLocation(12);
				Intent intent = new Intent(context, BPointCamera.class);
				startActivityForResult(intent, 0);
			}
		});		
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
		
		// Request code 0 is the camera started by the photo option's listener.
		if (requestCode == 0) {
			switch (resultCode) {
				case Activity.RESULT_OK : {
					byte[] bytes = data.getByteArrayExtra("bpoint_cam_image");
					if (bytes != null) {
						photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						// This runs only when image bytes come back. A RESULT_OK without an image
						// leaves the photo option selected on the main screen.
						showNameEditor();
					}
					break;
				}
				case Activity.RESULT_CANCELED : {
					// The key must be restored before restoreSelection so the matching icon is
					// highlighted. restoreSelection then sets the built-in name, which the saved
					// name overwrites. If no key was saved, every icon stays in its normal state.
					locationIndex = pendingIndex;					
					resetIcons();
					restoreSelection();
					locationName = pendingName;
					choiceText.setText(locationName);
					break;
				}
			}
		}
	}

	/**
	 * The name editor replaces the whole content view. From here the main-screen views are no
	 * longer displayed, and saveAndFinish ends the activity.
	 */
	private void showNameEditor() {
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
		
		setContentView(R.layout.edit_device_name);
		nameDoneText = (TextView) findViewById(R.id.config_name_done_text);
		nameEditText = (EditText) findViewById(R.id.edittext);
		photoIcon = (ImageView) findViewById(R.id.photo_icon);
		
		// The photo preview is shown only when the key is "others", the same key for which
		// ComfortChoose looks for no built-in icon.
		if (locationIndex.equals("others"))
			photoIcon.setVisibility(View.VISIBLE);
		else
			photoIcon.setVisibility(View.GONE);
		
		nameEditText.requestFocus();	
		
		nameDoneText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveAndFinish();		
			}
		});
		nameEditText.setOnKeyListener(new View.OnKeyListener() {			
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter on key-down hides the keyboard. Returning false lets the EditText still
				// handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
					return false;
				}
				return false;
			}
		});	
	}
	private void saveAndFinish() {
		// The typed text replaces the name. An empty entry returns an empty name, and
		// ComfortChoose then hides its add button.
		locationName = nameEditText.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("location_resource_index", locationIndex);
		intent.putExtra("location_resource_name", locationName);
		if (photoBitmap != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			byte[] bytes = os.toByteArray();
			intent.putExtra("location_resource_image", bytes);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * The key comes from the icon's tag and the name from the string "config_location_name_" plus
	 * that tag, so a tag k reads config_location_name_k. The colours are opaque ARGB values.
	 */
	private void selectLocation(int index) {
		locationName = getLocationName(index);
		locationIndex = locationIcons.get(index).getTag().toString();
		resetIcons();
		highlightIcon(index);
		choiceText.setText(locationName);
		choiceText.setTextColor(0xFF19B9A6);
		choiceText.setVisibility(TextView.VISIBLE);		
		doneText.setTextColor(0xFF0000FF);
	}
	private String getLocationName(int index) {
		String resName = "config_location_name_" + locationIcons.get(index).getTag().toString();
		// getIdentifier gives 0 for a missing name, and getString(0) throws, so every tag needs a
		// matching string resource.
		return getString(getResources().getIdentifier(resName, "string", getPackageName()));
	}
	private void resetIcons() {
		// i holds the list size and j walks every icon, resetting each to its
		// "icon02_<tag>_normal" drawable.
		for (int i= locationIcons.size(), j=0; j<i; j++) {
			String resName = "icon02_" + locationIcons.get(j).getTag().toString() + "_normal";
			int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
			locationIcons.get(j).setImageResource(resId);
		}
	}
	private void highlightIcon(int index) {
		String resName = "icon02_" + locationIcons.get(index).getTag().toString() + "_active";
		int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
		locationIcons.get(index).setImageResource(resId);
	}
	/**
	 * A null key leaves the icons as they are. Otherwise every icon whose tag equals the key is
	 * selected in turn, so the last match wins.
	 */
	private void restoreSelection() {
		/* Update locationIcons' status */
		if (locationIndex == null)
			return;
		
		for (int i = locationIcons.size(), j = 0; j < i; j++) {
			ImageView icon = locationIcons.get(j);
			if (locationIndex.equals(icon.getTag().toString()) == true) {
				selectLocation(j);
			}
		}
	}
	private void setupWindow() {
		// The screen is locked to portrait before the layout is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int pixels = metrics.widthPixels;	
		setContentView(R.layout.location);
	}
}
