/*
 * Drives one BLE device over GATT on top of GattClient. It locates the command, status,
 * firmware-version and image characteristics, writes checksummed command frames, and parses status
 * notifications into sensor, alarm, charging and battery fields that a BleCallback reads back.
 * Outgoing work is wrapped in Runnables and posted to the inherited connectionListener, and each
 * task checks again that services are discovered before touching the GATT; read, write and change
 * callbacks are handed to a small thread pool instead. After services are found,
 * findCharacteristics reads the firmware version, and that result leads to enableNotifications,
 * which syncs the clock and subscribes to status. The status bit field and pendingCommands are
 * shared by these tasks: a command whose write fails is parked and later replayed by checkStatus.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.model.Schedule.TimeRange;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.log.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArkyBleWrapper extends GattClient {
	private static final BleCallback DEFAULT_CALLBACK = new BleCallback.NoOpCallback();
    final String TAG = getClass().getSimpleName();
    /**
     * Pause unit in ms: writeBytes and readCharacteristic sleep (retryIndex+1) times this after
     * each request, and syncTime and queueWrite also carry it in arg1 of their messages.
     */
    private final int delayMs = 200;
    /**
     * Command frames whose write returned false; checkStatus requeues them at the front of the
     * connection queue and then empties this list.
     */
    private ArrayList<byte[]> pendingCommands = new ArrayList<byte[]>();
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Same object as this; the anonymous Runnables use it to hand the wrapper to the callback.
     */
    private ArkyBleWrapper self;
    
    final int taskTypeOne = 1;
    final int taskTypeTwo = 2;
    
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    private BluetoothGattCharacteristic firmwareVersionCharacteristic = null;
    /**
     * writeCharacteristic and notifyCharacteristic are taken by position from the OTA service in
     * findCharacteristics, so both stay null when that service is absent.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
	
	private String firmwareVersion = "";
	
    private int packetPoolSize = 16;
    private int sendIndex = 0;
    private int retryCount = 1;
    private int errorCount = 0;
    private ArrayList<Packet> packetPool = new ArrayList<Packet>(packetPoolSize);
    private boolean retrying = false;
    private boolean busy = false;
    
    /**
     * Bit field of setup progress: 4 is set once a notification request on statusCharacteristic
     * succeeded, and 2 once a firmware read was accepted. checkStatus keeps retrying while either
     * step is missing.
     */
    private int status;
	/**
	 * Raw signed bytes 2, 3 and 5 of the last status frame, stored by parseCharacteristic.
	 */
	private int param2, battery, param5;
	/**
	 * Each is 0 or 1, decoded from byte 9 of the last status frame.
	 */
	private int sensorOne, sensorTwo, sensorThree, alarmFlag, chargingFlag;
    private String imageType = "";
    
    private class Packet {
    }
    
    /**
     * Scales the pause after each request; at 0, every read or write waits one delayMs (200 ms).
     */
    private int retryIndex = 0;
    private BleCallback callback = null;
    /**
     * Runs GATT callbacks off the caller's thread with 2 core and 4 max threads and a queue of 3;
     * when all are full, the oldest queued task is dropped.
     */
    private ThreadPoolExecutor executor;
    
    public String getImageType() {
		return imageType;
	}
    
    /**
     * Maps index 0, 1 and 2 to sensorOne, sensorTwo and sensorThree; any other index returns
     * false.
     */
    public boolean isSensorOn(int no){
    	boolean on = false;
    	switch(no){
    	case 0:
    		if(sensorOne == 1) on = true;
    		break;
    	case 1:
    		if(sensorTwo == 1) on = true;
    		break;
    	case 2:
    		if(sensorThree == 1) on = true;
    		break;    		
    	}
    	
    	return on;
    }
    
    public boolean isAlarm() {
		if(alarmFlag == 1) return true;
		else  return false;
	}
    
    /**
     * Clears only the local flag; the next status frame with bit 3 set raises it again.
     */
    public void clearAlarm(){
    	alarmFlag = 0;
    }

    public boolean isCharging() {
		if(chargingFlag == 1) return true;
		else  return false;
	}
    
    public int getBattery() {
		return battery;
	}

    public ArkyBleWrapper(Service service, BleServiceWrapper gattListener) {
        Logger.log(TAG, "BleServiceWrapper constructure");
        this.service = service;
        this.gattListener = gattListener;
        self = this;
        autoConnect = true;
        // This executor must exist before any GATT callback arrives; onFinish shuts it down.
        executor = new ThreadPoolExecutor(2, 4, 3L, TimeUnit.SECONDS, new ArrayBlockingQueue(3), new ThreadPoolExecutor.DiscardOldestPolicy());        
    }

	@Override
    public boolean init(BluetoothAdapter bluetoothAdapter, String address, String serviceName, MessageDispatcher listener) {
        Logger.warn(TAG, "BleServiceWrapper: intialize, " + bluetoothAdapter);
        super.init(bluetoothAdapter, address, serviceName, listener);

        // Fills the pool with packetPoolSize (16) Packet objects after the base client is set up.
        for(int i = 0; i < packetPoolSize; ++i)
            packetPool.add(new Packet());
        
        return true;
    }
	
	@Override
	public void setListener(Object data) {
	    // A listener that is not a BleCallback throws ClassCastException; null falls back to the
	    // no-op callback.
	    callback = (BleCallback)data;
	    if(callback == null)
			callback = DEFAULT_CALLBACK;
	}
	
    /**
     * Posts a task that writes the phone's local time as a 10-byte frame; if the write fails, the
     * frame is parked in pendingCommands for checkStatus to resend.
     */
    public void syncTime(){
    	
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			// The task runs later than it is posted, so the connection state is checked at run
    			// time.
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			
    			Logger.warn(TAG, address + " => setCurrentTime");
    			Time now = new Time();
    			byte cmd[] = {0x55, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};    			

    			now.setToNow();
    			
    			cmd[2] = 0x44;// D
    			
    			// The year goes into one byte as an offset from 2000, and Time.month is 0-based,
    			// so adding 1 gives 1..12.
    			cmd[3] = (byte)(now.year - 2000);
    			cmd[4] = (byte)(now.month+1);
    			cmd[5] = (byte)now.monthDay;
    			cmd[6] = (byte)now.hour;
    			cmd[7] = (byte)now.minute;
    			// Time allows a second of 60 or 61 for leap seconds; such a value is clamped to
    			// 59.
    			cmd[8] = (byte)(now.second>=60?59:now.second);    			
    			// The checksum covers bytes 0..8 and fills the last byte.
    			cmd[9] = checksum(cmd, 9);
    			
				if(!writeBytes(commandCharacteristic, cmd)){
					pendingCommands.add(cmd);
				}
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = 1;
    	msg.obj = task;
    	msg.arg1 = delayMs;
    	connectionListener.post(msg);    	    	
    }
    
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) { }
    }

    /**
     * Puts a resend at the front of the queue so parked commands go out before newer tasks; if
     * this write fails too, the frame is not parked again.
     */
    private void queueWrite(final byte[] data) {
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			writeBytes(commandCharacteristic, data);
    		}
    		
    	};
    	Message msg = new Message();
    	msg.what = 1;
    	msg.obj = task;
    	msg.arg1 = delayMs;
    	connectionListener.postAtFront(msg);
    }
    
    /**
     * Self-repeating recovery task. It first retries enabling status notifications while bit 4 is
     * clear; once bit 4 is set, it requests the firmware version while bit 2 is clear. Then it
     * requeues every parked command. If any step was retried, it posts itself again, so it keeps
     * cycling until both bits are set and nothing is parked, or until the connection leaves the
     * discovered state.
     */
    public void checkStatus(){
    	
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			
    			boolean retry = false;
    			
    			Logger.warn(TAG, address + " => checkStatus = " + status);
    			if((status & 4) == 0){
    				if(setNotification(statusCharacteristic,true)){
    					status = status | 4;
    				} else {
    					retry = true;
    				}
    			} else {
	    			if((status & 2) == 0){
	    				Logger.warn(TAG, address + " => read fw retry");
	    				readFirmwareVersion();
	    				retry = true;
	    			}
    			}
    			
    			// Snapshot of pendingCommands; the resends are queued from this copy, and the
    			// original list is emptied afterwards.
    			ArrayList<byte[]> pendingList = new ArrayList<byte[]>();
    			
    			pendingList.addAll(pendingCommands.subList(0, pendingCommands.size()));
    			
    			byte[] cmdBytes;
    			for(int i = 0; i < pendingList.size(); ++i){
    				cmdBytes = pendingList.get(i);
                	Logger.warn(TAG, address + " => need retry");
    				queueWrite(cmdBytes);
    				retry = true;
    			}
    			
    			pendingCommands.clear();
    			pendingList.clear();
    			
    			if(retry)
    				checkStatus();
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);
    }
    
    /**
     * Delivers onDataReceived through the connection queue, and it does so without checking the
     * connection state.
     */
    public void notifyReady(){
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			callback.onDataReceived(self);
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);    	
    }
    
    /**
     * Bit 2 is set when the read request is accepted, not when the value arrives;
     * parseCharacteristic handles the value and then calls enableNotifications.
     */
    public void readFirmwareVersion(){
    	
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			Logger.warn(TAG, address + " => getFwVer");
    			if(readCharacteristic(firmwareVersionCharacteristic)){
    				status = status | 2;
    			}
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);
    }
    
    /**
     * Frame is 55 04 53, index, on flag, 00, checksum. For example, index 1 with on gives
     * 0x55+0x04+0x53+0x01+0x01 = 0xAE as the checksum byte.
     */
    public void setSwitch(final int index, final boolean on){
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			
                int on_ = on?1:0;
                Logger.warn(TAG, "setSwitch = " + index + ", on = " + on);
    			byte cmd[] = {0x55, 0x04, 0x53, (byte)index, (byte)on_, 0x00, 0x00};
    			
    			cmd[6] = checksum(cmd, 6);
    			if(!writeBytes(commandCharacteristic, cmd)){
    				pendingCommands.add(cmd);
    			}
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);    	
    }
    
    public void setSchedule(final TimeRange timeRange){
    	
    	Runnable task = new Runnable() {
    		
    		@Override
    		public void run() {
    			if(connectState != TYPE_SERVICE_DISCOVERED) {
    				return;
    			}
    			
    			byte cmd[] = {0x55, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    			
    			
    			cmd[2] = 0x54;// T
    			cmd[3] = (byte)timeRange.index;
    			cmd[4] = (byte)(timeRange.highlighted?1:0);
    			
    			// Start and end are "HH:MM" strings, so "07:30" gives hour 7 and minute 30; a
    			// string with no colon or with non-digits throws inside the task.
    			String start[] = timeRange.start.split(":");
    			cmd[5] = (byte)Integer.parseInt(start[0]);
    			cmd[6] = (byte)Integer.parseInt(start[1]);
    			
    			String end[] = timeRange.end.split(":");
    			cmd[7] = (byte)Integer.parseInt(end[0]);
    			cmd[8] = (byte)Integer.parseInt(end[1]);
    			
    			cmd[9] = checksum(cmd, 9);

    			
    			if(!writeBytes(commandCharacteristic, cmd)){
    				pendingCommands.add(cmd);
    			}
    		}
    		
    	};
    	
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);    	
    }
    
    /**
     * Enabling takes two steps: setting the local Android flag, then writing the client
     * configuration descriptor to the device. A wrong state, a failure in either step or a missing
     * descriptor returns false, and checkStatus and enableNotifications use that result to decide
     * on retries.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {		
		if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
			return false;
		}
		
		if(!gatt.setCharacteristicNotification(characteristic, enable)){
			Logger.error(TAG, "setCharacteristicNotification failed");					
			return false;
	    }
		
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		
		if (clientConfig == null){	
			return false;
		}
		
		if (enable) {
			Logger.warn(TAG, "enable notification");
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    } else {
	    	Logger.warn(TAG, "disable notification");
	    	clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	    }

		return gatt.writeDescriptor(clientConfig);
    }
	
	/**
	 * Image data path: turns on notifications for notifyCharacteristic, waits 500 ms, then writes
	 * the data to that same characteristic without response. The state is checked both when
	 * posting and when the task runs.
	 */
	@Override
	protected void writeData(final byte[] data) {
		if(connectState != TYPE_SERVICE_DISCOVERED) {
			return;
		}

		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				
				setImageNotify(true);             	
            	
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {}
				
				notifyCharacteristic.setValue(data);
				notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);		
				gatt.writeCharacteristic(notifyCharacteristic);
			}

		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	};
	
	@Override
	protected void sendImageProbe() {
		if(connectState != TYPE_SERVICE_DISCOVERED) {
			return;
		}

		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState != TYPE_SERVICE_DISCOVERED) {
					return;
				}
				
				setImageNotify(true);
            	
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {}				
            	
				notifyCharacteristic.setValue(new byte[]{0x00,0x00,0x00,0x00});
				notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);		
				gatt.writeCharacteristic(notifyCharacteristic);
			}

		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	};

    @Override
    protected boolean sendData(byte data[])
    {   	    	
        if(connectState != TYPE_SERVICE_DISCOVERED) return false;

        writeCharacteristic.setValue(data);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

	@Override
	protected boolean setImageNotify(boolean enable) {
		if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
			return false;
		}
		
		if(!gatt.setCharacteristicNotification(notifyCharacteristic, enable)){
			Logger.error(TAG, "setCharacteristicNotification failed");					
			return false;
	    }
		
		BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (clientConfig == null){	
			return false;
		}
		
		if (enable) {
			Logger.warn(TAG, "enable notification");
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    } else {
	    	Logger.warn(TAG, "disable notification");
	    	clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	    }

		return gatt.writeDescriptor(clientConfig);   
	}

	/**
	 * read service and characteristic
	 */
	public void findCharacteristics() {
		if (gatt != null) {
			BluetoothGattService cmdService = gatt.getService(UUID.fromString("0000f680-0000-1000-8000-00805f9b34fb"));
			if (cmdService != null) {
				commandCharacteristic = cmdService.getCharacteristic(UUID.fromString("0000f681-0000-1000-8000-00805f9b34fb"));
				// Looked up only while null; onStateChanged nulls it when the link drops, so a
				// reconnect looks it up again.
				if(statusCharacteristic == null)
					statusCharacteristic = cmdService.getCharacteristic(UUID.fromString("0000f684-0000-1000-8000-00805f9b34fb"));
			}

			BluetoothGattService deviceInfoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
			if (deviceInfoService != null) {
				firmwareVersionCharacteristic = deviceInfoService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
			}

			BluetoothGattService otaService = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
			if (otaService != null) {
				// Taken by list position, not by UUID: the first characteristic of this service
				// carries notifications and image data, and the second is used by sendData.
				notifyCharacteristic = otaService.getCharacteristics().get(0);
				writeCharacteristic = otaService.getCharacteristics().get(1);
			}
		}

		// firmwareVersion is cleared on disconnect, so after each reconnect the version is read
		// first and enableNotifications runs from parseCharacteristic; when the version is already
		// known, notifications are enabled right away.
		if(firmwareVersion.equals(""))
			readFirmwareVersion();
		else
			enableNotifications();
	}

	public void onImageTypeRead(BluetoothGattCharacteristic characteristic, int status) {
		byte values[] = characteristic.getValue();
		if(values == null || values.length < 1) {
			return;
		}
		// Only bit 0 of the first byte counts: 0x01 or 0x03 gives "B", and 0x00 or 0x02 gives "A".
		imageType = ((values[0] & 1) == 1) ? "B" : "A";
		Logger.warn(TAG, "image type=" + imageType);
		callback.onImageTypeChanged(self);
	}

	private void onWriteCompleted(BluetoothGattCharacteristic characteristic,
	                              int status) {
		callback.onCommandWritten(self);
	}

	/**
	 * Routes a read or notified value by characteristic identity: a status frame updates the
	 * device fields, and a firmware value stores the version and continues setup; a non-success
	 * status reports onGattError.
	 */
	public void parseCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
		Logger.warn(TAG, "parserCmd");
		if(status == BluetoothGatt.GATT_SUCCESS){
			if(characteristic == statusCharacteristic){
				byte values[] = characteristic.getValue();
		    	
				// Needs at least 10 bytes because byte 9 holds the flags; shorter frames are
				// ignored without a callback.
				if(values != null && values.length != 5 && values.length > 9){
					param2 = values[2];
					battery = values[3];
					param5 = values[5];
					// Example: byte 9 = 0x29 (bits 0, 3 and 5) gives sensorOne 1, sensorTwo 0,
					// alarm 1, sensorThree 0 and charging 1.
					sensorOne = (values[9] & 0x01);
					// sensorTwo is 1 when either bit 1 or bit 2 is set.
					sensorTwo = ((values[9] & 0x02) >> 1) | ((values[9] & 0x04) >> 2);
					alarmFlag = (values[9] & 0x08) >> 3;
					sensorThree = (values[9] & 0x10) >> 4;
					chargingFlag = (values[9] & 0x20) >> 5;
				
					callback.onDataReceived(self);
				}
			} else if(characteristic == firmwareVersionCharacteristic){
				byte values[] = characteristic.getValue();
		    	
				// Any value other than exactly "0001" is cut at the first NUL character, so "12"
				// followed by NUL padding becomes "12".
				String fwVer = new String(values, Charset.forName("UTF8"));
				if(fwVer.equals("0001")){
					this.firmwareVersion = fwVer;
				} else {
					int end = fwVer.indexOf(0);
					this.firmwareVersion = end >= 0 ? fwVer.substring(0,end) : fwVer;
				}
				
				enableNotifications();
			}
		} else {
			Logger.error(TAG, "gatt fail");
			callback.onGattError(self);
		}
	}
	
	/**
	 * Adds the first length bytes into a byte, so the sum wraps modulo 256; for example, 0x80 +
	 * 0x80 gives 0.
	 */
	private byte checksum(byte[] data, int length) {
		byte checkSum = 0;
		for (int i = 0; i < length; ++i) {
			checkSum += data[i];
		}
		return checkSum;
	}

	@Override
	protected void onStateChanged() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if(ArkyBleWrapper.this.connectState == TYPE_SERVICE_DISCOVERED) {
					callback.onStateChanged(self);
				} else if(ArkyBleWrapper.this.connectState == TYPE_CONNECTED) {
					callback.onStateChanged(self);
				} else if(ArkyBleWrapper.this.connectState == TYPE_DISCONNECTED) {
					retrying = false;
					firmwareVersion = "";
					statusCharacteristic = null;
					callback.onStateChanged(self);
				} else if(ArkyBleWrapper.this.connectState == 0) {
					retrying = false;
					firmwareVersion = "";
					statusCharacteristic = null;
					callback.onStateChanged(self);
				} else {
					retrying = false;
					firmwareVersion = "";
					statusCharacteristic = null;
					callback.onStateChanged(self);
				}

			}
		});
	}

	@Override
	protected void onServicesReady() {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				findCharacteristics();
			}
		});
	}

	@Override
	protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if(status == BluetoothGatt.GATT_SUCCESS)
					parseCharacteristic(characteristic, status);
			}

		});
	}

	@Override
	protected void onCharacteristicChanged2(final BluetoothGattCharacteristic characteristic) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if(notifyCharacteristic != null && notifyCharacteristic == characteristic) {
					onImageTypeRead(characteristic, BluetoothGatt.GATT_SUCCESS);
					return;
				}

				if(statusCharacteristic != null && statusCharacteristic == characteristic) {
					parseCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
					return;
				}
			}

		});
	}

	@Override
	protected void onCharacteristicWrite2(final BluetoothGattCharacteristic characteristic, final int status) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if(writeCharacteristic != null && writeCharacteristic == characteristic)
					onWriteCompleted(characteristic, status);
			}

		});
	}

	@Override
	protected void onFinish() {
		// Tasks already queued still run, but DiscardOldestPolicy silently discards any callback
		// handed to the executor after shutdown.
		executor.shutdown();
	}

	/**
	 * Queues a time sync, then a task that subscribes to status notifications and sets bit 4 on
	 * success, pausing 400 ms either way. onNotificationsEnabled fires right after posting, before
	 * the queued tasks have run.
	 */
	private void enableNotifications(){
		syncTime();
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				Logger.log(TAG, "setCharacteristicNotification state = " + connectState);
				Logger.log(TAG, "setCharacteristicNotification N = " + statusCharacteristic);
				if(connectState == TYPE_SERVICE_DISCOVERED && statusCharacteristic != null){
					Logger.log(TAG, "setCharacteristicNotification = " + address);
	    			if(setNotification(statusCharacteristic, true)){
						sleep(400);
						status = status | 4;
	    			} else {
	    				sleep(400);
	    			}
	    		}
			}
		};
		
    	Message msg = new Message();
    	msg.what = sessionId;
    	msg.obj = task;
    	
    	connectionListener.post(msg);
    	
		callback.onNotificationsEnabled(self);
	}
	
    /**
     * Blocking write helper for the queued tasks. It returns false without writing when not
     * discovered or when gatt or the characteristic is null, and also when the write throws; the
     * caller then parks the frame. After an attempted write it holds the calling thread for
     * (retryIndex+1)*delayMs.
     */
    private boolean writeBytes(BluetoothGattCharacteristic characteristic, byte[] value) {
    	boolean res = false;
    	if(this.connectState == TYPE_SERVICE_DISCOVERED && gatt != null && characteristic != null){
            characteristic.setValue(value);
            try{
            	res = gatt.writeCharacteristic(characteristic);
            } catch(Exception e){
            	Logger.log(TAG, (CharSequence)"something wrong");
            }
            Logger.log(TAG, (CharSequence)("write res = " + res));
            sleep((retryIndex+1)*delayMs);
         }
    	return res;
    }
    
    /**
     * Same guards and pause as writeBytes; true only means the read was accepted, and the value
     * arrives later through onCharacteristicRead2.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
    	boolean res = false;
    	if(this.connectState == TYPE_SERVICE_DISCOVERED && gatt != null && characteristic != null){
    		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);    		
    		res = gatt.readCharacteristic(characteristic);
            Logger.log(TAG, (CharSequence)("read res = " + res));
            sleep((retryIndex+1)*delayMs);     		
    	}
    	return res;
    }
}
