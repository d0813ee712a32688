/*
 * Drives one BLE device over an Android GATT connection: once services are discovered it finds its
 * characteristics, builds fixed-layout command packets, and parses replies into the power,
 * proximity, feature and value state that the getters expose. Commands are posted as Runnables
 * inside Messages tagged with sessionId. GATT callbacks and state changes run on a small thread
 * pool and are routed by characteristic identity. Failed command writes wait in pendingWrites
 * until verifyStatus replays them, alongside the setup steps tracked in checkStatus. A disconnect
 * clears the firmware version, so the next discovery begins with a firmware read.
 */
package com.pelretro.bpointservice.wrapper.callback;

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

import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.log.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlugDevice extends GattClient
{
    /**
     * Shared no-op listener that setListener substitutes for null, so the event code can call
     * listener without null checks.
     */
    private static final CameraStateListener defaultListener = new CameraStateListener.NoOpCameraStateListener();

    final String tag = getClass().getSimpleName();
    private final String versionApi = "V1405.20";
    private final String versionModel = "V1410.23";
    private final String versionBuild = "V1410.23a";

    /**
     * Resolved by findCharacteristics. Each one stays null if its service is absent, and
     * writeCharacteristic and readCharacteristic refuse a null characteristic.
     */
    private BluetoothGattCharacteristic commandCharacteristic = null;
    /**
     * Unlike the others, this is looked up only while null. It is set back to null on any state
     * change other than connected or discovered, so each new discovery finds it again.
     */
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic fwVersionCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private BluetoothGattCharacteristic streamCharacteristic = null;
    /**
     * An empty string means the version has not been read yet; findCharacteristics uses this to
     * choose between a firmware read and enabling notifications directly.
     */
    private String fwVersion = "";
    private int maxPoints = 16;
    /**
     * These hold either a raw reply byte or a single status bit; the is...On getters treat only
     * exactly 1 as on.
     */
    private int powerOn = 0, proximityOn = 0;
    /**
     * A 16-bit big-endian value taken from replies containing ATCA; it is zeroed whenever
     * proximity is reported on.
     */
    private int deviceValue = 0;
    /**
     * Sent as the last field of the time command built in setCurrentTime.
     */
    private int timeMode = 1;
    private int featureFlag = 0;
    /**
     * Progress bits for connection setup. Bit 4 is set once notifications on notifyCharacteristic
     * were requested successfully, and bit 2 once the firmware read was accepted. Both are cleared
     * on every state change other than connected or discovered.
     */
    private int checkStatus;

    /**
     * Schedule points reported back by the device, indexed by slot. The list is empty until init
     * fills it, and storePoint rejects any slot outside it.
     */
    private ArrayList<PointInfo> pointList = new ArrayList<PointInfo>(maxPoints);

    /**
     * Never assigned in this class, so it stays 0 and the pause after each read or write is
     * exactly retryDelay, 250 ms.
     */
    private int retryCount;
    private int retryDelay = 250;
    private boolean ready = false;
    /**
     * Set when the work posted by startSession runs; cleared on disconnect.
     */
    public boolean started = false;
 
    /**
     * Set by onDataRead to A or B from a stream notification; it keeps its old value when a
     * notification matches neither.
     */
    public String imageType = "";
    private CameraStateListener listener = null;
    /**
     * Always this; it lets the anonymous Runnables pass the device to listener callbacks.
     */
    private PlugDevice wrapper;
    /**
     * Runs GATT callbacks and state changes with two core threads, up to four threads and a queue
     * of three. When every thread is busy and the queue is full, DiscardOldestPolicy drops the
     * oldest queued task, so a burst of callbacks can lose events.
     */
    private ThreadPoolExecutor executor;

    /**
     * Commands whose immediate write returned false. verifyStatus replays them, and state changes
     * other than connected or discovered discard them.
     */
    private ArrayList<byte[]> pendingWrites = new ArrayList<byte[]>();

    

    final int readMode = 1;
    final int writeMode = 2;
    
    public String getImageType()
    {
        return imageType;
    }
    
    public String getFwVersion()
    {
        return fwVersion;
    }
    
    public boolean isPowerOn()
    {
        return powerOn == 1;
    }
    
    public boolean isProximityOn()
    {
        return proximityOn == 1;
    }

    public boolean isFeatureOn()
    {
        return featureFlag == 1;
    }

    public int getDeviceValue()
    {
        return deviceValue;
    }

    /**
     * start and end are unsigned 16-bit values rebuilt by storePoint.
     */
    private class PointInfo {
        int start;
        int end;
    }

    /**
     * Only stores collaborators and builds the executor. The point table is filled in init, which
     * must run before replies carrying schedule slots are parsed.
     */
    public PlugDevice(Service service, com.pelretro.bpointservice.wrapper.BleServiceWrapper listener) 
    {
        Logger.log(tag, "BleServiceWrapper constructure");
        this.service = service;
        gattListener = listener;
        wrapper = this;
        autoConnect = false;

        executor = new ThreadPoolExecutor(2, 4,
                3,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(3),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Delegates connection setup to GattClient, then appends maxPoints empty entries to pointList.
     * It returns true without looking at the result of super.init.
     */
    @Override
    public boolean init(BluetoothAdapter adapter, String addr, String name, MessageDispatcher listener)
    {
        Logger.warn(tag, "BleServiceWrapper: intialize, " + adapter);
        super.init(adapter, addr, name, listener);

        for (int i = 0; i < maxPoints; i++) {
            pointList.add(new PointInfo());
        }

        return true;
    }

    /**
     * A non-null obj that is not a CameraStateListener throws ClassCastException, and null becomes
     * the no-op listener. The event methods call listener directly, so this must run before the
     * first callback.
     */
    @Override
    public void setListener(Object obj) {
        listener = (CameraStateListener) obj;
        if (listener == null) {
            listener = defaultListener;
        }
    }

    /**
     * Builds the time command from the phone clock when the posted work runs. A failed write is
     * parked in pendingWrites for verifyStatus.
     */
    public void setCurrentTime () {

        Runnable call = new Runnable () {
            @Override
            public void run() {
                // commands are only sent while the connection state is 3
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                   return;
                }

                Logger.warn(tag , address + " => setCurrentTime");

                Time current = new Time();

                byte[] cmd = new byte[] {0x58, 0x54, 0x43, 0x08, 0, 0x01,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                current.setToNow();
                cmd[4] = 'D';
                // The year goes out as an offset from 2000 in a single byte. Time.month is
                // zero-based, hence the +1 on the next line.
                cmd[5] = (byte) (current.year - 2000);
                cmd[6] = (byte) (current.month + 1);
                cmd[7] = (byte) current.monthDay;
                cmd[8] = (byte) current.hour;
                cmd[9] = (byte) current.minute;
                // A second value of 60 or more is clamped to 59.
                cmd[10] = (byte)((current.second < 60) ? current.second: 59);
                cmd[11] = (byte) timeMode;
                // The checksum covers bytes 0 to 11, that is, every field written above, and is
                // stored at index 12.
                cmd[12] = checksum(cmd, 12);
                if(!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        // Packages the work as a Message tagged with the current sessionId and posts it to
        // connectionListener. The state check is repeated inside run because the connection may
        // change before the Message is handled.
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Swallows InterruptedException, so an interrupt cuts the pause short and leaves the thread's
     * interrupt flag cleared.
     */
    private void sleep (long time) {
        try {
            Thread.sleep(time);
        }
        catch (Exception e) {}
    }

    /**
     * Posts a raw command for another write attempt. verifyStatus uses it to replay pendingWrites,
     * and a second failure puts the bytes back into pendingWrites.
     */
    private void queueWrite(final byte[] data)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                if (!writeCharacteristic(commandCharacteristic, data)) {
                    pendingWrites.add(data);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * A posted retry loop for connection setup. Each pass does at most one setup step: it requests
     * notifications if bit 4 of checkStatus is clear, otherwise it re-reads the firmware if bit 2
     * is clear. It then re-posts every pending write. It posts itself again only when the
     * notification request failed, a firmware re-read was issued, or writes were pending. A pass
     * that finds the state other than discovered ends the loop.
     */
    public void verifyStatus()
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => checkStatus = " + checkStatus);
                boolean needRetry = false;

                if ((checkStatus & 4) == 0) {
                    if (setNotification(notifyCharacteristic, true)) {
                        checkStatus |= 4;
                    }
                    else {
                        needRetry =true;
                    }
                }
                else if (( checkStatus & 2) == 0) {
                    Logger.warn(tag , address + " => read fw retry");
                    // readFwVersion is itself posted, so bit 2 is not yet set at this point;
                    // needRetry makes a later pass check it again.
                    readFwVersion();
                    needRetry =true;
                }

                // The copy is taken before the clear below. The replayed writes run later, so any
                // new failures they add to pendingWrites are not wiped by that clear.
                ArrayList<byte[]> backup = new ArrayList<byte[]>();
                backup.addAll(pendingWrites.subList(0, pendingWrites.size()));

                for (byte[] data: backup) {
                    Logger.warn(tag , address + " => need retry");
                    queueWrite(data);
                    needRetry = true;
                }

                pendingWrites.clear();
                backup.clear();

                if (needRetry) {
                   verifyStatus();
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Marks the session started and raises onNotification from the posted work. Unlike the command
     * senders, it runs whatever the connection state is.
     */
    public void startSession() {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                started = true;
                listener.onNotification(wrapper);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }


    /**
     * Bit 2 only means the read request was accepted; the value itself arrives later in
     * onCharacteristicRead2.
     */
    public void readFwVersion()
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => getFwVer");
                if (readCharacteristic(fwVersionCharacteristic)) {
                    checkStatus |= 2;
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * A fixed five-byte command with no checksum. The write result is ignored, so a failure is not
     * parked for verifyStatus. onDataRead calls this on every stream notification.
     */
    public void queryDeviceInfo()
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => queryDevice");
                byte[] cmd = {0x41, 0x54, 0x43, 0x43, 0x52};
                writeCharacteristic(commandCharacteristic, cmd);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Reuses the 20-byte command template with index 3 set to Q and the flag byte at index 5
     * cleared. A failed write is parked in pendingWrites.
     */
    public void queryStatus()
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => queryDevice");
                byte[] cmd = {0x41,  0x54,  0x43,  0x50,  0,  0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[3] = 'Q';
                cmd[5] = 0x0;
                if (!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }


    /**
     * Index 3 selects the command, index 5 carries the on/off flag and index 6 holds the checksum
     * of bytes 0 to 5. powerOn is not changed here; it changes only when parseCommand handles a
     * reply.
     */
    public void writePower(final boolean on)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => write power command");
                byte[] cmd = {0x41,  0x54,  0x43,  0x50,  0,  0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[3] = 'P';
                if (on) {
                    cmd[5] = 0x01;
                }

                else {
                    cmd[5] = 0x0;
                }

                cmd[6] = checksum(cmd, 6);

                if (!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Same layout as writePower, with X as the selector. proximityOn likewise changes only when a
     * reply is parsed.
     */
    public void setDeviceProximity(final boolean proximity)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => setDeviceProximity = " + proximity);
                byte[] cmd = {0x41,  0x54,  0x43,  0x50,  0,  0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[3] = 'X';
                if (proximity) {
                    cmd[5] = 0x01;
                }

                else {
                    cmd[5] = 0x0;
                }

                cmd[6] = checksum(cmd, 6);
                if(!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Splits parameter into two bytes, high byte first, at indexes 4 and 5: 0x1234 gives 0x12 then
     * 0x34, and bits above 16 are dropped. The write result is ignored.
     */
    public void setParameter (final int parameter)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                byte[] cmd = {0x41,  0x54,  0x43,  0x50,  0,  0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[3] = 'A';
                cmd[4] = (byte)((parameter >> 8) & 0xff);
                cmd[5] = (byte)(parameter & 0xff);
                cmd[6] = checksum(cmd, 6);
                writeCharacteristic(commandCharacteristic, cmd);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Sends one schedule slot: the index byte, then start and stop as big-endian 16-bit values, so
     * a start of 1830 becomes 0x07 0x26. The checksum over bytes 0 to 9 goes at index 10. Replies
     * carrying T at index 4 use the same positions, which storePoint decodes.
     */
    public void setScheduleTable (final int index, final int start, final int  stop)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => setDeviceScheduleTable");
                byte[] cmd = {0x58, 0x54, 0x43, 0x08, 0, 0x01,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[4] = 'T';
                cmd[5] = (byte)index;
                cmd[6] = (byte)((start >> 8) & 0xff);
                cmd[7] = (byte)(start & 0xff);
                cmd[8] = (byte)((stop >> 8) & 0xff);
                cmd[9] = (byte)(stop & 0xff);
                cmd[10] = checksum(cmd, 10);
                if(!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Like setScheduleTable, but with W as the selector and one interval byte at index 10. Only
     * the low 8 bits of interval are sent, so 300 goes out as 44, and the checksum moves to index
     * 11.
     */
    public void setScheduleTableExt (final int index, final int start, final int  stop, final int  interval)
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                Logger.warn(tag , address + " => setDeviceScheduleTable");
                byte[] cmd = {0x58, 0x54, 0x43, 0x08, 0, 0x01,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                cmd[4] = 'W';
                cmd[5] = (byte)index;
                cmd[6] = (byte)((start >> 8)&0xff);
                cmd[7] = (byte)(start & 0xff);
                cmd[8] = (byte)((stop >> 8)&0xff);
                cmd[9] = (byte)(stop & 0xff);
                cmd[10] = (byte)(interval & 0xff);
                cmd[11] = checksum(cmd, 11);
                if(!writeCharacteristic(commandCharacteristic, cmd)) {
                    pendingWrites.add(cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Enabling takes two steps: turning notifications on locally in the Android stack, then
     * writing the client characteristic configuration descriptor on the device. A true result only
     * means the descriptor write was queued. It returns false if the state is not discovered, gatt
     * is null, or the characteristic lacks that descriptor.
     */
    public boolean setNotification (BluetoothGattCharacteristic characteristic, boolean on)
    {
        if (connectState != TYPE_SERVICE_DISCOVERED || gatt == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(characteristic, on)) {
            Logger.error(tag, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        if (on) {
            Logger.warn(tag , "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        else {
            Logger.warn(tag , "disable notification") ;
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Returns at once when the state is not discovered; otherwise it posts the work. The data goes
     * to streamCharacteristic as a write without response, after notifications on that
     * characteristic have been requested.
     */
    @Override
    protected void writeData(final byte [] data) {
        if (connectState != TYPE_SERVICE_DISCOVERED) {
            return;
        }

        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                setImageNotify(true);

                // The 500 ms pause gives the descriptor write from setImageNotify time to finish
                // before the next GATT write is issued.
                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {}

                streamCharacteristic.setValue(data);
                streamCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(streamCharacteristic);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }

    /**
     * Follows the same sequence as writeData but sends four zero bytes. Notifications on
     * streamCharacteristic are routed by onCharacteristicChanged2 to onDataRead.
     */
    @Override
    protected void sendImageProbe()
    {
        if (connectState != TYPE_SERVICE_DISCOVERED) {
            return;
        }

        Runnable call = new Runnable () {
            @Override
            public void run() {
                if (connectState != TYPE_SERVICE_DISCOVERED) {
                    return;
                }

                setImageNotify(true);

                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {}

                byte[] data = {0, 0, 0, 0};
                streamCharacteristic.setValue(data);
                streamCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(streamCharacteristic);
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);
    }



    /**
     * Unlike the other senders, this writes on the caller's thread without posting and returns
     * whether the write request was accepted. It relies on findCharacteristics having set
     * dataCharacteristic, and its completion callback goes to onWriteComplete.
     */
    @Override
    protected boolean sendData(byte[] data)
    {
        if (connectState != TYPE_SERVICE_DISCOVERED) {
            return false;
       }

        dataCharacteristic.setValue(data);
        dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(dataCharacteristic);
    }

    /**
     * Same descriptor procedure as setNotification, fixed to streamCharacteristic.
     */
    @Override
    protected boolean setImageNotify(boolean on)
    {
        if (connectState != TYPE_SERVICE_DISCOVERED  || gatt == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(streamCharacteristic, on)) {
            Logger.error(tag, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = streamCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        if (on) {
            Logger.warn(tag , "enable notification");
             clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        else {
            Logger.warn(tag , "disable notification") ;
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return gatt.writeDescriptor(clientConfig);
    }

   /**
    * Adds the first size bytes and keeps the low 8 bits: 0x10, 0x20 and 0xF0 sum to 0x120, which
    * wraps to 0x20. Each caller stores the result at index size, so the checksum never covers
    * itself.
    */
   private byte checksum(byte[] buffer, int size)
    {
        byte checksum = 0;
        for (int i = 0; i < size; i++)
            checksum = (byte) (checksum + buffer[i]);
        return checksum;
    }

    /**
     * The slot arrives as a signed byte, so raw values of 0x80 and above are negative and ignored,
     * along with anything at or past pointList.size(). Each pair is rebuilt as unsigned
     * big-endian: 0x01 and 0xC8 give 456, and masking with 0xff stops 0xC8 from being read as -56.
     */
    private void storePoint (byte slot, byte h1, byte l1, byte h2, byte l2)
    {
        if (slot < 0 || slot >= pointList.size()) {
            return;
        }

        PointInfo point = pointList.get(slot);
        point.start = ((h1 & 0xff) << 8) | (l1 & 0xff);
        point.end =  ((h2 & 0xff) << 8) | (l2 & 0xff);
    }

    /**
     * Called once services are ready. It looks up characteristics in three services, and a service
     * that is absent leaves its fields as they were. Then, if no firmware version is known, it
     * posts a firmware read whose result goes to onCharacteristicRead2; otherwise it enables
     * notifications straight away.
     */
    public void findCharacteristics()
    {
        if (gatt != null) {
            BluetoothGattService dataService = gatt.getService(UUID.fromString("0000f110-0000-1000-8000-00805f9b34fb"));
            if (dataService != null) {
                commandCharacteristic = dataService.getCharacteristic(UUID.fromString("0000f111-0000-1000-8000-00805f9b34fb"));

                if (notifyCharacteristic == null) {
                    notifyCharacteristic = dataService.getCharacteristic(UUID.fromString("0000f114-0000-1000-8000-00805f9b34fb"));
                }
            }

            dataService = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
            if (dataService != null) {
                // The stream and data characteristics are taken by position in this service's
                // list, first and second, not by UUID, so their order on the device decides which
                // is which.
                streamCharacteristic = dataService.getCharacteristics().get(0);
                dataCharacteristic = dataService.getCharacteristics().get(1);
            }
            
            dataService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (dataService != null) {
                fwVersionCharacteristic = dataService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
            }
        }

        if (fwVersion.equals("")) {
            readFwVersion();
        }
        else {
            enableNotifications();
        }
    }

    /**
     * Handles a stream notification. It posts queryDeviceInfo, sets imageType when bytes 4 and 5
     * are both A or both B, and reports onImageInfo on the main looper. Data of six bytes or fewer
     * leaves imageType unchanged. state is not examined.
     */
    public void onDataRead(BluetoothGattCharacteristic c, int state)
    {
        byte[] data = c.getValue();

        queryDeviceInfo();

        if (data != null && data.length > 5) {
            if ((data[4] == 'A') && (data[5] == 'A')) {
                imageType = "A";
            }
            else if ((data[4] == 'B') && (data[5] == 'B')) {
                imageType = "B";
            }
        }

        Logger.warn(tag, "image type=" + imageType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           listener.onImageInfo(wrapper);
                                                       }
                                                     });

    }

    /**
     * Reached only for write callbacks on dataCharacteristic. The status is not examined, so every
     * such callback raises onDataWritten.
     */
    private void onWriteComplete(BluetoothGattCharacteristic c, int state)
    {
        listener.onDataWritten(wrapper);
    }


    /**
     * Handles notifications from notifyCharacteristic and write callbacks on every characteristic
     * except dataCharacteristic; it is synchronized because several executor threads can call it
     * at once. The value is decoded as text and matched against markers in a fixed order, and the
     * first match wins. Because contains looks anywhere in the text, the order decides the branch
     * when a value holds several markers. An unmatched value, or any status other than success,
     * raises onWriteFailed.
     */
    public synchronized void parseCommand(BluetoothGattCharacteristic c, int state)
    {
        byte[] data = c.getValue();
        if (data == null) {
            return;
        }

        String value = new String(data, Charset.forName("UTF8"));

        Logger.warn(tag, "parserCmd => " + value);

        if (state == BluetoothGatt.GATT_SUCCESS) {
            if (value.contains("ATCA")) {
                if (data.length > 5) {
                    // Bytes 4 and 5 form the 16-bit value, high byte first: 0x01 and 0x02 give
                    // 258.
                    deviceValue = ((data[4] & 0xff)<<8) | (data[5] & 0xff);
                }
                listener.onAlarmWritten(wrapper);
            }
            else if (value.contains("ATCP")) {
                if (data.length > 5) {
                    // Stores the raw byte, so isPowerOn is true only when it is exactly 1.
                    powerOn = data[5] ;
                }
                Logger.warn(tag, "power = " + powerOn + "proximity = " + proximityOn);
                listener.onPowerWritten(wrapper);
            }
            else if (value.contains("ATCX")) {
                if (data.length > 5) {
                    proximityOn = data[5] ;
                }

                // With proximity on, the value is cleared and a power-on command is posted before
                // the listener is told.
                if (proximityOn == 1) {
                    deviceValue = 0;
                }

                if (proximityOn == 1) {
                    writePower(true);
                }

                listener.onProximityWritten(wrapper);
            }
            else if (value.contains("ATCQ")) {
            }
            else if (value.contains("XTC")) {
                // Replies with D at index 4 are only logged. Replies with T carry a schedule slot
                // at index 5 and start and stop at indexes 6 to 9.
                if (data.length > 4 && data[4] == 'D') {
                    Logger.warn(tag, "XTC-D");
                }
                else if (data.length > 9 && data[4] == 'T') {
                    Logger.warn(tag, "XTC-T");
                    storePoint(data[5], data[6], data[7], data[8], data[9]);
                }
            }
            else if (value.contains("ATR")) {
                // Byte 3 is a status bitmap: bit 7 is power, bit 6 proximity and bit 4 feature.
                // For 0xD0 all three are 1; for 0x80 only power is. The byte is sign-extended, but
                // each mask keeps only its own bit.
                if (data.length > 3) {
                    powerOn = (data[3] & 0x80) >> 7;
                    proximityOn = (data[3] &  0x40) >> 6;
                    featureFlag = (data[3] &  0x10) >> 4;
                }

                // Whichever branch applies, deviceValue ends as 0 here: proximity on clears it, a
                // nonzero value is cleared, and otherwise it is already 0.
                if ((proximityOn == 1) || (deviceValue != 0)) {
                    deviceValue = 0;
                }

                listener.onNotification(wrapper);
            }
            else {
                listener.onWriteFailed(wrapper);
            }
        }
        else {
            Logger.error(tag, "gatt fail");
            listener.onWriteFailed(wrapper);
        }
    }

    /**
     * Runs on an executor thread. It resets state according to the new state, then raises
     * onStateChange in every branch. Connected and discovered keep everything. Disconnected clears
     * power, proximity, started, the firmware version, the setup bits, pending writes and
     * notifyCharacteristic. State 0 keeps power, proximity and started. Any other state also keeps
     * the firmware version.
     */
    @Override
    protected void onStateChanged()
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connectState == TYPE_SERVICE_DISCOVERED) {
                    listener.onStateChange(wrapper);
                }
                else if (connectState == TYPE_CONNECTED) {
                    listener.onStateChange(wrapper);
                }
                else if ((connectState == TYPE_DISCONNECTED)) {
                    proximityOn = powerOn = 0;
                    started = false;
                    // Clearing the version makes the next findCharacteristics read it again.
                    fwVersion = "";
                    checkStatus = 0;
                    pendingWrites.clear();
                    notifyCharacteristic = null;

                    listener.onStateChange(wrapper);
                }
                else if ((connectState == 0)) {
                    notifyCharacteristic = null;
                    fwVersion = "";
                    checkStatus = 0;
                    pendingWrites.clear();
                    listener.onStateChange(wrapper);
                }
                else {
                    notifyCharacteristic = null;
                    checkStatus = 0;
                    pendingWrites.clear();
                    listener.onStateChange(wrapper);
                }
            }
        });
    }

    @Override
    protected void onServicesReady()
    {
        findCharacteristics();
    }

    /**
     * Only reads of fwVersionCharacteristic are handled; other reads are dropped. A value
     * containing bPointFW leads to enableNotifications, which itself raises onFwVersion, so the
     * listener gets onFwVersion on both branches.
     */
    @Override
    protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                String value = new String(characteristic.getValue(), Charset.forName("UTF8"));

                if (characteristic == fwVersionCharacteristic) {
                    fwVersion = value;
                    Logger.warn(tag, "version=" + value);

                    if (value.contains("bPointFW")) {
                        enableNotifications();
                    }
                    else {
                        listener.onFwVersion(wrapper);
                    }
                }
            }
        });
    }

    /**
     * Routes notifications by object identity: streamCharacteristic goes to onDataRead and
     * notifyCharacteristic goes to parseCommand. Any other characteristic is ignored.
     */
    @Override
    protected void onCharacteristicChanged2(BluetoothGattCharacteristic characteristic) {
        final BluetoothGattCharacteristic c = characteristic;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                if ((streamCharacteristic != null) && (streamCharacteristic == c)) {
                    onDataRead(c, BluetoothGatt.GATT_SUCCESS);
                } else if ((notifyCharacteristic != null) && (notifyCharacteristic == c)) {
                    parseCommand(c, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    /**
     * Completed writes on dataCharacteristic go to onWriteComplete. Every other write, command
     * writes included, is parsed by parseCommand with the reported status, so a failed command
     * write raises onWriteFailed.
     */
    @Override
    protected void onCharacteristicWrite2(BluetoothGattCharacteristic characteristic, final int status) {
        final BluetoothGattCharacteristic c = characteristic;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (((dataCharacteristic != null) && (dataCharacteristic == c))) {
                    onWriteComplete(c, status);
                }
                else {
                    parseCommand(c, status);
                }
            }
        });
    }

    /**
     * Stops the executor from taking new tasks. Tasks already queued still run, and later execute
     * calls are silently discarded by DiscardOldestPolicy once the pool is shut down.
     */
    @Override
    protected void onFinish() {
        executor.shutdown();
    }

    /**
     * Posts work that requests notifications on notifyCharacteristic, pauses 500 ms and sets bit 4
     * on success. It then raises onFwVersion at once on the calling thread, before the posted work
     * has necessarily run.
     */
    private void enableNotifications()
    {
        Runnable call = new Runnable () {
            @Override
            public void run() {
                boolean r = false;
                Logger.log(tag , "setCharacteristicNotification state = " + connectState);
                Logger.log(tag , "setCharacteristicNotification N = " + notifyCharacteristic);
                    if ((connectState == TYPE_SERVICE_DISCOVERED) &&
                            (notifyCharacteristic != null)) {
                        Logger.log(tag , "setCharacteristicNotification = " + address);
                        r = setNotification(notifyCharacteristic, true);
                        sleep((retryDelay * 2));

                        if (r) {
                            checkStatus |= 4;
                        }
                    }
            }
        };

        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = call;
        connectionListener.post(msg);

        listener.onFwVersion(wrapper);
    }

    /**
     * Returns false without writing unless the state is discovered, gatt is set and c was found.
     * True only means Android accepted the request, and an exception from the write is logged and
     * reported as false. Every attempted write then blocks the running thread for retryDelay times
     * retryCount + 1, which is 250 ms and spaces out consecutive commands.
     */
    private boolean writeCharacteristic (BluetoothGattCharacteristic c, byte[] data)
    {
        boolean r = false;

        if ((connectState != TYPE_SERVICE_DISCOVERED) ||
                ((gatt == null)) || (c == null)) {
            return false;
        }

        c.setValue(data);
        try {
            r = gatt.writeCharacteristic(c);
        }
        catch (Exception e) {
            Logger.log(tag , (CharSequence) "something wrong");
        }
        Logger.log(tag , (CharSequence) ("write res = " + r));
        sleep((retryDelay * (retryCount + 1)));
        return r;
    }

    /**
     * Uses the same guards and pause as writeCharacteristic. The value read comes back through
     * onCharacteristicRead2, not through this return value.
     */
    private boolean readCharacteristic (BluetoothGattCharacteristic c)
    {
        boolean r = false;

        if ((connectState != TYPE_SERVICE_DISCOVERED) ||
                ((gatt == null)) || (c == null)) {
            return false;
        }

        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        r = gatt.readCharacteristic(c);
        Logger.log(tag , (CharSequence) ("read res = " + r));
        sleep((retryDelay * (retryCount + 1)));
        return r;
     }
}
