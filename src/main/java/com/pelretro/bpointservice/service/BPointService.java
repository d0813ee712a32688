/*
 * Runs as a sticky foreground Android service that owns the BLE controller (a BleServiceWrapper)
 * and a list of DeviceService sessions, and hands both to bound clients through LocalBinder.
 * onCreate registers ActionReceiver, builds the sessions through ServiceHelper and schedules
 * startScan. startScan initializes the controller, registers every session device with it, scans
 * for a few seconds and then arms a half-hour RTC alarm whose broadcast returns to ActionReceiver.
 * When Bluetooth turns off, stopScan tears the controller down; when it turns on, a new startScan
 * is scheduled, so controller is null in between and callers check for that. Alarm broadcasts that
 * carry an Entity are routed on the main looper to the session whose service name matches the
 * entity's serial.
 */
package com.pelretro.bpointservice.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.DeviceScanCallback;
import com.pelretro.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BPointService extends Service {
    final String     tag = this.getClass().getSimpleName();

    /**
     * Id of the notification channel created on API 26 and later for the foreground notification.
     */
    final String channelId = "pelreTro";
    final int  scanPeriodMs  = 4000;

    /**
     * Null before the first startScan and after stopScan.
     */
    private BleServiceWrapper   controller;
    /**
     * Filled in onCreate by ServiceHelper.createServices and emptied in shutdown; findSession
     * walks it in order.
     */
    private ArrayList<DeviceService> sessions;

    private LocalBinder binder = new LocalBinder();
    ActionReceiver receiver;
    private long lastScanTime = 0;
    /**
     * Set by onTaskRemoved so that onDestroy does not run shutdown a second time.
     */
    private boolean taskRemoved = false;
    private Context context;
    /**
     * Holds the last initialize() result, or the value stopScan assigns.
     */
    private int status;

    public BPointService() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void releaseLock() {
        // Only acquires and releases the service monitor.
        synchronized (this) {
        }
    }

    private void cancelScanAlarm() {
        Intent intent = new Intent("com.bpoint.ACTION_SCAN_TIMER");
        // Uses the same action and request code 0 as setScanAlarm, so the PendingIntents compare
        // equal and AlarmManager.cancel removes the armed alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

    }

    // Re-armed by each scan end and each firing, so checkDevicesStatus runs every half hour.
    private void setScanAlarm() {
        Intent intent = new Intent("com.bpoint.ACTION_SCAN_TIMER");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // set() fires a single RTC_WAKEUP broadcast, which wakes the device and is received by the
        // ActionReceiver registered in onCreate.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pi);
    }

    private void scheduleScan(int delayMs) {
        // Posting to the main looper runs startScan on the main thread whatever thread scheduled
        // it.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, delayMs);
    }

    private void startScan() {
        // Reached when startScan runs while a controller still exists, for example on STATE_ON
        // with no STATE_TURNING_OFF before it; the existing wrapper is initialized again rather
        // than replaced.
        if (controller != null) { // 재 스캔
            status = controller.initialize();
            // 0 means initialize() succeeded
            if (status == 0) {
                binder.reconnectAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        controller.setScanning(true, false);
                    }
                });

                // The scan window is 8 s here and 6 s on first start. The runnable checks
                // controller again because stopScan may have set it to null during the window, and
                // only then stops scanning, updates device states and arms the alarm.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.setScanning(false, false);
                            controller.updateDeviceStates();
                            setScanAlarm();
                        }
                    }
                }, 1000*8);
                releaseLock();
            }
            // Sent whether or not initialization succeeded, so listeners get the result code
            // either way.
            Intent in = new Intent("com.pelretro.bpoint.ACTION_SERVICE_START");
            in.putExtra("result", status);
            sendBroadcast(in);
        }
        else { // 첫 기동
            // The callback forwards each found device as an ACTION_STATUS_SCAN_DEVICE broadcast
            // carrying the device parcelable, its RSSI and returnData under SERIAL, sent from the
            // main thread.
            controller = new BleServiceWrapper(this, new DeviceScanCallback.NullDeviceScanCallback() {
                @Override
                public void onDeviceFound(final BluetoothDevice device, final int rssi, final String returnData) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.bpoint.ACTION_STATUS_SCAN_DEVICE");
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", device);
                            intent.putExtras(bundle);
                            intent.putExtra("RSSI", rssi);
                            intent.putExtra("SERIAL", returnData);
                            sendBroadcast(intent);
                        }
                    });
                }
            });

            status = controller.initialize();
            if (status == 0) {
                binder.reconnectAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        controller.setScanning(true, false);
                    }
                });

                // context is this service, so its main looper is the same looper that
                // Looper.getMainLooper() returns.
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.setScanning(false, false);
                             controller.updateDeviceStates();
                            setScanAlarm();
                        }
                    }
                }, 1000*6);
                releaseLock();

                Intent in = new Intent("com.pelretro.bpoint.ACTION_SERVICE_START");
                in.putExtra("result", status);
                sendBroadcast(in);
            }
            else {
                Intent in = new Intent("com.pelretro.bpoint.ACTION_SERVICE_START");
                in.putExtra("result", status);
                sendBroadcast(in);
            }
        }
    }

    private void stopScan(boolean forceStop) {
        // Cancelling the alarm and clearing controller ends the half-hour chain, since a timer
        // broadcast that still arrives finds controller null and does not arm the alarm again.
        cancelScanAlarm();
        if (controller != null) {
            controller.shutdown(forceStop);
            controller = null;
        }
        status = 2;
        Intent in = new Intent("com.bpoint.ACTION_SERVICE_STOP");
        sendBroadcast(in);
    }

    private DeviceService findSession(Entity o) {
        for (DeviceService session : sessions) {
            // The first matching session wins; returns null when none matches, and every caller
            // then skips the entity.
            if (ServiceHelper.matchesServiceName(o.getSerial(), session.serviceName)) return session;
        }
        return null;
    }

    private void startForegroundNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before startForeground; IMPORTANCE_NONE
            // keeps it silent, and the service's hashCode() serves as the notification id.
            NotificationChannel channel = new NotificationChannel(channelId, "ble-service", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
            notification = builder.build();
            startForeground(hashCode(), notification);
        } else {
            notification = new Notification();
            startForeground(hashCode(), notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log(tag,"onCreate() executed");
        context = this;
        controller = null;
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.bpoint.ACTION_SCAN_TIMER");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction("com.bpoint.ACTION_SCHEDULE_ALARM");
        filter.addAction("com.bpoint.ACTION_SNOOZE_ALARM");
        filter.addAction("com.bpoint.ACTION_RECONNECT_ALARM");
        filter.addAction("com.bpoint.ACTION_RECONNECT_TIMER");
        // API 33 requires an export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the custom actions listed above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // The first comparison matches a literal against itself, so this is always true and the
        // foreground notification always starts.
        if("bpoint".equals("bpoint")
                || "bpoint".equals("arky")
                || "bpoint".equals("apexCare"))
        {
            startForegroundNotification();
        }

        sessions = new ArrayList<DeviceService>();
        sessions.clear();

        // Sessions are filled before scheduleScan, so the reconnectAll inside startScan sees them.
        ServiceHelper.createServices(this, sessions);

        scheduleScan(500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(tag,"onStartCommand() executed");

        // START_STICKY asks the system to recreate the service after killing it; the intent, which
        // can then be null, is not read.
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println("onTrimMemory = " + level);
        // Saves every session's devices when the system asks the process to trim memory.
        binder.saveDevices();
    }
    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(tag,"onBind() executed");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(tag,"onUnbind() executed");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        System.out.println("onTaskRemoved");
        taskRemoved = true;
        // taskRemoved is set before stopSelf so that the onDestroy that follows skips shutdown.
        shutdown();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (taskRemoved == false)
            shutdown();
        // true also removes the foreground notification.
        stopForeground(true);
    }

    public BleServiceWrapper getController() {
        return controller;
    }

    /** Adds a DeviceService built on this service, as ServiceHelper.createServices does. */
    public void addService(DeviceService session) {
        sessions.add(session);
        session.fillMissingDates();
    }

    private void shutdown() {
        Logger.log(tag, "processDestroy");

        // Stops scanning and releases the controller first, then saves and disconnects every
        // session and empties the list.
        stopScan(false);

        binder.saveDevices();
        for (DeviceService session : sessions) session.disconnectAll();
        sessions.clear();

        // The null check makes unregistering happen only once; a second unregisterReceiver on the
        // same receiver throws IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void dispatchAlarm(final Entity o, int alarmMode) {
        // Alarms are dropped while no controller exists, for example after Bluetooth turns off.
        if (controller == null || o == null || o.getSerial() == null) return;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Entity entity = o;
                DeviceService ds = findSession(entity);
                // Dispatches only when the matching session still holds this entity, so alarms for
                // removed devices are ignored.
                if (ds != null && ds.findDevice(entity) != null) {
                    ServiceHelper.dispatchResult(ds, entity, alarmMode);
                }
            }
        });
    }

    private void onDeviceFound(BluetoothDevice device) {
        if (controller == null) return;
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device;

            Logger.log("Match", "action = " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_ON (scan again after 500 ms) and STATE_TURNING_OFF (forced stop) are
                // handled; other states are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        scheduleScan(500);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan(true);
                        break;
                }
            }else if (action.equals("com.bpoint.ACTION_SCAN_TIMER")) {
                // The alarm is armed again only while a controller exists.
                if (controller != null) {
                    controller.checkDevicesStatus();
                    setScanAlarm();
                    releaseLock();
                }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bond = device.getBondState();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.log(tag, (CharSequence) ("ACL Disconnected = " + device.getAddress()));

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Logger.log(tag, (CharSequence) ("ACTION_FOUND = " + device.getAddress()));
                onDeviceFound(device);

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.log(tag, (CharSequence) ("ACL Connected = " + device.getAddress()));
            }
            else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.log(tag, (CharSequence) ("ACTION_CONNECTION_STATE_CHANGED = " + device.getAddress()));
            } else if("com.bpoint.ACTION_SCHEDULE_ALARM".equals(action)) {
                // This action carries the entity as marshalled Parcel bytes; without the byte
                // extra the broadcast is ignored.
                byte[] byteArray = intent.getByteArrayExtra("com.bpoint.BPointUI.DEVICE_BASE");
                if (byteArray == null) return;

                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(byteArray, 0, byteArray.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before createFromParcel reads it.
                parcel.setDataPosition(0);

                Entity blObject = Entity.CREATOR.createFromParcel(parcel);
                // A missing schedule_section reaches dispatchAlarm as -1.
                int alarmMode = intent.getIntExtra("schedule_section", -1);

                dispatchAlarm(blObject, alarmMode);
                Logger.log(tag, (CharSequence) ("ACTION_ALARM_ARRIVAL = " + blObject.getCode()));
                Logger.log(tag, (CharSequence) ("alarm type = " + alarmMode));

            } else if("com.bpoint.ACTION_SNOOZE_ALARM".equals(action)) {
                // The snooze action carries the entity as a Parcelable; a missing extra gives
                // null, and dispatchAlarm returns early on null.
                Entity blObject = intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
                int alarmMode = intent.getIntExtra("schedule_section", -1);

                dispatchAlarm(blObject, alarmMode);
            } else if ("com.bpoint.ACTION_RECONNECT_TIMER".equals(action)) {
                // Address of the device whose reconnect timer fired; it is null if the extra is
                // absent.
                String address = intent.getStringExtra("bleAddress");
                if (controller != null) {
                    controller.onReconnectTimeout(address);
                }
            }
        }
    }

    /**
     * Returned by onBind; clients in the same process call these methods directly on their own
     * thread, and the methods read sessions and controller without locking.
     */
    public class LocalBinder extends Binder {
        public Object getDeviceData(Entity o) {
            DeviceService session = findSession(o);
            if (session != null) {
                return session.getBinder();
            }
            return null;
        }

        public void reconnectAll() {
            if (controller == null) return;

            for (DeviceService session : sessions) {
                // Registers each stored device with the controller and attaches its session's
                // listener through deliverData.
                for (Object device : session.getDevices()) {
                    Entity entity = (Entity) device;
                    controller.addDevice(entity);
                    controller.deliverData(entity, session.getListener());
                }
            }
        }

        public void setDeviceConnected(Entity o, boolean connected) {
            DeviceService session = findSession(o);
            if (session != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Stamps the entity's description with the current local time in yyyy-MM-dd
                // HH:mm:ss format before it is stored.
                o.setDescription(sdf.format(new Date(System.currentTimeMillis())));
                session.addOrUpdate(o, connected);
                if (connected && controller != null) {
                    Object device = controller.getDevice(o.getCode());
                    // Adds the device to the controller only if its code is not already known; the
                    // connect message below is sent in both cases.
                    if (device == null) {
                        controller.addDevice(o);
                        controller.deliverData(o, session.getListener());
                    }

                    // 바로 연결
                    controller.sendConnectMessage(o.getCode(), false);
                }
            }
        }

        public void removeDevice(Entity o) {
            DeviceService session = findSession(o);
            if (session != null) {
                // Session removal runs even when controller is null; the controller copy is
                // removed by code afterwards.
                session.removeById(o);
                session.removeDevice(o);
            }

            if (controller == null) return;
            controller.removeDevice(o.getCode());
        }

        public Object getDevice(Entity o) {
            DeviceService session = findSession(o);
            if (session != null) {
                return session.findDevice(o);
            }
            return null;
        }

        public void saveDevice(Entity o) {
            DeviceService session = findSession(o);
            if (session != null) {
                session.refreshDevice(o);
            }
        }

        public void startFwUpdate(Entity o) {
            Logger.log(tag, "startFwUpdate() executed");

            if (controller == null) return;

            DeviceService ds = findSession(o);
            if (ds != null) {
                controller.getDevice(o.getCode()).startFwUpdate();
            }
        }

        public void sendFirmware(Entity o, byte[] buffer) {
            Logger.log(tag, "startFwUpdate() executed");

            if (controller == null) return;

            DeviceService ds = findSession(o);
            if (ds != null) {
                // Sends the firmware buffer with the stop flag false; stopFwUpdate passes a null
                // buffer with true.
                ds.updateFirmware(controller.getDevice(o.getCode()), buffer, false);
            }
        }

        public void stopFwUpdate(Entity o) {
            Logger.log(tag, "stopFwUpdate() executed");

            if (controller == null) return;

            DeviceService ds = findSession(o);
            if (ds != null) {
                ds.updateFirmware(controller.getDevice(o.getCode()), null, true);
            }
        }

        public ArrayList<Entity> getDevices() {
            ArrayList<Entity> list = new ArrayList<>();
            int   index  = 0;
            list.clear();

            for (DeviceService session : sessions) {
                list.addAll(index, (ArrayList<Entity>)(ArrayList<?>) session.getDevices());
                // Each session's devices go in after those already added: with sessions holding 2
                // and 3 devices, the first batch goes in at 0 and the second at 2, giving 5 in
                // session order.
                index += session.getDeviceCount();
            }
            return list;
        }

        public void scanAll(boolean scan) {
            if (controller == null) return;
            // Passes true as the second argument, while the internal scans in startScan and
            // closeAllDevices pass false.
            controller.setScanning(scan, true);
        }

        public void closeAllDevices(boolean readyToSleep) {
            Logger.log(tag, "closeAllDevices() executed");
            if (controller == null)  return;

            // true cancels the timer alarm, closes every device and stops scanning; false re-adds
            // devices, scans for 5 s, then updates states and arms the alarm again.
            if (readyToSleep) {
                cancelScanAlarm();
                controller.closeAllDevices(false);
                controller.setScanning(false, false);
            }
            else {
                reconnectAll();

                controller.setScanning(true, false);
                // new Handler() binds to the calling thread's Looper, so the caller must be on a
                // thread that has one or the constructor throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.setScanning(false, false);
                            controller.updateDeviceStates();
                            setScanAlarm();
                        }
                    }
                }, 5000);
            }
        }

        public void saveDevices() {
            for (DeviceService session : sessions) {
                Logger.log("Test", "saveDevices");
                // refreshAll is called on every session in turn; onTrimMemory and shutdown both
                // rely on this method.
                session.refreshAll();
            }
        }
    }
}
