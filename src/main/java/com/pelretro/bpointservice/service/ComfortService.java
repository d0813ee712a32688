/*
 * Bridges Bluetooth air-quality sensors and the app's Room records: it loads the records from a
 * local store, turns sensor callbacks into messages handled in order on one background thread,
 * updates the matching Room and broadcasts it to the UI. The nested binder sends commands the
 * other way, finding each sensor wrapper by the room's code through the parent service's
 * controller. Schedule logic works out which setting is active now, pushes that setting's
 * appliance state to the sensor and arms one AlarmManager broadcast per section. When such an
 * alarm fires, processScheduleAlarm re-arms it for the next day if its section is still active.
 * The devices list and actionHandler are shared by all of these paths, and close() ends both the
 * store and the thread.
 */
package com.pelretro.bpointservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;

import com.pelretro.bpointservice.bPointAlertAirQualityDialog;
import com.pelretro.bpointservice.model.Appliance;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.model.Room.DailyPlan;
import com.pelretro.bpointservice.model.Room.Setting;
import com.pelretro.bpointservice.database.ComfortDao;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.ble2.BleSensorWrapper;
import com.pelretro.bpointservice.wrapper.ble2.StatusCallback;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * service, binder, devices and serviceName are not declared here, so they come from DeviceService,
 * as does findDeviceByAddress.
 */
public class ComfortService extends DeviceService {
	/**
	 * Used as the log tag by every method here, including the binder and the anonymous listener.
	 */
	final String tag = getClass().getSimpleName();
	/**
	 * Read once in the constructor, written by storeDevice and removeById, closed in close().
	 */
	private ComfortDao deviceStore;
	/**
	 * Worker thread whose looper runs actionHandler, so messages from the listener are handled one
	 * at a time in arrival order.
	 */
	private HandlerThread actionThread;
	private Handler actionHandler;

	/**
	 * Order matters: the thread is started before the handler is built, because
	 * HandlerThread.getLooper returns null for a thread that is not yet running.
	 */
	public ComfortService(Service parent) {
		super(parent);
		serviceName = "ComfortService";
		binder = new DeviceBinder();

		Logger.log(tag, "onCreate() executed");
		// load the info from local database to this new instance and set the
		// backing field
		deviceStore = new ComfortDao(service);
		// The raw cast requires getAll to return an ArrayList; the loaded rooms become the list
		// that findDeviceByAddress looks up.
		devices = (ArrayList) deviceStore.getAll();

		actionThread = new HandlerThread("actionHandlerThread");
		actionThread.start();
		// The what codes match those set in createListener; obj always carries the sensor wrapper,
		// and arg1 carries the notification command for code 2.
		actionHandler = new Handler(actionThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				BleSensorWrapper comfortWrapper = (BleSensorWrapper) message.obj;
				switch (message.what) {
				case 1:
					handleStateChange(comfortWrapper);
					break;
				case 2:
					handleNotification(comfortWrapper, message.arg1);
					break;
				case 3:
					handlePowerWriteSuccess(comfortWrapper);
					break;
				case 4:
					handleNoOp(comfortWrapper);
					break;
				case 5:
					handleAlarmFinish(comfortWrapper);
					break;
				case 6:
					handleDeviceUpdate(comfortWrapper);
					break;
				case 7:
					handleStateUpdate(comfortWrapper);
					break;
				case 8:
					handleFirmwareVersion(comfortWrapper);
					break;
				case 9:
					handleCurrentImage(comfortWrapper);
					break;
				default:
					break;
				}
				// Handler's own handleMessage does nothing, so this call has no further effect.
				super.handleMessage(message);
			}
		};
	}

	private void handleNoOp(BleSensorWrapper comfortWrapper) {
	}

	/**
	 * Each call builds a new callback object, but all of them post to the same actionHandler.
	 */
	@Override
	public Object getListener() {
		return createListener();
	}

	/**
	 * Every command follows the same guard: the parent must be a BPointService, a null controller
	 * or an unknown room code makes the call return silently, so commands for an absent sensor are
	 * dropped without error. The bare braces only limit scope.
	 */
	public class DeviceBinder extends Binder {

		public void setProximity(Room room) {
			Logger.log(tag, "setProximity() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// The first setpoint is the fixed 16; the room's CO2 and VOC limits follow in
					// that order.
					wrapper.setSetpoints(new int[] { 16,
							room.getCo2Limit(), room.getVocLimit() });
				}
			}
		}

		public void queryDeviceStatus(Room room) {
			Logger.log(tag, "setDeviceStatusQuery() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					wrapper.requestModeS();
				}
			}
		}

		public void setIrProximity(Room room) {
			Logger.log(tag, "setIRProxmity() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// Zone (0, -1) is the room's base setting; its payload must be an Appliance,
					// and a null payload skips the write. format receives the inverse of the
					// proximity flag.
					Appliance appliance = (Appliance) room.getZones()
							.getZone(0, -1).payload;
					if (appliance != null) {
						boolean enabled = room.isProximityOn();
						String result = appliance.format(!enabled);
						wrapper.setProximity(enabled, result);
					}
				}
			}
		}

		public void setStatusText(Room room, String status) {
			Logger.log(tag, "setAirConditioner() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					wrapper.setIdCode(status);
				}
			}
		}

		public void setDeviceFlag(Room room, boolean reset) {
			Logger.log(tag, "setAirConditioner() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// The reset argument goes straight to setBuzzer.
					wrapper.setBuzzer(reset);
				}
			}
		}

		public void setAqAlarm(Room room, boolean enabled) {
			Logger.log(tag, "set AQ alarm executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// The enabled argument is passed as the alarm-off value unchanged.
					wrapper.setAqAlarmOff(enabled);
				}
			}
		}

		public void refreshDevice(Room room) {
			Logger.log(tag, "setAirConditioner() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					wrapper.setModeC();
				}
			}
		}

		public void queryHistoryData(Room room, int page, int pageId) {
			Logger.log(tag, "SetQueryHistoryDataByPageID() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// Type 1 asks for history data. The casts keep only the low 8 bits, so page
					// 300 (0x12C) goes out as 44 (0x2C).
					wrapper.requestHistory((byte) 1, (byte) page,
							(byte) pageId);
				}
			}
		}

		public void queryHistoryInfo(Room room, byte infoIndex) {
			Logger.log(tag, "SetQueryHistoryInfo By No. executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					// Type 0 asks for history info by index; handleNotification sends the same
					// request with index 0 on command 0xFF.
					wrapper.requestHistory((byte) 0, infoIndex, (byte) 0x00);
				}
			}
		}

		/**
		 * alarmSection is the section index carried by the fired alarm. Sections armed by
		 * scheduleAlarms are 0 to 2, so a match needs an active group setting; a {-1, -1} result
		 * or a base-setting result never matches them.
		 */
		public void processScheduleAlarm(Room room, int alarmSection) {
			Logger.log(tag, "processScheduleAlarm type = " + alarmSection);
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;

			Object[] values = findActiveSection(room);
			int section = (Integer) values[0];
			int type = (Integer) values[1];

			/* IF active alarm, re-schedule it */
			if (alarmSection == section) {
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				// type is 1 here, so this picks the group setting of the matched section.
				Setting zone = room.getZones().getZone(type, section);
				String bound = zone.formatState();
				// A sensor closed by the handshake has no wrapper; its alarm is still re-armed.
				if (wrapper != null)
					wrapper.setIdCode(bound);

				AlarmManager am = (AlarmManager) service
						.getSystemService(Context.ALARM_SERVICE);
				// The room travels as marshalled Parcel bytes under the DEVICE_BASE key, next to
				// the section index, as scheduleAlarms does.
				Parcel parcel = Parcel.obtain();
				room.writeToParcel(parcel, 0/* parcelFlags */);
				parcel.setDataPosition(0);
				Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE",
						parcel.marshall());
				intent.putExtra("schedule_section", alarmSection);
				// The request code matches the one scheduleAlarms uses for this section, so
				// FLAG_CANCEL_CURRENT replaces that section's pending alarm rather than adding
				// another.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service,
						room.getCode().hashCode() * 3 + alarmSection, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				Calendar current = Calendar.getInstance();
				// startTime holds the start as "HHmm", so "0730" gives 07:30. A value shorter
				// than four chars throws StringIndexOutOfBoundsException, and non-digits throw
				// NumberFormatException.
				int hour = Integer.parseInt(zone.startTime.substring(0, 2));
				int minute = Integer.parseInt(zone.startTime.substring(2, 4));
				current.set(Calendar.HOUR_OF_DAY, hour);
				current.set(Calendar.MINUTE, minute);
				current.set(Calendar.SECOND, 0);

				// Fires at the section's start time one day after today; an alarm handled on
				// Monday for start "0730" is re-armed for Tuesday 07:30. setExact is used above
				// API 18, where plain set may be delivered inexactly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
					am.setExact(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + AlarmManager.INTERVAL_DAY),
							pendingIntent);
				} else {
					am.set(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + AlarmManager.INTERVAL_DAY),
							pendingIntent);
				}
			}
		}

		/**
		 * Two paths hang on the base setting's flag: when set, the base appliance state is pushed,
		 * the section alarms are cancelled and all three timers are rewritten; otherwise the
		 * active section drives the state, the alarms are armed, and only timers with a payload
		 * are written.
		 */
		public void setAirConditioner(Room room, boolean enable) {
			Logger.log(tag, "setAirConditioner() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			if (controller == null)
				return;

			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					Setting setting = room.getZones().getZone(0, -1);
					if (setting.flag) {
						// In this branch setting.flag is true, so format always receives true and
						// the write always happens.
						Appliance appliance = (Appliance) setting.payload;
						if (setting.flag || enable) {
							String result = appliance.format(setting.flag);
							wrapper.setIdCode(result);
						}

						// reset true cancels the three section alarms instead of arming them.
						scheduleAlarms(room, true);

						/* reset all schedules */
						for (int i = 0; i < 3; i++) {
							// Timer slots are 1 to 3 for sections 0 to 2, and here sections with
							// no payload are written too.
							wrapper.setTimer((i + 1),
									room.getZones().getZone(1, i));
						}
					} else {
						/* we must find next section to schedule its alarm */
						Object[] values = findActiveSection(room);
						int section = (Integer) values[0];
						int type = (Integer) values[1];
						// The base flag is false in this branch, so findActiveSection returns type
						// -1 or 1. With -1 the base setting is used and on is false, since its
						// flag is false; with 1, on needs the active group's flag and a non-null
						// payload.
						Setting zoned = type == -1 ? setting : room.getZones().getZone(type, section);
						Appliance appliance = (Appliance) zoned.payload;
						boolean on = (type != 0 && zoned.flag && appliance != null);
						if (appliance != null && (on || enable)) {
							String result = appliance.format(on);
							wrapper.setIdCode(result);
						}
						// Arms alarms for each section that has a payload, whether or not it is
						// active now.
						scheduleAlarms(room, false);

						for (int i = 0; i < 3; i++) {
							Setting groupZone = room.getZones().getZone(1, i);
							if (groupZone.payload != null) {
								wrapper.setTimer((i + 1), groupZone);
							}
						}
					}
				}
			}
		}

		/**
		 * Clearing the base flag first makes findActiveSection search the group settings rather
		 * than the base one. The flag is changed only on this in-memory Room.
		 */
		public void setScheduleV2(Room room) {
			Logger.log(tag, "setSchedulev2() executed");
			BleServiceWrapper controller = ((BPointService) service)
					.getController();
			Calendar c = Calendar.getInstance();
			if (controller == null)
				return;
			{
				BleSensorWrapper wrapper = (BleSensorWrapper) controller
						.getDevice(room.getCode());
				if (wrapper != null) {
					room.getZones().getZone(0, -1).flag = false;

					Setting setting = room.getZones().getZone(1, 0);
					Appliance appliance = (Appliance) setting.payload;
					Object[] values = findActiveSection(room);
					int section = (Integer) values[0];

					// DAY_OF_WEEK runs from Sunday = 1, so today is a bit index 0 to 6; on
					// Wednesday today is 3, and brightness 0x08 has that bit set.
					int today = (c.get(Calendar.DAY_OF_WEEK) - 1);
					/* 0x80 marks a one-time setting, otherwise the bits are week days */
					if (setting.brightness == 0x80 && isSectionDue(
							setting.timestamp, setting)) {
						// Once a one-time setting's end time has passed after its timestamp, its
						// flag is cleared, so on becomes false and no alarm pair is armed.
						setting.flag = false;
					}
					// on needs section 0 to be active now, its flag set, and either the one-time
					// mark or today's weekday bit.
					boolean on = (section == 0 && setting.flag && (setting.brightness == 0x80 || ((setting.brightness >> today) & 1) == 1));
					if (setting.flag) {
						// scheduleAlarmPair uses the request codes of the first two sections in
						// scheduleAlarms, so it replaces those alarms.
						scheduleAlarmPair(room, false);
					}
					if (on) {
						String result = appliance.format(on);
						wrapper.setIdCode(result);
					}

					// Writes alarm times for sections 0 and 1 into slots 1 and 2, including
					// settings with no payload.
					for (int i = 0; i < 2; i++) {
						Setting groupZone = room.getZones()
								.getZone(1, i);
						wrapper.setAlarmTime((i + 1), groupZone);
					}
				}
			}
		}

	}

	/**
	 * Tells whether the end time (endTime as "HHmm") following timestamp has passed.
	 * With timestamp 22:00 and end "0630" it is due from 06:30 the next day; with timestamp 05:00
	 * it is due from 06:30 the same day.
	 */
	private boolean isSectionDue(long timestamp, Setting zone) {
		long now = Calendar.getInstance().getTimeInMillis();
		int hour = Integer.parseInt(zone.endTime.substring(0, 2));
		int minute = Integer.parseInt(zone.endTime
				.substring(2, 4));
		Calendar latest = Calendar.getInstance();
		Calendar start = Calendar.getInstance();

		start.setTimeInMillis(timestamp);
		// latest keeps the timestamp's date and takes only the end's hour and minute from endTime.
		latest.setTimeInMillis(timestamp);
		latest.set(Calendar.HOUR_OF_DAY, hour);
		latest.set(Calendar.MINUTE, minute);
		latest.set(Calendar.SECOND, 0);

		if (start.getTimeInMillis() <= latest.getTimeInMillis()) {
			if (now >= latest.getTimeInMillis())
				return true;
		} else {
			// Calendar.add carries the extra day across month and year ends.
			latest.add(Calendar.DATE, 1);
			if (now >= latest.getTimeInMillis())
				return true;
		}
		return false;
	}

	/* Returns {section, type} of the setting active now, or {-1, -1} if none is */
	private Object[] findActiveSection(Room room) {
		// The entries are boxed Integers; callers unbox them with (Integer) casts.
		Object[] values = { -1, -1 };

		Calendar now = Calendar.getInstance();
		long current = now.getTimeInMillis();
		Calendar from, to;
		// now, from and to are one Calendar object; each time is read into a long before the next
		// set call, so moving a get after a later set would mix the values. Seconds and
		// milliseconds stay those of the current moment, so a start in the current minute gives
		// item_from equal to current.
		from = now;
		to = now;

		Setting init = room.getZones().getZone(0, -1);

		// When the base flag is set the group settings are never checked, so an inactive base
		// setting gives {-1, -1} even if a group is active; an active one gives {-1, 0}.
		if (init.flag) {
			int hour = Integer.parseInt(init.startTime.substring(0, 2));
			int minute = Integer.parseInt(init.startTime.substring(2, 4));
			from.set(Calendar.HOUR_OF_DAY, hour);
			from.set(Calendar.MINUTE, minute);
			long item_from = from.getTimeInMillis();

			hour = Integer.parseInt(init.endTime.substring(0, 2));
			minute = Integer.parseInt(init.endTime.substring(2, 4));

			to.set(Calendar.HOUR_OF_DAY, hour);
			to.set(Calendar.MINUTE, minute);

			long item_to = to.getTimeInMillis();

			// Both bounds are strict here, unlike the group test below, which includes its start.
			if (current > item_from && current < item_to) {
				values[0] = -1;
				values[1] = 0;
				return values;
			}
		} else {
			// Groups are tested in index order and the first match wins.
			for (int i = 0; i < room.getGroupCount(); i++) {
				Setting zone = room.getZones().getZone(1, i);
				int hour = Integer.parseInt(zone.startTime.substring(0, 2));
				int minute = Integer.parseInt(zone.startTime.substring(2, 4));
				from.set(Calendar.HOUR_OF_DAY, hour);
				from.set(Calendar.MINUTE, minute);
				long item_from = from.getTimeInMillis();

				hour = Integer.parseInt(zone.endTime.substring(0, 2));
				minute = Integer.parseInt(zone.endTime.substring(2, 4));

				to.set(Calendar.HOUR_OF_DAY, hour);
				to.set(Calendar.MINUTE, minute);

				long item_to = to.getTimeInMillis();
				// With start "2200" and end "0630": at 23:00 the first test matches because 23:00
				// is before the next midnight; at 05:00 item_from is tonight's 22:00, so the
				// second test matches since 05:00 falls between midnight and 06:30.
				if (item_to < item_from) { /* cross day boundary */
					now.set(Calendar.HOUR_OF_DAY, 0);
					now.set(Calendar.MINUTE, 0);
					long zero = now.getTimeInMillis();

					// zero + INTERVAL_DAY is one day of milliseconds later, the next midnight on a day
					// without a DST change.
					if (current >= item_from && current < zero + AlarmManager.INTERVAL_DAY) {
						values[0] = i;
						values[1] = 1;
						return values;
					}
					if (current >= zero && current < item_to) {
						values[0] = i;
						values[1] = 1;
						return values;
					}
				} else if (current >= item_from && current < item_to) {
					values[0] = i;
					values[1] = 1;
					return values;
				}
			}
		}
		return values;
	}

	/**
	 * Most callbacks only post a message for the action thread, but onEnd, onHistoryInfo,
	 * onHistoryData and onDeviceUpdate do their work on whatever thread calls them.
	 */
	private StatusCallback createListener() {
		return new StatusCallback.Adapter() {
			@Override
			public void onStateChange(BleSensorWrapper sensor) {
				super.onStateChange(sensor);
				Message m = new Message();
				m.what = 1;
				m.obj = sensor;
				actionHandler.sendMessage(m);
				Logger.log(tag,
						"Device: " + sensor.getAddress() + " uiDeviceStateChange: "
								+ sensor.getState());

			}

			@Override
			public void onEnd(BleSensorWrapper sensor) {
				super.onEnd(sensor);
				Logger.log(tag, "uiFailedWrite");
			}

			@Override
			public void onNotification(BleSensorWrapper sensor, char cmd) {
				super.onNotification(sensor, cmd);
				Message m = new Message();
				m.what = 2;
				m.obj = sensor;
				// The char widens to its code, so a command 'M' arrives as 77.
				m.arg1 = cmd;
				actionHandler.sendMessage(m);
				Logger.log(tag, "uiGotNotification");
			}

			@Override
			public void onFwVersion(BleSensorWrapper sensor) {
				super.onFwVersion(sensor);
				Message m = new Message();
				m.what = 8;
				m.obj = sensor;
				actionHandler.sendMessage(m);
				Logger.log(tag, "uiGotFWVersion");
			}

			@Override
			public void onImageInfo(BleSensorWrapper sensor) {
				super.onQueryReply(sensor);
				Message m = new Message();
				m.what = 9;
				m.obj = sensor;
				Logger.log(tag,"uiTargetImgInfo mActionHandler="+actionHandler);
				actionHandler.sendMessage(m);

			}

			@Override
			public void onHistoryInfo(BleSensorWrapper sensor, int count, int index,
					long watt, int min) {
				super.onHistoryInfo(sensor, count, index, watt, min);
				Room room = (Room) findDeviceByAddress(sensor.getAddress()
						.toString());
				if (room != null) {
					DailyPlan plan = room.getPlan();
					// The count is stored on every call, but a period is added and broadcast only
					// when min is positive and watt is nonzero.
					plan.count = count;
					if (min > 0 && watt != 0) {
						plan.addPeriod(index, watt, min);
						{
							Intent sint = new Intent(
									"com.bpoint.ACTION_GET_HISYTOY_INFO ");
							Bundle resultData = new Bundle();
							resultData.putParcelable(
									"com.bpoint.BPointUI.DEVICE_BASE", room);
							sint.putExtras(resultData);
							service.sendBroadcast(sint);
						}
					}

					Logger.log(tag, "uiGotHistoryInfo = " + index);
				}
			}

			@Override
			public void onHistoryData(BleSensorWrapper sensor, long UTCTimeSec,
					int power, int minute, int DSTTime, int ambientTemperature,
					int ambientProximity, int md) {

				super.onHistoryData(sensor, UTCTimeSec, power, minute, DSTTime,
						ambientTemperature, ambientProximity, md);
				Room room = (Room) findDeviceByAddress(sensor.getAddress()
						.toString());
				if (room != null) {
					DailyPlan plan = room.getPlan();
					// Each entry is appended and the whole room is broadcast again, so the
					// receiver gets the plan as it stands after every entry.
					plan.addEntry(UTCTimeSec, power, minute, DSTTime,
							ambientTemperature, ambientProximity, md);

					{
						Intent sint = new Intent(
								"com.bpoint.ACTION_GET_HISYTOY_DATA ");
						Bundle resultData = new Bundle();
						resultData.putParcelable(
								"com.bpoint.BPointUI.DEVICE_BASE", room);
						sint.putExtras(resultData);
						service.sendBroadcast(sint);
					}
					Logger.log(tag, "uiGotHistoryData UTCTimeSec= "
							+ UTCTimeSec);
				}
			}

			@Override
			public void onBuzzerWritten(BleSensorWrapper sensor) {
				super.onBuzzerWritten(sensor);
				Message m = new Message();
				m.what = 3;
				m.obj = sensor;
				actionHandler.sendMessage(m);
				Logger.log(tag, "uiPowerWriteSuccess");
			}

			@Override
			public void onDeviceUpdate(BleSensorWrapper sensor) {
				super.onBuzzerWritten(sensor);
				Room room = (Room) findDeviceByAddress(sensor.getAddress()
						.toString());
				if (room != null) {
					Intent sint = new Intent(
							"com.bpoint.ACTION_DEVICE_UPDATE");
					Bundle resultData = new Bundle();
					resultData.putParcelable(
							"com.bpoint.BPointUI.DEVICE_BASE", room);
					sint.putExtras(resultData);
					service.sendBroadcast(sint);

					Logger.log(tag, "uiProximityWriteSuccess");
				}
			}

			@Override
			public void onQueryReply(BleSensorWrapper sensor) {
				super.onQueryReply(sensor);
				Message m = new Message();
				m.what = 6;
				m.obj = sensor;
				actionHandler.sendMessage(m);
			}

		};
	}

	/**
	 * No room lookup is done; only the image type goes out.
	 */
	private void handleCurrentImage(BleSensorWrapper sensor) {
		Intent sint = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
		sint.putExtra("image_type", sensor.getImageType());
		service.sendBroadcast(sint);
	}

	/**
	 * On the firmware version reply the version becomes the room's title and the sensor is queried
	 * in a fixed order: time, setpoints, status, mode M, then schedule and IR proximity only for
	 * rooms with devices, then mode D and device info. The binder calls check the controller
	 * again, so with none they are skipped while the direct requests still go out.
	 */
	private void handleFirmwareVersion(BleSensorWrapper comfortWrapper) {
		Room room = (Room) findDeviceByAddress(comfortWrapper.getAddress()
				.toString());
		if (room != null) {
			Logger.warn(tag, "processFWVersion");
			room.setTitle(comfortWrapper.getFwVersion());
			comfortWrapper.requestTime();
			((DeviceBinder) binder).setProximity(room);
			comfortWrapper.requestStatus();
			comfortWrapper.requestModeM();
			int groups = room.getDeviceCount();
			if (groups != 0) {
				((DeviceBinder) binder).setScheduleV2(room);
				((DeviceBinder) binder).setIrProximity(room);
			}
			comfortWrapper.requestModeD();
			comfortWrapper.requestDeviceInfo();
		}
	}

	/**
	 * Alarms use request codes 0..2 past three times the room code's hash, one per section, so each
	 * room keeps its own; reset cancels all three. Cancelling matches on the action and request
	 * code, not on the extras.
	 */
	private void scheduleAlarms(Room room, boolean reset) {
		AlarmManager am = (AlarmManager) service
				.getSystemService(Context.ALARM_SERVICE);

		// getBroadcast runs before the payload check, so with FLAG_CANCEL_CURRENT the earlier
		// PendingIntent of an empty section is cancelled even though no new alarm is set.
		if (!reset) {
			for (int i = 0; i < 3; i++) {
				Parcel parcel = Parcel.obtain();
				room.writeToParcel(parcel, 0/* parcelFlags */);
				parcel.setDataPosition(0);
				Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE",
						parcel.marshall());
				intent.putExtra("schedule_section", i);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service, room.getCode().hashCode() * 3 + i,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);

				Setting zone = room.getZones()
						.getZone(1, i);

				if (zone.payload == null)
					continue;

				Calendar current = Calendar.getInstance();
				int hour = Integer.parseInt(zone.startTime.substring(0, 2));
				int minute = Integer.parseInt(zone.startTime.substring(2, 4));
				current.set(Calendar.HOUR_OF_DAY, hour);
				current.set(Calendar.MINUTE, minute);
				current.set(Calendar.SECOND, 0);

				long delay = 0;
				// A start already passed today moves to tomorrow: at 08:00 start "0730" fires
				// tomorrow at 07:30, while "0900" fires today at 09:00. A start equal to the
				// current moment stays today.
				if (System.currentTimeMillis() > current.getTimeInMillis()) {
					delay = AlarmManager.INTERVAL_DAY;
				}
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

					am.setExact(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + delay), pendingIntent);
				} else {
					am.set(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + delay), pendingIntent);
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				Parcel parcel = Parcel.obtain();
				room.writeToParcel(parcel, 0/* parcelFlags */);
				parcel.setDataPosition(0);
				Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE",
						parcel.marshall());
				intent.putExtra("schedule_section", i);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service, room.getCode().hashCode() * 3 + i,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// Cancel matches the PendingIntent by action and request code.
				am.cancel(pendingIntent);
			}
		}
	}

	/**
	 * Same as scheduleAlarms but limited to sections 0 and 1, so the section 2 alarm is left as it
	 * was.
	 */
	private void scheduleAlarmPair(Room room, boolean reset) {
		AlarmManager am = (AlarmManager) service
				.getSystemService(Context.ALARM_SERVICE);

		if (!reset) {
			for (int i = 0; i < 2; i++) {
				Parcel parcel = Parcel.obtain();
				room.writeToParcel(parcel, 0/* parcelFlags */);
				parcel.setDataPosition(0);
				Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE",
						parcel.marshall());
				intent.putExtra("schedule_section", i);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service, room.getCode().hashCode() * 3 + i,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);

				Setting zone = room.getZones()
						.getZone(1, i);

				if (zone.payload == null)
					continue;

				Calendar current = Calendar.getInstance();
				int hour = Integer.parseInt(zone.startTime.substring(0, 2));
				int minute = Integer.parseInt(zone.startTime.substring(2, 4));
				current.set(Calendar.HOUR_OF_DAY, hour);
				current.set(Calendar.MINUTE, minute);
				current.set(Calendar.SECOND, 0);

				long delay = 0;
				if (System.currentTimeMillis() > current.getTimeInMillis()) {
					delay = AlarmManager.INTERVAL_DAY;
				}
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

					am.setExact(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + delay), pendingIntent);
				} else {
					am.set(AlarmManager.RTC_WAKEUP,
							(current.getTimeInMillis() + delay), pendingIntent);
				}
			}
		} else {
			for (int i = 0; i < 2; i++) {
				Parcel parcel = Parcel.obtain();
				room.writeToParcel(parcel, 0/* parcelFlags */);
				parcel.setDataPosition(0);
				Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
				intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE",
						parcel.marshall());
				intent.putExtra("schedule_section", i);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service, room.getCode().hashCode() * 3 + i,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.cancel(pendingIntent);
			}
		}
	}

	/*
	 * Sensor manipulation methods
	 */
	private void handleStateChange(BleSensorWrapper sensor) {
		// An unknown address gets a new Room only for this broadcast; it is not added to devices
		// here. A known room takes the new state and is then reset.
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());
		if (room == null) {
			room = new Room();
			room.setPriority(sensor.getState());
			room.setCode(sensor.getAddress().toString());
		} else {
			/* first set the state properly */
			room.setPriority(sensor.getState());
			room.reset();
		}

		Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
		Bundle resultData = new Bundle();
		resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
		intent.putExtras(resultData);
		service.sendBroadcast(intent);
	}

	private void handleNotification(BleSensorWrapper sensor, int command) {
		// Checks run in order: mode "C" sends the firmware-update-ready broadcast and clears the
		// mode; command 0xFF requests history info 0; both return before the room is updated.
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());

		if (room != null) {
			Logger.warn(tag, "processNotification");
			if (sensor.getMode().equals("C")) {
				Intent intent = new Intent(
						"com.bpoint.COMFORT_FW_UPDATE_READY");
				Bundle resultData = new Bundle();
				resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
				intent.putExtras(resultData);
				service.sendBroadcast(intent);
				sensor.setMode("");
				return;
			}
			if (command == 0xFF) {
				sensor.requestHistory((byte) 0, (byte) 0, (byte) 0);
				return;
			}
			// Readings are copied only when the temperature is not -127; the version, battery and
			// flag fields below are copied either way.
			if (sensor.getTemperature() != -127) {
				/* update device info*/
	    		room.setTemperature(sensor.getTemperature());
	    		room.setHumidity(sensor.getHumidity());
	    		room.setCo2(sensor.getCo2());
	    		room.setVoc(sensor.getVoc());
	    		// Alerts fire only on 'M' notifications. CO2 alerts at or above its limit and VOC
	    		// only above it, so with a limit of 1000 a CO2 of 1000 alerts but a VOC of 1000
	    		// does not; both exceeded starts the dialog twice.
	    		if(((char)command)=='M'){
	    			if(sensor.getCo2()>=room.getCo2Limit()){
	    		    	showAlertDialog(room);
	    				}
		    		if(sensor.getVoc()>room.getVocLimit()){
		    			showAlertDialog(room);
	    			}	    
	    		}
	    	}
	    	room.setVersionPart1(sensor.getDeviceVersionPart1());
			room.setVersionPart2(sensor.getDeviceVersionPart2());
			room.setVersionPart3(sensor.getDeviceVersionPart3());
			room.setVersionPart4(sensor.getDeviceVersionPart4());

			room.setBatteryStatus(sensor.getBatteryStatus());
			room.setCcs811Status(sensor.getCcs811Status());
			room.setAqAlarmOff(sensor.isAqAlarmOff());
	    	room.setProximityOn(sensor.isProximityOn());
	    	Intent sint = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
			Bundle resultData = new Bundle();
			resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
			sint.putExtras(resultData);
			service.sendBroadcast(sint);
		}
	}
	private void showAlertDialog(Entity room) {

		Intent intent = new Intent(service, bPointAlertAirQualityDialog.class);
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		// Data you need to pass to activity
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
	    intent.putExtras(bundle);
		service.startActivity(intent);

	}

	/**
	 * Handles message 3, sent after a buzzer write, by rebroadcasting the room unchanged.
	 */
	private void handlePowerWriteSuccess(BleSensorWrapper sensor) {
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());

		if (room != null) {
			Intent sint = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
			Bundle resultData = new Bundle();
			resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
			sint.putExtras(resultData);
			service.sendBroadcast(sint);
			Logger.log(tag, "uipowerWriteSuccess");
		}
	}

	/**
	 * Handles message 5 by broadcasting the alarm-finish action with the room.
	 */
	private void handleAlarmFinish(BleSensorWrapper sensor) {
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());

		if (room != null) {
			Intent sint = new Intent("com.bpoint.DEVICE_ALARM_FINISH");
			Bundle resultData = new Bundle();
			resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
			sint.putExtras(resultData);
			service.sendBroadcast(sint);
		}
	}

	/**
	 * Handles message 6, posted on a query reply, by rebroadcasting the room.
	 */
	private void handleDeviceUpdate(BleSensorWrapper sensor) {
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());
		if (room != null) {
			Intent sint = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
			Bundle resultData = new Bundle();
			resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
			sint.putExtras(resultData);
			service.sendBroadcast(sint);
		}
	}

	/**
	 * Only the state is copied into the room before the update broadcast.
	 */
	private void handleStateUpdate(BleSensorWrapper sensor) {
		Room room = (Room) findDeviceByAddress(sensor.getAddress()
				.toString());
		if (room != null) {
			room.setPriority(sensor.getState());
			Intent sint = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
			Bundle resultData = new Bundle();
			resultData.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", room);
			sint.putExtras(resultData);
			service.sendBroadcast(sint);
		}
	}

	/*
	 * BackingStore manipulation methods
	 */
	@Override
	protected void storeDevice(Object device) {
		// A negative id marks a room not yet stored, so it is inserted; any other id is updated.
		Room room = (Room) device;
		if (room.getId() < 0) {
			deviceStore.insert(room);
		} else {
			deviceStore.update(room);
		}
	}

	@Override
	protected void removeById(Object device) {
		Room room = (Room) device;
		// Only positive ids are deleted, so an id of 0 is updated by storeDevice but never removed
		// here.
		if (room.getId() > 0) {
			deviceStore.delete(room.getId());
		}
	}

	@Override
	protected void close() {
		deviceStore.close();
		// quitSafely lets messages already due run, then stops the looper; later sendMessage calls
		// from the listener return false and are dropped.
		actionThread.quitSafely();
	}
}
