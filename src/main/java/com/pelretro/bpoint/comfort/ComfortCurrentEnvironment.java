/*
 * Shows a room device's current readings (temperature, humidity, CO2, VOC and the set temperature)
 * and downloads its history into a line chart. While resumed, a scheduler asks the service for the
 * device status every minute. A broadcast receiver turns each reply into a message for a
 * background HandlerThread, whose handler steps through a small state machine: poll until a count
 * is known, fetch the info entries, fetch every record of each period, then finish. The data
 * cursors are stored in the plan's status and mode, so startHistorySync can resume a pass. An
 * 8-second UI-thread timeout restarts a stalled sync, and the third timeout in a row wipes the
 * plan first.
 */
package com.pelretro.bpoint.comfort;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpoint.utility.ComfortHisLinechart;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.log.Logger;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComfortCurrentEnvironment extends ComfortBaseActivity {
	final String tag = this.getClass().getSimpleName();
	/**
	 * A new receiver is created on every onResume and unregistered in onPause, so registrations
	 * always come in matched pairs.
	 */
	HistoryActionReceiver	historyReceiver;

	private ImageView	backButton;
	private ImageView	settingsButton;

	private TextView	temperatureSettingsText;

	private LinearLayout temperatureLayout;
	private LinearLayout humidityLayout;
	private LinearLayout co2Layout;
	private LinearLayout vocLayout;

	private TextView 	temperatureValueText;
	private TextView	temperatureUnitText;
	private TextView	humidityValueText;
	private TextView	co2ValueText;
	private TextView	vocValueText;
	private TextView	equipmentNameText;
	private TextView	infoText;

	private ImageView	infoIcon;

	/**
	 * These are the what codes for historyHandler's switch; any other value falls to the default
	 * branch and is ignored.
	 */
	private final int MSG_START_FETCH	= 0;
	private final int MSG_FETCH_INFO	= 1;
	private final int MSG_FETCH_DATA	= 2;
	private final int MSG_ENOUGH_TO_SHOW	= 3;
	private final int MSG_FINISH		= 5;

	private ComfortHisLinechart historyChart;

	private TextView loadingLine1Text;
	private TextView loadingLine2Text;
	private TextView loadingBgText;
	private TextView loadingDotsText;
	private TextView syncTimeText;

	/**
	 * The single-thread scheduler lives from onCreate to onDestroy, while refreshTask holds the
	 * status poll of the current resume only.
	 */
	private ScheduledThreadPoolExecutor scheduler;
	private ScheduledFuture<?> refreshTask;

	/**
	 * uiHandler carries only the history timeout; historyHandler and historyThread do the fetch
	 * steps in the background.
	 */
	private Handler uiHandler;
	private Handler historyHandler;
	private HandlerThread historyThread;

	/**
	 * infoIndex is the last info entry requested; sensorIndex and recordIndex are 1-based cursors
	 * over periods and their records. As bytes they reach at most 127, and a further ++ wraps to
	 * -128.
	 */
	private byte infoIndex = 0;
	private byte sensorIndex = 1;
	private byte recordIndex = 1;

	/**
	 * loadingDotCount rises on each refresh made while loading and drives the dot animation in
	 * updateLoadingState.
	 */
	private int loadingDotCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		scheduler  = new ScheduledThreadPoolExecutor(1);
		deviceBase = getIntent().getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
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

		// With an initial delay of 0 the first status query goes out at once, then once a minute;
		// ticks that come before the service is bound do nothing.
		refreshTask = scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				if ( ComfortCurrentEnvironment.this.serviceBinder != null )
					((ComfortService.DeviceBinder) serviceBinder.getDeviceData(deviceBase)).queryDeviceStatus(device);
			}
		}, 0, 1, TimeUnit.MINUTES);

		historyReceiver = new HistoryActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bpoint.ACTION_GET_HISYTOY_DATA ");
		filter.addAction("com.bpoint.ACTION_GET_HISYTOY_INFO ");
		filter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
		registerReceiver(historyReceiver, filter);

		// historyThread exists only after bindViews has run from onServiceBound, which starts the
		// first sync itself. On later resumes sync restarts unless computeStatus() returns 3.
		if (historyThread != null) {
			if (device.getPlan().computeStatus() != 3)
				startHistorySync();
		}

		if (historyChart != null)
			historyChart.setChartType(historyChart.getChartType());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cancel(true) stops future runs and may interrupt one in progress; the scheduler itself
		// stays alive for the next onResume.
		refreshTask.cancel(true);
		unregisterReceiver(historyReceiver);
		// Dropping the pending timeout keeps it from restarting sync while paused; messages
		// already queued on historyHandler still run.
		if (uiHandler != null)
			uiHandler.removeCallbacks(timeoutRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quitSafely lets messages that are already due finish, then stops the looper; later sends
		// to historyHandler are not delivered.
		if (historyThread != null)
			historyThread.quitSafely();

		if (uiHandler != null)
			uiHandler.removeCallbacks(timeoutRunnable);
		Logger.log(tag, "onDestroy()");
		scheduler.shutdownNow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Both request codes (0 for settings, 1 for the AC screens) just re-render the device; the
		// result code and intent are not read.
		if(requestCode == 0) {
			refreshView();
		}
		else if(requestCode == 1) {
			refreshView();
		}
	}
	/**
	 * Finds every view, wires the clicks, then builds the history thread and starts the first
	 * sync; historyChart must be found before startHistorySync, because that method writes
	 * historyChart.ready.
	 */
	private void bindViews() {
		backButton = findViewById(R.id.bpoint_back);
		settingsButton = findViewById(R.id.settings);
		temperatureSettingsText = findViewById(R.id.temperature_settings);
		temperatureLayout = findViewById(R.id.layout_tempture);
		humidityLayout = findViewById(R.id.layout_humity);
		co2Layout = findViewById(R.id.layout_co2);
		vocLayout = findViewById(R.id.layout_voc);
		infoIcon = findViewById(R.id.iconindex_info);

		temperatureValueText = findViewById(R.id.textview_temp_value);
		temperatureUnitText = findViewById(R.id.textview_temp_unit);
		humidityValueText = findViewById(R.id.textview_humidity_value);
		co2ValueText = findViewById(R.id.textview_co2_value);
		vocValueText = findViewById(R.id.textview_voc_value);

		equipmentNameText = findViewById(R.id.equipment_name);
		infoText = findViewById(R.id.textvide_infotext);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The back result carries device, not deviceBase, under the same extra key that
				// was received.
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", device);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, ComfortSettings.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);

				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.flip_left_in, R.anim.flip_left_out);
			}
		});
		temperatureSettingsText.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View view) {
				// With no paired devices the not-paired screen opens, otherwise the remote screen;
				// both use request code 1, so returning refreshes the view.
				if(device.getDeviceCount() == 0){
					Intent intent = new Intent();
					intent.setClass(context, ComfortACNoParied.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);

					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
				else {
					Intent intent = new Intent();
					intent.setClass(context, ComfortAcRemoter.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);

					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});

		temperatureLayout.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View view) {
				// Each tab sets the chart type and refreshes, so updateTabHighlight moves the
				// focus background and caption to this tab.
				historyChart.setChartType(historyChart.modeTemperature);
				refreshView();
			}
		});
		humidityLayout.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View view) {
				historyChart.setChartType(historyChart.modeHumidity);
				refreshView();
			}
		});
		vocLayout.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View view) {
				historyChart.setChartType(historyChart.modeVoc);
				refreshView();
			}
		});
		co2Layout.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View view) {
				historyChart.setChartType(historyChart.modeCo2);
				refreshView();
			}
		});
		infoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		historyChart = (ComfortHisLinechart)findViewById(R.id.historyChart);

		loadingLine1Text = findViewById(R.id.history_loading_string_line1);
		loadingLine2Text = findViewById(R.id.history_loading_string_line2);
		loadingBgText = findViewById(R.id.history_loading_string_bg);
		loadingDotsText = findViewById(R.id.history_loading_string_dotdot);
		syncTimeText = findViewById(R.id.textvide_history_syncTimeString);

		// uiHandler must exist before any history message runs, because armTimeout does nothing
		// while it is null.
		uiHandler = new Handler();
		createHistoryHandler();
		startHistorySync();
		// startHistorySync has just set ready to false, so this shows the loading overlay straight
		// away.
		updateLoadingState(historyChart.ready);
	}

	/**
	 * Messages are handled one at a time on this thread; each step sends a query and waits for the
	 * receiver to post the next message.
	 */
	private void createHistoryHandler() {
		historyThread = new HandlerThread(" Get History Info/Data ");
		historyThread.start();

		historyHandler = new Handler(historyThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case MSG_START_FETCH:
						// The one-second sleep blocks only the history thread; then info entry 0
						// is requested and startHistoryFetch decides whether to poll again.
						try {Thread.sleep(1000);} catch (InterruptedException e) {}
						controller.queryHistoryInfo(device, (byte)0);
						startHistoryFetch();
						refreshView();
						break;
					case MSG_FETCH_INFO:
						// Every fetch step re-arms the 8-second timeout; if no reply broadcast
						// posts the next step in time, timeoutRunnable restarts the sync.
						armTimeout(false);
						fetchNextInfo();
						refreshView();
						break;
					case MSG_FETCH_DATA:
						armTimeout(false);
						fetchNextData();
						refreshView();
						break;
					case MSG_ENOUGH_TO_SHOW:
						armTimeout(false);

						// Chart changes run on the UI thread, and the first entry's time in
						// seconds becomes the chart's start calendar.
						runOnUiThread(new Runnable() {
							public void run() {
								Logger.log(tag, " History enough to show");
								Calendar timeCal = Calendar.getInstance();
								timeCal = BPoint_utility.calendarFromSeconds(device.getPlan().entries.get(0).time);

								historyChart.setDataSource(device, timeCal);
								historyChart.ready = true;
								// A chart still in modeNone defaults to temperature; otherwise the
								// current type is applied again with the new data.
								if (historyChart.getChartType() == historyChart.modeNone)
									historyChart.setChartType(historyChart.modeTemperature);
								else
									historyChart.setChartType(historyChart.getChartType());
							}
						});

						refreshView();
						break;
					case MSG_FINISH:
						// Finishing cancels the pending timeout and resets timeoutCount to 0.
						armTimeout(true);

						runOnUiThread(new Runnable() {
							public void run() {
								Logger.log(tag, " History get finish");
								Calendar timeCal = Calendar.getInstance();
								// If the show threshold was never crossed but entries exist, the
								// chart gets its data here. With no entries, ready stays false and
								// the overlay remains.
								if (!historyChart.ready && device.getPlan().entries.size() != 0) {
									timeCal = BPoint_utility.calendarFromSeconds(device.getPlan().entries.get(0).time);
									historyChart.setDataSource(device, timeCal);
									historyChart.ready = true;
								}
								if (historyChart.getChartType() == historyChart.modeNone)
									historyChart.setChartType(historyChart.modeTemperature);
								else
									historyChart.setChartType(historyChart.getChartType());
							}
						});

						refreshView();
						break;
					default:
						break;
				}
			}
		};
	}

	private void startHistoryFetch() {
		// A count of 0 posts MSG_START_FETCH again, which sleeps a second, asks for info 0
		// and comes back here, so this polls once a second until a count is known.
		if (device.getPlan().count == 0)
			sendHistoryMessage(MSG_START_FETCH);
		else {
			// infoIndex starts at 0 because info entry 0 has already been requested, either by
			// MSG_START_FETCH or by case 4.
			infoIndex = 0;
			device.getPlan().reset();
			sendHistoryMessage(MSG_FETCH_INFO);
		}
	}

	private void fetchNextInfo() {
		// infoIndex is raised before each query because entry 0 was already requested; when the
		// list size reaches count, fetching switches to the data records.
		if (device.getPlan().count > device.getPlan().periods.size()) {
			infoIndex++;
			controller.queryHistoryInfo(device, infoIndex);
		}
		else if (device.getPlan().count == device.getPlan().periods.size()) {
			// Periods are sorted first because the data cursors address them by position, and old
			// entries are cleared so the pass starts empty.
			device.getPlan().sortPeriods();
			if (device.getPlan().entries.size() != 0)
				device.getPlan().clearEntries();
			sensorIndex = 1;
			recordIndex = 1;
			sendHistoryMessage(MSG_FETCH_DATA);
		}
	}

	private void fetchNextData() {
		// Both cursors are 1-based; a zero is lifted to 1 so periods.get(sensorIndex-1) never
		// asks for index -1.
		if (sensorIndex == 0)
			sensorIndex = 1;
		if (recordIndex == 0)
			recordIndex = 1;
		if (sensorIndex <= device.getPlan().count) {
			// Once more records than the chart's threshold have arrived, the partial list is saved
			// and shown while fetching continues; ready keeps this from firing twice.
			if (device.getPlan().entries.size() > historyChart.getEnoughToShowSize() && !historyChart.ready) {
				device.getPlan().updateRange();
				sendHistoryMessage(MSG_ENOUGH_TO_SHOW);
			}
			// Example: with count 2 and levels [2,1] it queries sensor 1 record 1, then record 2,
			// waiting for a reply after each. Record 3 moves on to sensor 2 and posts a message at
			// once. After sensor 2 record 1, sensor 3 exceeds the count and the pass finishes.
			if (recordIndex <= device.getPlan().periods.get(sensorIndex-1).level) {
				controller.queryHistoryData(device, device.getPlan().periods.get(sensorIndex-1).index, recordIndex);
				recordIndex++;
			}
			else {
				sensorIndex++;
				recordIndex = 1;
				sendHistoryMessage(MSG_FETCH_DATA);
			}

			// Saving the cursors in the plan lets case 2 of startHistorySync resume from this
			// exact point.
			device.getPlan().status = sensorIndex;
			device.getPlan().mode = recordIndex;
		}
		else {
			// lastSync becomes the current time in milliseconds, which bindSyncTime shows as the
			// time of the last sync.
			Calendar nowDate = Calendar.getInstance();
			device.getPlan().lastSync = nowDate.getTimeInMillis();
			if (device.getPlan().entries.size() != 0)
				device.getPlan().updateRange();
			sendHistoryMessage(MSG_FINISH);
		}
	}

	/**
	 * Before createHistoryHandler has run, messages are dropped without a word.
	 */
	private void sendHistoryMessage(int msgIndex){
		if (historyHandler == null)
			return;
		Message message =new Message();
		message.what =msgIndex;
		historyHandler.sendMessage(message);
	}

	private void startHistorySync() {

		// ready is cleared first, so refreshes show the overlay and disabled tabs until the chart
		// gets data again.
		historyChart.ready = false;
		switch (device.getPlan().computeStatus()){
			case 2:
				// Case 2 resumes from the saved cursors and calls fetchNextData directly on the
				// calling thread, not through historyHandler.
				sensorIndex = device.getPlan().status;
				recordIndex = device.getPlan().mode;
				fetchNextData();
				break;
			case 3:
				// Case 3 goes straight to MSG_FINISH, which fills the chart from the entries
				// already present.
				sendHistoryMessage(MSG_FINISH);
				break;
			case 4:
				device.getPlan().lastSync = 0;
				controller.queryHistoryInfo(device, (byte)0);
			// No break here: after resetting lastSync and asking for info entry 0, case 4 falls
			// through to the default and runs startHistoryFetch as well.
			default:
				startHistoryFetch();
				break;
		}
	}

	private void bindDeviceInfo() {
		String location = device.getSpaceName() + " > " + device.getLocationName() + " > " + device.getMode();

		equipmentNameText.setText(location);
		if (device.getUnit() == Room.DisplayUnit.C_DEGREE)
			temperatureUnitText.setText("\u00B0C");
		else if (device.getUnit() == Room.DisplayUnit.F_DEGREE)
			temperatureUnitText.setText("\u00B0F");

		String temp;
		// A reading of -1 shows as "- -". Humidity comes in tenths, so 456 is shown as "45.6".
		if (device.getTemperature() == -1)
			temp = String.format("- -");
		else
			temp = BPoint_utility.formatTemperatureWithUnit(device.getUnit(), device.getTemperature(), false);

		temperatureValueText.setText(temp);
		if (device.getHumidity() == -1)
			temp = String.format("- -");
		else
			temp = String.format("%.01f", device.getHumidity() / 10f);
		
		humidityValueText.setText(temp);

		// With devices present, the active schedule gives a profile in slot 0 and a schedule in
		// slot 1, and these pick the zone whose temperature is shown.
		if (device.getDeviceCount() == 0)
			temp = "--";
		else {
			Object[] scheInfo;
			scheInfo = BPoint_utility.findActiveSchedule(device);
			if (scheInfo != null) {
				int employed_schedule = (Integer) scheInfo[1];
				int employed_profile = (Integer) scheInfo[0];

				Room.Setting zoneInfo = device.getZones().getZone(employed_schedule, employed_profile);
				temp = BPoint_utility.formatTemperatureLabel(device.getUnit(), zoneInfo.getTemperatureValue(),
						zoneInfo.flag, false);
			} else {
				// Without an active schedule, a fixed value of -127.0 goes to the formatter.
				float temperature = -127.0f;
				temp = BPoint_utility.formatTemperatureWithUnit(device.getUnit(), temperature, false);
			}
		}

		temperatureSettingsText.setText(temp);
	}

	private void bindCo2() {
	String numberString;
        
        // A reading of -1 keeps its "- -" text and is still graded below, taking the good colour
        // whenever the limit is above -1.
        if(device.getCo2() == -1)
            numberString =String.format("- -");
		else
			numberString = String.format("%d", device.getCo2());			

		co2ValueText.setText(numberString);
    
		int level = device.getCo2();

		// Readings of 0 and 1 replace the number with "--" in the default text colour.
		if (device.getCo2() == 0) {
			co2ValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			co2ValueText.setText("--");
			co2ValueText.setTextColor(getResources().getColor(R.color.textColor));
		}
		else if (device.getCo2() == 1) {
			co2ValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			co2ValueText.setText("--");
			co2ValueText.setTextColor(getResources().getColor(R.color.textColor));
		}
		else {
			co2ValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

			// At or above getCo2Limit the value turns the danger colour; exactly 400 is shown as
			// "≤400".
			if (level >= device.getCo2Limit())
				co2ValueText.setTextColor(getResources().getColor(R.color.aq_danger_color));
			else {
				co2ValueText.setTextColor(getResources().getColor(R.color.aq_good_color));

				if (level == 400)
					co2ValueText.setText("\u2264400");
			}
		}
	}

	private void bindVoc() {
		String numberString;

		if(device.getVoc() == -1)
			numberString =String.format("- -");
		else
			numberString = String.format("%d", device.getVoc());
		vocValueText.setText(numberString);
		int level = device.getVoc();

		if (device.getCo2() == 0) {
			vocValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			vocValueText.setText("--");
			vocValueText.setTextColor(getResources().getColor(R.color.textColor));
		}
		else if (device.getCo2() == 1) {
			vocValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			vocValueText.setText("--");
			vocValueText.setTextColor(getResources().getColor(R.color.textColor));
		}
		else {
			vocValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

			// The VOC value is graded against getVocLimit.
			if (level >= device.getVocLimit())
				vocValueText.setTextColor(getResources().getColor(R.color.aq_danger_color));
			else
				vocValueText.setTextColor(getResources().getColor(R.color.aq_good_color));
		}
	}

	@Override
	protected void onServiceBound() {
		// setContentView is called here, not in onCreate, so every view field stays null until the
		// service is bound.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.comfort_current_environment_v2);

		bindViews();
	}

	@Override
	protected void refreshView() {
		// refreshView is called from the history thread, the receiver and the timeout, so all view
		// work is moved onto the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Nothing is rendered until the service is bound.
				if ( ComfortCurrentEnvironment.this.serviceBinder == null )
					return;

				bindDeviceInfo();
				bindCo2();
				bindVoc();
				updateTabHighlight();
				updateLoadingState(historyChart.ready);
				bindSyncTime();
			}
		});
	}

	/**
	 * All four tabs first get the normal or disabled background, then the tab for the chart type
	 * gets its focus version; modeNone focuses no tab and leaves infoText as it was.
	 */
	protected void updateTabHighlight() {
		if (historyChart.ready) {
			temperatureLayout.setBackgroundResource(R.drawable.button_temperature_normal);
			humidityLayout.setBackgroundResource(R.drawable.button_humidity_normal);
			co2Layout.setBackgroundResource(R.drawable.button_co2_normal);
			vocLayout.setBackgroundResource(R.drawable.button_tvoc_normal);
		}
		else {
			temperatureLayout.setBackgroundResource(R.drawable.button_temperature_disable);
			humidityLayout.setBackgroundResource(R.drawable.button_humidity_disable);
			co2Layout.setBackgroundResource(R.drawable.button_co2_disable);
			vocLayout.setBackgroundResource(R.drawable.button_tvoc_disable);
		}

		if (historyChart.getChartType() == historyChart.modeTemperature) {
			if (historyChart.ready)
				temperatureLayout.setBackgroundResource(R.drawable.button_temperature_focus);
			else
				temperatureLayout.setBackgroundResource(R.drawable.button_temperature_focus_disable);

			infoText.setText(getString(R.string.comfort_history_data_show_item_temperature));
		}
		else if (historyChart.getChartType() == historyChart.modeHumidity) {
			if (historyChart.ready)
				humidityLayout.setBackgroundResource(R.drawable.button_humidity_focus);
			else
				humidityLayout.setBackgroundResource(R.drawable.button_humidity_focus_disable);

			infoText.setText(getString(R.string.comfort_history_data_show_item_humidity));
		}
		else if (historyChart.getChartType() == historyChart.modeCo2) {
			if (historyChart.ready)
				co2Layout.setBackgroundResource(R.drawable.button_co2_focus);
			else
				co2Layout.setBackgroundResource(R.drawable.button_co2_focus_disable);

			infoText.setText(getString(R.string.comfort_history_data_show_item_CO2));
		}
		else if (historyChart.getChartType() == historyChart.modeVoc) {
			if (historyChart.ready)
				vocLayout.setBackgroundResource(R.drawable.button_tvoc_focus);
			else
				vocLayout.setBackgroundResource(R.drawable.button_tvoc_focus_disable);

			infoText.setText(getString(R.string.comfort_history_data_show_item_tVOC));
		}
	}

	private void bindSyncTime() {
		Calendar syncTime = Calendar.getInstance();
		String syncString;

		// A lastSync of 0 means no finished sync, so nothing is shown; otherwise e.g. "   14:05"
		// followed by the synced label.
		if (device.getPlan().lastSync == 0)
			syncString = String.format("");
		else {
			// Hour and minute come from the default time zone of Calendar.getInstance.
			syncTime.setTimeInMillis(device.getPlan().lastSync);
			syncString = String.format("   %02d:%02d %s", syncTime.get(Calendar.HOUR_OF_DAY), syncTime.get(Calendar.MINUTE),
					getString(R.string.comfort_history_data_synced));
		}

		syncTimeText.setText(syncString);
	}

	/**
	 * Dots follow (count/2)%3 extra: counts 1 to 6 give 1, 2, 2, 3, 3, 1 dots, so each length
	 * lasts for two refreshes.
	 */
	private void updateLoadingState(boolean loadingOver) {
		if (loadingOver) {
			loadingDotCount = 0;
			// Finishing resets the counter, so the next load starts again at one dot.
			setLoadingViews(false);
		}
		else {
			loadingDotCount++;
			String dotsString = ".";

			setLoadingViews(true);
			for (int dotIndex = 0; dotIndex < (loadingDotCount/2)%3; dotIndex++)
				dotsString += ".";
			loadingDotsText.setText(dotsString);
		}
	}

	/**
	 * While shown, the overlay texts are also disabled; hiding them enables them again.
	 */
	private void setLoadingViews(boolean need) {
		if (need) {
			loadingLine1Text.setVisibility(View.VISIBLE);
			loadingLine1Text.setEnabled(false);
			loadingLine2Text.setVisibility(View.VISIBLE);
			loadingLine2Text.setEnabled(false);
			loadingBgText.setVisibility(View.VISIBLE);
			loadingBgText.setEnabled(false);
			loadingDotsText.setVisibility(View.VISIBLE);
			loadingDotsText.setEnabled(false);
		}
		else {
			loadingLine1Text.setVisibility(View.GONE);
			loadingLine1Text.setEnabled(true);
			loadingLine2Text.setVisibility(View.GONE);
			loadingLine2Text.setEnabled(true);
			loadingBgText.setVisibility(View.GONE);
			loadingBgText.setEnabled(true);
			loadingDotsText.setVisibility(View.GONE);
			loadingDotsText.setEnabled(true);
		}
	}

	/**
	 * timeoutCount is static, so it is shared by all instances and outlives a recreated activity.
	 */
	static int timeoutCount = 0;

	private void armTimeout(boolean stop) {
		if ( uiHandler == null )
			return;

		// The old callback is removed first, so at most one timeout is ever pending.
		uiHandler.removeCallbacks(timeoutRunnable);
		if ( !stop ) {
			uiHandler.postDelayed(timeoutRunnable, 8000);
		}
		else
			timeoutCount = 0 ;
	}

	/**
	 * Runs on uiHandler's thread, so startHistorySync, and through case 2 fetchNextData, can run
	 * there too. Timeouts 1 and 2 just restart the sync; the third wipes the plan, and %= 3 turns
	 * 3 back into 0 for a fresh count.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		public void run() {
			Logger.log(tag, " History wait Timeout");
			timeoutCount++;
			if (timeoutCount == 3) {
				device.getPlan().clearEntries();
				device.getPlan().reset();
			}
			startHistorySync();
			timeoutCount %= 3;
			refreshView();
		}
	};

	/**
	 * Each reply broadcast posts the matching next step to historyHandler. A device update
	 * restarts sync only when the chart is ready and computeStatus() is 4, and it always
	 * refreshes.
	 */
	private class HistoryActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.bpoint.ACTION_GET_HISYTOY_INFO ")) {
				sendHistoryMessage(MSG_FETCH_INFO);
				Logger.log(tag, "History Data Got");
			}
			else if (action.equals("com.bpoint.ACTION_GET_HISYTOY_DATA ")) {
				sendHistoryMessage(MSG_FETCH_DATA);
				Logger.log(tag, " History Info Got");
			}
			else if (action.equals("com.bpoint.ACTION_DEVICE_UPDATE")) {
				// Requiring ready means an update never restarts a sync that is still in progress.
				if (historyChart != null && historyChart.ready && device.getPlan().computeStatus() == 4)
					startHistorySync();
				refreshView();
			}
		}
	}
}
