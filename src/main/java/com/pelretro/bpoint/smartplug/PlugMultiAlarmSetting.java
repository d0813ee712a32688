/*
 * Lets the user view and edit the five schedule slots of a smart plug, then writes the changed
 * slots back to the device. On creation the activity binds to BPointService; once connected it
 * loads the DeviceProfile for the device passed in the intent and copies each slot into a row's
 * view tags. Those tags hold the row state: a Boolean on the switch, a "HH:MM - HH:MM" string on
 * the time text and repeat-day text on the frequency text. refreshAlarmViews turns the tags into
 * what the rows show. Tapping a row opens PlugAlarmTimeSetting, whose result updates only the
 * tags, and Done compares each row with its slot and sends changed slots through saveAlarm before
 * returning the profile to the caller.
 */
package com.pelretro.bpoint.smartplug;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.PlugServiceController;
import com.pelretro.log.Logger;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PlugMultiAlarmSetting extends Activity
{
    private ImageView backButton;
    private TextView pickerDoneButton;
    private TextView alarmDoneButton;
    private TextView cancelButton;

    RelativeLayout mainLayout;
    RelativeLayout timePickerLayout;

    private TextView equipmentNameText;
    private ImageView equipmentIcon;

    private Context context;
    private Resources resources;
    private SoundPool soundPool;

    /**
     * Log tag taken from the runtime class's simple name and passed to Logger when number picker
     * styling fails.
     */
    final String tag = this.getClass().getSimpleName();
    /**
     * Device identity read from the launching intent; the service resolves it to a DeviceProfile,
     * and it is forwarded unchanged to each PlugAlarmTimeSetting launch.
     */
    private Entity deviceBase;
    /**
     * Null until onServiceConnected runs; refreshAlarms, the Done and back handlers and saveAlarm
     * all read it, so they depend on the service having connected first.
     */
    private DeviceProfile deviceStatus;
    private final boolean active = false;

    private BPointService.LocalBinder serviceBinder;
    /**
     * The callbacks arrive on the main thread after onCreate has returned, so every view looked up
     * in onCreate already exists when onServiceConnected uses it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            serviceBinder = (BPointService.LocalBinder)service;
            deviceStatus = (DeviceProfile) serviceBinder.getDevice(deviceBase);
            // A profile without its own equipment image falls back to a bundled drawable chosen by
            // equipment index.
            if (deviceStatus.getImage(DeviceProfile.ImageKind.EQUIPMENT) == null) {
                equipmentIcon.setImageResource(getActiveIconResId());
            } else {
                equipmentIcon.setImageBitmap(deviceStatus.getImage(DeviceProfile.ImageKind.EQUIPMENT));
            }

            // Builds the header as "space > location > equipment" from the profile's three names.
            String equipmentInfoText = String.format("%s > %s > %s",
                deviceStatus.getSpaceName(),
                deviceStatus.getLocationName(),
                deviceStatus.getEquipmentName());
            equipmentNameText.setText(equipmentInfoText);
            // Row tags stay empty until this call, and getTimeRange and the switch listener both
            // cast those tags, so the rows hold no usable state before the service connects.
            refreshAlarms();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Groups the three views of one schedule row. The views' tags, not their visible text, hold
     * the row state that the handlers read.
     */
    class AlarmRow {
        ImageView switchView;
        TextView timeView;
        TextView frequencyView;
        /**
         * Raw repeat value for the row. refreshAlarms and onActivityResult overwrite it, and
         * getFrequency replaces -1 with 0x7F.
         */
        int frequency;

        public AlarmRow(ImageView switchView, TextView timeView, TextView freqView, int frequency) {
            this.switchView = switchView;
            this.timeView = timeView;
            this.frequencyView = freqView;
            this.frequency = frequency;
        }
    }
    /**
     * Keys 0 to 4 are both row numbers and the slot indexes passed to deviceStatus.getSlot and
     * saveAlarm.
     */
    private HashMap<Integer, AlarmRow> alarmRows;

    /**
     * Copied into each row's frequency when the rows are built; refreshAlarms overwrites them with
     * the slot values once the service connects.
     */
    private int defaultFrequency1;
    private int defaultFrequency2;
    private int defaultFrequency3;
    private int defaultFrequency4;
    private int defaultFrequency5;

    /**
     * Start and end pickers; the picker Done handler reads their current hour and minute into the
     * selected row's time tag.
     */
    private TimePicker timePickerFrom;
    private TimePicker timePickerTo;

//// Activity Method /////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before binding because onServiceConnected passes this value to the service.
        deviceBase = getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
        // Bind to service connection
        Intent service = new Intent(this, BPointService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        context = this;

        // Sets the content view, so it must come before any findViewById below, which would
        // otherwise return null.
        configureScreen();

        alarmRows = new HashMap<Integer, AlarmRow>(5);

        // A pool limited to one stream at a time on the music stream; it is released in onDestroy.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        mainLayout = (RelativeLayout)findViewById(R.id.alarm_main);
        timePickerLayout = (RelativeLayout)findViewById(R.id.alarm_timepicker_main);
        backButton = (ImageView)findViewById(R.id.bpoint_back);
        pickerDoneButton = (TextView)findViewById(R.id.bpoint_picker_done);
        alarmDoneButton = (TextView)findViewById(R.id.bpoint_alarm_done);
        cancelButton = (TextView)findViewById(R.id.bpoint_cancel);
        equipmentIcon = (ImageView)findViewById(R.id.alarm_device_icon);


        // Done starts greyed and disabled, and any tap on a row's switch, time or repeat text
        // turns it on.
        alarmDoneButton.setTextColor(Color.GRAY);
        alarmDoneButton.setEnabled(false);

        // Map alarm indexes to their rows
        alarmRows.put(0, new AlarmRow((ImageView)findViewById(R.id.alarm_switch_1), (TextView)findViewById(R.id.alarm_text_1), (TextView)findViewById(R.id.freq_text_1), defaultFrequency1));
        alarmRows.put(1, new AlarmRow((ImageView)findViewById(R.id.alarm_switch_2), (TextView)findViewById(R.id.alarm_text_2), (TextView)findViewById(R.id.freq_text_2), defaultFrequency2));
        alarmRows.put(2, new AlarmRow((ImageView)findViewById(R.id.alarm_switch_3), (TextView)findViewById(R.id.alarm_text_3), (TextView)findViewById(R.id.freq_text_3), defaultFrequency3));
        alarmRows.put(3, new AlarmRow((ImageView)findViewById(R.id.alarm_switch_4), (TextView)findViewById(R.id.alarm_text_4), (TextView)findViewById(R.id.freq_text_4), defaultFrequency4));
        alarmRows.put(4, new AlarmRow((ImageView)findViewById(R.id.alarm_switch_5), (TextView)findViewById(R.id.alarm_text_5), (TextView)findViewById(R.id.freq_text_5), defaultFrequency5));

        timePickerFrom = (TimePicker)findViewById(R.id.alarm_timePickerFrom);
        timePickerTo = (TimePicker)findViewById(R.id.alarm_timePickerTo);

        // Both pickers run in 12-hour mode, but getCurrentHour still returns 0 to 23, which is the
        // form formatTimeRange expects.
        timePickerFrom.setIs24HourView(false);
        styleTimePicker(timePickerFrom);
        
        timePickerTo.setIs24HourView(false);
        styleTimePicker(timePickerTo);

        equipmentNameText = (TextView) findViewById(R.id.equipment_name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult calls made by the time and repeat-day
        // listeners.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Missing extras default to 0, so a result with no times becomes 0,0,0,0,
                    // which formatTimeRange turns into "00:00 - 24:00".
                    int tableIndex = data.getIntExtra("tableidx", 0);
                    int startHH = data.getIntExtra("StartTimeHH", 0);
                    int startMM = data.getIntExtra("StartTimeMM", 0);
                    int endHH = data.getIntExtra("EndTimeHH", 0);
                    int endMM = data.getIntExtra("EndTimeMM", 0);
                    int frequency = data.getIntExtra("Frequency", 0);


                    // Only the row's tags and frequency change here. Nothing reaches the device
                    // until Done compares the rows with the profile.
                    alarmRows.get(tableIndex).timeView.setTag(formatTimeRange(
                            startHH, startMM, endHH, endMM));

                    alarmRows.get(tableIndex).frequency = frequency;
                    // The frequency view's tag stores the formatted repeat text, because
                    // refreshAlarmViews copies tags straight into the visible text.
                    alarmRows.get(tableIndex).frequencyView.setTag(BPoint_utility.formatRepeatDays(context, alarmRows.get(tableIndex).frequency, false));
                    refreshAlarmViews();
                }
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set again on every resume; setOnClickListener replaces the previous
        // listener, so each view keeps exactly one.
        for (Map.Entry<Integer, AlarmRow> entry : alarmRows.entrySet()) {
            final int alarmIndex = entry.getKey();
            AlarmRow alarmRow = entry.getValue();

            // Hook on the switch.  (Toggle the alarm state)
            alarmRow.switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the Boolean state held in the switch tag. refreshAlarmViews then
                    // redraws the icon and turns the row's time and repeat text on or off.
                    view.setTag(!(Boolean)view.getTag());

                    refreshAlarmViews();
                    alarmDoneButton.setTextColor(getResources().getColor(R.color.plugTextColor));
                    alarmDoneButton.setEnabled(true);
                }
            });

            // Hook on the time text.  (Open the alarm time settings)
            alarmRow.timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the row's current start and end as four ints, for example "07:30 -
                    // 24:00" as 7, 30, 24, 0, along with its repeat value.
                    int[] times = getTimeRange(alarmIndex);
                    Intent picker = new Intent();
                    picker.setClass(context, PlugAlarmTimeSetting.class);
                    picker.putExtra("tableidx", alarmIndex);
                    picker.putExtra("StartTimeHH", times[0]);
                    picker.putExtra("StartTimeMM", times[1]);
                    picker.putExtra("EndTimeHH", times[2]);
                    picker.putExtra("EndTimeMM", times[3]);
                    picker.putExtra("Frequency", getFrequency(alarmIndex));

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                    picker.putExtras(bundle);

                    // The picker's answer comes back through onActivityResult, which updates this
                    // same row.
                    startActivityForResult(picker, 1);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    alarmDoneButton.setTextColor(getResources().getColor(R.color.plugTextColor));
                    alarmDoneButton.setEnabled(true);
                }
            });

            // Hook on the repeat-days text.  (Open the alarm time settings)
            alarmRow.frequencyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] times = getTimeRange(alarmIndex);
                    Intent picker = new Intent();
                    picker.setClass(context, PlugAlarmTimeSetting.class);
                    picker.putExtra("tableidx", alarmIndex);
                    picker.putExtra("StartTimeHH", times[0]);
                    picker.putExtra("StartTimeMM", times[1]);
                    picker.putExtra("EndTimeHH", times[2]);
                    picker.putExtra("EndTimeMM", times[3]);
                    picker.putExtra("Frequency", getFrequency(alarmIndex));

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                    picker.putExtras(bundle);

                    startActivityForResult(picker, 1);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    
                    alarmDoneButton.setTextColor(getResources().getColor(R.color.plugTextColor));
                    alarmDoneButton.setEnabled(true);
                }
            });
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // On the main screen, back returns the profile as loaded with RESULT_OK. Only the
                // Done handler changes its slots, so back discards row edits.
                if(mainLayout.getVisibility() == View.VISIBLE) {
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceStatus);
                    returnIntent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else if(mainLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    timePickerLayout.setVisibility(View.GONE);
                }
            }
        });

        pickerDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mainLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    timePickerLayout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    pickerDoneButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);

                    // The row index must already be stored as an Integer in timePickerLayout's tag
                    // while the picker layout is visible.
                    int alarmIdx = (Integer) timePickerLayout.getTag();
                    TextView alarmTimeView = alarmRows.get(alarmIdx).timeView;
                    // A picker end of 0:00 is written as 24:00 by formatTimeRange, so it matches
                    // the text that refreshAlarms produces for the same slot.
                    alarmTimeView.setTag(formatTimeRange(
                            timePickerFrom.getCurrentHour(), timePickerFrom.getCurrentMinute(),
                            timePickerTo.getCurrentHour(), timePickerTo.getCurrentMinute()));
                    refreshAlarmViews();
                }
            }
        });

        alarmDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mainLayout.getVisibility() == View.VISIBLE) {

                    AlarmRow row;
                    // Read once, so every slot written in this pass receives the same
                    // lastTriggered time.
                    Calendar cal = Calendar.getInstance();

                    for (Map.Entry<Integer, AlarmRow> e : alarmRows.entrySet()) {
                        int curAlarmIdx = e.getKey().intValue();
                        row = e.getValue();
                        // Parsed before the comparison because the written fields come from the
                        // row, not the slot.
                        int[] times = getTimeRange(curAlarmIdx);
                        // Only slots whose switch, times or frequency differ from the device
                        // profile, as the rows show it, are written. Unchanged slots cause no call
                        // to the device.
                        DeviceProfile.Slot slot = deviceStatus.getSlot(curAlarmIdx);
                        // A snooze value of -1 is compared as 0x7F because getFrequency makes the
                        // same substitution on the row side, so a slot left at -1 is not counted
                        // as changed.
                        if (slot.enabled != (Boolean) row.switchView.getTag() ||
                                !formatTimeRange(slot.startHour, slot.startMinute, slot.endHour, slot.endMinute).equals(row.timeView.getTag()) ||
                                (slot.snoozeMinutes == -1 ? 0x7F : slot.snoozeMinutes) != getFrequency(curAlarmIdx))
                        {
                            // Updates the local profile first, and that profile is what the
                            // activity returns as its result.
                            deviceStatus.getSlot(curAlarmIdx).enabled = (Boolean) row.switchView.getTag();
                            deviceStatus.getSlot(curAlarmIdx).startHour = times[0];
                            deviceStatus.getSlot(curAlarmIdx).startMinute = times[1];
                            deviceStatus.getSlot(curAlarmIdx).endHour = times[2];
                            deviceStatus.getSlot(curAlarmIdx).endMinute = times[3];
                            deviceStatus.getSlot(curAlarmIdx).snoozeMinutes = getFrequency(curAlarmIdx);
                            deviceStatus.getSlot(curAlarmIdx).lastTriggered = cal.getTimeInMillis();

                            // Times are sent as minutes since midnight: 07:30 gives 450, and the
                            // 24:00 end that formatTimeRange writes gives 1440.
                            int start = times[0] * 60 + times[1];
                            int end = times[2] * 60 + times[3];
                            int schedule = deviceStatus.getSlot(curAlarmIdx).snoozeMinutes;

                            if(deviceStatus.getSlot(curAlarmIdx).enabled == true) {
                                saveAlarm(curAlarmIdx, start, end, schedule);
                            } else {
                                // A disabled slot is sent as 0, 0, 0 instead of its times, while
                                // the local profile keeps the times that were entered.
                                saveAlarm(curAlarmIdx, 0, 0, 0);
                            }
                        }
                    }

                    // The result carries deviceStatus with the slots just written, so the caller
                    // receives the updated profile.
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceStatus);
                    returnIntent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel restores the main screen without writing the picker values into any row.
                if(mainLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    timePickerLayout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    pickerDoneButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Unbinding comes before super.onDestroy and before the rows are cleared.
        unbindService(serviceConnection);
        super.onDestroy();
        soundPool.release();
        alarmRows.clear();
    }

//// private method /////////////////////////////////////////////////////////////////////

    private int getFrequency(int alarmIndex) {
        // A -1 frequency is replaced with 0x7F in the row itself, so later reads and the Done
        // comparison see 0x7F.
        AlarmRow row = alarmRows.get(alarmIndex);
        if (row.frequency == -1) {
            row.frequency = 0x7F;
        }
        return row.frequency;
    }

    /**
     * Precondition: the row's time tag holds a "HH:MM - HH:MM" string, set by refreshAlarms,
     * onActivityResult or the picker Done handler.
     */
    private int[] getTimeRange(int alarmIndex) {
        int id = 0;
        int[] range = {-1, -1, -1, -1};
        TextView timeTextView = alarmRows.get(alarmIndex).timeView;

        String[] sTime = ((String)timeTextView.getTag()).split(" - ");
        
        if (sTime[0] != null)
        {
            String[] times = sTime[0].split(":");
            // The start pair fills range[0] and range[1] and the end pair fills range[2] and
            // range[3]. For example, "08:15 - 24:00" becomes {8, 15, 24, 0}.
            range[id++] = Integer.parseInt(times[0]);
            range[id++] = Integer.parseInt(times[1]);
        }

        if (sTime[1] != null)
        {
            String[] times = sTime[1].split(":");
            range[id++] = Integer.parseInt(times[0]);
            range[id++] = Integer.parseInt(times[1]);
        }

        return range;
    }

    /**
     * Builds the canonical text used both for display and for the change check in the Done
     * handler, so both sides must go through this method.
     */
    private String formatTimeRange(int hrStart, int minStart, int hrEnd, int minEnd) {
        // Start and end hours of -1 mean no time was set, and the range becomes the whole day. For
        // example, (-1, 5, -1, 9) gives "00:00 - 24:00".
        if (hrStart == -1 && hrEnd == -1) {
            hrStart = 0;
            minStart = 0;
            hrEnd = 24;
            minEnd = 0;
        }
        // Times passed in as zero values set the range to 00:00 - 24:00
        if (hrStart == hrEnd && hrEnd == 0 && minStart == minEnd && minEnd == 0) {
            hrEnd = 24;
            minEnd = 0;
            minStart = 0;
        } else if (hrEnd == 0 && minEnd == 0) {
            hrEnd = 24;
            minEnd = 0;
        }

        // Zero-padded to two digits, which is the shape getTimeRange splits on " - " and ":".
        return String.format("%02d:%02d - %02d:%02d", hrStart, minStart, hrEnd, minEnd);
    }

    private void refreshAlarms() {
        // Runs on the UI thread because it sets view tags; when it is called from the main thread
        // the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, AlarmRow> entry : alarmRows.entrySet()) {
                    int alarmIndex = entry.getKey();
                    AlarmRow alarmRow = entry.getValue();

                    // Copies slot state into the row tags. Any earlier unsaved edits in the rows
                    // are replaced by the profile's values.
                    alarmRow.switchView.setTag(deviceStatus.getSlot(alarmIndex).enabled);
                    alarmRow.timeView.setTag(formatTimeRange(deviceStatus.getSlot(alarmIndex).startHour,
                            deviceStatus.getSlot(alarmIndex).startMinute,
                            deviceStatus.getSlot(alarmIndex).endHour,
                            deviceStatus.getSlot(alarmIndex).endMinute));
                    alarmRow.frequencyView.setTag(BPoint_utility.formatRepeatDays(context, deviceStatus.getSlot(alarmIndex).snoozeMinutes, false));
                    // The row keeps the raw slot value, including -1, which getFrequency later
                    // replaces with 0x7F.
                    alarmRow.frequency = deviceStatus.getSlot(alarmIndex).snoozeMinutes;
                }

                refreshAlarmViews();
            }
        });
    }

    private void refreshAlarmViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Renders the tags of all five rows. Every handler that changes a tag calls this
                // afterwards.
                for (Map.Entry<Integer, AlarmRow> entry : alarmRows.entrySet()) {
                    int alarmIndex = entry.getKey().intValue();
                    AlarmRow alarmRow = entry.getValue();

                    // Update switch icon
                    if ((Boolean) alarmRow.switchView.getTag()) {
                        alarmRow.switchView.setImageResource(R.drawable.general_switch_on);
                        // An enabled row shows blue time text, and its time and repeat text stay
                        // clickable.
                        alarmRow.timeView.setTextColor(0xff0068ac);
                        alarmRow.frequencyView.setTextColor(getResources().getColor(R.color.textColor));
                        alarmRow.timeView.setEnabled(true);
                        alarmRow.frequencyView.setEnabled(true);
                    }
                    else {
                        // A disabled row greys its text and disables both text views, so their
                        // listeners cannot open the time screen.
                        alarmRow.switchView.setImageResource(R.drawable.general_switch_off);
                        alarmRow.timeView.setTextColor(Color.GRAY);
                        alarmRow.frequencyView.setTextColor(Color.GRAY);
                        alarmRow.timeView.setEnabled(false);
                        alarmRow.frequencyView.setEnabled(false);
                    }

                    // Update on-screen alarm TEXT
                    alarmRow.timeView.setText((String)alarmRow.timeView.getTag());


                    // Update on-screen REPEAT-DAYS TEXT
                    alarmRow.frequencyView.setText((String)alarmRow.frequencyView.getTag());


                }
            }
        });
    }

    private void saveAlarm(int alarmIndex, int start, int end, int schedule)
    {
        // Fetches the device binder from the bound service and casts it to the plug controller.
        // This needs serviceBinder and deviceStatus, which are both set in onServiceConnected.
        PlugServiceController.DeviceBinder binder = (PlugServiceController.DeviceBinder) serviceBinder.getDeviceData(deviceStatus);
        binder.setScheduleSlotRange(deviceStatus, alarmIndex, start, end, schedule);
    }

    private void styleTimePicker(TimePicker timePicker) {

        // The NumberPicker ids inside TimePicker belong to the platform, so they are looked up by
        // name in the "android" package through system resources.
        resources = Resources.getSystem();
        int hourId = resources.getIdentifier("hour", "id", "android");
        int minuteId = resources.getIdentifier("minute", "id", "android");
        int amPmId = resources.getIdentifier("amPm", "id", "android");



        // Each field of the TimePicker is a NumberPicker, and each one is styled the same way.
        NumberPicker hourPicker = (NumberPicker)timePicker.findViewById(hourId);
        NumberPicker minutePicker = (NumberPicker)timePicker.findViewById(minuteId);
        NumberPicker amPmPicker = (NumberPicker)timePicker.findViewById(amPmId);

        styleNumberPicker(hourPicker);
        styleNumberPicker(minutePicker);
        styleNumberPicker(amPmPicker);
    }

    private void styleNumberPicker(NumberPicker picker) {
        final int count = picker.getChildCount();

        for(int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            try {
                // getDeclaredField looks only at the picker's own runtime class. If that class
                // does not declare "mSelectorWheelPaint", the lookup throws NoSuchFieldException,
                // which is logged.
                Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint)selectorWheelPaintField.get(picker)).setColor(0xff0068ac);
                ((EditText)child).setTextColor(0xff0068ac);
                // Redraws the picker so the wheel paint color set through reflection takes effect.
                picker.invalidate();
            } catch (NoSuchFieldException e) {
                Logger.error(tag, "setNumberPickerText" + e);
            } catch (IllegalAccessException e) {
                Logger.error(tag, "setNumberPickerText" + e);
            } catch (IllegalArgumentException e) {
                Logger.error(tag, "setNumberPickerText" + e);
            }
        }
    }


    private int getActiveIconResId() {

        // Forms the drawable name from the equipment index, for example index 2 gives
        // "icon03_2_active". getIdentifier returns 0 if no such drawable exists.
        String resName = "icon03_" + deviceStatus.getEquipmentIndex() + "_active";
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }


    private void configureScreen() {
        // Locks the screen to portrait before the layout is inflated.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int mWidthPixels = displayMetrics.widthPixels;

        // Must run before any findViewById in onCreate.
        setContentView(R.layout.multi_alarm_setting);
    }

}
