/*
 * Lets the user pick a location icon for a smart plug and returns the choice, with an optional
 * photo, to the calling activity. Incoming index, name and image extras set the first selection.
 * restoreSelection highlights the matching icon while keeping the incoming name and photo.
 * resourceIndex, locationName and photoBitmap form the shared selection that icon clicks rewrite
 * through selectIcon and that both Done paths send back. The last of the thirteen icons saves that
 * selection, opens BPointCamera and, on a returned image, switches to a name-entry layout whose
 * typed text becomes the name.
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

/**
 * Icon positions run from 0 to 12 in add order, and position 12 is the camera entry. Icon tags
 * drive the names, the drawables and the index that is returned.
 */
public class PlugConfigLocation extends Activity {
    
    private ImageView backButton;
    
    private TextView doneButton;
    
    private TextView choiceText;
    
    /**
     * Every view needs a tag, because getTag().toString() feeds each name and drawable lookup and
     * the returned index.
     */
    private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
    
    private String resourceIndex; // icon index string
    
    /**
     * The photo is set from the incoming bytes or a camera result and cleared by selectIcon.
     * restoreSelection and the camera cancel path put it back.
     */
    private Bitmap photoBitmap = null;
    
    private String locationName;
    
    private Context context;
    
    /**
     * indexBeforeCamera, nameBeforeCamera and photoBeforeCamera are filled together at the camera
     * click and copied back together on RESULT_CANCELED.
     */
    private String indexBeforeCamera;
    
    private String nameBeforeCamera;
    
    private Bitmap photoBeforeCamera;
    
    private TextView nameDoneText;
    
    private EditText nameEditText;
    
    private ImageView photoIcon;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this;
        
        setupWindow();
        
        Intent intent = getIntent();
        
        resourceIndex = intent
                .getStringExtra("location_resource_index");
        locationName = intent
                .getStringExtra("location_resource_name");
        
        Bundle extras = intent.getExtras();
        // The image extra is raw bytes. When it is absent, photoBitmap stays null and no image
        // goes back unless the camera adds one.
        byte[] photoArray = extras
                .getByteArray("location_resource_image");

        if (photoArray != null) {
            photoBitmap = BitmapFactory.decodeByteArray(photoArray, 0,
                    photoArray.length);
        }
        
        backButton = (ImageView) this.findViewById(R.id.bpoint_back);
        // The add order fixes positions: this first icon is 0 and the last one is 12, which
        // onResume ties to the camera.
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_bedroom));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_bathroom));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_cafeteria));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_dining_room));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_garage));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_guest_room));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_kitchen));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_living_room));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_lobby));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_meeting_room));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_reception));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_icon_study_room));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_location_others));
        
        doneButton = (TextView) this.findViewById(R.id.config_location_done);
        
        choiceText = (TextView) this.findViewById(R.id.config_location_choice);
        
        // This must run after all views are looked up, since selectIcon uses them. If the incoming
        // index matches a tag, that icon is highlighted and the incoming name and photo are kept.
        restoreSelection();

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Listeners are set on every resume. Setting a click listener again replaces the old one.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        
        // Done sends the three selection fields as they stand, even when no icon was clicked, so
        // incoming values can go back unchanged.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent result = new Intent();

                result.putExtra("location_resource_index", resourceIndex);
                result.putExtra("location_resource_name", locationName);
                if(photoBitmap != null)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG is lossless, so compress ignores the quality value of 100.
                    photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);       
                    byte[] bPicture = os.toByteArray();
                    result.putExtra("location_resource_image", bPicture);
                }
                
                // Only this handler and finishWithResult set RESULT_OK. The back button finishes
                // through onBackPressed with the default cancelled result.
                setResult(RESULT_OK, result);
                PlugConfigLocation.this.finish();
            }
        });
        
        // indices follow the order in which the icons were added in onCreate
        iconViews.get(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(0);
                
            }
        });
        
        iconViews.get(1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(1);
                
            }
        });
        
        iconViews.get(2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(2);
                
            }
        });
        
        iconViews.get(3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(3);
                
            }
        });
        
        iconViews.get(4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(4);
                
            }
        });
        iconViews.get(5).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(5);
                
            }
        });
        
        iconViews.get(6).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(6);
                
            }
        });
        iconViews.get(7).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(7);
                
            }
        });
        iconViews.get(8).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(8);
                
            }
        });
        iconViews.get(9).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(9);
                
            }
        });
        iconViews.get(10).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(10);
                
            }
        });
        iconViews.get(11).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectIcon(11);
                
            }
        });
        iconViews.get(12).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved so a cancelled camera run can restore the earlier choice. selectIcon(12)
                // overwrites resourceIndex with the last icon's tag, and drops the name and photo.
                indexBeforeCamera = resourceIndex;
                nameBeforeCamera = locationName;
                photoBeforeCamera = photoBitmap;
                selectIcon(12);
                // replaced by the camera return image. 
                Intent intent = new Intent(context, BPointCamera.class);
                // Request code 0 matches the only case that onActivityResult handles.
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
        
        // Only code 0 is acted on. Any other request code changes nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // The camera returns its image under bpoint_cam_image.
                    byte[] byteArrayExtra = data.getByteArrayExtra("bpoint_cam_image");
                    if (byteArrayExtra != null) {
                        
                        // The camera photo replaces the one that selectIcon(12) cleared. The name
                        // screen follows, and the location name then comes from the typed text.
                        photoBitmap = BitmapFactory.decodeByteArray(byteArrayExtra, 0, byteArrayExtra.length);
                        
                        showNameInput();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    
                    // Restores the earlier selection with its name and photo. If no icon was
                    // selected before, restoreSelection clears the highlight and the caption. An OK
                    // result without image bytes changes nothing.
                    resourceIndex = indexBeforeCamera;
                    locationName = nameBeforeCamera;
                    photoBitmap = photoBeforeCamera;
                    restoreSelection();
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * The view switches to the name-entry layout with the keyboard forced up. After
     * setContentView, the icon views and doneButton held in fields are no longer on screen, so
     * leaving with a result goes through nameDoneText.
     */
    private void showNameInput()
    { 
        final InputMethodManager inputManager = 
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
        setContentView(R.layout.edit_device_name);
        
        nameDoneText = (TextView)this.findViewById(R.id.config_name_done_text);
        
        nameEditText = (EditText)this.findViewById(R.id.edittext);
        
        photoIcon = (ImageView)this.findViewById(R.id.photo_icon);
        
        // The photo icon is shown only when the selected tag is exactly "others". resourceIndex is
        // non-null here because selectIcon(12) set it from a tag.
        if(resourceIndex.equals("others")){
            photoIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            photoIcon.setVisibility(View.GONE);
        }
        
        nameEditText.requestFocus();
        
        nameDoneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
                
            }
        });
        
        nameEditText.setOnKeyListener(new View.OnKeyListener(){
             public boolean onKey(View v, int keyCode, KeyEvent event){
                 // Enter on key down only hides the keyboard. Returning false lets the EditText
                 // still handle the key.
                 if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                 {
                     inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                 }
                 return false;
             }
        });
        
    }
    
    private void finishWithResult(){
        // The typed text becomes the name, even if empty, and replaces the resource name set by
        // selectIcon.
        this.locationName = nameEditText.getText().toString();
        
        Intent result = new Intent();

        result.putExtra("location_resource_index", resourceIndex);
        result.putExtra("location_resource_name", locationName);
        if(photoBitmap != null)
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);       
            byte[] bPicture = os.toByteArray();
            result.putExtra("location_resource_image", bPicture);
        }
        
        setResult(RESULT_OK, result);
        PlugConfigLocation.this.finish();
        
    }

    /**
     * The photo is cleared and the name and index are taken from the icon's tag. Every icon is
     * reset before this one is marked active, so only one stays highlighted. For a tag of kitchen,
     * the name is string config_location_name_kitchen and the drawables are icon02_kitchen_normal
     * and icon02_kitchen_active.
     */
    private void selectIcon(int i) {
        
        photoBitmap = null;

        locationName = getLocationName(i);
        
        resourceIndex = iconViews.get(i).getTag().toString();
        
        resetIconImages();
        setActiveIconImage(i);
        
        choiceText.setText(locationName);
        // The caption uses rgb(25, 185, 166), and the Done text turns blue once a choice exists.
        choiceText.setTextColor(Color.rgb(25, 185, 166));
        choiceText.setVisibility(View.VISIBLE);
        
        doneButton.setTextColor(Color.BLUE);
    }
    
    private String getLocationName(int i)
    {
        String strName = "config_location_name_" + iconViews.get(i).getTag().toString();
        // getIdentifier gives 0 when no such string exists, and getString(0) then throws. Every
        // tag therefore needs a matching config_location_name_ string.
        int nameID = getResources().getIdentifier(strName, "string", getPackageName());
        return getString(nameID);
    }
    
    private void resetIconImages(){
        final int iconNum = iconViews.size();
        
        // Each icon is put back to its normal drawable, which clears any highlight.
        for (int i = 0; i < iconNum; i ++){
            String strID = "icon02_" + iconViews.get(i).getTag().toString() + "_normal";
            int imgID = getResources().getIdentifier(strID, "drawable", getPackageName());
            iconViews.get(i).setImageResource(imgID);
        }
    }
    
    private void setActiveIconImage(int i){
            String strID = "icon02_" + iconViews.get(i).getTag().toString() + "_active";
            int imgID = getResources().getIdentifier(strID, "drawable", getPackageName());
            iconViews.get(i).setImageResource(imgID); 
            
    }
    
    private void restoreSelection(){
        // This runs before the null check, so the icons and caption always start cleared whatever
        // is selected afterwards.
        resetIconImages();
        choiceText.setVisibility(View.INVISIBLE);
        if (resourceIndex == null){
            return;
        }
        
        final int iconNum = iconViews.size();
        // The name and photo are copied first, because selectIcon below clears the photo and
        // replaces the name from resources.
        Bitmap photo = photoBitmap;
        String name = locationName;
        
        // There is no break, so a repeated tag makes the last match win. The name and photo
        // that came with the index stay, also with no match.
        for (int i = 0; i < iconNum; i ++){
            ImageView iv = iconViews.get(i);
            if (resourceIndex.equals(iv.getTag().toString())){
                selectIcon(i);
                // Restoring them after selectIcon keeps the incoming or saved name and photo
                // instead of the resource name. The caption is set to that name, and a null name
                // shows as empty text.
                photoBitmap = photo;
                locationName = name;
                choiceText.setText(name);
            }
        }
    }
    
    /**
     * The screen is locked to portrait and the location layout is set. onCreate calls this first
     * so that its view lookups find their views.
     */
    private void setupWindow() {
        // Force in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     
        // Get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int width = metrics.widthPixels;
        
        setContentView(R.layout.location);
        
    }
}
