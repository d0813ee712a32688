/*
 * Keeps a map of BLE GATT clients keyed by device address and drives them from scans and timers.
 * initialize must return 0 before devices are added or connects are sent, because it sets the
 * adapter reference and creates the dispatch and message threads that addDevice and
 * sendConnectMessage rely on. Scan callbacks match advertised service UUIDs: they report unknown
 * devices to the listener and flag known idle ones as stateRetry. updateDeviceStates then queues
 * connect messages, which run one by one on the dispatch thread after a 3000 ms sleep each.
 * checkDevicesStatus and the reconnect alarm close and reopen long-lived connections, and shutdown
 * tears all of it down.
 */
package com.pelretro.bpointservice.wrapper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ServiceHelper;
import com.pelretro.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleServiceWrapper {
    /**
     * Also used as the name of the dispatch HandlerThread.
     */
    final String logTag = this.getClass().getSimpleName();

    /**
     * Connection-state codes read from GattClient.getState(), besides its TYPE_ values.
     */
    private final int stateIdle = 0;
    private final int stateOpen = 1;
    private final int stateWaiting = 2;
    private final int stateClosed = 4;
    private final int stateBusy = 5;
    /**
     * Set by the scan callbacks when a registered device still in stateIdle is seen advertising;
     * updateDeviceStates turns it into a connect with autoConnect false.
     */
    private final int stateRetry = 6;
    /**
     * Set by checkDevicesStatus after it closes a connection that has stayed open too long;
     * onReconnectTimeout only queues a connect while the device is still in this state.
     */
    private final int stateReconnect = 7;
    private final int stateStop = 8;
    /**
     * One device-address filter per device added on API 21 or later, appended in addDevice.
     */
    List<ScanFilter> addressFilters = new ArrayList();
    /**
     * Filled by ServiceHelper.addScanFilters when initialize finds it empty, and cleared by
     * shutdown; only the filtered API 21+ scan passes it to the scanner.
     */
    List<ScanFilter> activeFilters = new ArrayList();

    private Service service = null;
    private DeviceScanCallback listener = null;
    /**
     * Null-object listener used when the constructor gets a null callback, so the scan callbacks
     * can call listener without a null check.
     */
    private DeviceScanCallback defaultListener;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter adapter = null;
    /**
     * Keyed by the entity code, which addDevice also hands to the client as its BLE address. The
     * scan callbacks look devices up by the advertised address string, so both must use the same
     * format. Set to null by shutdown and only created by the constructor.
     */
    private HashMap<String, GattClient> devices = null;
    /**
     * Created together with messageDispatcher by a successful initialize and cleared by shutdown.
     * sendConnectMessage uses it without a null check, so connects must not be sent before
     * initialize returns 0.
     */
    private DispatchThread dispatcher;
    private MessageDispatcher messageDispatcher;
    private boolean running = false;
    /**
     * The scan callbacks are kept because stopScan and stopLeScan need the same instance that
     * started the scan; each is set back to null after stopping.
     */
    private ScanCallback unfilteredScanCallback = null;
    private ScanCallback filteredScanCallback = null;
    private BluetoothAdapter.LeScanCallback unfilteredLeCallback = null;
    private BluetoothAdapter.LeScanCallback filteredLeCallback = null;

    //初始化
    public BleServiceWrapper(Service service, DeviceScanCallback callback) {
        this.defaultListener = new DeviceScanCallback.NullDeviceScanCallback();
        this.service = service;
        this.listener = callback;
        if (this.listener == null) {
            this.listener = this.defaultListener;
        }

        devices = new HashMap(8);//存放设备表
    }

    /**
     * Walks the raw advertisement as a sequence of Bluetooth AD structures and collects every
     * 16-bit and 128-bit service UUID. Each structure is a length byte counting the type byte plus
     * payload, then the type, then the payload. The returned list is never null, only empty when
     * nothing matches.
     */
    private List<UUID> parseUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList();
        int i = 0;
        // Continues only while at least three bytes remain, enough for a length byte, a type byte
        // and one 16-bit UUID.
        while (i < advertisedData.length - 2) {
            int length = advertisedData[i++] & 255;
            // A zero length byte ends parsing, so zero padding after the last structure is
            // ignored.
            if (length == 0) {
                break;
            }
            // A length running past the end of the array ends parsing, keeping what was found so
            // far.
            if (length > advertisedData.length - i) {
                break;
            }
            // AD types 2 and 3 are the incomplete and complete 16-bit service UUID lists, and 6
            // and 7 the 128-bit ones; every other type is skipped.
            switch (advertisedData[i++]) {
                case 2:
                case 3:
                    // 16-bit service UUIDs, little endian
                    while (length > 1) {
                        // Low byte first. The shifted high byte is sign-extended, which the 65535
                        // mask below removes. E.g. bytes 0x0D 0x18 give 0x180D, formatted into the
                        // Bluetooth base UUID as 0000180d-0000-1000-8000-00805f9b34fb.
                        int shortUuid = (advertisedData[i++] & 255) + (advertisedData[i++] << 8);
                        length -= 2;
                        uuids.add(UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", Integer.valueOf(65535 & shortUuid))));
                    }
                    break;
                case 6:
                case 7:
                    // 128-bit service UUIDs, little endian
                    while (length >= 16) {
                        try {
                            // The 16 bytes arrive in reverse order, so read little-endian the
                            // first long is the least significant half and the second the most
                            // significant half.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, i, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                        } catch (IndexOutOfBoundsException e) {
                        }
                        // Advances even when wrap threw because fewer than 16 bytes were left, so
                        // the outer loop then ends.
                        i += 16;
                        length -= 16;
                    }
                    break;
                default:
                    // Skips the payload of an unhandled type; the type byte was already consumed,
                    // hence length - 1.
                    i += length - 1;
                    break;
            }
        }
        return uuids;
    }

    /**
     * Rebuilds the PendingIntent that checkDevicesStatus scheduled. The same action and the
     * device's hashCode as request code identify it, since extras are not part of PendingIntent
     * matching, and cancel removes that alarm if it is still pending.
     */
    private void cancelReconnectTimer(GattClient device) {
        AlarmManager manager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.bpoint.ACTION_RECONNECT_TIMER");
        intent.putExtra("bleAddress", device.address.toString());
        manager.cancel(PendingIntent.getBroadcast(service,
                device.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT));
    }

    /**
     * Stops the dispatch and message threads first so pending connect messages are dropped before
     * the clients are finished. It then stops both scans and finishes every client, cancelling its
     * reconnect alarm. force skips stopping the scans but still drops the adapter references, and
     * is passed on to each client's finish.
     */
    public void shutdown(boolean force) {
        if (dispatcher != null) {
            dispatcher.stopThread();
            dispatcher = null;
        }

        if (messageDispatcher != null) {
            messageDispatcher.stop();
            messageDispatcher = null;
        }

        if(adapter != null && bluetoothManager != null) {
            if(!force) {
                this.setScanning(false, false);
                this.setScanning(false, true);
            }

            adapter = null;
            bluetoothManager = null;
        }

        activeFilters.clear();

        System.out.println("exit = " + devices.size());
        for (Map.Entry<String, GattClient> entry : devices.entrySet()) {
            String key = entry.getKey();
            System.out.println("exit = " + key);
            GattClient device = devices.get(key);
            cancelReconnectTimer(device);

            device.finish(force);
        }
        devices.clear();
        devices = null;
    }

    /**
     * Returns -1 when there is no BluetoothManager, 2 when there is no adapter or Bluetooth is
     * off, and 0 when ready. Only on 0 are the threads and filters set up, each only when missing.
     * Calling it again after Bluetooth is turned on therefore neither starts a second pair of
     * threads nor duplicates the filters.
     */
    @TargetApi(18)
    public int initialize() {
        int status = -1;
        bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
            if ((adapter == null) || (!adapter.isEnabled()))
                status = 2;
            else
                status = 0;
        }

        if (status == 0) {
            if (dispatcher == null) {
                dispatcher = new DispatchThread();
                messageDispatcher = new MessageDispatcher();
            }
            if(activeFilters.size() == 0) {
                ServiceHelper.addScanFilters(activeFilters);
            }
        }
        return status;
    }

    /**
     * Hands data to the client registered under the entity's code via setListener; an unregistered
     * code is ignored.
     */
    public void deliverData(Entity entity, Object data) {
        GattClient client = devices.get(entity.getCode());
        if (client != null) {
            client.setListener(data);
        }
    }

    /**
     * Queues connects first for devices the scans flagged as stateRetry (autoConnect false), then
     * for idle devices (autoConnect true). Every message makes the dispatch thread sleep 3000 ms
     * before acting, so they run serially. With two retry devices and one idle, the idle one's
     * connect starts about 9 s after this call.
     */
    public void updateDeviceStates() {
        for (Map.Entry<String, GattClient> entry : devices.entrySet()) {
           if (devices.get(entry.getKey()).getState() == stateRetry) {
                sendConnectMessage(entry.getKey(), false);
            }
        }
        for (Map.Entry<String, GattClient> entry : devices.entrySet()) {
            if (devices.get(entry.getKey()).getState() == stateIdle) {
                sendConnectMessage(entry.getKey(), true);
            }
        }
    }

    /**
     * Sends what 0 (connect) to the dispatch thread. arg1 is the delay in ms slept before handling
     * and arg2 carries autoConnect. Unknown addresses and a shut-down wrapper are ignored.
     */
    public synchronized void sendConnectMessage(String address, boolean autoConnect) {
        if( devices == null )
            return;
        GattClient device = this.devices.get(address);
        if( device == null )
            return;

        Logger.log("BleServiceWrapper", "state = " + device.connectState);
        Message message = new Message();
        message.what = 0;
        message.obj = device;
        message.arg1 = 3000;
        message.arg2 = (autoConnect ? 1 : 0);
        dispatcher.enqueue(message);
    }

    /**
     * Cycles connections that have stayed open too long. An open, autoConnect device whose
     * connectStartTime is set and at least 1800000 ms (30 minutes) old is closed and marked
     * stateReconnect. It is then given an exact wake-up alarm 20 s later that broadcasts the
     * reconnect action with its address. A connectStartTime of 0 is skipped.
     */
    public void checkDevicesStatus() {
        for (Map.Entry<String, GattClient> entry : devices.entrySet()) {
            String key = entry.getKey();
            GattClient device = devices.get(key);
            if ((device.getState() == stateOpen)) {
                if (device.autoConnect) {
                    if (device.connectStartTime != 0) {
                        if (Calendar.getInstance().getTimeInMillis() - device.connectStartTime >= 1800000) {
                            Logger.log(this.logTag, "checkDevicesStatus re-open = " + device.address);
                            device.closeGatt();
                            device.setConnectState(stateReconnect);
                            Intent intent = new Intent("com.bpoint.ACTION_RECONNECT_TIMER");
                            intent.putExtra("bleAddress", device.address.toString());
                            // setExact exists from API 19, so on API 18 the device is closed and
                            // marked but no alarm is set.
                            if(Build.VERSION.SDK_INT > 18) {
                                // service must be a BPointService here or the cast throws.
                                BPointService bpService = (BPointService) service;
                                AlarmManager manager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                                Calendar nextTime = Calendar.getInstance();

                                // This action and request code device.hashCode() are what
                                // cancelReconnectTimer uses to find and cancel this alarm.
                                PendingIntent pending = PendingIntent.getBroadcast(
                                        bpService, device.hashCode(),intent, PendingIntent.FLAG_ONE_SHOT);
                                manager.setExact(AlarmManager.RTC_WAKEUP,
                                        nextTime.getTimeInMillis() + 20 * 1000, pending);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Queues a connect with autoConnect false only while the device is still in stateReconnect, so
     * an alarm that fires after the state changed does nothing. The address must be registered.
     */
    public synchronized void onReconnectTimeout(String address) {
        if (devices.get(address).getState() == stateReconnect) {
            sendConnectMessage(address, false);
        }
    }

    /**
     * set starts or stops a scan. filtered picks the scan that passes activeFilters to the scanner
     * rather than the unfiltered one. Each mode keeps its own callback, so both can run at once.
     */
    public void setScanning(boolean set, boolean filtered) {
        // Without an adapter (a failed initialize or after shutdown) nothing is started or
        // stopped.
        if (adapter == null) {
            return;
        }

        if (filtered) {
            if (set) {
                // API 21+ uses BluetoothLeScanner in low-latency mode. Older releases use
                // startLeScan, which takes no filter list, so below 21 both modes rely on the UUID
                // checks in the callback alone.
                if (Build.VERSION.SDK_INT >= 21) {
                    this.filteredScanCallback = new UnfilteredScanCallback();
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
                    // getBluetoothLeScanner returns null while Bluetooth is off, and then the scan
                    // is skipped without error.
                    if (scanner != null) {
                        scanner.startScan(this.activeFilters, settings, this.filteredScanCallback);
                    }
                } else {
                    this.filteredLeCallback = new LeScanCallbackImpl();
                    this.adapter.startLeScan(this.filteredLeCallback);
                }
            } else if (Build.VERSION.SDK_INT >= 21 && this.filteredScanCallback != null) {
                BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(this.filteredScanCallback);
                }
                this.filteredScanCallback = null;
            } else {
                this.adapter.stopLeScan(this.filteredLeCallback);
                this.filteredLeCallback = null;
            }
        } else if (set) {
            if (Build.VERSION.SDK_INT >= 21) {
                this.unfilteredScanCallback = new UnfilteredScanCallback();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // A null filter list reports every advertising device.
                    scanner.startScan(null, settings, this.unfilteredScanCallback);
                }
            } else {
                this.unfilteredLeCallback = new LeScanCallbackImpl();
                this.adapter.startLeScan(this.unfilteredLeCallback);
            }
        } else if (Build.VERSION.SDK_INT >= 21 && this.unfilteredScanCallback != null) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.unfilteredScanCallback);
            }
            this.unfilteredScanCallback = null;
        } else {
            this.adapter.stopLeScan(this.unfilteredLeCallback);
            this.unfilteredLeCallback = null;
        }
    }

    /**
     * Registers a client for an entity code not yet present, with DeviceFactory picking the class
     * from the entity's serial. It returns false for an unknown serial or an already registered
     * code. The client gets the adapter and messageDispatcher, so initialize must have returned 0
     * first.
     */
    @TargetApi(21)
    public boolean addDevice(Entity entity) {
        if (!devices.containsKey(entity.getCode())) {
            GattClient device = DeviceFactory.createDevice(entity.getSerial(), service, this);
            if (device != null) {
                String address = entity.getCode();
                device.init(adapter, address, entity.getTitle(), messageDispatcher);
                devices.put(entity.getCode(), device);
                if (Build.VERSION.SDK_INT >= 21) {
                    addressFilters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels its reconnect alarm and closes the GATT connection before dropping the entry. Returns
     * false when the address is not registered.
     */
    public boolean removeDevice(String address) {
        if (devices.containsKey(address)) {
            GattClient bleDevice = devices.get(address);
            cancelReconnectTimer(bleDevice);
            bleDevice.closeGatt();
            devices.remove(address);
            return true;
        }
        return false;
    }

    /**
     * Same cleanup as in shutdown, but the map stays usable, emptied. remove is passed through to
     * finish.
     */
    public boolean closeAllDevices(boolean remove) {
        GattClient device;
        for (Map.Entry<String, GattClient> entry : devices.entrySet()) {
            String key = entry.getKey();
            device = devices.get(key);
            cancelReconnectTimer(device);

            device.finish(remove);
        }
        devices.clear();
        return false;
    }

    public GattClient getDevice(String address) {
        return devices.get(address);
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Pre-API 21 scan callback: it parses service UUIDs from the raw scan record itself and
     * applies the same per-UUID rules as UnfilteredScanCallback.
     */
    @TargetApi(18)
    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        LeScanCallbackImpl() {
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            List<UUID> uuids = parseUuids(scanRecord);
            if (uuids == null) {
                return;
            }

            Logger.log("find", "address = " + device.getAddress() + "name = " + device.getName());
            // Each advertised UUID is checked, so a device advertising several known UUIDs can
            // trigger several actions. The first two UUIDs are always reported to the listener.
            // The next four flag a registered idle device as stateRetry and report only
            // unregistered ones, and the last pair never reports. UUID.fromString parses hex, so
            // letter case in these constants does not affect matching.
            for (UUID uuid : uuids) {
                if (uuid.equals(UUID.fromString("0000f118-0000-1000-8000-00805f9b34fb"))) {
                    Logger.log("find", "address = " + device.getAddress());
                    listener.onDeviceFound(device, rssi, "bPoint_Plug");
                } else if (uuid.equals(UUID.fromString("0000f198-0000-1000-8000-00805f9b34fb"))) {
                    listener.onDeviceFound(device, rssi, "bPointCOMFORT");
                } else if (uuid.equals(UUID.fromString("0000f1A0-0000-1000-8000-00805f9b34fb"))) {
                    String address = device.getAddress();
                    if (devices.containsKey(address)) {
                        GattClient gattClient= devices.get(address);
                        if(gattClient.getState() == stateIdle) {
                            gattClient.setConnectState(stateRetry);
                        }
                    }
                    else {
                        listener.onDeviceFound(device, rssi, "APEX BLE Bedding");
                    }
                } else if (uuid.equals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))) {
                    String address = device.getAddress();
                    if (devices.containsKey(address)) {
                        GattClient gattClient= devices.get(address);
                        if(gattClient.getState() == stateIdle) {
                            gattClient.setConnectState(stateRetry);
                        }
                    }
                    else {
                        // An unregistered device with this UUID is reported only when its name
                        // contains the marker that DeviceFactory also tests with contains.
                        if(device.getName() != null && device.getName().contains("RLBLE:")) {
                            listener.onDeviceFound(device, rssi, "RLBLE:");
                        }
                    }
                } else if (uuid.equals(UUID.fromString("0000f680-0000-1000-8000-00805f9b34fb"))) {
                    String address = device.getAddress();
                    if (devices.containsKey(address)) {
                        GattClient gattClient= devices.get(address);
                        if(gattClient.getState() == stateIdle) {
                            gattClient.setConnectState(stateRetry);
                        }
                    }
                    else {
                        listener.onDeviceFound(device, rssi, "Arky");
                    }
                }
                else if (uuid.equals(UUID.fromString("0000C168-0000-1000-8000-00805f9b34fb"))) {
                    String address = device.getAddress();
                    if (devices.containsKey(address)) {
                        GattClient gattClient= devices.get(address);
                        if(gattClient.getState() == stateIdle) {
                            gattClient.setConnectState(stateRetry);
                        }
                    }
                    else {
                        listener.onDeviceFound(device, rssi, "candle01");
                    }
                }
                else if (uuid.equals(UUID.fromString("0000f110-0000-1000-8000-00805f9b34fb"))
                    || uuid.equals(UUID.fromString("0000f197-0000-1000-8000-00805f9b34fb"))) {
                    String address = device.getAddress();
                    // devices is null after shutdown; this branch then ends the whole callback.
                    if(devices == null) {
                        return;
                    }
                    if (devices.containsKey(address)) {
                        GattClient gattClient= devices.get(address);
                        if(gattClient.getState() == stateIdle) {
                            gattClient.setConnectState(stateRetry);
                        }
                    }
                }
            }
        }
    }

    /**
     * API 21+ callback, used for both filtered and unfiltered scans. The platform has already
     * parsed the service UUIDs into the ScanRecord, and the same per-UUID rules as
     * LeScanCallbackImpl apply.
     */
    @TargetApi(21)
    private class UnfilteredScanCallback extends ScanCallback {
        public UnfilteredScanCallback() {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (Build.VERSION.SDK_INT >= 21) {
                // getServiceUuids is null when the advertisement carries no service UUIDs, which
                // ends handling here.
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                if (serviceUuids == null) {
                    return;
                }

                Logger.log("find", "address = " + result.getDevice().getAddress() + "name = " + result.getDevice().getName());
                for (ParcelUuid uuid : serviceUuids) {
                    if (uuid.equals(ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb"))) {
                        Logger.log("find", "address = " + result.getDevice().getAddress());
                        listener.onDeviceFound(result.getDevice(), result.getRssi(), "bPoint_Plug");
                    } else if (uuid.equals(ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb"))) {
                        listener.onDeviceFound(result.getDevice(), result.getRssi(), "bPointCOMFORT");
                    } else if (uuid.equals(ParcelUuid.fromString("0000f1A0-0000-1000-8000-00805f9b34fb"))) {

                        String address = result.getDevice().getAddress();
                        if (devices.containsKey(address)) {
                            GattClient gattClient= devices.get(address);
                            if(gattClient.getState() == stateIdle) {
                                gattClient.setConnectState(stateRetry);
                            }
                        }
                        else {
                            listener.onDeviceFound(result.getDevice(), result.getRssi(), "APEX BLE Bedding");
                        }
                    } else if (uuid.equals(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))) {
                        String address = result.getDevice().getAddress();
                        if (devices.containsKey(address)) {
                            GattClient gattClient= devices.get(address);
                            if(gattClient.getState() == stateIdle) {
                                gattClient.setConnectState(stateRetry);
                            }
                        }
                        else {
                            if(result.getDevice().getName() != null && result.getDevice().getName().contains("RLBLE:")) {
                                listener.onDeviceFound(result.getDevice(), result.getRssi(), "RLBLE:");
                            }
                        }
                    } else if (uuid.equals(ParcelUuid.fromString("0000f680-0000-1000-8000-00805f9b34fb"))) {
                        String address = result.getDevice().getAddress();
                        if (devices.containsKey(address)) {
                            GattClient gattClient= devices.get(address);
                            if(gattClient.getState() == stateIdle) {
                                gattClient.setConnectState(stateRetry);
                            }
                        }
                        else {
                            listener.onDeviceFound(result.getDevice(), result.getRssi(), "Arky");
                        }
                    } else if (uuid.equals(ParcelUuid.fromString("0000C168-0000-1000-8000-00805f9b34fb"))) {
                        String address = result.getDevice().getAddress();
                        if (devices.containsKey(address)) {
                            GattClient gattClient= devices.get(address);
                            if(gattClient.getState() == stateIdle) {
                                gattClient.setConnectState(stateRetry);
                            }
                        }
                        else {
                            listener.onDeviceFound(result.getDevice(), result.getRssi(), "candle01");
                        }
                    }
                    else if (uuid.equals(ParcelUuid.fromString("0000f110-0000-1000-8000-00805f9b34fb"))
                            || uuid.equals(ParcelUuid.fromString("0000f197-0000-1000-8000-00805f9b34fb"))) {
                        String address = result.getDevice().getAddress();
                        if(devices == null) {
                            return;
                        }
                        if (devices.containsKey(address)) {
                            GattClient gattClient= devices.get(address);
                            if(gattClient.getState() == stateIdle) {
                                gattClient.setConnectState(stateRetry);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs device operations one at a time on its own HandlerThread, so connects, disconnects and
     * closes never overlap; each message carries its GattClient in obj.
     */
    private class DispatchThread {
        private HandlerThread thread = null;
        private Handler handler = null;

        public DispatchThread() {
            thread = new HandlerThread(logTag);
            thread.start();
            handler = new DispatchHandler(thread.getLooper());
        }

        /**
         * quit ends the looper and removeCallbacksAndMessages drops anything still queued; enqueue
         * does nothing afterwards because handler is null.
         */
        public void stopThread() {
            if (thread != null) {
                thread.interrupt();
                thread.quit();
                thread = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }

        public synchronized void enqueue(Message msg) {
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        private class DispatchHandler extends Handler {
            public DispatchHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Sleeps arg1 ms on the dispatch thread before acting, which also holds back every
                // later message. sleep is static, so it pauses this handler thread. An interrupt
                // from stopThread ends the sleep early and the message is still handled.
                int wait = message.arg1;
                GattClient device = (GattClient) message.obj;
                try {
                    thread.sleep(wait);
                } catch (Exception e) {
                }

                // Codes: 0 connect, 1 disconnect, 2 close, 8 discover services; anything else is
                // ignored. Only 0 is sent from this file.
                switch (message.what) {
                    case 0:
                        // Connect is skipped when the client is already waiting, has discovered
                        // services or is open, so repeated connect messages for the same device do
                        // no harm.
                        if (!((device.getState() == stateWaiting) ||
                                (device.getState() == GattClient.TYPE_SERVICE_DISCOVERED) ||
                                (device.getState() == stateOpen))) {

                            boolean auto = message.arg2 == 1;
                            device.connect(auto);
                        }
                        break;
                    case 1:
                        device.disconnect();
                        break;
                    case 2:
                        device.closeGatt();
                        break;
                    case 8:
                        device.discoverServices();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
