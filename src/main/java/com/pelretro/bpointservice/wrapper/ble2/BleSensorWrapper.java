/*
 * Drives one sensor over Bluetooth GATT: after service discovery it locates the command, notify,
 * firmware-version and image characteristics, sends 20-byte command frames, and parses the frames
 * the device sends back into cached readings and settings that a StatusCallback is told about.
 * Each public request or set method wraps a frame build in a Runnable posted to
 * connectionListener; the task re-checks connectState when it runs and writes through
 * writeCharacteristicWithRetry, which reposts failed writes. GATT callbacks arrive through the
 * overrides ending in 2 and are handed to a small thread pool, so parsing and state handling run
 * off the caller's thread and share the cached fields. After discovery findCharacteristics reads
 * the firmware version when none is cached, and that read's reply can enable notifications;
 * requestStatus re-drives setup steps that failed. Three local timers replay stored alarm states
 * as ATCIC frames at set times of day while proximity is on.
 */
package com.pelretro.bpointservice.wrapper.ble2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.bpointservice.wrapper.ble2.GattUuids.Characteristics;
import com.pelretro.log.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BleSensorWrapper extends GattClient {

	/**
	 * Stands in for a null listener in setListener, so callback calls need no null checks once
	 * setListener has run; before that call callback is null.
	 */
	private static final StatusCallback NO_OP_CALLBACK = new StatusCallback.Adapter();

	final String tag = this.getClass().getSimpleName();
	/**
	 * Passed as arg1 on most posted command messages; what connectionListener does with arg1 is
	 * decided there.
	 */
	private final int timeoutMs = 100;

	/**
	 * Both come from the service looked up in findCharacteristics; frames are written to the
	 * first, and replies arrive as changes on the second.
	 */
	private BluetoothGattCharacteristic commandCharacteristic = null;
	/**
	 * Kept across findCharacteristics calls and cleared by onStateChanged for every state but
	 * service discovered, so it is looked up again after each reconnection.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic = null;

	/**
	 * Read after discovery when no version is cached; its reply becomes fwVersion in
	 * onCharacteristicRead2.
	 */
	private BluetoothGattCharacteristic versionCharacteristic = null;
	
	/**
	 * Taken by position from the image service: configCharacteristic is entry 0 and
	 * writeCharacteristic entry 1 of getCharacteristics().
	 */
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private BluetoothGattCharacteristic configCharacteristic = null;

	/**
	 * Empty means no version has been read; findCharacteristics uses this to choose between
	 * reading the version and enabling notifications directly, and resetState empties it again.
	 */
	private String fwVersion = "";

	/**
	 * Filled only by 'V' reports in onNotifyData.
	 */
	private String deviceVersionPart1 = "";
	private String deviceVersionPart2 = "";
	private String deviceVersionPart3 = "";
	private String deviceVersionPart4 = "";

	/**
	 * Sentinels until the first 'M' report arrives; resetState restores the same values.
	 */
	private int humidity = -1;
	private int temperature = -127;
	private int co2 = -1;
	private int voc = -1;

	/**
	 * -1 means unknown; 'S' reports store 0 or 1 flags, and the -1 start makes the first 'S'
	 * report always count as a change.
	 */
	private int buzzerOn = -1;
	private int proximityOn = -1;
	private int aqAlarmOff = -1;
	private int batteryStatus = -1;
	private int ccs811Status = -1;
	/**
	 * Bit mask of finished setup steps: 0x4 once a notification enable was accepted, 0x2 once a
	 * version read was started. It starts at 0 and resetState does not clear it.
	 */
	private int checkStatus;


	private BleSensorWrapper parentWrapper;

	private StatusCallback callback = null;

	private ThreadPoolExecutor executor;

	/**
	 * Frames whose first write in requestTime failed; requestStatus posts each again and empties
	 * the list.
	 */
	private ArrayList<byte[]> pendingRetries = new ArrayList<byte[]>();

	
	final int IMAGE_A = 1;
	final int IMAGE_B = 2;

	/**
	 * Empty until the first notification on configCharacteristic, then "A" or "B" until the state
	 * becomes TYPE_DISCONNECTED.
	 */
	private String imageType="";
	
	/**
	 * Sent in byte 10 of the ATCD frame; resetState sets it back to 1.
	 */
	private int timeFormat = 1;
	/**
	 * One counter shared by writeCharacteristicWithRetry and readCharacteristicWithRetry, so
	 * failures of different frames and reads add up toward the same limit of three.
	 */
	private int writeRetryCount = 0;

	public String getImageType() {

		return imageType;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	private String mode = "";

	/**
	 * Three slots, index 0 to 2, filled by setAlarmTime and setTimer through id 1 to 3 and read by
	 * ScheduledCommandTask.
	 */
	private ArrayList<AlarmTime> alarmTimes;
	private Timer alarmTimer1;
	private Timer alarmTimer2;
	private Timer alarmTimer3;

	public String getFwVersion() {
		return fwVersion;
	}

	/**
	 * Both fields start at -1, so an unknown state reads as false, the same as 0.
	 */
	public boolean isProximityOn() {
		return (proximityOn == 1);
	}

	public boolean isAqAlarmOff() {
		return (aqAlarmOff == 1);
	}

	public int getHumidity() {return humidity;}
	public int getTemperature() {return temperature;}
	public int getCo2() {return co2;}
	public int getVoc() {return voc;}
	public int getBatteryStatus() {return batteryStatus;}
	public int getCcs811Status() {return ccs811Status;}

	public String getDeviceVersionPart1() { return deviceVersionPart1; }
	public String getDeviceVersionPart2() { return deviceVersionPart2; }
	public String getDeviceVersionPart3() { return deviceVersionPart3; }
	public String getDeviceVersionPart4() { return deviceVersionPart4; }

	public BleSensorWrapper(Service service, BleServiceWrapper gattListener) {
		Logger.warn(tag, "constructure");

		this.service = service;
		this.gattListener = gattListener;
		// Inner Runnables hand parentWrapper to the callback as the outer instance.
		parentWrapper = this;
		autoConnect = true;
		// Two core and up to four threads with a queue of three under DiscardOldestPolicy: once
		// four threads are busy and three callbacks wait, a new callback pushes out the oldest
		// waiting one.
		executor = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	@Override
	public boolean init(BluetoothAdapter adapter, String address, String uuid, MessageDispatcher dispatcher) {

		Logger.log(tag, "BleServiceWrapper: intialize, " + adapter);

		// alarmTimes is created only here, so setAlarmTime, setTimer and scheduleAlarms need init
		// to have run first.
		super.init(adapter, address, uuid, dispatcher);

		alarmTimes = new ArrayList<AlarmTime>(3);
		alarmTimes.add(new AlarmTime());
		alarmTimes.add(new AlarmTime());
		alarmTimes.add(new AlarmTime());
		
		return true;
	}

	@Override
	public void setListener(Object data) {
		// A non-null value that is not a StatusCallback throws ClassCastException; null maps to
		// NO_OP_CALLBACK.
		this.callback = (StatusCallback) data;
		if (callback == null)
			callback = NO_OP_CALLBACK;
	}

	public void requestTime() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				Logger.log(tag, (CharSequence) "ATCD command");
				Time t = new Time();

				byte[] bytes = buildCommand("ATCD");
				t.setToNow();
				// The clock is read when the task runs, not when it is posted. For 2024 byte 4 is
				// 24; Time.month counts from 0, so March is stored as 3.
				bytes[4] = (byte)(t.year - 2000);
				bytes[5] = (byte)(t.month+1);
				bytes[6] = (byte)t.monthDay;
				bytes[7] = (byte)t.hour;
				bytes[8] = (byte)t.minute ;
				// Time.second can reach 60 or more, which is clamped to 59.
				bytes[9] = (byte)(t.second >= 60  ? 59 : t.second);
				bytes[10] = (byte)timeFormat;

				// Byte 19 holds the checksum of bytes 0 to 18; every frame builder in this class
				// ends this way.
				bytes[19] = checksum(bytes, 19);

				// A failed frame is kept for requestStatus to resend; writeCharacteristicWithRetry
				// may also have posted a resend of its own.
				if (writeCharacteristicWithRetry(commandCharacteristic, bytes) == false) {
					pendingRetries.add(bytes);
				}
			}
		};

		// The task re-checks connectState itself, since the link can change between posting and
		// running.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	/**
	 * An interrupt ends the pause early and is dropped; the caller carries on as if the full time
	 * passed.
	 */
	private void sleepMs(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (Exception e) {}
	}

	/**
	 * Used only for resends, from writeCharacteristicWithRetry and requestStatus, and posted with
	 * postAtFront where new commands use post.
	 */
	private void postCommand(final byte[] data) {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				writeCharacteristicWithRetry(commandCharacteristic, data);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.postAtFront(msg);
	}

	/**
	 * Resend path for a failed version read, posted with postAtFront like postCommand.
	 */
	private void postVersionRead() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				readCharacteristicWithRetry(versionCharacteristic);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.postAtFront(msg);
	}

	public void requestStatus() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				// Each pass does at most one setup step, notifications first and the version read
				// only once bit 0x4 is set, then resends pendingRetries; if anything was attempted
				// it posts itself again, looping until both steps are done and nothing is pending.
				// A pass that only succeeds in enabling notifications sets no retry, so the
				// version step waits for a later call unless a pending frame forces a recheck.
				boolean retry = false;

				Logger.warn(tag, address + " => " + "checkStatus = " + checkStatus);

				// request notification
				if ((checkStatus & 0x4) == 0) {
					if (setNotificationEnabled(notifyCharacteristic, true) == true) {
						checkStatus |= 0x4;
					}
					else {
						retry = true;
					}
				}
				// read fw version
				else if ((checkStatus & 0x2) == 0) {

					Logger.warn(tag, address + " => " + "read fw retry");
					readFwVersionRetry();
					// readFwVersionRetry only posts; bit 0x2 is set later when the read starts, so
					// this pass always asks for another check.
					retry = true;
				}

				ArrayList<byte[]> retires = new ArrayList<byte[]>();
				retires.addAll(pendingRetries.subList(0, pendingRetries.size()));
				// Each pending frame is reposted through postCommand and counts as a retry.
				for(byte[] r : retires) {
					Logger.warn(tag, address + " => " + "need retry");
					postCommand(r);
					retry = true;
				}

				pendingRetries.clear();
				retires.clear();

				if (retry) {
					// recheck status
					requestStatus();
				}
			}
		};

		Message msg = new Message();
		// Unlike the single command tasks, this uses sessionId as what and sets no arg1.
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}

	public void requestDeviceInfo() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				// Passes 0xff as the report letter, a value outside the ATR letters onNotifyData
				// passes; this task does not check connectState.
				callback.onNotification(parentWrapper, (char)0xff);
			}
		};

		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}

	private void readFwVersionRetry() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				Logger.warn(tag, address + " => " + "getFwVer");
				boolean res = readCharacteristicWithRetry(versionCharacteristic);
				if (res) {
					// Set when the read request is accepted, not when the value arrives; the value
					// lands in onCharacteristicRead2.
					checkStatus |= 0x2;
				}

			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void requestModeM() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				Logger.log(tag, (CharSequence) "ATCQ M command");

				// The mode letter goes in byte 4, right after the four-letter tag; replies reach
				// the ATCQ branch of onNotifyData, which only logs the letter.
				byte[] bytes = buildCommand("ATCQ");
				bytes[4] = 'M';

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void requestModeS() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				Logger.log(tag, (CharSequence) "ATCQ S command");

				byte[] bytes = buildCommand("ATCQ");
				bytes[4] = 'S';

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void requestModeD() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				Logger.log(tag, (CharSequence) "ATCQ S command");

				byte[] bytes = buildCommand("ATCQ");
				bytes[4] = 'D';

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}
	
	public void setSetpoints(final int[] setPoints) {
		
		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCSP command");

				// ATCSP takes five letters, so the data starts at byte 5, with 0x30 as its first
				// byte.
				byte[] bytes = buildCommand("ATCSP");

				bytes[5] = 0x30;
				// setPoints[1] and setPoints[2] are sent big-endian, so the array needs at least
				// three entries and index 0 is not sent; 1000 becomes 0x03, 0xE8, and bits above
				// 16 are cut off.
				bytes[6] = (byte)((setPoints[1] >> 8) & 0xFF);
				bytes[7] = (byte)(setPoints[1] & 0xFF);

				bytes[8] = (byte)((setPoints[2] >> 8) & 0xFF);
				bytes[9] = (byte)( setPoints[2] & 0xFF);

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
				
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}
	
	public void requestHistory(final byte yy, final byte MM, final byte dd) {
		
		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCQH command");

				byte[] bytes = buildCommand("ATCQH");

				// The three date bytes are sent as given, with no range check.
				bytes[5] = yy;
				bytes[6] = MM;
				bytes[7] = dd;

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
				
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void setProximity(final boolean isOn, final String message) {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCX command");

				byte[] bytes = buildCommand("ATCX");

				// The message fills bytes 6 onward, one byte per char keeping only the low 8 bits.
				// Up to 13 chars fit before the checksum; a 14th lands in byte 19 and is
				// overwritten, more throws ArrayIndexOutOfBoundsException inside the task, and a
				// null message with isOn throws there too.
				if (isOn) {
					bytes[5] = 1;

					for(int i = 0; i < message.length(); i++)
						bytes[i+6] = (byte)message.charAt(i);

				}
				else {
					bytes[5] = 0;
				}

				bytes[19] = checksum(bytes, 19);
				// proximityOn is set from the frame before the write result is known, so it
				// reflects the request rather than the device.
				proximityOn = bytes[5];
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
		
		// Runs on the calling thread right away, ahead of the posted task, using the alarm slots
		// as they are now.
		scheduleAlarms(isOn);
	}

	/**
	 * setting.startTime must start with four digits as HHMM, or parsing throws, also on the
	 * calling thread after the task is posted. id must be 1 to 3 and init must have run, since id
	 * indexes alarmTimes. Only id 3 re-arms the timers, so changes to slots 1 and 2 take effect
	 * when slot 3 is set or proximity is switched. The state string fills bytes 8-16, ahead of
	 * brightness in byte 17.
	 */
	public void setAlarmTime(final int id, final Room.Setting setting) {

		Runnable task = new Runnable() {

			@Override
			public void run() {



				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCW command");

				byte[] bytes = buildCommand("ATCW");

				bytes[4] = 0x01;

				// The frame carries setting.id, while the local slot below is chosen by the id
				// argument.
				bytes[5] = (byte) setting.id;

				// 시, 분
				bytes[6] = (byte)Integer.parseInt(setting.startTime.substring(0, 2));
				bytes[7] = (byte)Integer.parseInt(setting.startTime.substring(2, 4));

				String state = setting.formatState();
				for (int i = 0; i < state.length(); i++)                      // 상태 데이터
					bytes[i+8] = (byte)state.charAt(i);

				bytes[17] = (byte)setting.brightness;

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);

		// Parsed again on the calling thread; these slots are what ScheduledCommandTask later
		// sends through setIdCode.
		alarmTimes.get(id-1).hour = Integer.parseInt(setting.startTime.substring(0, 2));
		alarmTimes.get(id-1).minute = Integer.parseInt(setting.startTime.substring(2, 4));
		alarmTimes.get(id-1).command = setting.formatState();

		if(id == 3) {
			scheduleAlarms(proximityOn == 1 ? true : false);
		}

	}

	/**
	 * Same flow as setAlarmTime but with ATCT and no brightness byte, so the state string may fill
	 * bytes 8 to 18. It writes the same alarmTimes slots, so a timer and an alarm with the same id
	 * overwrite each other locally, and only id 3 re-arms the timers.
	 */
	public void setTimer(final int id, final Room.Setting setting) {

		Runnable task = new Runnable() {

			@Override
			public void run() {



				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCT command");

				byte[] bytes = buildCommand("ATCT");

				bytes[4] = 0x01;

				bytes[5] = (byte) setting.id;

				// 시, 분
				bytes[6] = (byte)Integer.parseInt(setting.startTime.substring(0, 2));
				bytes[7] = (byte)Integer.parseInt(setting.startTime.substring(2, 4));

				String state = setting.formatState();
				for (int i = 0; i < state.length(); i++)                      // 상태 데이터
					bytes[i+8] = (byte)state.charAt(i);


				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);

		alarmTimes.get(id-1).hour = Integer.parseInt(setting.startTime.substring(0, 2));
		alarmTimes.get(id-1).minute = Integer.parseInt(setting.startTime.substring(2, 4));
		alarmTimes.get(id-1).command = setting.formatState();

		if(id == 3) {
			scheduleAlarms(proximityOn == 1 ? true : false);
		}

	}

	public void setIdCode(final String idCode) {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCIC command");

				// ATCIC fills bytes 0 to 4, leaving bytes 5 to 18 for at most 14 chars; longer
				// strings reach the checksum byte or throw. ScheduledCommandTask sends stored
				// states through here too.
				byte[] bytes = buildCommand("ATCIC");

				for (int i = 0; i < idCode.length(); i++)   // ID 코드 데이터
					bytes[i+5] = (byte) idCode.charAt(i);

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void setBuzzer(final boolean isOn) {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCB command");

				byte[] bytes = buildCommand("ATCB");

				// Byte 5 carries the flag; the ATCB branch of onNotifyData reads the same byte
				// back into buzzerOn.
				if (isOn)
					bytes[5] = 1;
				else
					bytes[5] = 0;

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}


	public void setAqAlarmOff(final boolean isOn) {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCB command");

				byte[] bytes = buildCommand("ATCB");

				// Same ATCB tag as setBuzzer, told apart by 0x03 in byte 5, with the flag moved to
				// byte 6.
				bytes[5] = 0x03;
				if (isOn)
					bytes[6] = 1;
				else
					bytes[6] = 0;

				bytes[19] = checksum(bytes, 19);
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	public void setModeC() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;
				Logger.log(tag, (CharSequence) "ATCO command");

				byte[] bytes = buildCommand("ATCO");

				bytes[4] = 'C';
				bytes[5] = 1;

				bytes[19] = checksum(bytes, 19);
				// mode is set to "C" before the write is known to succeed; a later 'U' report
				// overwrites it from the device.
				mode = String.format("%s", 'C');
				writeCharacteristicWithRetry(commandCharacteristic, bytes);
			}
		};

		Message msg = new Message();
		msg.what = 1;
		msg.obj = task;
		msg.arg1 = timeoutMs;
		connectionListener.post(msg);
	}

	
	/**
	 * Two steps: setCharacteristicNotification turns on local delivery, then the enable or disable
	 * value is written to the characteristic's client configuration descriptor. The result says
	 * whether that descriptor write was started, not whether the device confirmed it; a
	 * characteristic without the descriptor gives false.
	 */
	public boolean setNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {

		if (connectState != TYPE_SERVICE_DISCOVERED)
			return false;

		if (gatt == null)
			return false;

		if(!gatt.setCharacteristicNotification(characteristic, enabled)) {
			Logger.error(tag, "setCharacteristicNotification failed");
			return false;
		}

		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (clientConfig == null)
			return false;

		if (enabled) {
			Logger.warn(tag, "enable notification");
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		else {
			Logger.warn(tag, "disable notification");
			clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		return gatt.writeDescriptor(clientConfig);
	}
	

	@Override
	protected void writeData(final byte[] data) {

		// Checked here to skip posting, and again inside the task since the state can change
		// before it runs.
		if (connectState != TYPE_SERVICE_DISCOVERED)
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				setImageNotify(true);

				try {
					// The 500 ms pause separates the descriptor write requested by setImageNotify
					// from the data write; the result of setImageNotify is not checked.
					Thread.sleep(500);
				} catch (Exception e) {}

				configCharacteristic.setValue(data);
				// Written without response, so no write confirmation is awaited, and the return of
				// writeCharacteristic is ignored.
				configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(configCharacteristic);
			}
		};

		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}

	@Override
	protected void sendImageProbe() {

		if (connectState != TYPE_SERVICE_DISCOVERED)
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (connectState != TYPE_SERVICE_DISCOVERED)
					return;

				setImageNotify(true);

				try {
					Thread.sleep(500);
				} catch (Exception e) {}

				// A four-byte zero probe; the device's answer arrives as a change on
				// configCharacteristic and is handled in onImageTypeRead.
				byte[] value = {0, 0, 0, 0};

				configCharacteristic.setValue(value);
				configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(configCharacteristic);
			}
		};

		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}
			
	@Override
	protected boolean sendData(byte[] data) {

		if (connectState != TYPE_SERVICE_DISCOVERED)
			return false;

		// Runs on the calling thread, not posted; writeCharacteristic must have been found by
		// findCharacteristics first or this throws NullPointerException. The result says only
		// whether the write started.
		writeCharacteristic.setValue(data);
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(writeCharacteristic);
	}
	
	/**
	 * Same two steps as setNotificationEnabled, fixed to configCharacteristic, which must already
	 * be set.
	 */
	@Override
	protected boolean setImageNotify(boolean enabled) {

		if (connectState != TYPE_SERVICE_DISCOVERED)
			return false;

		if (gatt == null)
			return false;

		if(!gatt.setCharacteristicNotification(configCharacteristic, enabled)) {
			Logger.error(tag, "setCharacteristicNotification failed");
			return false;
		}

		BluetoothGattDescriptor clientConfig = configCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (clientConfig == null)
			return false;

		if (enabled) {
			Logger.warn(tag, "enable notification");
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		else {
			Logger.warn(tag, "disable notification");
			clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		return gatt.writeDescriptor(clientConfig);
	}
			
	public void findCharacteristics() {

		if (gatt != null) {

			// Each service lookup may return null; a missing service leaves its characteristics as
			// they were.
			BluetoothGattService s = gatt.getService(UUID.fromString("0000f197-0000-1000-8000-00805f9b34fb"));

			if (s != null) {
				commandCharacteristic = s.getCharacteristic(Characteristics.commandUuid);

				// Looked up only when null; onStateChanged nulls it for every state but service
				// discovered.
				if (notifyCharacteristic == null) {
					notifyCharacteristic = s.getCharacteristic(Characteristics.notifyUuid);
				}
			}

			// get device info
			BluetoothGattService info = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));

			if (info != null) {
				versionCharacteristic = info.getCharacteristic(Characteristics.firmwareRevisionUuid);
			}

			// get image operation service
			BluetoothGattService service = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
			if (service != null) {
				// Picked by position, so the service must list at least two characteristics in
				// this order, or get throws IndexOutOfBoundsException.
				configCharacteristic = service.getCharacteristics().get(0);
				writeCharacteristic = service.getCharacteristics().get(1);
			}
		}

		// A cached version skips the read and goes straight to enabling notifications; resetState
		// empties fwVersion, so a reset state forces a new read.
		if (fwVersion.equals("")) {
			readFwVersionRetry();
		}
		else {
			enableNotificationsAsync();
		}
	}
			
	public void onImageTypeRead(BluetoothGattCharacteristic characteristic, int status) {
		
		final byte[] data =  characteristic.getValue();
		// Only bit 0 of the first byte decides the image: 0x03 gives "B", 0x02 gives "A". The log
		// also reads data[1], so frames under two bytes throw.
		byte discriminator = data[0];

		Logger.log(tag ,"image 2 type=" + data[0] + ", "+ data[1]);
		
		// After the first answer, further notifications on configCharacteristic are ignored until
		// imageType is cleared.
		if (!this.imageType.equals(""))
			return;

		// Determine whether imageA or imageB is running
		this.imageType = ((discriminator & 0x01)==0x01) ? "B":"A";
		Logger.log(tag ,"image 1 type="+this.imageType);
		callback.onImageInfo(parentWrapper);
	}

	/**
	 * status is ignored; every completed write on writeCharacteristic reports onEnd.
	 */
	private void onWriteComplete(BluetoothGattCharacteristic characteristic, int status) {

		callback.onEnd(parentWrapper);
	}

	/**
	 * Synchronized because the executor can run several characteristic callbacks at once, and
	 * every branch writes shared status fields. Frames are routed by substring, so branch order
	 * decides. A frame containing "ATCQH" is taken by the "ATCQ" branch, "ATCIC" by "ATCI", and a
	 * frame matching any earlier branch never reaches "ATR".
	 */
	public synchronized void onNotifyData(BluetoothGattCharacteristic characteristic, int status) {

		final byte[] data =  characteristic.getValue();
		// Decoded only to search for tags. The ASCII tags survive decoding, and the 'V' substrings
		// line up with byte positions only while bytes 0 to 11 are single-byte UTF-8.
		final String s = new String(data, Charset.forName("UTF8"));

		Logger.warn(tag ,address + " ==> " + s);

		if (status == BluetoothGatt.GATT_SUCCESS) {

			if (s.contains("ATCX")) {
				// The raw byte is stored, so any value other than 1 reads as off in isProximityOn.
				proximityOn = data[5];
				callback.onDeviceUpdate(parentWrapper);
			}
			else if (s.contains("ATCB")) {
				buzzerOn = data[5];
				Logger.warn(tag, "ATCB =" + buzzerOn);
				callback.onBuzzerWritten(parentWrapper);
			}
			else if (s.contains("ATCI")){
                if (data[4] == 'C')
                    System.currentTimeMillis();
                // Byte 5 is stored into buzzerOn whatever byte 4 holds.
                buzzerOn = data[5];
                callback.onDeviceUpdate(parentWrapper);
			}
			else if (s.contains("ATCQ")) {
				switch (data[4]) {
					case 'M':
						Logger.log(tag, "ATCQ+M");
						break;
					case 'S':
						Logger.log(tag, "ATCQ+S");
						break;
					default:
						Logger.log(tag, "ATCQ+?");
						break;
				}
				// No field changes here; the callback is only told that a query reply came.
				callback.onQueryReply(parentWrapper);
			}
			else if (s.contains("XTC")) {
				// no action
			}
			else if(s.contains("ATR")){
				boolean changed = false;

				// data[3] is the letter after "ATR" and selects the report type. The same letter
				// goes to onNotification when a value changed.
				switch (data[3]) {
					case 'M' :
						Logger.warn(tag, address + " ATRM");

						// Only 'M' and 'H' reports are checksum-checked. On a mismatch the break
						// leaves changed false, so onNotification does not fire and the previous
						// values stay.
						if (data[19] != checksum(data, 19)) {
							Logger.error(tag, "ATR checksum error");
							break;
						}

						// Values are big-endian 16-bit and unsigned: bytes 0x01, 0x2C give 300,
						// and 0xFF, 0xF6 give 65526 rather than -10.
						humidity = ((data[4] << 8) & 0xff00) | ((data[5]) & 0x00ff);
						temperature = ((data[6] << 8) & 0xff00) | ((data[7]) & 0x00ff);
						co2 = ((data[8] << 8) & 0xff00) | ((data[9]) & 0x00ff);
						voc = ((data[10] << 8) & 0xff00) | ((data[11]) & 0x00ff);

						Logger.warn(tag, "FW version =" + fwVersion);
						Logger.warn(tag, "temp =" + temperature + " RH =" + humidity + " co2 =" + co2 + " voc =" + voc);

						changed = true;
						break;

					case 'S' :
						// Flags are bits 7, 6 and 5 of byte 4: 0xA0 gives buzzer 1, proximity 0
						// and AQ alarm off 1. changed is set only for fields that differ from the
						// stored value.
						Logger.warn(tag, address + " ATRS");

						// data[4]
						if(buzzerOn != (data[4] & 0x80) >> 7) {
							buzzerOn = (data[4] & 0x80) >> 7;
							changed = true;
						}
						if(proximityOn != (data[4] & 0x40) >> 6) {
							proximityOn = (data[4] & 0x40) >> 6;
							changed = true;
						}
						if(aqAlarmOff != (data[4] & 0x20) >> 5) {
							aqAlarmOff = (data[4] & 0x20) >> 5;
							changed = true;
						}

						// Raw signed bytes, so values above 0x7F read as negative.
						if(batteryStatus != data[5]) {
							batteryStatus = data[5];
							changed = true;
						}
						if(ccs811Status != data[6]) {
							ccs811Status = data[6];
							changed = true;
						}

						Logger.warn(tag, "Buzzer =" + buzzerOn);
						Logger.warn(tag, "Proximity =" + proximityOn);
						Logger.warn(tag, "AQ Alaram Off =" + aqAlarmOff);
						Logger.warn(tag, "Battery Status =" + batteryStatus);
						Logger.warn(tag, "CCS811 Status =" + ccs811Status);

						break;

					case 'C' :
						Logger.warn(tag, address + " ATRC");

						// 'C' only logs; changed stays false.
						String response = String.format("%c", data[4]);
						Logger.log(tag, (CharSequence) ("ATRC"+response));
						break;
					case 'U' :
						Logger.warn(tag, address + " ATRU");

						// Sets mode from byte 5 without a notification, since changed stays false.
						mode = String.format("%c", data[5]);
						Logger.warn(tag, "device version =" + deviceVersionPart1 + deviceVersionPart2 + deviceVersionPart3 + deviceVersionPart4);

						break;
					case 'V' :

						changed = false;
						// The first two parts are text from chars 4 to 9 and 10 to 11; the other
						// two are built from bytes in decimal.
						if (!deviceVersionPart1.equals(s.substring(4, 10)))
						{
							changed = true;
							deviceVersionPart1 = s.substring(4, 10);
						}
						if (!deviceVersionPart2.equals(s.substring(10, 12)))
						{
							changed = true;
							deviceVersionPart2 = s.substring(10, 12);
						}
						// Byte 12 in decimal followed by byte 13 in two digits: 1 and 5 give
						// "105".
						if (!deviceVersionPart3.equals(String.format("%d%02d", data[12], data[13])))
						{
							changed = true;
							deviceVersionPart3 = String.format("%d%02d", data[12], data[13]);
						}
						// High nibble and low nibble of byte 14, then byte 15: 0x21 and 3 give
						// "213". Byte 14 is sign-extended before the shift, so values of 0x80 and
						// up give a negative first digit.
						if (!deviceVersionPart4.equals(String.format("%d%d%d", data[14] >> 4, data[14] & 0xf, data[15])))
						{
							changed = true;
							deviceVersionPart4 = String.format("%d%d%d", data[14] >> 4, data[14] & 0xf, data[15]);
						}

						Logger.warn(tag, "device version =" + deviceVersionPart1 + deviceVersionPart2 + deviceVersionPart3 + deviceVersionPart4);

						break;

					case 'H' :
						Logger.warn(tag, address + " ATRH");

						if (data[19] != checksum(data, 19)) {
							Logger.error(tag, "ATR checksum error");
							break;
						}

						// Little-endian, the reverse of the 'M' values: 0x10, 0x00, 0x00, 0x00
						// gives 16. The OR is computed as int before widening, so the result stays
						// within the signed 32-bit range.
						long mHistoryUTC = ((data[4] & 0x00ff)) | ( (data[5]<<8) & 0xff00) | (( data[6]<<16) & 0xff0000) | ((data[7]<<24) & 0xff000000);
						// Humidity and temperature are single signed bytes; page and count below
						// are unsigned, 0 to 255.
						byte mHistoryHumi = data[8];
						byte mHistoryTemp = data[9];
						int mHistoryCo2 = ( (data[10]<<8) & 0xff00 ) | (data[11] & 0xff);
						int mHistorytVoc = ( (data[12]<<8) & 0xff00 ) | (data[13] & 0xff);
						int mHistoryDataPage = (data[14] & 0xff);
						int mHistoryTotalDataNumber = (data[15] & 0xff);

						// Arguments go temperature then humidity, the reverse of their order in
						// the frame.
						callback.onHistoryData(parentWrapper, mHistoryUTC, mHistoryTemp, mHistoryHumi, mHistoryCo2, mHistorytVoc,
								mHistoryDataPage, mHistoryTotalDataNumber);

						Logger.warn(tag, "mHistoryUTC =" + mHistoryUTC + " mHistoryTemp =" + mHistoryTemp +
								" mHistoryHumi =" + mHistoryHumi + " mHistoryCo2 =" + mHistoryCo2 + "mHistorytVoc =" +
								mHistorytVoc + "from Page =" + mHistoryDataPage + "Idx = " + mHistoryTotalDataNumber);

						break;
					case 'I' :
						// Only the IH sub-report is handled; other 'I' frames pass with no action.
						if (data[4] == 'H') {
							Logger.warn(tag, address + " ATRIH");

							int segementId = (data[5] & 0xff);
                            int mHistoryInfoPageId = (data[6] & 0xff);
                            // Same little-endian 32-bit form as the 'H' time stamp, taken from
                            // bytes 7 to 10.
                            long mHistoryInfoUTC = ((data[7] & 0xff)) | ((data[8] << 8) & 0xff00) | ((data[9] << 16) & 0xff0000) | ((data[10] << 24) & 0xff000000);
                            int mHistoryInfoItemNum = (data[11] & 0xff);

                            callback.onHistoryInfo(parentWrapper, segementId, mHistoryInfoPageId, mHistoryInfoUTC, mHistoryInfoItemNum);
                            Logger.warn(tag, "mHistoryInfoPageId =" + mHistoryInfoPageId  + " mHistoryInfoUTC =" + mHistoryInfoUTC + " mHistoryInfoItemNum ="  + mHistoryInfoItemNum );
						}
						break;
					default:
						break;
				}

				// Fires once per frame with the report letter; 'H' and IH data use their own
				// callbacks and leave changed false.
				if (changed)
					callback.onNotification(parentWrapper, (char)data[3]);
			}
			else if (s.contains("ATCD")) {
				// ATCD 혹은 ATCSP요청에 대한 응답이 접수 되지만 처리 하지 않는다.
				// nothing
			}
			else if (s.contains("ATCSP")) {
				// ATCD 혹은 ATCSP요청에 대한 응답이 접수 되지만 처리 하지 않는다.
				// nothing
			}
			else {
				// Frames with no known tag land here, including replies to ATCW, ATCT and ATCO,
				// and each reports onEnd.
				callback.onEnd(parentWrapper);
			}
		}
		else {
			// Change events are always passed in as success, so only write completions can reach
			// this branch.
			Logger.error(tag, "gatt fail");
			callback.onEnd(parentWrapper);
		}
	}

	private byte[] buildCommand(String command){
		// Locks the same monitor as onNotifyData, so a frame build waits while a frame is being
		// parsed.
		synchronized (this) {
			int len = command.length();
			// Always 20 zero bytes; the tag fills the leading bytes and byte 19 is left for the
			// checksum. A tag over 20 chars throws.
			byte[] bytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

			for (int i = 0; i < len; i++)
				bytes[i] = (byte) command.charAt(i);

			return bytes;
		}
	}

	private byte checksum(byte[] bytes, int len) {

		// Byte addition wraps modulo 256: "ATCB" with 1 in byte 5 sums to 283, stored as 27
		// (0x1B).
		byte cs = 0;
		for(int i = 0; i < len; i++) {
			cs += bytes[i];
		}

		return cs;
	}

	/**
	 * timerTask inner class definition
	 */
	private class ScheduledCommandTask extends TimerTask {

		/**
		 * Index 0 to 2 into alarmTimes, one per timer.
		 */
		private int index;

		public ScheduledCommandTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			// Runs on the Timer's own thread and fires once; setIdCode only posts, so the frame
			// goes out from connectionListener and only while services are discovered.
			Logger.log(tag, "time arrived index = " + index);
			String cmd = alarmTimes.get(index).command;
			Logger.log(tag, "time arrived cmd = " + cmd);
			// A slot never set holds no command.
			if (cmd != null)
				setIdCode(cmd);
		}
	}

	/**
	 * Holds 00:00 and no command until setAlarmTime or setTimer fills it.
	 */
	private class AlarmTime {
		int hour;
		int minute;
		String command;
	}

	/**
	 * Each alarm fires once at the next occurrence of its hour and minute, keeping the current
	 * seconds. A time already past today moves 24 hours ahead, so at 23:30 an alarm at 07:15 comes
	 * out 7 h 45 min away. The timers are daemon threads and are re-armed only by another call
	 * here. All three are created and cancelled together, so checking alarmTimer1 covers them.
	 */
	private void scheduleAlarms(final boolean isEnabled) {

		if (isEnabled) {

			// A cancelled Timer cannot schedule again, so fresh Timers are created below rather
			// than reused.
			if(alarmTimer1 != null) {
				alarmTimer1.cancel();
				alarmTimer2.cancel();
				alarmTimer3.cancel();
			}

			// One Calendar serves all three alarms; each sets only hour and minute, so every alarm
			// keeps today's date before the past-time check.
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();

			// 알람1
			alarmTimer1 = new Timer(true);
			// Unset slots are still scheduled for 00:00 and send nothing when they fire.
			calendar.set(Calendar.HOUR_OF_DAY, alarmTimes.get(0).hour);
			calendar.set(Calendar.MINUTE, alarmTimes.get(0).minute);
			long time = calendar.getTimeInMillis() - now;
			if (time < 0)
				time += 1000L * 60 * 60 * 24;

			alarmTimer1.schedule(new ScheduledCommandTask(0), time);

			// 알람2
			alarmTimer2 = new Timer(true);
			calendar.set(Calendar.HOUR_OF_DAY, alarmTimes.get(1).hour);
			calendar.set(Calendar.MINUTE, alarmTimes.get(1).minute);
			time = calendar.getTimeInMillis() - now;
			if (time < 0)
				time += 1000L * 60 * 60 * 24;

			alarmTimer2.schedule(new ScheduledCommandTask(1), time);

			// 알람3
			alarmTimer3 = new Timer(true);
			calendar.set(Calendar.HOUR_OF_DAY, alarmTimes.get(2).hour);
			calendar.set(Calendar.MINUTE, alarmTimes.get(2).minute);
			time = calendar.getTimeInMillis() - now;
			if (time < 0)
				time += 1000L * 60 * 60 * 24;

			alarmTimer3.schedule(new ScheduledCommandTask(2), time);
		}
		else {
			// The timers are nulled here so the next enable does not cancel them again.
			if(alarmTimer1 != null) {
				alarmTimer1.cancel();
				alarmTimer1 = null;
				alarmTimer2.cancel();
				alarmTimer2 = null;
				alarmTimer3.cancel();
				alarmTimer3 = null;
			}
		}
	}

	/**
	 * Clears readings and version data but leaves mode, imageType, checkStatus, pendingRetries and
	 * writeRetryCount as they are.
	 */
	private void resetState() {


		fwVersion = "";

		deviceVersionPart1 = "";
		deviceVersionPart2 = "";
		deviceVersionPart3 = "";
		deviceVersionPart4 = "";

		humidity = -1;
		temperature = -127;
		co2 = -1;
		voc = -1;

		buzzerOn = -1;
		proximityOn = -1;
		aqAlarmOff = -1;
		batteryStatus = -1;
		ccs811Status = -1;

		timeFormat = 1;

	}

	@Override
	protected void onStateChanged() {

		// Runs on the pool, so connectState is read when the task runs, possibly after further
		// changes.
		executor.execute(new Runnable() {

			@Override
			public void run() {

				// Every state reports onStateChange, and only state 3 keeps notifyCharacteristic. States
				// 0 and 4 also reset cached values, and 4 clears imageType.
				if (connectState == TYPE_SERVICE_DISCOVERED) {
					callback.onStateChange(parentWrapper);
				}
				else if (connectState == TYPE_DISCONNECTED) {
					imageType="";
					resetState();

					notifyCharacteristic = null;
					callback.onStateChange(parentWrapper);
				}
				else if (connectState == 0) {

					notifyCharacteristic = null;

					resetState();
					callback.onStateChange(parentWrapper);
				}
				else {
					notifyCharacteristic = null;
					callback.onStateChange(parentWrapper);
				}
			}
		});
	}

	@Override
	protected void onServicesReady() {
		// Called directly on the thread that delivers onServicesReady, not through the pool.
		findCharacteristics();
	}

	@Override
	protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {

		// Reads of any characteristic other than versionCharacteristic are ignored.
		executor.execute(new Runnable() {

			@Override
			public void run() {

				final byte[] data =  characteristic.getValue();
				final String s = new String(data, Charset.forName("UTF8"));

				if (characteristic == versionCharacteristic) {
					// A non-empty reply makes findCharacteristics skip the read next time, until
					// resetState empties it.
					fwVersion = s;

					Logger.warn(tag, "version=" + s);

					// The version must contain "Comfort" for notifications to be enabled. Both
					// branches reach callback.onFwVersion, because enableNotificationsAsync calls it
					// after posting.
					if (s.contains("Comfort")) {
						// 버전 정보 여기서 사용
						enableNotificationsAsync();
					}
					else {
						callback.onFwVersion(parentWrapper);
					}
				}
			}
		});

	}
		
	@Override
	protected void onCharacteristicChanged2(final BluetoothGattCharacteristic characteristic) {
		
		executor.execute(new Runnable() {

			@Override
			public void run() {
		
				// configCharacteristic is checked first; changes on any other characteristic are
				// dropped.
				if (configCharacteristic != null && configCharacteristic == characteristic) {
					onImageTypeRead(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
				else if (notifyCharacteristic != null && notifyCharacteristic == characteristic) {
					onNotifyData(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			}
		});
	}

	@Override
	protected void onCharacteristicWrite2(final BluetoothGattCharacteristic characteristic, final int status) {
		
		executor.execute(new Runnable() {

			@Override
			public void run() {
		
				// Every other completed write, command frames included, goes to onNotifyData with
				// the value the characteristic holds, so the frame just sent is parsed like a
				// reply: a completed ATCB write sets buzzerOn from its own byte 5 and calls
				// onBuzzerWritten.
				if (writeCharacteristic != null && writeCharacteristic == characteristic) {
					onWriteComplete(characteristic, status);
				}
				else {
					onNotifyData(characteristic, status);
				}
			}
		});
	}

	@Override
	protected void onFinish() {

		// Queued tasks still run, but after shutdown DiscardOldestPolicy silently drops any new
		// callback instead of running it.
		executor.shutdown();
	}

	private void enableNotificationsAsync() {

		Runnable task = new Runnable() {

			@Override
			public void run() {

				Logger.log(tag, "setCharacteristicNotification state = " + connectState);
				Logger.log(tag, "setCharacteristicNotification N = " + notifyCharacteristic);

				if (connectState != TYPE_SERVICE_DISCOVERED )
					return;

				if (notifyCharacteristic == null)
					return;


				Logger.log(tag, "setCharacteristicNotification = " + address);

				// Bit 0x4 marks the request as accepted; if it was refused, requestStatus tries
				// again on its next pass.
				boolean res = setNotificationEnabled(notifyCharacteristic, true);

				// 잠시 sleep
				sleepMs(200);

				if (res) {
					checkStatus |= 0x4;
				}
			}
		};

		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);


		// Called on the current thread right after posting, not held back until the posted task
		// has run.
		callback.onFwVersion(parentWrapper);
		return;
	}

	/**
	 * Uses the characteristic's own write type, which this method does not set; the result says
	 * only whether the write was started.
	 */
	private boolean writeCharacteristicWithRetry(BluetoothGattCharacteristic characteristic, byte[] data) {

		boolean res = false;
		if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null || characteristic == null)
			return res;

		characteristic.setValue(data);
		res = gatt.writeCharacteristic(characteristic);
		Logger.log(tag, (CharSequence) ("write res = " + res));

		// Example: three failures in a row post three resends and leave the count at 3; the next
		// failure resets it to 0 and posts nothing. A success also resets it.
		if (res == false && writeRetryCount < 3) {
			writeRetryCount++;
			postCommand(data);
		}
		else {
			writeRetryCount = 0;
		}

		// Every write, failed or not, holds the calling thread 100 ms before returning.
		sleepMs(100);

		return res;
	}

	private boolean readCharacteristicWithRetry(BluetoothGattCharacteristic characteristic) {

		boolean res = false;
		if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null || characteristic == null)
			return res;

		res = gatt.readCharacteristic(characteristic);
		Logger.log(tag, (CharSequence) ("read res = " + res));
		// Unlike the write path, the pause comes before the retry decision.
		sleepMs(100);

		if (res == false && writeRetryCount < 3) {
			writeRetryCount++;
			// The retry re-reads versionCharacteristic, the only characteristic ever passed to
			// this method.
			postVersionRead();
		}
		else {
			writeRetryCount = 0;
		}

		return res;
	}

}
