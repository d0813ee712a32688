/*
 * Callback for each scanned Bluetooth device, with its RSSI and a string; the nested class ignores
 * every report.
 */
package com.pelretro.bpointservice.wrapper;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallback {
    void onDeviceFound(BluetoothDevice device, int rssi, String seq);

    class NullDeviceScanCallback implements DeviceScanCallback {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, String seq) {
        }
    }
}
