package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the candle (not app code): advertises 0xC168, serves C168 (C169 command, C16C
 * notify), the firmware string "Candle-01020304" and the OAD service. It keeps the auth key (55 08
 * 50 57 + the phone's address) and its channels (55 00 54), sends its settings frame (55 'T' ...)
 * and a reply to ATCCR, and answers the image query on OAD[0] with image BB.
 */
public class CandleStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xC168);

    /** The phone's address bytes, from the auth command. */
    public byte[] authKey;
    /** Channel: index/active, warmth/brightness, saturation, hue, intensity, contrast. */
    public final byte[][] channels = new byte[16][];
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic image;

    public CandleStandIn(String address) {
        super(address, "candle01");
        BluetoothGattService s = service(ADVERTISED);
        command = characteristic(s, uuid16(0xC169), BluetoothGattCharacteristic.PROPERTY_WRITE);
        status = characteristic(s, uuid16(0xC16C), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("Candle-01020304");
        image = oad().getCharacteristics().get(0);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == image && v.length == 4) {
            notify(image, new byte[] {0, 0, 0, 0, 'B', 'B'});
            return;
        }
        if (c != command) return;
        if (v[0] == 0x55 && v[2] == 'P' && v[3] == 0x57) authKey = Arrays.copyOfRange(v, 4, 10);
        else if (v[0] == 0x55 && v[2] == 'T') channels[(v[3] & 0xff) >> 4] = Arrays.copyOfRange(v, 3, 9);
        else if (new String(v).equals("ATCCR")) notify(status, "candle01 V1".getBytes());
    }

    /** Settings frame: model, hue/saturation, brightness, power, mode, control (on, r, g, b), state. */
    public void settings(boolean powered, int brightness, int state) {
        notify(status, new byte[] {0x55, 'T', 2, (byte) 0xA2, (byte) brightness, (byte) (powered ? 1 : 0), 1,
                1, 10, 20, 30, (byte) state});
    }
}
