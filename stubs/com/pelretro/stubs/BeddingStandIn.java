package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the bedding (not app code): advertises 0xF1A0, serves F1A0 (F1A1 settings, F1A4
 * notify), the firmware string "V1.02" and the OAD service. It keeps its clock (ATCD), the
 * massage switch (ATCBG) and the auto mode (ATCBH), reports its status (ATR) after each switch or
 * mode command, and answers the image query on OAD[0] with image B.
 */
public class BeddingStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xF1A0);

    public int massage = -1;
    public int mode = -1;
    /** yy MM dd hh mm ss, from ATCD. */
    public byte[] clock;
    private final BluetoothGattCharacteristic settings;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic image;

    public BeddingStandIn(String address) {
        super(address, "APEX BLE Bedding");
        BluetoothGattService s = service(ADVERTISED);
        settings = characteristic(s, uuid16(0xF1A1), BluetoothGattCharacteristic.PROPERTY_WRITE);
        status = characteristic(s, uuid16(0xF1A4), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("V1.02");
        image = oad().getCharacteristics().get(0);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == image && v.length == 4) {
            notify(image, new byte[] {1, 0, 0, 0});
            return;
        }
        if (c != settings) return;
        String s = new String(v, 0, 5);
        if (s.startsWith("ATCD")) {
            clock = Arrays.copyOfRange(v, 4, 10);
        } else if (s.equals("ATCBG")) {
            massage = v[5];
            report();
        } else if (s.equals("ATCBH")) {
            mode = v[5];
            report();
        }
    }

    /** ATR with the massage switch in byte 3. */
    public void report() {
        byte[] frame = Arrays.copyOf("ATR".getBytes(), 20);
        frame[3] = (byte) massage;
        notify(status, frame);
    }
}
