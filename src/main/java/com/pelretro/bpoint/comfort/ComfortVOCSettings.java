/*
 * Shows the current VOC reading and lets the user pick one of four VOC alarm limits. The layout,
 * views and AlarmSelector are built only in onServiceBound, and refreshView writes device.getVoc()
 * on the UI thread. AlarmSelector marks the device's stored limit by making that marker opaque. A
 * click on a marker stores its limit with setVocLimit and sends the device through the service's
 * DeviceBinder.
 */
package com.pelretro.bpoint.comfort;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.service.ComfortService;

import java.util.ArrayList;

public class ComfortVOCSettings extends ComfortBaseActivity {
    private ImageView backButton;
    private TextView  vocText;
    private AlarmSelector alarmSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        backButton = (ImageView)findViewById(R.id.bpoint_back);
        vocText = (TextView)findViewById(R.id.current_environment_voc);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onServiceBound() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // AlarmSelector is built after setContentView and initViews, because its constructor looks
        // up the alarm views and reads device.getVocLimit().
        setContentView(R.layout.comfort_settings_tvoc);
        initViews();

        alarmSelector = new AlarmSelector();
    }

    @Override
    protected void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pads the reading to at least four characters, right-aligned: 35 becomes "  35".
                // Longer values such as 12345 are shown in full.
                String str = String.format("%4d", device.getVoc());
                vocText.setText(str);
            }
        });
    }

    // Shows the selectable VOC alarm levels and sends the chosen one to the device
    private class AlarmSelector {
        /**
         * The order 500, 250, 100, 50 must stay in step with the indexes used in
         * highlightSelected.
         */
        private ArrayList<ImageView> alarmViews = new ArrayList<>();


        public AlarmSelector() {
            alarmViews.add((ImageView)findViewById(R.id.alarm_500));
            alarmViews.add((ImageView)findViewById(R.id.alarm_250));
            alarmViews.add((ImageView)findViewById(R.id.alarm_100));
            alarmViews.add((ImageView)findViewById(R.id.alarm_50));

            // Every marker is hidden first. A stored limit that is not one of the four values
            // therefore leaves all of them hidden.
            resetAlphas();
            highlightSelected();

            // Each listener keeps its own marker, so alarm is the clicked view and view.getId()
            // picks the limit that goes with it.
            for (final ImageView alarm : alarmViews) {
                alarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the clicked marker becomes visible. The level is stored
                                // with setVocLimit and the device is sent with setProximity.
                                resetAlphas();
                                // The binder is fetched again on every click, using the inherited
                                // serviceBinder and deviceBase.
                                ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) serviceBinder.getDeviceData(deviceBase);
                                switch (view.getId()) {
                                case R.id.alarm_500:
                                    alarm.setAlpha(1.0f);
                                    device.setVocLimit(500);
                                    binder.setProximity(device);
                                    break;
                                case R.id.alarm_250:
                                    alarm.setAlpha(1.0f);
                                    device.setVocLimit(250);
                                    binder.setProximity(device);
                                    break;
                                case R.id.alarm_100:
                                    alarm.setAlpha(1.0f);
                                    device.setVocLimit(100);
                                    binder.setProximity(device);
                                    break;
                                case R.id.alarm_50:
                                    alarm.setAlpha(1.0f);
                                    device.setVocLimit(50);
                                    binder.setProximity(device);
                                    break;
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * An alpha of 0 hides a marker while it stays clickable.
         */
        private void resetAlphas() {
            for (ImageView view : alarmViews) {
                view.setAlpha(0f);
            }
        }

        /**
         * Shows the marker whose limit matches device.getVocLimit(). It reads the device's current
         * value, so it reflects whatever limit was stored last.
         */
        private void highlightSelected() {
            int alarm = device.getVocLimit();

            switch (alarm) {
            case 500:
                alarmViews.get(0).setAlpha(1.0f);
                break;
            case 250:
                alarmViews.get(1).setAlpha(1.0f);
                break;
            case 100:
                alarmViews.get(2).setAlpha(1.0f);
                break;
            case 50:
                alarmViews.get(3).setAlpha(1.0f);
                break;
            }
        }
    }
}
