package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the vendor device of PinService (not app code): serves 6E400001 (C169 write, C16C
 * notify), the firmware string "pelreTro V1.0" and the OAD service. It keeps its clock (55 07 44),
 * sends reply frames (55 len type ...) and answers the image query on OAD[0] with image BB.
 */
public class VendorStandIn extends BleStandIn {
    public static final UUID ADVERTISED = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /** yy MM dd hh mm ss, from 55 07 44. */
    public byte[] clock;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic image;

    public VendorStandIn(String address) {
        super(address, "pelreTro");
        BluetoothGattService s = service(ADVERTISED);
        command = characteristic(s, uuid16(0xC169), BluetoothGattCharacteristic.PROPERTY_WRITE);
        status = characteristic(s, uuid16(0xC16C), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("pelreTro V1.0");
        image = oad().getCharacteristics().get(0);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == image && v.length == 4) notify(image, new byte[] {0, 0, 0, 0, 'B', 'B'});
        else if (c == command && v[0] == 0x55 && v[2] == 'D') clock = Arrays.copyOfRange(v, 3, 9);
    }

    /** A reply frame: 55, length, type, value. */
    public void reply(char type, int value) {
        notify(status, new byte[] {0x55, 0x02, (byte) type, (byte) value});
    }
}
