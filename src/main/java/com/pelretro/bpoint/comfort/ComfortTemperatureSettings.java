/*
 * Shows and edits an air conditioner's comfort temperature schedule. The schedule has one main
 * setting and group timer settings, each with an on/off flag, HHMM start and end times, a color
 * and a desired temperature. Views exist only after the base activity calls onServiceBound, where
 * initViews sends row clicks to the ComfortAdjustTemperature editor and turns switch clicks into
 * flag toggles. refreshView redraws the whole screen from device.getZones(): switch images and
 * time labels through updateSwitch, donut arcs through computeArc, and the current and desired
 * readings as two-size styled text. After a toggle, or after a successful return from the editor,
 * controller.setAirConditioner is called with the device.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpoint.utility.DonutChart;
import com.pelretro.bpointservice.model.Room;

import java.util.ArrayList;

/**
 * Uses device, deviceBase, controller and context, which are not declared here and so come from
 * ComfortBaseActivity.
 */
public class ComfortTemperatureSettings extends ComfortBaseActivity {
    private DonutChart      donutChart;
    private ImageView       backButton;
    private TextView        currentTemperatureText;
    private TextView        currentHumidityText;
    private RelativeLayout  timer0Layout;
    private RelativeLayout  timer1Layout, timer2Layout, timer3Layout;
    /**
     * Index 0 is the main setting's switch and indexes 1 to 3 are the group switches.
     */
    private ArrayList<ImageView> switchViews;
    /**
     * Holds only the three group rows, so updateSwitch reads them at index - 1.
     */
    private ArrayList<TextView>  startTimeViews;
    private ArrayList<TextView>  periodViews;
    /**
     * desired0Text shows the main setting, and desired1Text to desired3Text show group settings 0
     * to 2.
     */
    private TextView        desired0Text;
    private TextView        desired1Text;
    private TextView        desired2Text;
    private TextView        desired3Text;

    final String tag = getClass().getSimpleName();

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int group = data.getIntExtra("group", -1);
        // Request code 0 is the one used by all four row clicks. The device is sent only on
        // RESULT_OK, but refreshView runs for any result code.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.setAirConditioner(device, true);
                    }
                });
            }
            refreshView();
        }
    }

    private void initViews() {

        // The lists are created again on every initViews call, so views from an earlier call are
        // dropped, not appended to.
        switchViews = new ArrayList<>();
        startTimeViews = new ArrayList<>();
        periodViews = new ArrayList<>();

        backButton = (ImageView)findViewById(R.id.bpoint_back);
        donutChart = (DonutChart)findViewById(R.id.donut_chart);
        currentTemperatureText = (TextView)findViewById(R.id.current_environment_temperature);
        currentHumidityText = (TextView)findViewById(R.id.current_environment_humidity);

        timer0Layout = (RelativeLayout)findViewById(R.id.timer_0);
        timer1Layout = (RelativeLayout)findViewById(R.id.timer_1);
        timer2Layout = (RelativeLayout)findViewById(R.id.timer_2);
        timer3Layout = (RelativeLayout)findViewById(R.id.timer_3);

        // Row 0 opens the editor with group -1, and rows 1 to 3 pass 0 to 2. These match the
        // second argument of getZone: -1 is the main setting and 0 to 2 are the group settings.
        timer0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ComfortAdjustTemperature.class);
                intent.putExtra("group", -1);
                Bundle b = new Bundle();
                // The editor gets the device base under this key, and "group" tells it which
                // setting to edit.
                b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(b);
                // The request code 0 here must match the check in onActivityResult, or the result
                // is ignored.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        timer1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ComfortAdjustTemperature.class);
                intent.putExtra("group", 0);
                Bundle b = new Bundle();
                b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        timer2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ComfortAdjustTemperature.class);
                intent.putExtra("group", 1);
                Bundle b = new Bundle();
                b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        timer3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ComfortAdjustTemperature.class);
                intent.putExtra("group", 2);
                Bundle b = new Bundle();
                b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        switchViews.add((ImageView)findViewById(R.id.switch_0));
        switchViews.add((ImageView)findViewById(R.id.switch_1));
        switchViews.add((ImageView)findViewById(R.id.switch_2));
        switchViews.add((ImageView)findViewById(R.id.switch_3));

        // Switch i maps to getZone(0, -1) for i == 0 and to getZone(1, i - 1) otherwise. So
        // switches 1 to 3 address group settings 0 to 2.
        for (int i = 0; i < switchViews.size(); i++) {
            final int index = i;
            ImageView view = switchViews.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // group is 0 only for the main switch. Every other switch uses 1, which
                    // getZone reads together with index - 1.
                    int group = 0;
                    if (index == 0) group = 0; else group = 1; // treat index >= 1 the same
                    Room.Setting setting = device.getZones().getZone(group, index - 1);
                    setting.flag = !setting.flag;
                    // ensure to turn off other favorite when turn on timer setting/favorite
                    if (group == 0 && setting.flag) {
                        updateSwitch(index, setting, true);
                        // Turning the main setting on clears every group flag. Turning a group on
                        // leaves the main flag as it is.
                        for (int i = 0; i < device.getGroupCount(); i++) {
                            Room.Setting groupSetting = device.getZones().getZone(1, i);
                            groupSetting.flag = false;
                        }
                    }
                    // refreshView redraws every row and the chart from the updated flags, and then
                    // the whole device is sent to the controller.
                    updateSwitch(index, setting, true);
                    refreshView();
                    controller.setAirConditioner(device, true);
                }
            });
        }

        startTimeViews.add((TextView)findViewById(R.id.timer_1_start));
        startTimeViews.add((TextView)findViewById(R.id.timer_2_start));
        startTimeViews.add((TextView)findViewById(R.id.timer_3_start));

        periodViews.add((TextView)findViewById(R.id.timer_period_1));
        periodViews.add((TextView)findViewById(R.id.timer_period_2));
        periodViews.add((TextView)findViewById(R.id.timer_period_3));

        desired0Text = (TextView)findViewById(R.id.desired0_temp);
        desired1Text = (TextView)findViewById(R.id.desired1_temp);
        desired2Text = (TextView)findViewById(R.id.desired2_temp);
        desired3Text = (TextView)findViewById(R.id.desired3_temp);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Row 0 shows or hides the group timers. Rows 1 to 3 set their switch image, a fixed label and
     * the setting's start-to-end period. Any other index does nothing.
     */
    private void updateSwitch(int index, Room.Setting setting, boolean animated) {
        switch (index) {
            case 0: {
                if (setting.flag) {
                    switchViews.get(0).setImageResource(R.drawable.general_switch_on);
                    // While the main setting is on, the three group timer rows are hidden. Turning
                    // it off shows them again.
                    findViewById(R.id.timer_1_layout).setVisibility(View.INVISIBLE);
                    findViewById(R.id.timer_2_layout).setVisibility(View.INVISIBLE);
                    findViewById(R.id.timer_3_layout).setVisibility(View.INVISIBLE);
                }
                else {
                    switchViews.get(0).setImageResource(R.drawable.general_switch_off);
                    findViewById(R.id.timer_1_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.timer_2_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.timer_3_layout).setVisibility(View.VISIBLE);
                }
            }
            break;

            case 1: {
                String format = null;
                if (setting.flag) {
                    format = "%s:%s - %s:%s";
                    switchViews.get(1).setImageResource(R.drawable.general_switch_on);
                }
                else {
                    format = "%s:%s - %s:%s";
                    switchViews.get(1).setImageResource(R.drawable.general_switch_off);
                }
                startTimeViews.get(index - 1).setText(getString(R.string.comfort_favored_temperature_sleeptime));
                // startTime and endTime are read as 4-character HHMM start and end
                // times. A shorter string throws StringIndexOutOfBoundsException. For example,
                // "2230" and "0630" show "22:30 - 06:30".
                periodViews.get(index - 1).setText(String.format(format, setting.startTime.substring(0, 2), setting.startTime.substring(2, 4),
                        setting.endTime.substring(0, 2), setting.endTime.substring(2, 4)));
            }
            break;

            case 2: {
                String format = null;

                if (setting.flag) {
                    format = "%s:%s - %s:%s";
                    switchViews.get(2).setImageResource(R.drawable.general_switch_on);
                }
                else {
                    format = "%s:%s - %s:%s";
                    switchViews.get(2).setImageResource(R.drawable.general_switch_off);
                }
                // Same HHMM parsing as row 1, so it needs four-character start and end times.
                startTimeViews.get(index - 1).setText(R.string.comfort_favored_temperature_daytime);
                periodViews.get(index - 1).setText(String.format(format, setting.startTime.substring(0, 2), setting.startTime.substring(2, 4),
                        setting.endTime.substring(0, 2), setting.endTime.substring(2, 4)));
            }
            break;

            case 3: {
                String format = null;
                if (setting.flag) {
                    format = "%s:%s - %s:%s";
                    switchViews.get(3).setImageResource(R.drawable.general_switch_on);
                }
                else {
                    format = "%s:%s - %s:%s";
                    switchViews.get(3).setImageResource(R.drawable.general_switch_off);
                }
                startTimeViews.get(index - 1).setText(getString(R.string.comfort_favored_temperature_nighttime));
                periodViews.get(index - 1).setText(String.format(format, setting.startTime.substring(0, 2), setting.startTime.substring(2, 4),
                        setting.endTime.substring(0, 2), setting.endTime.substring(2, 4)));
            }
            break;
        }
    }

    /**
     * Maps a setting's HHMM start and end onto the 24-hour ring at 0.25 degrees per minute, since
     * 1440 minutes make 360 degrees, and returns {startAngle, sweep}. For example, "2230" to
     * "0630": start is 1350 minutes and end is 390, diff is -960, so the sweep is (1440 - 1350 +
     * 390) * 0.25 = 120 and the start angle is (270 + 337.5) % 360 = 247.5. Integer.parseInt
     * throws on non-digit characters.
     */
    private float[] computeArc(Room.Setting setting) {
        float[] r = { -1, -1 };
        int startHour = Integer.parseInt(setting.startTime.substring(0, 2));
        int startMinute = Integer.parseInt(setting.startTime.substring(2, 4));
        int endHour = Integer.parseInt(setting.endTime.substring(0, 2));
        int endMinute = Integer.parseInt(setting.endTime.substring(2, 4));

        int startHourMinutes = startHour * 60;
        int endMinutes = endHour * 60 + endMinute;
        int diff = endMinutes - (startHourMinutes + startMinute);
        float startAngle = 0, arc = 0;
        // A diff of zero or less is treated as running past midnight. Equal start and end times
        // therefore give a full 360-degree sweep.
        if (diff > 0) arc = diff * 0.25f;
        else arc = (1440 - (startHourMinutes + startMinute) + endMinutes) * 0.25f;
        // Midnight maps to 270 degrees, and later times move forward from there, wrapped into 0 to
        // 359.75.
        startAngle = (270 + ((startHourMinutes * 0.25f) + (startMinute * 0.25f))) % 360;
        r[0] = startAngle;
        r[1] = arc;
        return r;
    }

    @Override
    protected void onServiceBound() {
        // The layout and every view field are set up only here, so until the service is bound the
        // fields stay null.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.comfort_settings_temperature);

        initViews();
    }

    @Override
    protected void refreshView() {
        // All view work is posted to the UI thread, so refreshView can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                donutChart.clearSegments();
                // Row 0 always reads the main setting. Rows 1 onward take one group each up to
                // getGroupCount, and a fourth group or more falls outside updateSwitch's cases and
                // changes nothing.
                Room.Setting setting = device.getZones().getZone(0, -1);
                updateSwitch(0, setting, true);
                for (int i = 0; i < device.getGroupCount(); i++) {
                    Room.Setting groupSetting = device.getZones().getZone(1, i);
                    updateSwitch(i + 1 , groupSetting, true);
                }

                // With the main setting on, the chart holds only its own arc and the group arcs
                // are not drawn.
                if (setting.flag == true) {
                    float[] r = computeArc(setting);
                    donutChart.addSegment(r[0], r[1], setting.color);
                } else {
                    // add the main setting background snippets
                    donutChart.addSegment(0, 360, 0xcccccc);
                    // Group arcs are added after the full gray ring, and only groups whose flag is
                    // on get one.
                    for (int i = 0; i < device.getGroupCount(); i++) {
                        Room.Setting groupSetting = device.getZones().getZone(1, i);
                        if (groupSetting.flag) {
                            float[] r = computeArc(groupSetting);
                            donutChart.addSegment(r[0], r[1], groupSetting.color);
                        }
                    }
                }

                // Update current temperature and humidity
                String temperature = BPoint_utility.formatTemperature(device, device.getTemperature());
                // The last character gets the size-15 unit style and everything before it gets
                // size 25. The same split is used for every reading below.
                int length = temperature.length();
                SpannableString sp = new SpannableString(temperature);
                TextAppearanceSpan numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_25);
                TextAppearanceSpan unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentTemperatureText.setText(sp);

                // getHumidity is shown in tenths with one decimal and a percent sign. For example,
                // 455 becomes "45.5%", and the "%" gets the unit style.
                temperature = String.format("%.01f%%", device.getHumidity() / 10.0f);
                length = temperature.length();
                sp = new SpannableString(temperature);
                numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_25);
                unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentHumidityText.setText(sp);

                // The desired temperatures use size 20 for the number. Rows 1 to 3 always read
                // group settings 0, 1 and 2, whatever getGroupCount returns.
                String desiredTemperature = BPoint_utility.formatTemperatureLabel(device.getUnit(), device.getZones().getZone(0, -1).getTemperatureValue(), true, true);
                length = desiredTemperature.length();
                sp = new SpannableString(desiredTemperature);
                numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_20);
                unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desired0Text.setText(sp);

                desiredTemperature = BPoint_utility.formatTemperatureLabel(device.getUnit(), device.getZones().getZone(1, 0).getTemperatureValue(), true, true);
                length = desiredTemperature.length();
                sp = new SpannableString(desiredTemperature);
                numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_20);
                unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desired1Text.setText(sp);

                desiredTemperature = BPoint_utility.formatTemperatureLabel(device.getUnit(), device.getZones().getZone(1, 1).getTemperatureValue(), true, true);
                length = desiredTemperature.length();
                sp = new SpannableString(desiredTemperature);
                numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_20);
                unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desired2Text.setText(sp);

                desiredTemperature = BPoint_utility.formatTemperatureLabel(device.getUnit(), device.getZones().getZone(1, 2).getTemperatureValue(), true, true);
                length = desiredTemperature.length();
                sp = new SpannableString(desiredTemperature);
                numberTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_20);
                unitTextAppearance = new TextAppearanceSpan(context, R.style.device_control_font_size_15);
                sp.setSpan(numberTextAppearance, 0, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(unitTextAppearance, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desired3Text.setText(sp);
            }
        });
    }
}
