/*
 * Maps a device serial string to the GattClient subclass that handles it, returning null for an
 * unknown serial so addDevice can reject it. Most serials must match exactly, one is matched with
 * contains, and three two-digit serials share a class.
 */
package com.pelretro.bpointservice.wrapper;

import android.app.Service;

import com.pelretro.bpointservice.wrapper.ble2.BleSensorWrapper;

public class DeviceFactory {
    public static GattClient createDevice(String serial, Service service, BleServiceWrapper bleService) {
        if (serial.equals("bPoint_Plug")) {
            return new com.pelretro.bpointservice.wrapper.callback.PlugDevice(service, bleService);
        }
        if (serial.equals("bPointCOMFORT")) {
            return new BleSensorWrapper(service, bleService);
        }
        if (serial.equals("APEX BLE Bedding")) {
            return new com.pelretro.bpointservice.wrapper.ble.BeddingDevice(service, bleService);
        }
        // contains lets any serial holding this marker match, including names with text after it.
        if (serial.contains("RLBLE:")) {
            return new com.pelretro.bpointservice.wrapper.gatt2.RlbleDevice(service, bleService);
        }
        if (serial.equals("01") || serial.equals("02") || serial.equals("03")) {
            return new com.pelretro.bpointservice.wrapper.arkyDevice.ArkyBleWrapper(service, bleService);
        }
        if (serial.equals("candle01")) {
            return new com.pelretro.bpointservice.wrapper.gatt.CandleDevice(service, bleService);
        }
        if (serial.equals("pelreTro")) {
            return new com.pelretro.bpointservice.wrapper.ble3.VendorDevice(service, bleService);
            //只能有一個此類設備
        }
        return null;
    }
}
