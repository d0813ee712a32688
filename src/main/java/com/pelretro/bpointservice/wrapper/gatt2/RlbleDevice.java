/*
 * Drives one BLE peripheral over Android GATT. After service discovery it picks out the command,
 * notify, firmware-read and OAD characteristics, turns on notifications, and converts incoming
 * values into listener events. Callbacks from the GattClient base are moved onto a single-thread
 * executor, so parsing and state resets run one at a time, in arrival order. Writes and reads are
 * wrapped in Runnables and handed to connectionListener, and each Runnable checks connectState
 * again when it runs. An ATR reply can trigger a firmware read, and the result of that read comes
 * back through the same parser.
 */
package com.pelretro.bpointservice.wrapper.gatt2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelretro.log.Logger;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RlbleDevice extends GattClient {
	private static final GattWrapperListener EMPTY_LISTENER = new GattWrapperListener.GattWrapperListenerAdapter();
	final String tag = getClass().getSimpleName();

	/**
	 * Pause used after each read or write, and between enabling data notifications and writing to
	 * dataCharacteristic.
	 */
	private final int writeDelayMs = 500;

	private BluetoothGattCharacteristic commandCharacteristic = null;
	private BluetoothGattCharacteristic notifyCharacteristic = null;
	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private BluetoothGattCharacteristic dataCharacteristic = null;

	/**
	 * Tracks whether a reply is pending. It is cleared by ATCA, by unrecognised or failed replies,
	 * and by most state changes.
	 */
	private String lastCommand = "";

	private String firmwareVersion = "";

	private boolean awaitingResponse = false;

	private final Handler mainHandler;

	private boolean busy = false;

	/**
	 * Set by the first ATR after a connection. A disconnect or reset clears it, so the next ATR
	 * counts as the first again.
	 */
	private boolean atrReceived = false;

	private boolean ready = false;

	private String imageType = "";

	private GattWrapperListener listener = null;

	/**
	 * With one thread, tasks run strictly in submission order and never overlap.
	 */
	private ScheduledThreadPoolExecutor executor = 
			new ScheduledThreadPoolExecutor(1);

	private RlbleDevice self;

	public RlbleDevice(Service service,
			BleServiceWrapper gattListener) {
		super();
		Logger.log(tag, "BleServiceWrapper constructure");
		mainHandler = new Handler(Looper.getMainLooper());
		this.service = service;
		this.gattListener = gattListener;
		self = this;
		// The two literal strings never match, so autoConnect is always set to true.
		if ("bpoint".equals("mptool")) {
			autoConnect = false;
		} else {
			autoConnect = true;
		}
	}

	public String getImageType() {
		return imageType;
	}

	@Override
	public boolean init(BluetoothAdapter bluetoothAdapter, String macAddress, String name, MessageDispatcher l) {
		Logger.warn(tag, "BleServiceWrapper: intialize, "+bluetoothAdapter);
		// Returns true whatever the superclass init does.
		super.init(bluetoothAdapter, macAddress, name, l);
		return true;
	}

	@Override
	public void setListener(Object data) {
		listener = (GattWrapperListener) data;

		if (listener == null) {
			listener = EMPTY_LISTENER;
		}
	}

	private void delay(long duraton) {
		try {
			Thread.sleep(duraton);
		} catch (Exception e) {
		}
	}

	/**
	 * Queues a rewrite of the same bytes to commandCharacteristic using postAtFront and what = 1.
	 * When it runs, it calls writeData again, which can queue a further retry, so failing writes
	 * repeat until connectState leaves TYPE_SERVICE_DISCOVERED.
	 */
	private void queueWriteRetry(final byte[] data) {
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				writeData(commandCharacteristic, data);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = command;
		
		connectionListener.postAtFront(msg);
	}

	/**
	 * Read counterpart of queueWriteRetry. The runnable calls readData on readCharacteristic,
	 * which queues another retry if the read is refused.
	 */
	private void queueReadRetry() {
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				readData(readCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = command;
		
		connectionListener.postAtFront(msg);
	}

	/**
	 * Requests the firmware string from readCharacteristic. The value arrives in
	 * onCharacteristicRead2 and is stored by parseCommand when it contains "Firmware".
	 */
	public void queueRead() {
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				readData(readCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = command;
		
		// Unlike the retries, this goes through post rather than postAtFront.
		connectionListener.post(msg);
	}

	/**
	 * Turns notifications on or off by enabling them locally and then writing the standard 0x2902
	 * client configuration descriptor. Returns false if services are not discovered, if the local
	 * enable fails, or if the descriptor is missing.
	 */
	public boolean setNotification(BluetoothGattCharacteristic characteristic,
			boolean turnOn) {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return false;
		}

		if (!gatt.setCharacteristicNotification(characteristic, turnOn)) {
			Logger.error(tag, "setCharacteristicNotification failed");
			return false;
		}

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString("00002902-0000-1000-8000-00805f9b34fb"));

		if (descriptor == null) {
			return false;
		}

		if (turnOn) {
			Logger.warn(tag, "enable notification");
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			Logger.warn(tag, "disable notification");
			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		return gatt.writeDescriptor(descriptor);
	}

	
	@Override
	protected void writeData(final byte[] data) {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return;
		}
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				setImageNotify(true);
				try {
					Thread.sleep(writeDelayMs);
				} catch (Exception e) {
				}
				dataCharacteristic.setValue(data);
				dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(dataCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = command;
		
		connectionListener.post(msg);
	}

	@Override
	protected void sendImageProbe() {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return;
		}
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				setImageNotify(true);
				try {
					Thread.sleep(writeDelayMs);
				} catch (Exception e) {
				}
				dataCharacteristic.setValue(new byte[] { 0, 0, 0, 0 });
				dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.writeCharacteristic(dataCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = command;
		
		connectionListener.post(msg);
	}

	@Override
	protected boolean sendData(byte[] data) {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return false;
		}
		writeCharacteristic.setValue(data);
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(writeCharacteristic);
	}

	@Override
	protected boolean setImageNotify(boolean enable) {
		if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
			return false;
		}
		if (!gatt.setCharacteristicNotification(dataCharacteristic, enable)) {
			Logger.error(tag, "setCharacteristicNotification failed");
			return false;
		}

		BluetoothGattDescriptor descriptor = 
				dataCharacteristic.getDescriptor(UUID.
						fromString("00002902-0000-1000-8000-00805f9b34fb"));

		if (descriptor == null) {
			return false;
		}

		if (enable) {
			Logger.warn(tag, "enable notification");
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			Logger.warn(tag, "disable notification");
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Picks characteristics by their position in each service's list, so a service with too few
	 * characteristics makes get(n) throw. notifyCharacteristic is kept from an earlier call unless
	 * onStateChanged has cleared it.
	 */
	public void setupCharacteristics() {
		if (gatt != null) {
			BluetoothGattService service = 
					gatt.getService(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));

			if (service != null) {
				commandCharacteristic = 
						service.getCharacteristics().get(1);
				if(notifyCharacteristic == null)
					notifyCharacteristic = 
						service.getCharacteristics().get(0);
			}

			// Device Information 0x2A26 is read; the OAD service's [0] carries the image type
			// and [1] the image blocks.
			BluetoothGattService infoService =
					gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
			if (infoService != null)
				readCharacteristic = infoService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
			BluetoothGattService oadService =
					gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
			if (oadService != null) {
				dataCharacteristic = oadService.getCharacteristics().get(0);
				writeCharacteristic = oadService.getCharacteristics().get(1);
			}
		}

		// Notifications are enabled in a posted task rather than here, and the task checks the
		// state again when it runs.
		Runnable command = new Runnable() {
			@Override
			public void run() {
				if (connectState != TYPE_SERVICE_DISCOVERED
						 || notifyCharacteristic == null) {
					return;
				}
				setNotification(notifyCharacteristic, true);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = command;
		
		connectionListener.post(msg);
	}

	public void parseImageType(BluetoothGattCharacteristic characteristic, int status) {
		// Only the lowest bit of the first byte counts. For example, 0x03 gives "B" and 0x02 gives
		// "A". An empty value would throw.
		if((characteristic.getValue()[0] & 0x1) == 1)
			imageType = "B";
		else
			imageType = "A";
		Logger.warn(tag, "image type="+imageType);
		listener.onImageTypeChanged(self);
	}

	private void notifyDataReady(BluetoothGattCharacteristic characteristic, int status) {
		listener.onImageTypeReady(self);
	}

	/**
	 * Matches the UTF-8 text of a reply by substring, in a fixed order, so the first match wins.
	 * For example, a reply containing both "ATCQ" and "ATR" is treated as ATCQ.
	 */
	public void parseCommand(
			BluetoothGattCharacteristic characteristic, int status) {
		Logger.warn(tag, "parserCmd");
		Logger.warn(tag, "parserCmd");
		byte[] data = characteristic.getValue();
		String command = new String(data, Charset.forName("UTF8"));

		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (command.contains("ATCA")) {
				Logger.warn(tag, "ATCA");
				awaitingResponse = false;
				listener.onAtcaReceived(self);
			} else if (command.contains("ATCP")) {
				Logger.warn(tag, "ATCP");
				listener.onAtcpReceived(self);
			} else if (command.contains("ATCX")) {
				Logger.warn(tag, "ATCX");
				listener.onResultReceived(self);
			} else if(command.contains("ATCQ")) {
				Logger.warn(tag, "ATCQ");
				listener.onAtcqReceived(self);
			} else if(command.contains("XTC")) {
				// Reads the fifth byte, so an XTC reply needs at least five bytes. 68 and 84 are
				// the ASCII codes for 'D' and 'T'.
				if(data[4] == 68) {
					Logger.warn(tag, "XTC-D");
				} else if(data[4] == 84) {
					Logger.warn(tag, "XTC-T");
				}
			} else if (command.contains("ATR")) {
				Logger.warn(tag, "ATR");
				if (!atrReceived) {
					atrReceived = true;
					Logger.warn(tag, "ATR first ");
					listener.onAtrFirst(self);
				} else {
					listener.onInfoReceived(self);
				}
				// The firmware string is fetched only once per object. Later ATR replies skip the
				// read after firmwareVersion has been set.
				if (firmwareVersion.equals("")) {
					queueRead();
				}
			} else if (command.contains("Firmware")) {
				firmwareVersion = command;
				listener.onInfoReceived(self);
			} else {
				if (awaitingResponse) {
					awaitingResponse = false;
				}
				listener.onResponseError(self);
			}
		} else {
			// On a non-success status, the received bytes are queued to be written to
			// commandCharacteristic ahead of other posted work. This also applies to read and
			// write completions that reach this method.
			queueWriteRetry(data);
			Logger.error(tag, "gatt fail");
			if (awaitingResponse) {
				awaitingResponse = false;
			}
			listener.onResponseError(self);
		}
	}

	@Override
	protected void onStateChanged() {
		// Resets depend on the state. Disconnect clears the ATR flag. State 0, and any state not
		// listed, also clears notifyCharacteristic so that setupCharacteristics picks it again.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (connectState == TYPE_SERVICE_DISCOVERED) {
					listener.onStateChanged(self);
				} else if (connectState == TYPE_CONNECTED) {
					awaitingResponse = false;
					listener.onStateChanged(self);
				} else if (connectState == TYPE_DISCONNECTED) {
					awaitingResponse = false;
					atrReceived = false;
					listener.onStateChanged(self);
				} else if (connectState == 0) {
					awaitingResponse = false;
					atrReceived = false;
					notifyCharacteristic = null;
					listener.onStateChanged(self);
				} else {
					atrReceived = false;
					notifyCharacteristic = null;
					listener.onStateChanged(self);
				}
			}
		});
	}

	@Override
	protected void onServicesReady() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				setupCharacteristics();
			}
		});
	}

	@Override
	protected void onFinish() {
	}

	@Override
	protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				parseCommand(characteristic, status);
			}
		});
	}

	/***
	 * 处理蓝牙返回
	 */
	@Override
	protected void onCharacteristicChanged2(
			final BluetoothGattCharacteristic characteristic) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Notifications are routed by UUID. The data characteristic gives the image type,
				// the notify characteristic gives command replies, and any other characteristic is
				// ignored.
				if(dataCharacteristic.getUuid().equals(characteristic.getUuid())) {
					parseImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
				} else if(notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
					parseCommand(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			}
		});
	}

	@Override
	protected void onCharacteristicWrite2(final BluetoothGattCharacteristic characteristic,
			final int status) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A completed write on writeCharacteristic signals image data ready. Every other
				// write completion is parsed as a command reply, using its status.
				if(writeCharacteristic.getUuid().equals(characteristic.getUuid())) {
					notifyDataReady(characteristic, status);
				} else {
					parseCommand(characteristic, status);
				}
			}
		});
	}

	/**
	 * Blocks the calling thread for writeDelayMs after each attempt. It needs at least four bytes
	 * because data[3] is read.
	 */
	private boolean writeData(BluetoothGattCharacteristic characteristic, byte[] data) {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return false;
		}
		if (gatt != null && characteristic != null) {
			characteristic.setValue(data);
			boolean res = gatt.writeCharacteristic(characteristic);
			Logger.log(tag, (CharSequence) ("write data = " + data[3]));
			delay(writeDelayMs);
			Logger.log(tag, (CharSequence) ("write res = " + res));
			// Retries only when data[3], sign-extended, has a bit set outside the low six bits.
			// For example, 0x40 (64 & 0xFFC0 = 64) is retried, while 0x05 gives 0 and is not
			// retried.
			if (res == false && ((data[3] & 0xFFC0) != 0)) {
				queueWriteRetry(data);
			}
			return res;
		} else {
			Logger.log("Match", (CharSequence) "write something wrong");
		}
		return false;
	}

	/**
	 * Like writeData, it sleeps writeDelayMs after each attempt. It retries every refused read,
	 * with no filter on the data.
	 */
	private boolean readData(BluetoothGattCharacteristic characteristic) {
		if (connectState != TYPE_SERVICE_DISCOVERED) {
			return false;
		}
		if (gatt != null && characteristic != null) {
			boolean res = gatt.readCharacteristic(characteristic);
			Logger.log(tag, (CharSequence) ("read res = " + res));
			delay(writeDelayMs);
			if (res == false) {
				queueReadRetry();
			}
			return res;
		} else {
			Logger.log("Match", (CharSequence) "read something wrong");
		}
		return false;
	}
}
