/*
 * Shows and edits the settings of one comfort sensor, a Room taken from the bound BPointService:
 * battery level, temperature unit, the paired air conditioner's brand and location test state, and
 * the air quality alarm. Nothing is laid out at creation. The screen is inflated and filled only
 * once onServiceConnected has the binder and the Room, so every view and click handler depends on
 * that callback having run. Rows open child settings screens with startActivityForResult, each
 * passing the same device key, and onActivityResult applies their outcome and redraws through
 * refreshViews. A broadcast receiver lives between onStart and onStop and can raise a blocking
 * lost-connection dialog that sends the user back to the main screen.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Appliance;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.model.Room.DisplayUnit;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.log.Logger;

public class ComfortSettings extends Activity {
    // Log tag.
    final String logTag = getClass().getSimpleName();
    /**
     * Key of the device as given by the launching screen; it is used to look up the Room in the
     * service and is handed unchanged to every child screen.
     */
    private Entity deviceBase;
    /**
     * Null until onServiceConnected runs; onStop checks it before saving.
     */
    private BPointService.LocalBinder service;
    private Context context;
    // Comfort utility.
    private Room device;
    /**
     * True only between onResume and onPause; the receiver reads it so the dialog appears only
     * while this screen is in front.
     */
    private boolean resumed;
    // General.
    private ImageView backButton;
    private ImageView fahrenheitIcon;
    private ImageView celsiusIcon;
    // Set brand name.
    private TextView brandNameText;
    private RelativeLayout settingLayout;
    /**
     * Created afresh in each onStart and unregistered in onStop, so the two calls must stay
     * paired.
     */
    ActionChangeReceiver receiver;
    // Battery.
    private TextView batteryStatusText;
    // Location test.
    private RelativeLayout locationTestLayout;
    private TextView locationTestText;
    // Sensitivity.
    private RelativeLayout settingArrowLayout;
    private TextView alarmText;
    private ImageView alarmSwitch;
    /**
     * Doubles as a flag: it is non-null while a lost-connection dialog is up, so repeated
     * broadcasts do not stack dialogs, and it is cleared when OK is pressed.
     */
    AlertDialog.Builder lostConnectionDialog = null;

    /**
     * Request codes: 0 is the air conditioner selection screen, 1 is the location test, 2 is
     * the sensitivity screen, 3 and 4 the CO2 and VOC alarm levels and 5 the temperature zones.
     * Codes 2 to 5 and any other result only refresh the views.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looked up before any change is applied, so for request 1 it is the air conditioner the
        // location test ran against.
        Appliance aircon = device.findDevice("AIR_CONDITIONER");
        if ((requestCode == 0) && resultCode == RESULT_OK) {
            // A new air conditioner was chosen: the selection screen's last result becomes the
            // Room's device, and the zones at (0,-1), (1,0), (1,1) and (1,2) go back to their
            // defaults.
            device.setDevice(device.getLastResult());
            device.getZones().getZone(0, -1).resetToDefault();
            device.getZones().getZone(1, 0).resetToDefault();
            device.getZones().getZone(1, 1).resetToDefault();
            device.getZones().getZone(1, 2).resetToDefault();
        } else if (requestCode == 1) {
            // OK marks the test as done (busy true, later shown as tested), cancel clears it, and
            // any other result code leaves the flag as it was.
            if (resultCode == RESULT_OK) {
                aircon.busy = true;
            } else if (resultCode == RESULT_CANCELED) {
                aircon.busy = false;
            }
        }
        // Runs for every request code, which is how screens 2 to 5 show their changes on return.
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "onCreate()");
        // Starts with no dialog built and the screen not yet in front.
        resumed = false;
        lostConnectionDialog = null;
        this.context = this;
        // Only the key is read here; the Room itself comes from the service after binding.
        deviceBase = getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
        // BIND_AUTO_CREATE starts the service if it is not running; layout and data both wait for
        // onServiceConnected.
        bindService(new Intent(this, BPointService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        receiver = new ActionChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bpoint.ACTION_CHANGE");
        intentFilter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
        intentFilter.addAction("com.pelretro.bpoint.ACTION_SERVICE_START");
        intentFilter.addAction("com.bpoint.ACTION_SERVICE_STOP");
        intentFilter.addAction("com.bpoint.DEVICE_ALARM_FINISH");
        intentFilter.addAction("com.bpoint.ACTION_FW_UPDATE");
        // Of these actions only ACTION_CHANGE is acted on by the receiver.
        registerReceiver(receiver, intentFilter);

        Logger.log(logTag, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        // Saves through the service each time the screen leaves view; skipped if the binding has
        // not connected yet.
        if (service != null)
            service.saveDevices();
        Logger.log(logTag, "onStop()");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Logger.log(logTag, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        Logger.log(logTag, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(logTag, "onDestroy()");
        // Matches the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            // The binder is the service's in-process LocalBinder, so it can be cast and called
            // directly.
            service = (BPointService.LocalBinder) binder;
            // Cast to Room, so the key must name a comfort sensor.
            device = (Room) service.getDevice(deviceBase);
            // Layout must come first: refreshViews writes to the views that bindViews looks up.
            initLayout();
            refreshViews();
        }

        public void onServiceDisconnected(ComponentName cName) {
        }
    };

    private class ActionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is suppressed unless the screen is in the foreground, so a connection
            // change seen in the background is dropped. As in ComfortBaseActivity, only this
            // sensor's loss shows it, not another device's change.
            if (intent.getAction().equals("com.bpoint.ACTION_CHANGE")) {
                if (resumed && device != null && device.getPriority() != 3) {
                    showLostConnectionDialog();
                }
            }

        }
    }

    private void showLostConnectionDialog() {
        // The null check runs on the UI thread, so two calls run one after the other and cannot
        // both build a dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                if (lostConnectionDialog == null) {
                    View messageView = getLayoutInflater().inflate(R.layout.bpoint_message_dialog, null);
                    TextView message = (TextView) messageView.findViewById(R.id.message);
                    lostConnectionDialog = new AlertDialog.Builder(context,
                            AlertDialog.THEME_HOLO_LIGHT);

                    message.setText(String.format(getString(R.string.comfort_lost_connection)));
                    lostConnectionDialog.setPositiveButton(getResources().getString(R.string.common_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    lostConnectionDialog = null;
                                    Intent intent = new Intent(context, BPointDeviceMain.class);
                                    // Together these flags clear the back stack and open
                                    // BPointDeviceMain in a new task; finish then closes this
                                    // screen as well.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    lostConnectionDialog.setView(messageView);
                    // Not cancelable, so back and outside taps do nothing; OK is the only way out.
                    lostConnectionDialog.setCancelable(false);
                    // The button exists only after show(), so it is styled on the shown dialog.
                    Button okButton = lostConnectionDialog.show().getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setTextSize(16f);
                    okButton.setTextColor(getResources().getColor(R.color.plugTextColor));
                }
            }
        });
    }

    private void refreshViews() {
        // Called from the service callback and from onActivityResult; it reads the Room, so it
        // needs onServiceConnected to have run first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The battery status is shown as the battery percentage. -1 means not known yet
                // and shows the calculating text.
                int percentage = device.getBatteryStatus();
                SpannableString value;
                String remaining;
                if (percentage == -1) {
                    remaining = getString(R.string.comfort_current_battery_capacity) + getString(R.string.comfort_current_battery_calculating);
                    batteryStatusText.setText(remaining);
                } else {
                    // Example: 7 gives the capacity label plus "7 %", and because 7 is at most 10
                    // the span styles the "7"; 45 is set as plain text.
                    String p = String.format("%s", percentage);
                    remaining = getString(R.string.comfort_current_battery_capacity) + p + " %";
                    value = new SpannableString(remaining);
                    if (percentage <= 10) {
                        // The span covers the first occurrence of the number's digits in the full
                        // string, from index to index plus its length.
                        int index = remaining.indexOf(p);
                        value.setSpan(new TextAppearanceSpan(context, R.style.comfort_battery_capacity_style),
                                index, index + p.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    batteryStatusText.setText(value);
                }

                // A unit other than these two leaves both icons as they were.
                if (device.getUnit() == DisplayUnit.C_DEGREE) {
                    celsiusIcon.setImageResource(R.drawable.temperature_c_active);
                    fahrenheitIcon.setImageResource(R.drawable.temperature_f_inactive);
                } else if (device.getUnit() == DisplayUnit.F_DEGREE) {
                    celsiusIcon.setImageResource(R.drawable.temperature_c_inactive);
                    fahrenheitIcon.setImageResource(R.drawable.temperature_f_active);
                }

                String appliance = "";
                if (device.getDeviceCount() == 0) {
                    appliance = getString(R.string.comfort_settings_undefined);
                    brandNameText.setText(appliance);
                } else {
                    Appliance aircon = device.findDevice("AIR_CONDITIONER");
                    appliance = BPoint_utility.brandKey(aircon.extra);
                    // brandKey turns the appliance's extra into a string resource name; if no such
                    // string exists, getIdentifier returns 0 and the row keeps its old text.
                    int brandId = getResources().getIdentifier(appliance, "string", getPackageName());
                    if (brandId != 0) {
                        // An empty status adds "?" right after the brand name; a status S adds " :
                        // S".
                        String statusSuffix = aircon.status.equals("") ? "?" : String.format(" : %s", aircon.status);
                        brandNameText.setText(getString(brandId) + statusSuffix);
                    }
                }

                Appliance aircon = device.findDevice("AIR_CONDITIONER");
                // Without an air conditioner the test row is dimmed to 30% opacity and stops
                // taking clicks; with one it is fully opaque and clickable again, so the row
                // follows the appliance both ways.
                if (aircon == null) {
                    locationTestText.setText(getString(R.string.comfort_location_test_untest));
                    locationTestText.setAlpha(0.3f);
                    View locationText = findViewById(R.id.air_conditioner_start_location_test);
                    locationText.setAlpha(0.3f);
                    View locationLayout = findViewById(R.id.air_conditioner_start_location_test_layout);
                    locationLayout.setClickable(false);
                } else {
                    // busy is the flag set or cleared by the location test result in
                    // onActivityResult.
                    if (aircon.busy) {
                        locationTestText.setText(getString(R.string.comfort_location_test_tested));
                    } else {
                        locationTestText.setText(getString(R.string.comfort_location_test_untest));
                    }
                    locationTestText.setAlpha(1.0f);

                    View locationText = findViewById(R.id.air_conditioner_start_location_test);
                    locationText.setAlpha(1.0f);
                    View locationLayout = findViewById(R.id.air_conditioner_start_location_test_layout);
                    locationLayout.setClickable(true);
                }

                // The switch image is the reverse of isAqAlarmOff: true shows the off image. The
                // click handler keeps the same mapping.
                if (device.isAqAlarmOff()) {
                    alarmSwitch.setImageResource(R.drawable.general_switch_off);
                } else {
                    alarmSwitch.setImageResource(R.drawable.general_switch_on);
                }

                // Higher limits read as lower sensitivity: 8500 gives low, 6500 medium and 4500
                // high; a limit under 4000 leaves the text unchanged.
                if (device.getCo2Limit() >= 8000) {
                    alarmText.setText(getString(R.string.comfort_sensitivity_value_low));
                } else if (device.getCo2Limit() >= 6000) {
                    alarmText.setText(getString(R.string.comfort_sensitivity_value_medium));
                } else if (device.getCo2Limit() >= 4000) {
                    alarmText.setText(getString(R.string.comfort_sensitivity_value_high));
                }
            }
        });
    }

    private void bindViews(int width, int height) {
        backButton = (ImageView) findViewById(R.id.bpoint_back);
        settingLayout = (RelativeLayout) findViewById(R.id.air_conditioner_setting);
        brandNameText = (TextView) findViewById(R.id.air_conditioner_brand_name);
        fahrenheitIcon = (ImageView) findViewById(R.id.temperature_f);
        celsiusIcon = (ImageView) findViewById(R.id.temperature_c);
        batteryStatusText = (TextView) findViewById(R.id.battery_status);
        alarmSwitch = (ImageView) findViewById(R.id.air_alarm_waring_switch);
        settingArrowLayout = (RelativeLayout) findViewById(R.id.air_conditioner_setting_arrow);
        alarmText = (TextView) findViewById(R.id.air_alaram_textView);
        locationTestLayout = (RelativeLayout) findViewById(R.id.air_conditioner_start_location_test_layout);
        locationTestText = (TextView) findViewById(R.id.air_conditioner_location_test_description);

        // Does nothing when the Room has no appliances; refreshViews also makes the row
        // unclickable when there is no air conditioner.
        locationTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device.getDeviceCount() == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, ComfortAirConditionerLocationTest.class);
                Bundle data = new Bundle();
                data.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(data);
                // Request 1; its result sets or clears the busy flag.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        settingArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.findDeviceObject("AIR_CONDITIONER");
                Intent intent = new Intent();
                intent.setClass(context, Comfort_settings_sensivity.class);
                Bundle data = new Bundle();
                data.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(data);
                // Request 2; its result only refreshes the views.
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.findDeviceObject("AIR_CONDITIONER");
                Intent intent = new Intent();
                intent.setClass(context, ComfortAirConditionerSelect.class);
	            Bundle data = new Bundle();
	            data.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
	            intent.putExtras(data);
                // Request 0; an OK result installs the chosen appliance and resets the zones.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        fahrenheitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Acts only when switching away from Celsius, so tapping the active unit
                        // does nothing; the icons and the Room change here directly, without
                        // refreshViews.
                        if (device.getUnit() == DisplayUnit.C_DEGREE) {
                            celsiusIcon.setImageResource(R.drawable.temperature_c_inactive);
                            device.setUnit(DisplayUnit.F_DEGREE);
                            fahrenheitIcon.setImageResource(R.drawable.temperature_f_active);
                        }
                    }
                });
            }
        });

        celsiusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Mirror of the Fahrenheit handler: acts only when the current unit is
                        // Fahrenheit.
                        if (device.getUnit() == DisplayUnit.F_DEGREE) {
                            fahrenheitIcon.setImageResource(R.drawable.temperature_f_inactive);
                            device.setUnit(DisplayUnit.C_DEGREE);
                            celsiusIcon.setImageResource(R.drawable.temperature_c_active);
                        }
                    }
                });
            }
        });

        alarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ComfortService.DeviceBinder aService = (ComfortService.DeviceBinder) service.getDeviceData(deviceBase);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Flips isAqAlarmOff, updates the image and sends the new value to the
                        // service with setAqAlarm.
                        if (device.isAqAlarmOff()) {
                            device.setAqAlarmOff(false);
                            alarmSwitch.setImageResource(R.drawable.general_switch_on);
                            ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) service.getDeviceData(deviceBase);
                            // The flag sent to the service equals the new isAqAlarmOff value.
                            binder.setAqAlarm(device, false);
                        } else {
                            device.setAqAlarmOff(true);
                            alarmSwitch.setImageResource(R.drawable.general_switch_off);
                            ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder) service.getDeviceData(deviceBase);
                            binder.setAqAlarm(device, true);
                        }
                    }
                });
            }
        });

        // The CO2 and VOC screens open even when the Room has no appliances.
        openOnClick(R.id.air_alarm_co2, ComfortCO2Settings.class, 3, false);
        openOnClick(R.id.air_alarm_voc, ComfortVOCSettings.class, 4, false);
        // The zones carry the air conditioner's settings, so like the location test they need one.
        openOnClick(R.id.air_conditioner_temperature_settings, ComfortTemperatureSettings.class, 5, true);
    }

    // A row that opens another settings screen for this device; its result only refreshes the views.
    private void openOnClick(int rowId, final Class<?> screen, final int requestCode, final boolean needsAircon) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // needsAircon blocks the screen only when the Room's device count is zero.
                if (needsAircon && device.getDeviceCount() == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, screen);
                Bundle data = new Bundle();
                data.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(data);
                // Each row uses its own request code; onActivityResult treats all of these as
                // refresh-only.
                startActivityForResult(intent, requestCode);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });
    }

    // Lock portrait orientation and load the layout.
    private void initLayout() {
        // Runs from onServiceConnected, so the content view is set only after binding.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen size in pixels is read here and passed on to bindViews.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        setContentView(R.layout.comfort_settings);
        bindViews(width, height);
    }
}
