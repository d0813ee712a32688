/*
 * A BLE peripheral imitated on Robolectric's Bluetooth shadows: install sets the device name and
 * intercepts connectGatt on its address, registering its services and wrapping the app's callback
 * in Forwarder, and the connection notice is posted to the main looper. advertise hands a built
 * scan record straight to the active scans, and notify posts its value to the main looper and
 * drops it once a later test's application has replaced the one captured at construction.
 */
package com.pelretro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE peripheral (not app code), on Robolectric's Bluetooth shadows: it advertises
 * to the app's scans, answers the app's connectGatt with its GATT services, takes the app's writes
 * (onWrite) and sends notifications. Each device kind extends it with its own protocol.
 */
public abstract class BleStandIn {
    public static final UUID CCCD = uuid16(0x2902);
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    public final String address;
    protected final String name;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The test's application: a stand-in left by an earlier test notifies no more. */
    private final Application test = RuntimeEnvironment.getApplication();

    /** False once a later test has started. */
    protected boolean current() {
        return RuntimeEnvironment.getApplication() == test;
    }

    protected BleStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    protected BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Device Information 0x180A with the firmware revision string 0x2A26. */
    protected BluetoothGattCharacteristic firmware(String revision) {
        BluetoothGattCharacteristic c = characteristic(service(uuid16(0x180A)), uuid16(0x2A26),
                BluetoothGattCharacteristic.PROPERTY_READ);
        c.setValue(revision.getBytes());
        return c;
    }

    /** The OAD service: [0] image identify (notify, write), [1] image block (write). */
    protected BluetoothGattService oad() {
        BluetoothGattService s = service(OAD_SERVICE);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(s, UUID.fromString("f000ffc1-0451-4000-b000-000000000000"),
                write | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(s, UUID.fromString("f000ffc2-0451-4000-b000-000000000000"), write);
        return s;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Makes the device present: the app's connectGatt on its address reaches this stand-in. */
    public void install() {
        shadowOf(device()).setName(name);
        shadowOf(device()).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            app = shadowOf(newGatt).getGattCallback();
            for (BluetoothGattService s : services) shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattService s : services)
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadowOf(newGatt).allowCharacteristicNotification(c);
            shadowOf(newGatt).setGattCallback(new Forwarder());
            handler.post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    /** Delivers one advertisement to each active scan whose filters it passes. */
    public void advertise(int rssi, UUID serviceUuid) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        long msb = serviceUuid.getMostSignificantBits();
        record.write(new byte[] {3, 0x03, (byte) (msb >> 32), (byte) (msb >> 40)}, 0, 4);
        byte[] bytes = name.getBytes();
        record.write(bytes.length + 1);
        record.write(0x09);
        record.write(bytes, 0, bytes.length);
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean pass = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (!pass) for (ScanFilter filter : scan.scanFilters()) pass |= filter.matches(result);
            if (pass && scan.scanCallback() != null) scan.scanCallback().onScanResult(1, result);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link is lost: the app gets a disconnect notice. */
    public void dropLink() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    protected BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    /** Sends a notification of value on c (after the current callback returns). */
    protected void notify(BluetoothGattCharacteristic c, byte[] value) {
        handler.post(() -> {
            if (!current()) return;
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** One write of the app, with the bytes written. */
    protected abstract void onWrite(BluetoothGattCharacteristic c, byte[] value);

    /** Passes every callback on to the app's, and the app's writes to the stand-in. */
    private class Forwarder extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            onWrite(c, value);
        }
    }
}
