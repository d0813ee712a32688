/*
 * Lets the user pick a space type for an item from three tagged icons, the third of which opens
 * the camera and then a name editor, and hands the choice back to the caller as an activity
 * result. Each icon's view tag is the key for everything: it becomes the returned index and builds
 * the names of its string and drawable resources. The incoming index, name and optional image are
 * read at creation and restored. The done button, or the name editor after a photo, returns index,
 * name and, when a photo exists, the image encoded as PNG. Choosing the camera saves the current
 * choice first, so a cancelled capture can put it back.
 */
package com.pelretro.bpoint.comfort;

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

public class ComfortSpace extends Activity {
    /**
     * Tag of the selected icon, or null when none is chosen; returned as space_resource_index.
     */
    private String resourceIndex;
    private String resourceName;
    /**
     * Choice in force before the camera was opened; put back if the capture is cancelled.
     */
    private String previousIndex;
    private String previousName;
    private ImageView backButton;
    private EditText nameEditText;
    private TextView doneText;
    private TextView nameDoneText;
    private TextView choiceText;
    private ImageView photoIcon;
    private ArrayList<ImageView> spaceIcons = new ArrayList<ImageView>();
    private Context context;
    /**
     * Decoded from the incoming bytes or from the camera result; when non-null it is sent back as
     * PNG.
     */
    private Bitmap photoBitmap = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        context = this;
        // The layout is set first so the findViewById calls below find the icons.
        initLayout();
        Intent i = getIntent();
        resourceIndex = i.getStringExtra("space_resource_index");
        resourceName = i.getStringExtra("space_resource_name");

        // Instantiate a bitmap photo from data.
        Bundle b = getIntent().getExtras();
        // The extras may be absent, in which case no photo is kept.
        byte[] image = b == null ? null : b.getByteArray("space_resource_image");
        if (image != null) {
            photoBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        // List order sets the index used by selectSpace: 0, 1 and 2, with 2 the icon that opens
        // the camera.
        spaceIcons.add((ImageView) findViewById(R.id.config_space_icon_home));
        spaceIcons.add((ImageView) findViewById(R.id.config_space_icon_office));
        spaceIcons.add((ImageView) findViewById(R.id.config_space_icon_others));

        backButton = (ImageView) findViewById(R.id.bpoint_back);
        doneText = (TextView) findViewById(R.id.config_space_done);
        choiceText = (TextView) findViewById(R.id.config_space_choice);

        // Highlights the icon whose tag matches the incoming index; selectSpace also replaces
        // resourceName with that icon's default name, which is why the name is read again below.
        restoreSelection();
        // The name passed in is kept, so a custom name given to a photo survives reopening.
        resourceName = i.getStringExtra("space_resource_name");
        choiceText.setText(resourceName);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set in onResume, so each resume replaces them with identical ones.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this page is done, pass back resource index and display name.
                Intent intent = new Intent();
                intent.putExtra("space_resource_index", resourceIndex);
                intent.putExtra("space_resource_name", resourceName);
                if (photoBitmap != null) {
                    // Convert photo to byte array and pass it back.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect; the bytes go back under
                    // the same key they arrived with.
                    photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    intent.putExtra("space_resource_image", stream.toByteArray());
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        spaceIcons.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSpace(0);
            }
        });

        spaceIcons.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSpace(1);
            }
        });

        spaceIcons.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember previous index and name.
                previousIndex = resourceIndex;
                previousName = resourceName;

                selectSpace(2);
                Intent intent = new Intent(context, BPointCamera.class);
                // Request 0, handled in onActivityResult.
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
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // An OK result without image bytes changes nothing and leaves the third icon
                // selected.
                byte[] image = data.getByteArrayExtra("bpoint_cam_image");
                if (image != null) {
                    // The new photo replaces any earlier one.
                    photoBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    // Enter name for photo.
                    showNameEditor();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Get back to previous index and name, with no icon chosen if there was none.
                resourceIndex = previousIndex;
                // Every icon returns to normal, then restoreSelection highlights the previous one;
                // a null previous index leaves none highlighted.
                setNormalIcons();
                restoreSelection();
                // Set after restoreSelection, because selectSpace inside it would leave the
                // default name instead of the previous, possibly custom, one.
                resourceName = previousName;
                choiceText.setText(resourceName);
            }
        }
    }

    private void showNameEditor() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once; setContentView then replaces the picker layout
        // with the name editor.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        setContentView(R.layout.edit_device_name);

        nameDoneText = (TextView) findViewById(R.id.config_name_done_text);
        nameEditText = (EditText) findViewById(R.id.edittext);
        photoIcon = (ImageView) findViewById(R.id.photo_icon);
        // The photo icon shows only when the chosen tag is "others".
        if (resourceIndex.equals("others")) {
            photoIcon.setVisibility(View.VISIBLE);
        } else {
            photoIcon.setVisibility(View.GONE);
        }
        nameEditText.requestFocus();

        nameDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnResult();
            }
        });

        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }
                // Returning false lets the EditText handle the key too; the listener only hides
                // the keyboard when Enter is pressed.
                return false;
            }
        });
    }

    // Return from name input screen.
    private void returnResult() {
        // The typed text is returned as it is, even when empty.
        resourceName = nameEditText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("space_resource_index", resourceIndex);
        intent.putExtra("space_resource_name", resourceName);
        if(photoBitmap != null) {
            // Convert photo to byte array and pass it back.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            intent.putExtra("space_resource_image", stream.toByteArray());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Depending on user selection, choose icons, update the selected resource
     * name, highlight choice text and color the done button.
     *
     * @param index Which space is selected.
     */
    private void selectSpace(int index) {
        resourceName = getSpaceName(index);
        resourceIndex = spaceIcons.get(index).getTag().toString();
        // Resetting every icon before activating one leaves exactly one highlighted.
        setNormalIcons();
        setActiveIcon(index);
        choiceText.setText(resourceName);
        choiceText.setTextColor(0xff0ec2e0);
        choiceText.setVisibility(View.VISIBLE);
        doneText.setTextColor(Color.BLUE);
    }

    /**
     * Pick resource name based on selected space.
     *
     * @param index Which space is selected.
     */
    private String getSpaceName(int index) {
        // An icon tagged t gives the string resource config_space_name_t.
        String spaceString = "config_space_name_" + spaceIcons.get(index).getTag().toString();
        int resource = getResources().getIdentifier(spaceString, "string", getPackageName());
        return getString(resource);
    }

    // Set icons to normal.
    private void setNormalIcons() {
        int size = spaceIcons.size();
        for (int i = 0; i < size; i++) {
            // Drawable names follow icon01_<tag>_normal; setActiveIcon uses the _active form.
            String normalString = "icon01_" + spaceIcons.get(i).getTag().toString() + "_normal";

            int resource_id = getResources().getIdentifier(normalString, "drawable", getPackageName());
            spaceIcons.get(i).setImageResource(resource_id);
        }
    }

    // Set selected icon to active.
    private void setActiveIcon(int index) {
        String activeString = "icon01_" + spaceIcons.get(index).getTag().toString() + "_active";

        int resource_id = getResources().getIdentifier(activeString, "drawable", getPackageName());
        spaceIcons.get(index).setImageResource(resource_id);
    }

    // Restore previous selection state from the resource index.
    private void restoreSelection() {
        if (resourceIndex == null) {
            return;
        }

        int size = spaceIcons.size();
        for (int i = 0; i < size; i++) {
            ImageView imageView = spaceIcons.get(i);
            String tag = imageView.getTag().toString();
            // An icon whose tag equals the index is selected through selectSpace, which also sets
            // the name, the text colors and the done button color.
            if (resourceIndex.equals(tag)) {
                selectSpace(i);
            }
        }
    }

    // Lock portrait orientation and load the layout.
    private void initLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        setContentView(R.layout.space);
    }
}
