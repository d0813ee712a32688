package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the smart plug (not app code): advertises 0xF118, serves F110 (F111 command, F114
 * notify), the firmware string and the OAD service. It keeps power, proximity, its clock, the
 * alarm parameter and the schedule table, takes the app's commands as the plug's protocol has
 * them and reports its status (ATR) after a status query, power or proximity command. On the OAD
 * service it answers the image-identify probe with image A and counts the image blocks it is sent.
 */
public class PlugStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xF118);

    public boolean power;
    public boolean proximity;
    public int parameter;
    /** Slot: start and end (minutes of the day) and interval, from XTC T / W. */
    public final int[][] schedule = new int[16][3];
    /** yy MM dd hh mm ss mode, from XTC D. */
    public byte[] clock = new byte[7];
    /** The firmware image header and the number of image blocks the app wrote. */
    public byte[] imageHeader;
    public int imageBlocks;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic identify, block;

    public PlugStandIn(String address, boolean power) {
        super(address, "bPoint_Plug");
        BluetoothGattService s = service(uuid16(0xF110));
        command = characteristic(s, uuid16(0xF111), BluetoothGattCharacteristic.PROPERTY_WRITE);
        status = characteristic(s, uuid16(0xF114), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("bPointFW(1.0.3)");
        BluetoothGattService o = oad();
        identify = o.getCharacteristics().get(0);
        block = o.getCharacteristics().get(1);
        this.power = power;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c == identify && v.length == 4) notify(identify, new byte[] {0, 0, 0, 0x7c, 'A', 'A', 'A', 'A'});
        else if (c == identify) imageHeader = v;
        else if (c == block) imageBlocks++;
        if (c != command) return;
        String s = new String(v, 0, Math.min(5, v.length));
        if (s.startsWith("XTC") && v[4] == 'D') {
            clock = Arrays.copyOfRange(v, 5, 12);
        } else if (s.startsWith("XTC")) {
            int[] slot = schedule[v[5]];
            slot[0] = (v[6] & 0xff) << 8 | v[7] & 0xff;
            slot[1] = (v[8] & 0xff) << 8 | v[9] & 0xff;
            slot[2] = v[4] == 'W' ? v[10] : 0;
        } else if (s.startsWith("ATCP")) {
            power = v[5] == 1;
            report();
        } else if (s.startsWith("ATCX")) {
            proximity = v[5] == 1;
            report();
        } else if (s.startsWith("ATCA")) {
            parameter = (v[4] & 0xff) << 8 | v[5] & 0xff;
            notify(status, Arrays.copyOf(v, 20));
        } else if (s.startsWith("ATCQ")) {
            report();
        } else if (s.equals("ATCCR")) {
            notify(status, "bPoint_Plug V1.0.3".getBytes());
        }
    }

    /** ATR: bit 7 power, bit 6 proximity. */
    private void report() {
        byte[] frame = Arrays.copyOf("ATR".getBytes(), 20);
        frame[3] = (byte) ((power ? 0x80 : 0) | (proximity ? 0x40 : 0));
        notify(status, frame);
    }

    /** The firmware revision string (0x2A26) it reports, e.g. "com.bpoint.ALARM_SINGLE". */
    public void setTitle(String title) {
        find(uuid16(0x2A26)).setValue(title.getBytes());
    }

    /** Its own button is pressed: the power switches over and it reports its status (ATR). */
    public void pressButton() {
        power = !power;
        report();
    }

    /** The one-time alarm runs out: the alarm parameter goes back to 0 and it reports so (ATCA 0). */
    public void finishAlarm() {
        parameter = 0;
        notify(status, Arrays.copyOf("ATCA".getBytes(), 20));
    }
}
