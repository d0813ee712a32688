/*
 * Lets the user pick one of three space icons and returns the choice to the caller as a space
 * index, display name and optional PNG image. The starting index, name and image arrive as intent
 * extras under the same keys used for the result, and restoreSelection highlights the matching
 * icon. The drawable and display name for each icon are resolved at runtime from the icon view's
 * tag string. The third icon saves the current choice and opens BPointCamera. A captured photo
 * switches the screen to a name editor whose done action returns the result, while a cancelled
 * capture puts the saved choice back.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PlugConfigSpace extends Activity {
	
	/**
	 * Tag string of the selected icon. It stays null until something is selected or passed in, and
	 * restoreSelection matches it against the icon tags.
	 */
	private String resourceIndex;
	private String resourceName;
	private String previousIndex;
	private String previousName;
	private Bitmap previousImage;
	
	private TextView doneButton;
	private TextView choiceText;
	
	/**
	 * The list order fixes the indexes that the click handlers pass to selectSpace: 0 and 1 select
	 * directly, and 2 also opens the camera.
	 */
	private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
	private ImageView backButton;
	
	/**
	 * Holds either the image passed in or a captured photo; selectSpace clears it.
	 */
	private Bitmap image = null;
	
	private Context context;
	private TextView nameDoneText;
	private EditText nameEdit;
	private ImageView photoIcon;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        context = this;
        // initLayout sets the content view, so it must run before any findViewById call below;
        // otherwise those lookups find nothing.
        initLayout();
		
        Intent intent = getIntent();
		resourceIndex = intent.getStringExtra("space_resource_index");
		resourceName = intent.getStringExtra("space_resource_name");
		byte[] imageByte = intent.getExtras().getByteArray("space_resource_image");
		if(imageByte != null) {
			image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
		}
		
		iconViews.add((ImageView) findViewById(R.id.config_space_icon_home));
		iconViews.add((ImageView) findViewById(R.id.config_space_icon_office));
		iconViews.add((ImageView) findViewById(R.id.config_space_icon_others));
		
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		doneButton = (TextView) findViewById(R.id.config_space_done);
		choiceText = (TextView) findViewById(R.id.config_space_choice);
		
		// Must run after iconViews and choiceText are filled, because it reads both.
		restoreSelection();
	}
	
	/**
	 * Listeners are set again on every resume, and each call replaces the listener set before it.
	 */
	protected void onResume() {
		super.onResume();
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Returns whatever index and name are currently held, so pressing done with no new pick
		// hands back the values that came in.
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentResult = new Intent();
				intentResult.putExtra("space_resource_index", resourceIndex);
				intentResult.putExtra("space_resource_name", resourceName);
				if(image != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.PNG, 100, stream);
					intentResult.putExtra("space_resource_image", stream.toByteArray());
				}
				setResult(RESULT_OK, intentResult);
				finish();
			}
		});
		
		iconViews.get(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSpace(0);
			}
		});
		
		iconViews.get(1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSpace(1);
			}
		});
		
		iconViews.get(2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saved before selectSpace(2) overwrites resourceIndex and drops the name and image,
				// so a cancelled camera run can put the earlier choice back in onActivityResult.
				previousIndex = resourceIndex;
				previousName = resourceName;
				previousImage = image;
				selectSpace(2);
			
				Intent intent = new Intent(context, BPointCamera.class);
				// Request code 0 is the only code that onActivityResult handles.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 0) { // Camera
			// If RESULT_OK arrives with no image bytes, the state left by selectSpace(2) stays:
			// the resource name, no image, and the icon screen still shown.
			if (resultCode == RESULT_OK) {
				byte[] byteArray = intent.getByteArrayExtra("bpoint_cam_image");
				if(byteArray != null) {
					image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					showNameEditor();
				}
			} else if(resultCode == RESULT_CANCELED) {
				// If previousIndex matches no icon, restoreSelection only resets the icons and the
				// caption and nothing stays selected.
				resourceIndex = previousIndex;
				resourceName = previousName;
				image = previousImage;
				restoreSelection();
			}
		}
	}
	
	/**
	 * Replaces the whole content view. The icon screen's done button is then no longer shown, and
	 * only the editor's done text can finish with a result.
	 */
	private void showNameEditor() {

		final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        	
		setContentView(R.layout.edit_device_name);

		nameDoneText = (TextView) findViewById(R.id.config_name_done_text);
		nameEdit = (EditText) findViewById(R.id.edittext);
		photoIcon = (ImageView) findViewById(R.id.photo_icon);
		// The photo icon is shown only when the index is exactly "others".
		if(resourceIndex.equals("others")) {
			photoIcon.setVisibility(View.VISIBLE);
		} else {
			photoIcon.setVisibility(View.GONE);
		}
		
		nameEdit.requestFocus();
		
		nameDoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		nameEdit.setOnKeyListener(
				new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Hides the keyboard on Enter key-down but returns false, so the EditText
						// still gets the key for its default handling.
						if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
							inputManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
							return false;
						}
						return false;
					}
				}
			);
	}
	
	private void finishWithResult() {
		// The typed text replaces the resource name as it stands, and an empty field gives an
		// empty name.
		resourceName = nameEdit.getText().toString();
		
		Intent intentResult = new Intent();
		intentResult.putExtra("space_resource_index", resourceIndex);
		intentResult.putExtra("space_resource_name", resourceName);
		if(image != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			intentResult.putExtra("space_resource_image", stream.toByteArray());
		}
		setResult(RESULT_OK, intentResult);
		finish();
	}
	
	/**
	 * Example: for index 1 with tag T, the name comes from string resource config_space_name_T,
	 * the index becomes T, and icon 1 shows drawable icon01_T_active while the others show
	 * icon01_<tag>_normal.
	 */
	private void selectSpace(int index) {
		
		image = null;
		resourceName = getSpaceName(index);
		resourceIndex = iconViews.get(index).getTag().toString();
		resetIcons();
		setActiveIcon(index);
		
		choiceText.setText(resourceName);
		choiceText.setTextColor(0xFF0EC2E0);
		choiceText.setVisibility(View.VISIBLE);
		doneButton.setTextColor(Color.BLUE);
	}
	
	private String getSpaceName(int index) {
		
		int id;
		String idName = "config_space_name_" + iconViews.get(index).getTag().toString();
		// getIdentifier returns 0 when no such resource exists, and getString(0) then throws, so
		// every icon tag needs a matching config_space_name_ string.
		id = getResources().getIdentifier(idName, "string", getPackageName());
		
		return getString(id);
	}
	
	private void resetIcons() {
		
		int id;
		int size = iconViews.size();
		for(int i=0; i<size; i++) {
			// A tag with no icon01_<tag>_normal drawable yields id 0 here.
			String idName = "icon01_" + iconViews.get(i).getTag().toString() + "_normal";
			id = getResources().getIdentifier(idName, "drawable", getPackageName());
			iconViews.get(i).setImageResource(id);
		}
	}
	
	private void setActiveIcon(int index) {
		int id;
		String idName = "icon01_" + iconViews.get(index).getTag().toString() + "_active";
		id = getResources().getIdentifier(idName, "drawable", getPackageName());
		iconViews.get(index).setImageResource(id);
	}
	
	private void restoreSelection() {
		
		// Resetting first clears any icon left active by an earlier selection.
		resetIcons();
		choiceText.setVisibility(View.INVISIBLE);
		
		if(resourceIndex == null) {
			return;
		} else {
			int size = iconViews.size();
			// selectSpace clears the image and replaces the name with the resource default. These
			// copies are restored afterwards, so a custom name or photo passed in survives.
			Bitmap keptImage = image;
			String keptName = resourceName;
			for(int i=0; i<size; i++) {
				ImageView imageView = iconViews.get(i); 
				// With unique tags at most one icon matches; if none match, all icons stay in the
				// normal state. The name and image that came with the index are kept.
				if(resourceIndex.equals(imageView.getTag().toString())) {
					selectSpace(i);
					image = keptImage;
					resourceName = keptName;
					choiceText.setText(resourceName);
				}
			}
		}
	}
	
	private void initLayout() {

		// Locks the screen to portrait and loads the space layout that all the view lookups in
		// onCreate depend on.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels; // screen width
		setContentView(R.layout.space);
	}
}
