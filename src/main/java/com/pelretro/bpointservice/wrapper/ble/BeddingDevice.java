/*
 * Wraps one GATT connection to a bedding controller. Once services are found it picks out a
 * settings, a notify, a firmware-string and two image characteristics, reads the firmware string
 * once per connection, then enables notifications. Commands are built as 20-byte ASCII packets
 * with a byte checksum and handed to connectionListener as Runnables; each one checks connectState
 * again when it runs. GATT callbacks are moved onto a single-thread executor and parsed there, and
 * results go out through the BleServiceCallback given to setListener. statusFlags records which
 * setup steps succeeded, checkStatus repeats the missing ones, and a disconnect clears both it and
 * the firmware string.
 */
package com.pelretro.bpointservice.wrapper.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.log.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class BeddingDevice extends GattClient {
    final String TAG = getClass().getSimpleName();
    /**
     * Milliseconds the calling thread sleeps after every attempt in writeWithRetry and
     * readWithRetry, whether the attempt succeeded or not.
     */
    private final int timeout = 200;
    private BluetoothGattCharacteristic settingCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic firmwareCharacteristic = null;
    private BluetoothGattCharacteristic transmitCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private String firmwareVersion = "";
    private boolean pending = false;
    /**
     * Setup progress bits: 4 once notifications on notifyCharacteristic were accepted, 2 once
     * requestVersion had a firmware read accepted. Zeroed on disconnect, so checkStatus redoes
     * both steps after a reconnect.
     */
    private int statusFlags;
    private String imageType = "";
    /**
     * Shared by writeWithRetry and readWithRetry: it counts re-posted attempts and goes back to 0
     * when an attempt succeeds or the limit is reached.
     */
    private int retryCount = 0;
    private BeddingDevice selfWrapper;

    final int MSG_SERIAL = 1;
    final int MSG_PARALLEL = 2;

    /**
     * No-op fallback, so handlers can call callback without a null check once setListener has run;
     * until then callback is null.
     */
    private static final BleServiceCallback defaultCallback = new BleServiceCallback.CallbackAdapter();
    private BleServiceCallback callback = null;

    /**
     * One worker thread, so the GATT events below are handled one at a time, in the order they are
     * submitted, away from the thread that delivered them.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public String getImageType() {
        return imageType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public BeddingDevice(Service ctx, BleServiceWrapper wrapperListener) {
        Logger.log(TAG, "BleServiceWrapper constructure");
        this.service = ctx;
        this.gattListener = wrapperListener;
        this.selfWrapper = this;
        // The two literals differ, so this test is always false and autoConnect is always true.
        if("bpoint".equals("mptool")) {
            autoConnect = false;
        }
        else {
            autoConnect = true;
        }
    }

    @Override
    public boolean init(BluetoothAdapter adapter, String address, String tag, MessageDispatcher listener) {
        Logger.warn(TAG, "BleServiceWrapper: intialize, "+adapter);
        super.init(adapter, address, tag, listener);
        return true;
    }

    /**
     * A null listener falls back to the shared no-op adapter. Call this before events arrive,
     * because the handlers use callback without checking it.
     */
    @Override
    public void setListener(Object obj) {
        this.callback = (BleServiceCallback) obj;
        if(this.callback == null) {
            this.callback = defaultCallback;
        }
    }

    /**
     * Queues a task that sends the phone's clock as an ATCD packet. Bytes 0-3 hold "ATCD"; bytes
     * 4-9 hold year minus 2000, month, day, hour, minute and second; bytes 10 and 11 stay zero.
     */
    public void setCurrentTime() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // connectState is checked when the task runs rather than when it is queued,
                // because the link can drop in between.
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;
                Logger.warn(TAG, address+" => "+"setCurrentTime");
                Time now = new Time();
                now.setToNow();
                int year = now.year - 2000;
                // Time.month counts from 0, so January (0) is sent as 1.
                int month = now.month + 1;
                int day = now.monthDay;
                int hour = now.hour;
                int min = now.minute;
                int sec = now.second;
                // Time.second can read 60 during a leap second; the device receives 59 instead.
                if (sec >= 60) {
                    sec = 59;
                }
                byte[] packet = toPacket("ATCD");
                packet[4] = (byte) year;
                packet[5] = (byte) month;
                packet[6] = (byte) day;
                packet[7] = (byte) hour;
                packet[8] = (byte) min;
                packet[9] = (byte) sec;
                // The checksum covers only bytes 0-11 and is stored in the last byte, index 19.
                byte sum = checksum(packet, 12);
                packet[11 + 8] = sum;
                writeWithRetry(settingCharacteristic, packet);
            }
        };

        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.post(msg);
    }

    private void delay(long sleep) {
        try {
            Thread.sleep(sleep);
        } catch (Exception e) {
        }
    }

    /**
     * Re-post path for writeWithRetry. It always writes settingCharacteristic, which is the
     * characteristic every caller here passes, and it uses postAtFront rather than post.
     */
    private void sendCommand(final byte[] bytes) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;

                writeWithRetry(settingCharacteristic, bytes);
            }
        };

        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.postAtFront(msg);
    }

    /**
     * Re-post path for readWithRetry. It always reads firmwareCharacteristic, and unlike
     * requestVersion it never sets bit 2 of statusFlags.
     */
    private void readVersionWithRetry() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;

                readWithRetry(firmwareCharacteristic);
            }
        };

        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.postAtFront(msg);
    }
    private ArrayList<byte[]> retryQueue = new ArrayList<byte[]>();
    /**
     * Posts one pass of the setup check. Any pass that retried something posts the next pass, so
     * passes continue until notifications and the version read are both marked done and no queued
     * command was re-sent.
     */
    public void checkStatus() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;

                Logger.warn(TAG, address+" => "+"checkStatus = "+statusFlags);
                // Check Notification Set
                boolean retry = false;
                // Notifications are tried first; the version read is requested only once bit 4 is
                // set, so each pass attempts at most one setup step.
                if((statusFlags&4) == 0) {
                    retry = !setNotification(notifyCharacteristic, true);
                    if(!retry) {
                        statusFlags |= 4;
                    }
                }

                // Check Version is Ready
                else if((statusFlags&2) == 0) {
                    Logger.warn(TAG, address+" => "+"read fw retry");
                    retry = true;
                    requestVersion();
                }

                // Works from a copy and clears the list afterwards, so each queued command is
                // re-posted once per pass.
                ArrayList<byte[]> tmp = new ArrayList<byte[]>();
                tmp.addAll(retryQueue.subList(0, retryQueue.size()));
                for (byte[] bb : tmp) {
                    Logger.warn(TAG, address + " => " + "need retry");
                    sendCommand(bb);
                    retry = true;
                }
                retryQueue.clear();
                tmp.clear();
                if (retry) {
                    checkStatus();
                }
            }
        };
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
    }

    /**
     * Unlike the other tasks, this one does not check connectState, so the callback fires even if
     * the link dropped before the task ran.
     */
    public void reportReady() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onAtrReceived(selfWrapper);
            }
        };
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = runnable;
        connectionListener.post(msg);
    }

    /**
     * Bit 2 is set only if this first read is accepted. The value itself arrives later through
     * onCharacteristicRead2 and parseCommand.
     */
    public void requestVersion() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;
                if (readWithRetry(firmwareCharacteristic)) {
                    statusFlags |= 2;
                }
            }
        };
        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.post(msg);
    }

    /**
     * Packet layout: "ATCBH" in bytes 0-4, mode in byte 5, and a checksum over bytes 0-18 in byte
     * 19. With mode 1 the sum is 65+84+67+66+72+1 = 355, which wraps to 99 (0x63).
     */
    public void setAutoMode(final int mode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;

                Logger.warn(TAG, address+" => "+"setAutoMode = "+mode);
                byte[] packet = toPacket("ATCBH");
                packet[5] = (byte) mode;
                byte sum = checksum(packet, 19);
                packet[19] = sum;
                writeWithRetry(settingCharacteristic, packet);
            }
        };

        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.post(msg);
    }

    /**
     * Same layout as setAutoMode, with "ATCBG" and the on value in byte 5. With on = 1 the sum is
     * 354, which wraps to 98.
     */
    public void setMassageSwitch(final int on) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;

                Logger.warn(TAG, "setMassageSwitch() on/off = " + on);
                byte[] packet = toPacket("ATCBG");
                packet[5] = (byte) on;
                byte sum = checksum(packet, 19);
                packet[19] = sum;
                writeWithRetry(settingCharacteristic, packet);
            }
        };

        Message msg = new Message();
        msg.what = MSG_SERIAL;
        msg.obj = task;
        connectionListener.post(msg);
    }

    /**
     * Enabling takes two steps: the local setCharacteristicNotification, then a write of the
     * 0x2902 Client Characteristic Configuration descriptor so the device starts sending. Returns
     * false if the link is not discovered, if either step is refused, or if the descriptor is
     * absent. A true result only means the descriptor write was started.
     */
    public boolean setNotification(BluetoothGattCharacteristic charaNotify, boolean enabled) {
        if (connectState != TYPE_SERVICE_DISCOVERED) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(charaNotify, enabled)) {
            Logger.error(TAG, "setCharacteristicNotification failed");
            return false;
        }
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor clientConfig = charaNotify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }
        if (enabled) {
            Logger.warn(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Logger.warn(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Runs as a queued task: enables notifications on dataCharacteristic so the reply comes back,
     * waits 500 ms, then writes without response. connectState is checked before queuing and again
     * when the task runs.
     */
    @Override
    protected void writeData(final byte[] bytes) {
        if (connectState != TYPE_SERVICE_DISCOVERED)
            return; // doubleLock

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;        // doubleLock

                setImageNotify(true);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }

                dataCharacteristic.setValue(bytes);
                dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(dataCharacteristic);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
    }

    /**
     * Same steps as writeData, but writes four zero bytes. The device's answer arrives as a
     * dataCharacteristic notification and is decoded by parseImageType.
     */
    @Override
    protected void sendImageProbe() {
        if (connectState != TYPE_SERVICE_DISCOVERED)
            return; // doubleLock
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED)
                    return;        // doubleLock
                setImageNotify(true);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                dataCharacteristic.setValue(new byte[]{0, 0, 0, 0});
                dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(dataCharacteristic);
            }
        };
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
    }

    @Override
    protected void onFinish() {
    }

    /**
     * Runs at once on the caller's thread rather than through connectionListener, and returns
     * whether the stack accepted the write. Its completion comes back through
     * onCharacteristicWrite2 as an ack.
     */
    @Override
    protected boolean sendData(byte[] bytes) {
        if (connectState != TYPE_SERVICE_DISCOVERED)
            return false; // doubleLock
        transmitCharacteristic.setValue(bytes);
        transmitCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(transmitCharacteristic);
    }

    /**
     * Same two-step enable as setNotification, but for dataCharacteristic; it also returns false
     * when gatt is null.
     */
    @Override
    protected boolean setImageNotify(boolean enabled) {
        if (connectState != TYPE_SERVICE_DISCOVERED)
            return false; // doubleLock
        if (gatt == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(dataCharacteristic, enabled)) {
            Logger.error(TAG, "setCharacteristicNotification failed");
            return false;
        }
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor clientConfig = dataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }
        if (enabled) {
            Logger.warn(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Logger.warn(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);

    }

    /**
     * Looks up characteristics by UUID once services are known. It then either starts the firmware
     * read or, when a version is already known, goes straight to enableNotifyAndReport.
     */
    public void discoverCharacteristics()
    {
        if (gatt != null) {
            BluetoothGattService rn4020Service = gatt.getService(UUID.fromString("0000f1A0-0000-1000-8000-00805f9b34fb"));
            if (rn4020Service != null) {
                settingCharacteristic = rn4020Service.getCharacteristic(UUID.fromString("0000f1A1-0000-1000-8000-00805f9b34fb"));
                // notifyCharacteristic is looked up only while it is null, and onStateChanged
                // never clears it, so the object from the first discovery is kept across
                // reconnects.
                if (notifyCharacteristic == null) {
                    notifyCharacteristic = rn4020Service.getCharacteristic(UUID.fromString("0000f1A4-0000-1000-8000-00805f9b34fb"));
                }
            }

            // 0x180a and 0x2A26 are the standard Device Information service and its Firmware
            // Revision String.
            BluetoothGattService sysInfoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (sysInfoService != null) {
                firmwareCharacteristic = sysInfoService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
            }
            {
                BluetoothGattService pServiceService = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
                if(pServiceService != null) {
                    // Characteristics are taken by position: the first carries image data and
                    // probes, the second carries sendData. The service must list at least two, or
                    // get(1) throws IndexOutOfBoundsException.
                    dataCharacteristic = pServiceService.getCharacteristics().get(0);
                    transmitCharacteristic = pServiceService.getCharacteristics().get(1);
                }
            }
        }

        // firmwareVersion is emptied on disconnect, so each new connection reads it again. On that
        // path notifications are not enabled here, and bit 4 stays clear until checkStatus sets
        // it.
        if(firmwareVersion.equals("")) {
            requestVersion();
        }
        else {
            enableNotifyAndReport();
        }
    }

    /**
     * Only bit 0 of the first byte counts: 0x03 gives "B" and 0x02 gives "A". The status argument
     * is not read.
     */
    public void parseImageType(final BluetoothGattCharacteristic characteristic, final int status) {
        imageType = ((characteristic.getValue()[0]&0x01) == 1)?"B":"A";
        Logger.warn(TAG, "image type="+imageType);
        callback.onImageTypeReceived(selfWrapper);
    }
    private void handleAck(final BluetoothGattCharacteristic characteristic, int status) {
        callback.onCommandAck(selfWrapper);
    }
    /**
     * Decodes the value as UTF-8 and matches substrings in a fixed order, so a reply that contains
     * both "ATR" and "V" counts as ATR. Any other value containing a "V" is kept whole as
     * firmwareVersion. A value with none of the markers goes to onUnknownCommand, and a failed
     * status skips matching and reports onGattFail.
     */
    public void parseCommand(final BluetoothGattCharacteristic characteristic, final int status) {
        Logger.warn(TAG, "parserCmd");
        byte[] data = characteristic.getValue();
        String cmd = new String(data, Charset.forName("UTF8"));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (cmd.contains("ATCQ")) {
                Logger.warn(TAG, "ATCQ");
            } else if (cmd.contains("ATR")) {
                Logger.warn(TAG, "ATR");
                callback.onAtrReceived(selfWrapper);
                if(firmwareVersion.equals("")) {
                    requestVersion();
                }
            } else if(cmd.contains("V")) {
                firmwareVersion = cmd;
                callback.onVersionReceived(selfWrapper);
            } else {
                Logger.warn(TAG, cmd+"==>"+status);
                callback.onUnknownCommand(selfWrapper);
            }

        } else {
            Logger.error(TAG, "gatt fail");
            callback.onGattFail(selfWrapper);
        }
    }

    /**
     * Builds a zero-filled 20-byte packet with each char cut to its low byte at the start. Strings
     * longer than 20 chars throw ArrayIndexOutOfBoundsException.
     */
    private byte[] toPacket(String str) {
        synchronized (this) {
            final int packetLength = 20;
            int datalen = str.length();
            byte[] bytes = new byte[packetLength];
            Arrays.fill(bytes, (byte) 0x00);
            for (int i = 0; i < datalen; ++i) {
                char c = str.charAt(i);
                bytes[i] = (byte) c;
            }
            return bytes;
        }
    }

    /**
     * Adds the first length bytes into a byte, so the total wraps modulo 256.
     */
    private byte checksum(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; ++i) {
            sum += data[i];
        }
        return sum;
    }

    /**
     * Handled on the executor thread; states other than discovered, connected and disconnected
     * produce no callback. On disconnect the setup bits and firmware string are reset before the
     * listener hears of it.
     */
    @Override
    protected void onStateChanged() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connectState == TYPE_SERVICE_DISCOVERED) {
                    callback.onConnectionState(selfWrapper);
                }
                else if (connectState == TYPE_CONNECTED) {
                    callback.onConnectionState(selfWrapper);
                } else if (connectState == TYPE_DISCONNECTED) {
                    statusFlags = 0;
                    firmwareVersion = "";
                    callback.onConnectionState(selfWrapper);
                }
            }
        });
    }

    /**
     * Discovery runs on the executor, so it stays in order with the other GATT events.
     */
    @Override
    protected void onServicesReady() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                discoverCharacteristics();
            }
        });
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

    @Override
    protected void onCharacteristicChanged2(final BluetoothGattCharacteristic characteristic) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Notifications are routed by UUID: dataCharacteristic carries the image type,
                // notifyCharacteristic carries command replies, and anything else is ignored. Both
                // fields must already be set, because their getUuid is called.
                if(dataCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    // image Type
                    parseImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
                }
                else if(notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    parseCommand(characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    @Override
    protected void onCharacteristicWrite2(final BluetoothGattCharacteristic characteristic, final int status) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Completed writes on transmitCharacteristic are acks for sendData. Any other
                // completed write goes to parseCommand, carrying the value that was just written.
                if(transmitCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    handleAck(characteristic, status);
                }
                else {
                    parseCommand(characteristic, status);
                }
            }
        });
    }

    /**
     * Queues the notification setup but calls onVersionReceived immediately, so the listener hears
     * of it before the descriptor write has run. The 400 ms wait holds the task's thread after
     * that write.
     */
    private void enableNotifyAndReport() {
        // setNotification
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean beNotified = false;
                Logger.log(TAG, "setCharacteristicNotification state = " + connectState);
                Logger.log(TAG, "setCharacteristicNotification N = " + notifyCharacteristic);
                if (connectState == TYPE_SERVICE_DISCOVERED && (notifyCharacteristic != null)) {
                    Logger.log(TAG, "setCharacteristicNotification = " + address);
                    beNotified = setNotification(notifyCharacteristic, true);
                    delay(400);
                    {
                        if (beNotified) {
                            statusFlags |= 4;
                        }
                    }

                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
        callback.onVersionReceived(selfWrapper);
    }

    /**
     * A refused write is re-posted through sendCommand up to three times, giving one command at
     * most four attempts; on the fourth refusal retryCount is reset and false is returned. A
     * refusal that gets re-posted also returns false right away, so callers cannot tell the two
     * cases apart.
     */
    private boolean writeWithRetry(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        boolean res =  gatt.writeCharacteristic(characteristic);
        delay(timeout);
        Logger.log(TAG, (CharSequence) ("write res = " + res));
        if (!res) {
            if (retryCount < 3) {
                retryCount += 1;
                sendCommand(value);
                return res;
            }
        }
        retryCount = 0;
        return res;
    }

    /**
     * Same scheme as writeWithRetry, re-posting through readVersionWithRetry. Because retryCount
     * is shared, a read and a write that are retrying at the same time count against one limit.
     */
    private boolean readWithRetry(BluetoothGattCharacteristic characteristic) {
        if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null || characteristic == null) {
            return false;
        }
        boolean res = gatt.readCharacteristic(characteristic);
        Logger.log(TAG, (CharSequence) ("read res = " + res));
        delay(timeout);
        if (!res) {
            if (retryCount < 3) {
                retryCount += 1;
                readVersionWithRetry();
                return res;
            }
        }
        retryCount = 0;
        return res;
    }
}
