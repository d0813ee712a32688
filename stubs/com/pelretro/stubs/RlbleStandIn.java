package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Stand-in for the RLBLE bed (not app code): advertises 0xFFF0 under a name with "RLBLE:", serves
 * FF02 ([0] notify, [1] command), the firmware string "Firmware 2.1" and the OAD service. It sends
 * the text frames the bed sends (ATR, ATCA, ATCX, ATCP, ATCQ) and answers the image query on
 * OAD[0] with image B.
 */
public class RlbleStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xFFF0);

    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic image;

    public RlbleStandIn(String address) {
        super(address, "RLBLE:01");
        BluetoothGattService s = service(uuid16(0xFF02));
        status = characteristic(s, uuid16(0xFF04), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(s, uuid16(0xFF01), BluetoothGattCharacteristic.PROPERTY_WRITE);
        firmware("Firmware 2.1");
        image = oad().getCharacteristics().get(0);
    }

    /** Sends one frame, e.g. "ATR" or "ATCA", on FF02[0]. */
    public void send(String frame) {
        notify(status, frame.getBytes());
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == image && v.length == 4) notify(image, new byte[] {1, 0, 0, 0});
    }
}
