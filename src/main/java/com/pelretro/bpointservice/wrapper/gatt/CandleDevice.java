/*
 * Drives one candle device over GATT. Once services are discovered, findCharacteristics locates
 * the command, notify, version, control and send characteristics and starts a session: an auth-key
 * write, enabling notifications and a firmware read. Most command methods wrap their GATT work in
 * a Runnable posted through connectionListener with sessionId as message.what, and most of them
 * re-check connectState when the Runnable finally runs. A failed write to commandCharacteristic
 * lands in pendingWrites, and checkStatus re-posts it. GATT callbacks are handed to the executor,
 * where handleResponse parses replies into deviceModel and reports them through the listener.
 * State changes other than connected or discovered clear the per-connection state.
 */
package com.pelretro.bpointservice.wrapper.gatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.model.Device;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.log.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * GATT client for one candle device. Most commands are wrapped in a Runnable and posted through
 * connectionListener.post with sessionId as message.what. GATT callbacks run on a separate small
 * thread pool.
 */
public class CandleDevice extends GattClient {
    final String tag = getClass().getSimpleName();

    /**
     * Used whenever setListener gets null, so callbacks can be invoked without null checks once
     * a listener has been set.
     */
    private static final CandleDeviceListener DEFAULT_LISTENER = new CandleDeviceListener.EmptyListener();


    /**
     * Base pause after each writeValue or readValue, multiplied by retryCount+1, so the default is
     * 250 ms per operation. startSession also waits twice this after enabling notifications.
     */
    private int delayMs = 250;
    /**
     * Target of queryDevice, setAuthKey, setSchedule and sendOrQueue. Stays null if the command
     * service is missing, and writeValue then returns false.
     */
    private BluetoothGattCharacteristic commandCharacteristic = null;
    /**
     * findCharacteristics only fills this when it is null. onStateChanged nulls it on
     * non-connected states so that the next discovery reloads it from the new gatt.
     */
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic versionCharacteristic = null;
    /**
     * Second characteristic of the ffc0 service. sendData writes to it, and write callbacks on it
     * become onDataSent.
     */
    private BluetoothGattCharacteristic sendCharacteristic = null;
    /**
     * First characteristic of the ffc0 service. It is used for image writes and probes, and its
     * notifications feed onImageTypeRead.
     */
    private BluetoothGattCharacteristic controlCharacteristic = null;
    private String firmwareVersion = "";
    private boolean busy = false;

    public int model;

    /**
     * Bit 4 means notification on notifyCharacteristic was enabled, and bit 2 means a firmware
     * read was queued. It is reset to 0 on any state other than connected or service discovered.
     */
    private int statusFlags;


    /**
     * Empty until onImageTypeRead sees an A or B marker. While it stays empty, every control
     * notification repeats the query and the delayed ready callback.
     */
    public String imageType = "";

    /**
     * Nothing in this class changes it, so each pause in writeValue and readValue lasts delayMs.
     */
    private int retryCount = 0;
    public boolean initialized = false;


    private CandleDeviceListener listener = null;
    /**
     * Command payloads whose writeValue returned false. checkStatus re-posts them, and
     * non-connected state changes discard them.
     */
    private ArrayList<byte[]> pendingWrites = new ArrayList<>();

    final int one;
    final int two;

    /**
     * Lets the anonymous Runnables hand the outer instance to listener callbacks.
     */
    private CandleDevice self;
    /**
     * Runs the GATT callbacks: 2 core threads, up to 4, idle threads expire after 3 s, with a
     * queue of 3. When all 4 threads are busy and 3 tasks wait, the oldest waiting callback is
     * dropped to admit the new one.
     */
    private ThreadPoolExecutor executor;

    private Device deviceModel;

    public String getImageType() {
        return imageType;
    }


    public String getFirmwareVersion() {
        return firmwareVersion;
    }



    public Device getDeviceModel() {
        return deviceModel;
    }


    /**
     * listener stays null until setListener is called, and every callback dereferences it, so
     * setListener must run before any GATT event arrives.
     */
    public CandleDevice(Service service, BleServiceWrapper bleService) {
        one = 1;
        two = 2;
        Logger.log(tag, "BleServiceWrapper constructure");

        this.service = service;
        this.gattListener = bleService;
        self = this;
        autoConnect = false;

        deviceModel = new Device();

        executor = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(3),
                new ThreadPoolExecutor.DiscardOldestPolicy());

    }


    @Override
    public boolean init(final BluetoothAdapter bluetoothAdapter, String address, String name, MessageDispatcher messageDispatcher) {

        Logger.warn(tag, "BleServiceWrapper: intialize, "+bluetoothAdapter);

        // Returns true whatever the superclass setup does.
        super.init(bluetoothAdapter, address, name, messageDispatcher);
        return true;
    }

    @Override
    public void setListener(Object data) {
        // A non-null argument that is not a CandleDeviceListener throws ClassCastException here.
        listener = (CandleDeviceListener) data;

        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }
    }

    /**
     * Blocks the current thread. An interruption ends the wait early and is ignored.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {

        }
    }



    /**
     * Used by checkStatus to retry a payload. If the write fails again, the bytes go back into
     * pendingWrites for a later checkStatus.
     */
    private void sendOrQueue(final byte[] bytes)
    {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Outside the discovered state the payload is dropped, not re-queued.
                if (connectState != TYPE_SERVICE_DISCOVERED) return;

                if (!writeValue(commandCharacteristic, bytes)) {
                    pendingWrites.add(bytes);
                }
            }
        };
        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }

    /**
     * Each pass first tries to enable notifications if bit 4 is clear. It then re-posts every
     * pending write and posts itself again if anything was pending or the enable failed. For
     * example, one pending write is re-posted and retry becomes true, so a fresh checkStatus is
     * queued behind it. This repeats until a pass finds notifications on and nothing pending.
     */
    public void checkStatus() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) return;

                Logger.warn(tag, address+" => checkStatus = "+statusFlags);
                boolean retry = false;

                if ((statusFlags & 4) == 0) { // notification
                    if (setNotification(notifyCharacteristic, true)) {
                        statusFlags |= 4;
                    } else {
                        retry = true;
                    }
                } else if ((statusFlags & 2) == 0){
                    Logger.warn(tag, address+" => read fw retry");
                }

                // The copy is taken before clearing because the re-posted Runnables run later and
                // may add new failures to pendingWrites after this clear.
                ArrayList<byte[]> mirror = new ArrayList<>();
                mirror.addAll(pendingWrites.subList(0, pendingWrites.size()));
                for (byte[] bytes : mirror) {
                    Logger.warn(tag, address+" => need retry");
                    retry = true;
                    sendOrQueue(bytes);
                }

                pendingWrites.clear();
                mirror.clear();

                if (retry) {
                    checkStatus();
                }
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }

    public void markInitialized() {
        // Unlike the other posted commands, this one does not check connectState.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                initialized = true;
                listener.onSettingsChanged(self);
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }

    public void readFirmwareVersion() {


        // The version text arrives later through onCharacteristicRead2 and handleResponse, which
        // looks for "Candle-" in it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) return;

                Logger.warn(tag, address+" => getFwVer");
                if (readValue(versionCharacteristic)) {
                    // Bit 2 records that the read was queued, not that a reply arrived.
                    statusFlags |= 2;
                }
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }


    // Send a query command
    public void queryDevice() {

        // The write result is ignored here, so a failed query is not added to pendingWrites.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) return;

                Logger.warn(tag, address+" => queryDevice");

                byte[] bytes = new byte[5];
                bytes[0] = (byte)'A';
                bytes[1] = (byte)'T';
                bytes[2] = (byte)'C';
                bytes[3] = (byte)'C';
                bytes[4] = (byte)'R';

                writeValue(commandCharacteristic, bytes);
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }


    // set an auth key
    public void setAuthKey() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // TYPE_CONNECTED passes this check, but writeValue requires
                // TYPE_SERVICE_DISCOVERED. In the connected state the write returns false and the
                // frame waits in pendingWrites.
                if (connectState != TYPE_SERVICE_DISCOVERED && connectState != TYPE_CONNECTED) return;

                Logger.warn(tag, address+" => setAuthKey");
                // Bytes 4 to 9 take the adapter's own address. Each colon-separated hex pair
                // becomes one byte, so "0A:1B:2C:3D:4E:5F" gives 0x0A through 0x5F.
                String macAddress = gattListener.getAdapter().getAddress();

                // At least six groups are needed; fewer would throw ArrayIndexOutOfBoundsException
                // at the indexed parses below.
                String[] key = macAddress.split(":");

                byte[] bytes = new byte[10];
                bytes[0] = 0x55;
                bytes[1] = 0x08;
                bytes[2] = 0x50; // P
                bytes[3] = 0x57;
                bytes[4] = 0x00;
                bytes[5] = 0x00;
                bytes[6] = 0x00;
                bytes[7] = 0x00;
                bytes[8] = 0x00;
                bytes[9] = 0x00;

                bytes[4] = (byte)Integer.parseInt(key[0], 16);
                bytes[5] = (byte)Integer.parseInt(key[1], 16);
                bytes[6] = (byte)Integer.parseInt(key[2], 16);
                bytes[7] = (byte)Integer.parseInt(key[3], 16);
                bytes[8] = (byte)Integer.parseInt(key[4], 16);
                bytes[9] = (byte)Integer.parseInt(key[5], 16);

                if (!writeValue(commandCharacteristic, bytes)) {

                    pendingWrites.add(bytes);
                }
            }
        };


        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }


    // for schedule
    public void setSchedule(int index, final Device.Channel channel)
    {
        // Builds a 20-byte frame. Only bytes 0 to 8 are set, the rest stay zero, and the layout
        // mirrors the 'T' parse in handleResponse.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) return;

                Logger.warn(tag, address+" => setDeviceScheduleTable");

                byte[] bytes = new byte[20];
                bytes[0] = 0x55; // header
                bytes[1] = 0x0;

                bytes[1] = 0x0;
                bytes[2] = 0x54; // T
                bytes[3] = 0x01;
                bytes[4] = 0x0;
                bytes[5] = 0x0;
                bytes[6] = 0x0;
                bytes[7] = 0x0;
                bytes[8] = 0x0;
                bytes[9] = 0x0;

                bytes[0] = 0x55;
                bytes[1] = 0;
                bytes[2] = 0x54;
                // Index goes in the high nibble and the active flag in bit 0. For example, index 2
                // with active true gives 0x21. An index above 15 shifts past the byte and is cut
                // off by the cast.
                bytes[3] = (byte)((index<<4)|(channel.active?1:0));
                // Warmth goes in bit 7 and brightness in the low 7 bits. Warmth 1 with brightness
                // 100 gives 0x80|0x64 = 0xE4.
                bytes[4] = (byte)((channel.warmth<<7)|(channel.brightness&0x7f));
                bytes[5] = (byte)(channel.saturation);
                bytes[6] = (byte)(channel.hue);
                bytes[7] = (byte)(channel.intensity);
                bytes[8] = (byte)(channel.contrast);

                if (!writeValue(commandCharacteristic, bytes)) {
                    pendingWrites.add(bytes);
                }
            }
        };


        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }

    /**
     * Runs synchronously on the caller's thread. It returns false if not discovered, if gatt is
     * null, if enabling fails or if descriptor 0x2902 is missing. Otherwise it returns
     * writeDescriptor's result, which only says the write was queued.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Do some checks first
        if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            Logger.error(tag, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            Logger.warn(tag, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Logger.warn(tag, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return gatt.writeDescriptor(clientConfig);
    }


    @Override
    protected void writeData(final byte[] data) {
        if (connectState != TYPE_SERVICE_DISCOVERED) return;


        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (connectState != TYPE_SERVICE_DISCOVERED) return;
                setImageNotify(true);
                try {
                    // Gives the notification descriptor write from setImageNotify time to go out
                    // before the data write follows.
                    Thread.sleep(500);
                } catch (Exception ex) {

                }

                controlCharacteristic.setValue(data);
                controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(controlCharacteristic);
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }

    @Override
    protected void sendImageProbe() {
        if (connectState != TYPE_SERVICE_DISCOVERED) return;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (connectState != TYPE_SERVICE_DISCOVERED) return;
                setImageNotify(true);
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {

                }

                byte[] data = new byte[4];
                data[0] = 0x00;
                data[1] = 0x0;
                data[2] = 0x0;
                data[3] = 0x0;
                controlCharacteristic.setValue(data);
                controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(controlCharacteristic);
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);
    }


    @Override
    protected boolean sendData(byte[] data) {

        if (connectState != TYPE_SERVICE_DISCOVERED) return false;
        sendCharacteristic.setValue(data);
        sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        return gatt.writeCharacteristic(sendCharacteristic);
    }


    @Override
    protected boolean setImageNotify(boolean enable) {

        if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(controlCharacteristic, enable)) {
            Logger.error(tag, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = controlCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            Logger.warn(tag, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Logger.warn(tag, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return gatt.writeDescriptor(clientConfig);
    }

    @Override
    protected void onStateChanged() {


        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (connectState == TYPE_SERVICE_DISCOVERED) {

                    listener.onStateChanged(self);
                } else if (connectState == TYPE_CONNECTED) {
                    listener.onStateChanged(self);
                } else if (connectState == TYPE_DISCONNECTED) {
                    initialized = false;
                    firmwareVersion = "";
                    statusFlags = 0;
                    pendingWrites.clear();
                    notifyCharacteristic = null;
                    listener.onStateChanged(self);
                } else if (connectState == 0) {
                    notifyCharacteristic = null;
                    firmwareVersion = "";
                    statusFlags = 0;
                    pendingWrites.clear();
                    listener.onStateChanged(self);
                } else {
                    notifyCharacteristic = null;
                    statusFlags = 0;
                    pendingWrites.clear();
                    listener.onStateChanged(self);
                }
            }
        });
    }

    @Override
    protected void onServicesReady() {
           findCharacteristics();
    }

    /**
     * Each service is optional, and a missing one leaves the earlier field values in place. The
     * ffc0 service must hold at least two characteristics, or get(1) throws.
     */
    public void findCharacteristics() {

        if (gatt != null) {

            BluetoothGattService service2 = gatt.getService(UUID.fromString("0000C168-0000-1000-8000-00805f9b34fb"));
            if (service2 != null) {
                commandCharacteristic = service2.getCharacteristic(UUID.fromString("0000C169-0000-1000-8000-00805f9b34fb"));
                if (notifyCharacteristic == null)
                    notifyCharacteristic = service2.getCharacteristic(UUID.fromString("0000C16C-0000-1000-8000-00805f9b34fb"));
            }

            BluetoothGattService service3 = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (service3 != null) {
                versionCharacteristic = service3.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));

            }

            BluetoothGattService serviceFF = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
            if (serviceFF != null) {
                controlCharacteristic = serviceFF.getCharacteristics().get(0);
                sendCharacteristic = serviceFF.getCharacteristics().get(1);
            }

        }

        // Runs even when gatt is null or services are missing. The posted steps then stop at their
        // state checks or at writeValue's null checks.
        startSession(); // init
    }

    @Override
    protected void onCharacteristicChanged2(final BluetoothGattCharacteristic characteristic) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (controlCharacteristic != null && controlCharacteristic == characteristic) {
                    onImageTypeRead(characteristic, BluetoothGatt.GATT_SUCCESS);
                    return;
                }

                if (notifyCharacteristic != null && notifyCharacteristic == characteristic) {
                    handleResponse(characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });

    }

    @Override
    protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleResponse(characteristic, status);
            }
        });

    }

    @Override
    protected void onCharacteristicWrite2(final BluetoothGattCharacteristic characteristic, final int status) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sendCharacteristic != null && sendCharacteristic == characteristic) {
                    handleSendResponse(characteristic, status);
                } else {
                    handleResponse(characteristic, status);
                }
            }
        });


    }

    /**
     * Acts only while imageType is empty. It queues queryDevice and checks bytes 4 and 5, which
     * needs at least 6 bytes, so bytes 4 and 5 of 'B','B' give "B". It then calls onImageTypeReady
     * on the main looper after 2000 ms, even if no marker matched.
     */
    public void onImageTypeRead(BluetoothGattCharacteristic characteristic, int status) {
        final byte[] bytes = characteristic.getValue();

        if (imageType.equals("")) {
            queryDevice();

            if (bytes != null && bytes.length > 5 && bytes[4]==('A') && bytes[5]==('A')) {
                imageType = "A";
            } else if (bytes != null && bytes.length > 5 && bytes[4]==('B') && bytes[5]==('B')) {
                imageType = "B";
            }

            Logger.warn(tag, "image type="+imageType);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onImageTypeReady(self);
                }
            }, 2000);

        }
    }

    private void handleSendResponse(BluetoothGattCharacteristic characteristic, int status) {
        listener.onDataSent(self);
    }


    /**
     * Synchronized because up to four executor threads may deliver replies at once. Frames start
     * with 0x55 and carry the command letter in byte 2. The settings frame instead has 'T' in byte
     * 1 and needs 12 bytes. Because byte 2 is tested first, a long settings frame whose byte 2
     * happens to be 'T' is parsed as a channel. A null value is dropped silently.
     */
    public synchronized void handleResponse(BluetoothGattCharacteristic characteristic, int status) {
        byte[] bytes = characteristic.getValue();

        if (bytes == null) {

            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (bytes.length > 2 && bytes[0]==0x55 && bytes[2]==('D')) {
                // 'D' responses are ignored
            }  else if (bytes.length > 3 && bytes[0]==0x55 && bytes[2]==('P')) {
                deviceModel.setPowered(bytes[3]==1);
                listener.onCommandAck(self, (char) bytes[2]);
            }  else if (bytes.length > 6 && bytes[0]==0x55 && bytes[2]==('L')) {
                deviceModel.setControl((bytes[3] == 1), bytes[4], bytes[5], bytes[6]);
                listener.onCommandAck(self, (char) bytes[2]);
            } else if (bytes.length > 8 && bytes[0]==0x55 && bytes[2]==('T')) {
                Device.Channel channel = new Device.Channel();
                // For bytes[3] = 0x21, index is 2 and active is true. Active needs the low nibble
                // to be exactly 1.
                byte index = (byte)((bytes[3]&0xff)>>4);
                channel.active = (bytes[3]&0x0f)==1;

                channel.brightness = (byte)(bytes[4]&0x7f);
                // For bytes[4] = 0xE4, brightness is 0x64 = 100 and warmth is 1.
                channel.warmth = (byte)((bytes[4]>>7)&1);

                channel.saturation = bytes[5];
                channel.hue = bytes[6];
                channel.intensity = bytes[7];
                channel.contrast = bytes[8];

                deviceModel.setChannel(index, channel);

                listener.onCommandAck(self, (char) bytes[2]);

            } else if (bytes.length > 3 && bytes[0]==0x55 && bytes[2]==('B')) {

                deviceModel.setControlMode(bytes[3]);
                listener.onCommandAck(self, (char) bytes[2]);

            } else if (bytes.length > 2 && bytes[0]==0x55 && bytes[2]==('Q')) {

                listener.onCommandAck(self, (char) bytes[2]);

            } else if (bytes.length > 3 && bytes[0]==0x55 && bytes[2]==('H')) {
                deviceModel.setState(bytes[3]);
                listener.onCommandAck(self, (char) bytes[2]);

            } else if (bytes.length > 11 && bytes[0]==0x55 && bytes[1]==('T')) {
                // check settings
                model = bytes[2];
                // The high nibble of byte 3 becomes the first setting and the low nibble the
                // second. For example, 0x35 splits into 3 and 5.
                deviceModel.setSettings((byte) ((bytes[3] & 0xff) >> 4), (byte) (bytes[3] & 0x0f), bytes[4]);
                deviceModel.setPowered(bytes[5]==1);
                deviceModel.setControlMode(bytes[6]);
                deviceModel.setControl((bytes[7]==1), bytes[8], bytes[9], bytes[10]);
                deviceModel.setState(bytes[11]);

                listener.onSettingsChanged(self);
            } else {
                // Any successful reply that matches none of the frames above is decoded as UTF-8
                // text.
                String str = new String(bytes, Charset.forName("UTF8"));


                if (str.contains("Candle-") && str.length() >= 15) {
                    Logger.warn(tag, "fw version="+str);
                    // Takes the 8 characters at positions 7 to 14 of the whole string, so
                    // "Candle-12345678" yields "12345678". This assumes "Candle-" starts the text.
                    firmwareVersion = str.substring(7, 15);
                    listener.onFirmwareVersion(self);
                } else {
                    // Any other unmatched reply, including empty and short ones, is reported as
                    // idle.
                    listener.onDeviceIdle(self);
                }

            }
        } else {
            Logger.error(tag, "gatt fail");
            // A non-success status is reported before the value is looked at, apart from the null
            // check above.
            listener.onGattError(self);
        }
    }


    @Override
    protected void onFinish() {

        // Tasks already queued still run. Later callbacks are dropped without error because
        // DiscardOldestPolicy does nothing once the executor is shut down.
        executor.shutdown();
    }

    /**
     * Posts three steps in this order: the auth-key write, enabling notifications followed by a
     * 2×delayMs pause (500 ms by default), then the firmware read.
     */
    private void startSession() {
        // pre-defined scenario. that is, tune some values then report status

        setAuthKey();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.log(tag, "setCharacteristicNotification state = " + connectState);
                Logger.log(tag, "setCharacteristicNotification N = " + notifyCharacteristic);

                if (connectState == TYPE_SERVICE_DISCOVERED && notifyCharacteristic != null) {
                    Logger.log(tag, "setCharacteristicNotification = " + address);


                    boolean bopen = setNotification(notifyCharacteristic, true);

                    sleep(delayMs*2);

                    // Bit 4 lets checkStatus skip re-enabling notifications.
                    if (bopen)
                        statusFlags |= 4;

                }
            }
        };

        Message message = new Message();
        message.what = sessionId;
        message.obj = runnable;
        this.connectionListener.post(message);

        readFirmwareVersion();
    }



    /**
     * Returns false without writing if not discovered, if gatt is null or if the characteristic is
     * null. Exceptions from writeCharacteristic are logged and also give false. After every
     * attempt it pauses delayMs*(retryCount+1), whether or not the write succeeded.
     */
    private boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        boolean result = false;

        if (connectState == TYPE_SERVICE_DISCOVERED && gatt != null && characteristic != null) {
            characteristic.setValue(bytes);

            try {
                result = gatt.writeCharacteristic(characteristic);
            } catch (Exception ex) {
                Logger.log(tag, (CharSequence) "something wrong");
            }
            Logger.log(tag, (CharSequence) ("write res = "+result));
            sleep(delayMs*(retryCount+1));
        }

        return result;
    }

    /**
     * A true result only means the read was queued. The value arrives through
     * onCharacteristicRead2, and the same pause as writeValue follows.
     */
    private boolean readValue(BluetoothGattCharacteristic characteristic) {
        boolean result = false;

        if (connectState == TYPE_SERVICE_DISCOVERED && gatt != null && characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            result = gatt.readCharacteristic(characteristic);
            Logger.log(tag, (CharSequence) ("read res = "+result));
            sleep(delayMs*(retryCount+1));
        }

        return result;
    }

}
