/*
 * Lets the user pick a device icon for a smart plug and returns the choice to the calling
 * activity. onCreate reads an incoming index, name and image bytes from the intent, collects
 * fourteen icon views in a fixed order and highlights the one whose tag equals the index. Every
 * icon click goes through selectIcon, which rewrites the shared selection in resourceIndex,
 * deviceName and photoBitmap and redraws the icons. The last icon opens BPointCamera. A returned
 * image swaps the screen for a name-entry layout. Both Done paths send index, name and optional
 * PNG bytes back with RESULT_OK.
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
 * The current selection lives in resourceIndex, deviceName and photoBitmap. Every path that
 * finishes with a result reads these three fields, so any new way of changing the choice must keep
 * them consistent.
 */
public class PlugConfigDevice extends Activity {
    
    private ImageView backButton;
    
    private TextView doneButton;
    
    private TextView choiceText;
    
    /**
     * A view's position in this list is the argument passed to selectIcon. Each view's tag
     * supplies the index string and the resource names, so every view must carry a tag or
     * getTag().toString() fails.
     */
    private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
    
    /**
     * This holds the chosen icon's tag or the incoming extra. It is null when the caller sent no
     * index and no icon has been clicked.
     */
    private String resourceIndex; // icon index string
    
    /**
     * The photo to return comes from the incoming bytes or from a camera result. selectIcon clears
     * it, so picking any icon afterwards drops the photo.
     */
    private Bitmap photoBitmap = null;
    
    private String deviceName;
    
    private Context context;
    
    /**
     * This is the index in force when the camera icon was clicked. It is put back in resourceIndex
     * if the camera returns RESULT_CANCELED.
     */
    private String indexBeforeCamera;
    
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
                .getStringExtra("equipment_resource_index");
        deviceName = intent
                .getStringExtra("equipment_resource_name");
        
        // The image arrives as raw bytes. When that extra is absent, photoBitmap stays null and no
        // image is sent back unless the camera supplies one.
        Bundle extras = intent.getExtras();
        byte[] photoArray = extras
                .getByteArray("equipment_resource_image");

        if (photoArray != null) {
            photoBitmap = BitmapFactory.decodeByteArray(photoArray, 0,
                    photoArray.length);
        }
        
        backButton = (ImageView) this.findViewById(R.id.bpoint_back);
        // The add order fixes each icon's position: this first icon is 0 and the last one is 13,
        // which onResume ties to the camera.
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_coffee_maker));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_dehumidifier));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_fan));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_floor_lamp));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_heater));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_humidifier));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_modem_router));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_night_light));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_reading_light));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_rice_cooker));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_table_lamp));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_tv));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_water_boiler));
        iconViews.add((ImageView) this
                .findViewById(R.id.config_device_icon_others));
        
        doneButton = (TextView) this.findViewById(R.id.config_device_done);
        
        choiceText = (TextView) this.findViewById(R.id.config_device_choice);
        
        // This must run after all views are looked up, because selectIcon uses choiceText and
        // doneButton. When the incoming index matches a tag, selectIcon also replaces the incoming
        // name with the resource name and clears the incoming photo.
        restoreSelection();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Listeners are set in onResume, so they are attached again on every resume. Setting a
        // click listener replaces the previous one, so they do not pile up.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        
        // Done sends whatever the three selection fields hold right now, even if no icon was
        // clicked.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent result = new Intent();

                result.putExtra("equipment_resource_index", resourceIndex);
                result.putExtra("equipment_resource_name", deviceName);
                if(photoBitmap != null)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG is lossless, so compress ignores the quality value of 100. The bytes go
                    // back under the same key the image was read from.
                    photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);       
                    byte[] bPicture = os.toByteArray();
                    result.putExtra("equipment_resource_image", bPicture);
                }
                
                // Only this handler and finishWithResult set RESULT_OK. The back button finishes
                // through onBackPressed, so the caller then gets the default RESULT_CANCELED.
                setResult(RESULT_OK, result);
                PlugConfigDevice.this.finish();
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
                selectIcon(12);
                
            }
        });
        iconViews.get(13).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current index is saved before selectIcon(13) overwrites it, so a cancelled
                // camera run can restore it. The name and photo are not saved here.
                indexBeforeCamera = resourceIndex;
                selectIcon(13);
                // replaced by the camera return image. 
                Intent intent = new Intent(context, BPointCamera.class);
                // Request code 0 is the only code that onActivityResult acts on.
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
        
        // Only request code 0, the camera launch, is handled. Any other code falls to default and
        // changes nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // The camera returns its image under bpoint_cam_image. An OK result without
                    // those bytes leaves the selection made by the camera click in place.
                    byte[] byteArrayExtra = data.getByteArrayExtra("bpoint_cam_image");
                    if (byteArrayExtra != null) {
                        
                        // This fills photoBitmap after selectIcon(13) cleared it, so the camera
                        // photo is what finishWithResult returns.
                        photoBitmap = BitmapFactory.decodeByteArray(byteArrayExtra, 0, byteArrayExtra.length);
                        
                        showNameInput();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    
                    // The index saved at the camera click is put back and highlighted again
                    // through restoreSelection.
                    resourceIndex = indexBeforeCamera;
                    restoreSelection();
                }
                break;
            
            default:
                break;
        }
    }
    
    private void showNameInput()
    { 
        final InputMethodManager inputManager = 
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the soft keyboard for typing the name.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
        // Setting a new content view replaces the icon screen. Fields such as doneButton and
        // iconViews still point at the old views, which are no longer shown, so leaving with a
        // result goes through nameDoneText.
        setContentView(R.layout.edit_device_name);
        
        nameDoneText = (TextView)this.findViewById(R.id.config_name_done_text);
        
        nameEditText = (EditText)this.findViewById(R.id.edittext);
        
        photoIcon = (ImageView)this.findViewById(R.id.photo_icon);
        
        // The photo icon is shown only when the selected tag is exactly "others". resourceIndex is
        // non-null here because selectIcon(13) set it from a tag.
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
                 // still handle the key as usual.
                 if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                 {
                     inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                 }
                 return false;
             }
        });
        
    }
    
    private void finishWithResult(){
        // The typed text replaces the resource name set by selectIcon, even when it is empty. The
        // index and photo come from the camera flow.
        this.deviceName = nameEditText.getText().toString();
        
        Intent result = new Intent();

        result.putExtra("equipment_resource_index", resourceIndex);
        result.putExtra("equipment_resource_name", deviceName);
        if(photoBitmap != null)
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);       
            byte[] bPicture = os.toByteArray();
            result.putExtra("equipment_resource_image", bPicture);
        }
        
        setResult(RESULT_OK, result);
        PlugConfigDevice.this.finish();
        
    }
    
    /**
     * The photo is cleared and the name and index are taken from the icon's tag. Then every icon
     * is reset before this one is marked active, so only one stays highlighted. For a tag of fan,
     * the name comes from string config_device_name_fan and the images from icon03_fan_normal and
     * icon03_fan_active.
     */
    private void selectIcon(int i) {
        
        photoBitmap = null;

        deviceName = getDeviceName(i);

        resourceIndex = iconViews.get(i).getTag().toString();

        resetIconImages();
        setActiveIconImage(i);

        // The chosen name is shown in rgb(0, 104, 172), and the Done text turns blue once a choice
        // exists.
        choiceText.setText(deviceName);
        choiceText.setTextColor(Color.rgb(0, 104, 172));
        choiceText.setVisibility(View.VISIBLE);
        
        doneButton.setTextColor(Color.BLUE);
    }
    
    private String getDeviceName(int i)
    {
        String strName = "config_device_name_" + iconViews.get(i).getTag().toString();
        // getIdentifier returns 0 when no string has that name, and getString(0) then throws. Each
        // tag therefore needs a matching config_device_name_ string.
        int nameID = getResources().getIdentifier(strName, "string", getPackageName());
        return getString(nameID);
    }
    
    private void resetIconImages(){
        final int iconNum = iconViews.size();
        
        // Every icon gets its normal drawable, so after this loop no icon is marked active.
        for (int i = 0; i < iconNum; i ++){
            String strID = "icon03_" + iconViews.get(i).getTag().toString() + "_normal";
            int imgID = getResources().getIdentifier(strID, "drawable", getPackageName());
            iconViews.get(i).setImageResource(imgID);
        }
    }
    
    private void setActiveIconImage(int i){
            String strID = "icon03_" + iconViews.get(i).getTag().toString() + "_active";
            int imgID = getResources().getIdentifier(strID, "drawable", getPackageName());
            iconViews.get(i).setImageResource(imgID); 
            
    }
    
    private void restoreSelection(){
        // A null index, as when the caller sent no index extra, leaves the screen as the layout
        // set it.
        if (resourceIndex == null){
            return;
        }
        
        final int iconNum = iconViews.size();
        
        // There is no break, so every view whose tag equals the index is selected in turn. With a
        // repeated tag, the last match stays active.
        for (int i = 0; i < iconNum; i ++){
            ImageView iv = iconViews.get(i);
            if (resourceIndex.equals(iv.getTag().toString())){
                selectIcon(i);
            }
        }
    }
    
    /**
     * The screen is locked to portrait and the devices layout is set. onCreate calls this first so
     * that its findViewById lookups find their views.
     */
    private void setupWindow() {
        // Force in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     
        // Get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int width = metrics.widthPixels;
        
        setContentView(R.layout.devices);
        
    }
}
