package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for an Arky device (not app code): advertises 0xF680, serves F680 (F681 command, F684
 * status notify), the firmware string "0001" and the OAD service. It keeps its clock (55 07 44),
 * its switches (55 04 53) and its schedule entries (55 07 54), sends its status frame (battery in
 * byte 3, switch, alarm and charging bits in byte 9) and answers the image query on OAD[0] with
 * image B.
 */
public class ArkyStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xF680);

    /** yy MM dd hh mm ss, from 55 07 44. */
    public byte[] clock;
    public final boolean[] switches = new boolean[8];
    /** Entry: highlighted, start hour, start minute, end hour, end minute, from 55 07 54. */
    public final byte[][] schedule = new byte[8][];
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic image;

    public ArkyStandIn(String address) {
        super(address, "Arky");
        BluetoothGattService s = service(ADVERTISED);
        command = characteristic(s, uuid16(0xF681), BluetoothGattCharacteristic.PROPERTY_WRITE);
        status = characteristic(s, uuid16(0xF684), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("0001");
        image = oad().getCharacteristics().get(0);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == image && v.length == 4) {
            notify(image, new byte[] {1, 0, 0, 0});
            return;
        }
        if (c != command || v[0] != 0x55) return;
        if (v[2] == 'D') clock = Arrays.copyOfRange(v, 3, 9);
        else if (v[2] == 'S') switches[v[3]] = v[4] == 1;
        else if (v[2] == 'T') schedule[v[3]] = Arrays.copyOfRange(v, 4, 9);
    }

    /** Status frame: battery in byte 3, flags in byte 9 (bit 0, 1 and 4 switches, 3 alarm, 5 charging). */
    public void status(int battery, int flags) {
        notify(status, new byte[] {0x55, 0x08, 0x53, (byte) battery, 0, 0, 0, 0, 0, (byte) flags});
    }
}
