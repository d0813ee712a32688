package com.pelretro.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the comfort sensor (not app code): advertises 0xF198, serves F197 (F191 command,
 * F194 notify), the firmware string and the OAD service. It keeps its clock, the CO2/VOC
 * setpoints, the readings set at its start, the status flags, the IR commands and schedules it
 * was sent, and a day of hourly history (3 pages of 8), and answers the app's commands as the
 * sensor's protocol has them: ATCQ M/S/D with ATRM/ATRS/ATRV, ATCQH with ATRIH/ATRH, ATCO with ATRU.
 */
public class ComfortStandIn extends BleStandIn {
    public static final UUID ADVERTISED = uuid16(0xF198);

    /** Humidity and temperature in tenths (% and degrees C), CO2 in ppm, VOC in ppb. */
    public int humidity, temperature, co2, voc;
    public int co2Setpoint, vocSetpoint;
    public boolean buzzer, proximity, aqAlarmOff;
    public int battery = 4, ccs811 = 0;
    public char mode = 'N';
    public byte[] clock = new byte[7];
    /** IR text sent with ATCX, the last ATCIC code, and the ATCW/ATCT schedules by id ("W 07:30 state"). */
    public String proximityText = "", irCode = "";
    public final String[] schedules = new String[4];
    /** Every IR command it was asked to send (ATCIC), in order, and each ATCW schedule's weekday mask by id. */
    public final List<String> irCommands = new CopyOnWriteArrayList<>();
    public final int[] scheduleDays = new int[4];
    /** Start of the day of history (24 hourly records, 8 a page), in seconds of the sensor's clock,
     *  which counts local time from 2000-01-01 as ATCD sets it. */
    public final long historyStart = (System.currentTimeMillis()
            - new java.util.GregorianCalendar(2000, 0, 1).getTimeInMillis()) / 1000 / 3600 * 3600 - 23 * 3600;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic report;

    public ComfortStandIn(String address, int humidity, int temperature, int co2, int voc) {
        super(address, "bPointCOMFORT");
        BluetoothGattService s = service(uuid16(0xF197));
        command = characteristic(s, uuid16(0xF191), BluetoothGattCharacteristic.PROPERTY_WRITE);
        report = characteristic(s, uuid16(0xF194), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("bPointCOMFORT V1.0)");
        oad();
        this.humidity = humidity;
        this.temperature = temperature;
        this.co2 = co2;
        this.voc = voc;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c != command) return;
        String s = new String(v, 0, 5);
        if (s.startsWith("ATCD")) {
            clock = Arrays.copyOfRange(v, 4, 11);
        } else if (s.equals("ATCSP")) {
            co2Setpoint = word(v, 6);
            vocSetpoint = word(v, 8);
        } else if (s.equals("ATCQH") && v[5] == 0) {
            int page = Math.max(v[6], 1);
            byte[] f = frame("ATRIH");
            f[5] = 3;
            f[6] = (byte) page;
            le(f, 7, historyStart + (page - 1) * 8 * 3600);
            f[11] = 8;
            notify(report, f);
        } else if (s.equals("ATCQH")) {
            int hour = (v[6] - 1) * 8 + v[7] - 1;
            byte[] f = frame("ATRH");
            le(f, 4, historyStart + hour * 3600);
            f[8] = (byte) (humidity / 10 - 5 + hour % 6);
            f[9] = (byte) (temperature / 10 - 3 + hour / 4);
            put(f, 10, co2 - 200 + hour * 10);
            put(f, 12, voc - 40 + hour * 2);
            f[14] = v[6];
            f[15] = v[7];
            notify(report, sum(f));
        } else if (s.startsWith("ATCQ") && v[4] == 'M') {
            report();
        } else if (s.startsWith("ATCQ") && v[4] == 'S') {
            byte[] f = frame("ATRS");
            f[4] = (byte) ((buzzer ? 0x80 : 0) | (proximity ? 0x40 : 0) | (aqAlarmOff ? 0x20 : 0));
            f[5] = (byte) battery;
            f[6] = (byte) ccs811;
            notify(report, f);
        } else if (s.startsWith("ATCQ") && v[4] == 'D') {
            byte[] f = frame("ATRVCMF-01KR");
            f[12] = 1;
            f[13] = 2;
            f[14] = 0x10;
            f[15] = 3;
            notify(report, f);
        } else if (s.startsWith("ATCX")) {
            proximity = v[5] == 1;
            proximityText = text(v, 6);
        } else if (s.startsWith("ATCB") && v[5] == 3) {
            aqAlarmOff = v[6] == 1;
        } else if (s.startsWith("ATCB")) {
            buzzer = v[5] == 1;
        } else if (s.equals("ATCIC")) {
            irCode = text(v, 5);
            irCommands.add(irCode);
        } else if (s.startsWith("ATCW") || s.startsWith("ATCT")) {
            schedules[v[5]] = String.format("%c %02d:%02d %s", s.charAt(3), v[6], v[7], text(v, 8));
            if (s.startsWith("ATCW")) scheduleDays[v[5]] = v[17] & 0xff;
        } else if (s.startsWith("ATCO")) {
            mode = (char) v[4];
            byte[] f = frame("ATRU");
            f[5] = (byte) mode;
            notify(report, f);
        }
    }

    /** The sensor reports its readings (ATRM), as it does when it measures. */
    public void report() {
        byte[] f = frame("ATRM");
        put(f, 4, humidity);
        put(f, 6, temperature);
        put(f, 8, co2);
        put(f, 10, voc);
        notify(report, sum(f));
    }

    /**
     * The radio hands the notifications over one at a time: each goes out once the app's main
     * looper has taken the one before and the app has had 50 ms (a few connection intervals) to
     * read its value, which the app reads from the characteristic after that hop.
     */
    @Override
    protected void notify(BluetoothGattCharacteristic c, byte[] value) {
        radio.execute(() -> {
            if (!current()) return;
            CountDownLatch taken = new CountDownLatch(1);
            super.notify(c, value);
            new Handler(Looper.getMainLooper()).post(taken::countDown);
            try {
                while (!taken.await(100, TimeUnit.MILLISECONDS)) {
                    if (!current()) return;
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "comfort radio");
        t.setDaemon(true);
        return t;
    });

    private static byte[] frame(String head) {
        return Arrays.copyOf(head.getBytes(), 20);
    }

    private static byte[] sum(byte[] f) {
        for (int i = 0; i < 19; i++) f[19] += f[i];
        return f;
    }

    private static void put(byte[] f, int at, int value) {
        f[at] = (byte) (value >> 8);
        f[at + 1] = (byte) value;
    }

    private static void le(byte[] f, int at, long value) {
        for (int i = 0; i < 4; i++) f[at + i] = (byte) (value >> (8 * i));
    }

    private static int word(byte[] v, int at) {
        return (v[at] & 0xff) << 8 | v[at + 1] & 0xff;
    }

    private static String text(byte[] v, int from) {
        int end = from;
        while (end < 19 && v[end] != 0) end++;
        return new String(v, from, end - from);
    }
}
