/*
 * Models a room as a bundle of state that callers read and write. It holds readings and limits in
 * Options, a ZoneList of one default zone plus groupCount timed zones, a DailyPlan of readings and
 * periods, a list of appliance objects and two images. The display unit is shared state:
 * Room.setUnit converts air-conditioner temperatures both in the device list and in each zone's
 * payload. Setting.resetToDefault builds its payload from the room's unit and from the first air
 * conditioner in the device list. Every element in devices must be an Appliance, because the
 * lookups cast each one.
 */
package com.pelretro.bpointservice.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class Room extends Entity {
    /**
     * setImage and getImage handle only SPACE and LOCATION; EQUIPMENT is ignored on set and
     * returns null on get.
     */
    public enum ImageType {
        SPACE,
        LOCATION,
        EQUIPMENT
    }
    /**
     * The default zone spans "0000" to "2400", and the three timed zones split the day at "0800"
     * and "1600". Times are four-digit strings and colours are ints.
     */
    public class ZoneList {
        private Setting defaultZone;
        private ArrayList<Setting> zones;

        public ZoneList() {
            this.defaultZone = new Setting(DEFAULT_TIME_ZONE, "0000", "2400", 0xFF00CC33);
            // groupCount is both the capacity and the count that linkZones wraps by, so it must
            // equal the number of zones added below.
            this.zones = new ArrayList<>(groupCount);
            this.zones.add(new Setting(TOP_TIME_ZONE, "0000", "0800", 0xFF9900));
            this.zones.add(new Setting(MIDDLE_TIME_ZONE, "0800", "1600", 0xFF3300));
            this.zones.add(new Setting(BOTTOM_TIME_ZONE, "1600", "2400", 0x33CCFF));
        }

        /**
         * Category 0 is the default zone, which has no neighbour, so nothing happens. Otherwise
         * the zone's startTime string is copied into the previous zone's endTime,
         * wrapping: index 0 writes zone 2 and index 2 writes zone 1.
         */
        public void linkZones(int category, int index) {
            if (category == 0)
                return;

            int pos = index - 1; // previous index
            // Java's % keeps the sign of the dividend, so -1 % 3 would stay -1; adding groupCount
            // first turns it into 2. index itself must lie in 0..2, or get(index) below throws.
            if (pos < 0)
                pos = (pos + groupCount) % groupCount;
            else
                pos = pos % groupCount;

            // Only the neighbour's endTime changes; the zone at index keeps its own times.
            this.zones.get(pos).endTime = this.zones.get(index).startTime;
        }

        private Setting zoneAt(int index) {
            return this.zones.get(index);
        }

        private Setting getDefaultZone() {
            return this.defaultZone;
        }

        public ArrayList<Setting> getZones() {
            return this.zones;
        }

        /**
         * Category 0 ignores index, which is why setUnit passes -1. Category 1 reads zones[index],
         * and any other category returns null.
         */
        public Setting getZone(int category, int index) {
            Setting result = null;
            switch (category) {
                case 0:
                    result = getDefaultZone();
                    break;

                case 1:
                    result = zoneAt(index);
                    break;
            }
            return result;
        }
    }

    /**
     * One entry of DailyPlan.periods; sortPeriods orders these by time, newest first.
     */
    public class Period {
        public int index;
        public long time;
        public int level;

        public Period(int index, long time, int level) {
            this.index = index;
            this.time = time;
            this.level = level;
        }
    }

    /**
     * setTemperatureValue and formatState cast payload without a null check, so they need a
     * payload set first. flag supplies the "1"/"0" digit that formatState passes to
     * AirConditioner.format.
     */
    public class Setting {
        public boolean flag;
        public long timestamp;
        public int id;
        public String startTime;
        public String endTime;
        public int brightness;
        public int color;
        public Object payload;

        /**
         * begin and end are kept in startTime and endTime.
         * brightness starts at 128 and payload at null.
         */
        public Setting(int id, String begin, String end, int color) {
            this.brightness = 128;
            this.timestamp = 0;
            this.id = id;
            this.flag = false;
            this.startTime = begin;
            this.endTime = end;
            this.color = color;
            this.payload = null;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        /**
         * Replaces payload with a new AirConditioner holding the default temperature for the
         * room's current unit. Its extra and status are copied from the first air conditioner in
         * the room's device list. If the list has none, findDevice returns null and this throws
         * NullPointerException before payload changes.
         */
        public void resetToDefault() {
            AirConditioner ac = new AirConditioner(unit);
            ac.extra = findDevice(Appliance.AIR_CONDITIONER).extra;
            ac.status = findDevice(Appliance.AIR_CONDITIONER).status;

            payload = ac;
        }


        /**
         * Converts in place with integer arithmetic that truncates: 25 °C becomes 9*25/5+32 = 77,
         * and 77 °F becomes 5*45/9 = 25. By the same formulas, 26 °C becomes 78, and 78 °F becomes
         * 5*46/9 = 25. The method does not know the current unit, so it must only be called on a
         * real change, as Room.setUnit does. A non-numeric temperature throws
         * NumberFormatException.
         */
        public void setUnit(DisplayUnit value) {
            if (this.payload == null)
                return;

            if (((Appliance) payload).type.equals(Appliance.AIR_CONDITIONER)) {
                Appliance ac = (Appliance) payload;
                if (value == DisplayUnit.C_DEGREE) {
                    ((AirConditioner) ac).temperature = String.format("%d", 5 * (Integer.parseInt(((AirConditioner) ac).temperature) - 32) / 9);
                } else if (value == DisplayUnit.F_DEGREE) {
                    ((AirConditioner) ac).temperature = String.format("%d", 9 * Integer.parseInt(((AirConditioner) ac).temperature) / 5 + 32);
                }
            }
        }

        public void setTemperatureValue(final String value) {
            if (((Appliance) payload).type.equals(Appliance.AIR_CONDITIONER))
                ((AirConditioner) payload).setTemperature(value);
        }

        /**
         * The only accessor here that tolerates a null payload. It returns "" in that case, and
         * also for any payload that is not an air conditioner.
         */
        public String getTemperatureValue() {
            return ((payload != null) && ((Appliance) payload).type.equals(Appliance.AIR_CONDITIONER)) ? ((AirConditioner) payload).getTemperature() : "";
        }

        /**
         * Returns "" for other appliance types; a null payload throws NullPointerException.
         */
        public String formatState() {
            if (((Appliance) payload).type.equals(Appliance.AIR_CONDITIONER))
                return ((AirConditioner) payload).format(flag);
            return "";
        }
    }
    /**
     * Collects timed Segment readings with their min/max ranges and a list of Periods, and derives
     * a status code from count, the period list and lastSync.
     */
    public class DailyPlan {
        /**
         * Both values only set the lists' initial capacity; the lists grow past them freely.
         */
        private final int initialCapacity = 7;
        private final int entryCapacity = 24*8;

        /**
         * Compared against periods.size() in computeStatus and zeroed there when the data has
         * expired; reset leaves it alone.
         */
        public int count;
        public int maxTemperature;
        public int minTemperature;
        public int maxHumidity;
        public int minHumidity;
        public int maxCo2;
        public int minCo2;
        public int maxVoc;
        public int minVoc;

        /**
         * Epoch milliseconds of the last sync; 0 means none, and computeStatus then skips the
         * expiry check.
         */
        public long lastSync;

        public byte status;
        public byte mode;
        public ArrayList<Period> periods;

        public ArrayList<Segment> entries;

        public DailyPlan() {
            this.lastSync = 0;
            this.status = 0;
            this.mode = 0;
            this.periods = new ArrayList<>(initialCapacity);
            this.entries = new ArrayList<>(entryCapacity);
        }

        /**
         * Appends without sorting or touching the ranges; call updateRange after adding to refresh
         * them.
         */
        public void addEntry(long time, int temperature, int humidity, int co2, int voc, int dataPage, int totalDataNumber)
        {
            this.entries.add(new Segment(time, temperature, humidity, co2, voc, dataPage, totalDataNumber));

        }

        /**
         * Throws IndexOutOfBoundsException when entries is empty. Tracks the ranges of temperature,
         * humidity, co2 and voc only; dataPage and totalDataNumber are stored but not summarised.
         */
        public void updateRange()
        {
            // Seeding every max and min from a real entry means the loop needs no sentinel values;
            // the loop revisits this entry, which changes nothing.
            this.maxTemperature = this.minTemperature = this.entries.get(0).temperature;
            this.maxHumidity = this.minHumidity = this.entries.get(0).humidity;
            this.maxCo2 = this.minCo2 = this.entries.get(0).co2;
            this.maxVoc = this.minVoc = this.entries.get(0).voc;

            // With one entry the seeds are already the answer, so the sort and the loop are
            // skipped.
            if (this.entries.size() > 1) {
                Collections.sort(this.entries, new Comparator<Segment>() {
                    @Override
                    public int compare(Segment one, Segment another) {
                        int result = 0;
                        if (one.time > another.time)
                            result = -1;
                        else if (one.time < another.time)
                            result = 1;
                        return result;
                    }
                });


                for (int i = 0; i < this.entries.size(); i++) {
                    if (this.entries.get(i).temperature > this.maxTemperature)
                        this.maxTemperature = this.entries.get(i).temperature;

                    if (this.entries.get(i).temperature < this.minTemperature)
                        this.minTemperature = this.entries.get(i).temperature;

                    if (this.entries.get(i).humidity > this.maxHumidity)
                        this.maxHumidity = this.entries.get(i).humidity;

                    if (this.entries.get(i).humidity < this.minHumidity)
                        this.minHumidity = this.entries.get(i).humidity;

                    if (this.entries.get(i).co2 > this.maxCo2)
                        this.maxCo2 = this.entries.get(i).co2;

                    if (this.entries.get(i).co2 < this.minCo2)
                        this.minCo2 = this.entries.get(i).co2;

                    if (this.entries.get(i).voc > this.maxVoc)
                        this.maxVoc = this.entries.get(i).voc;

                    if (this.entries.get(i).voc < this.minVoc)
                        this.minVoc = this.entries.get(i).voc;
                }
            }
        }

        /**
         * Leaves the max and min fields at their last values.
         */
        public void clearEntries()
        {
            this.entries.clear();
        }

        public void addPeriod(int index, long time, int level) {
            this.periods.add(new Period(index, time, level));
        }

        /**
         * Clears periods, the two bytes, lastSync and every range, but keeps entries and count.
         */
        public void reset() {
            this.periods.clear();
            this.status = this.mode = 0;
            this.lastSync = 0;
            this.maxTemperature = this.minTemperature = 0;
            this.maxHumidity = this.minHumidity = 0;
        this.maxCo2 = this.minCo2 = 0;
                this.maxVoc = this.minVoc = 0;
        }

        public void sortPeriods() {
            if (this.periods.size() > 1) {
                Collections.sort(this.periods, new Comparator<Period>() {
                    @Override
                    public int compare(Period one, Period another) {
                        // Equal times return 0, and Collections.sort is stable, so such periods
                        // keep their insertion order.
                        int result = 0;
                        if (one.time > another.time) {
                            result = -1;
                        }
                        else if (one.time < another.time) {
                            result = 1;
                        }
                        return result;
                    }
                });
            }
        }

        /**
         * Returns 4 when a past sync has expired, and also zeroes count in that case. Otherwise it
         * returns 0 when count is 0, 1 when count differs from the number of periods, 2 when they
         * match but no sync has happened, and 3 when they match after a fresh sync. Example: with
         * lastSync at 10:58 and the time now 11:03, the sync is five minutes old and in a new
         * hour, but the minute is only 3, so it has not expired; at 11:05 it has.
         */
        public int computeStatus() {
            Calendar currentTime = Calendar.getInstance();
            Calendar previousTime = Calendar.getInstance();

            if (this.lastSync != 0) {
                previousTime.setTimeInMillis(this.lastSync);

                // older than an hour, or a new hour begun at least five minutes ago
                boolean expired = false;
                // 3600000 ms is one hour; the hour and minute comparisons below use Calendar's
                // default time zone.
                if ((currentTime.getTimeInMillis() - this.lastSync) > 3600000)
                    expired = true;
                else if (currentTime.get(Calendar.HOUR_OF_DAY) != previousTime.get(Calendar.HOUR_OF_DAY))
                {
                    if (currentTime.get(Calendar.MINUTE) >= 5) {
                        expired = true;
                    }
                }

                if (expired) {
                    this.count = 0;
                    return 4;
                }
            }

            if (this.count == 0) {
                return 0;
            }
            else if (this.count != this.periods.size()) {
                return 1;
            }
            else if (this.lastSync == 0) {
                return 2;
            }
            else
                return 3;
        }
    }

    /**
     * Plain holder for one timed reading, created by DailyPlan.addEntry.
     */
    public class Segment {
        public long time;
        public int temperature;
        public int humidity;
        public int co2;
        public int voc;
        public int dataPage;
        public int totalDataNumber;

        public Segment(long time, int temperature, int humidity, int co2, int voc, int dataPage, int totalDataNumber) {
            this.time            = time;
            this.temperature     = temperature;
            this.humidity        = humidity;
            this.co2             = co2;
            this.voc             = voc;
            this.dataPage        = dataPage;
            this.totalDataNumber = totalDataNumber;
        }
    }

    public enum DisplayUnit {
        C_DEGREE,
        F_DEGREE
    }

    /**
     * Holds the values behind Room's temperature, humidity, co2, voc, locked, pending and limit
     * accessors.
     */
    private class Options {
        private long temperature;
        private int humidity;
        private int co2;
        private int voc;
        private boolean locked;
        private int co2Limit;
        private boolean pending;
        private int vocLimit;

        /**
         * Defaults: temperature -127, humidity, co2 and voc -1, co2Limit 8000, vocLimit 800.
         */
        Options() {
            this.temperature = -127;
            this.humidity = -1;
            this.co2 = -1;
            this.voc = -1;
            this.locked = false;
            this.co2Limit = 8000;
            this.pending = false;
            this.vocLimit = 800;
        }

        /**
         * Restores the defaults except co2Limit and vocLimit, which keep their current values.
         */
        public void reset() {
            this.temperature = -127;
            this.humidity = -1;
            this.co2 = -1;
            this.voc = -1;
            this.locked = false;
            this.pending = false;
        }
    }
    /**
     * Zone ids: 0 for the default zone and 1 to 3 for the three timed zones, stored in Setting.id.
     */
    private final static int DEFAULT_TIME_ZONE  = 0;
    private final static int TOP_TIME_ZONE      = 1;
    private final static int MIDDLE_TIME_ZONE   = 2;
    private final static int BOTTOM_TIME_ZONE   = 3;

    private Bitmap spaceImage, locationImage;

    /**
     * Static, so it is shared by every Room. It sets ZoneList's size and the wrap in linkZones,
     * and getGroupCount reports it.
     */
    private static int groupCount = 3;

    private String versionPart1, versionPart2, versionPart3, versionPart4, mode;
    private String spaceIndex, spaceName, locationIndex, locationName;
    private DisplayUnit unit;
    private Options options;
    private ZoneList zones;
    private DailyPlan plan;
    private ArrayList<Object> devices;
    private int batteryStatus, ccs811Status;
    private boolean proximityOn;
    private boolean aqAlarmOff;


    /**
     * Starts in mode "COMFORT" with Celsius, batteryStatus and ccs811Status at -1, and aqAlarmOff
     * true. devices starts empty, so a zone's resetToDefault throws until an AIR_CONDITIONER
     * device is added.
     */
    public Room() {
        this.versionPart1 = "";
        this.versionPart2 = "";
        this.versionPart3 = "";
        this.versionPart4 = "";
        this.mode = "COMFORT";
        this.spaceIndex = "";
        this.spaceName = "";
        this.locationIndex = "";
        this.locationName = "";

        this.batteryStatus = -1;
        this.ccs811Status = -1;
        this.proximityOn = false;
        this.aqAlarmOff = true;

        this.unit = DisplayUnit.C_DEGREE;
        this.options = new Options();
        this.zones = new ZoneList();
        this.plan = new DailyPlan();

        this.devices = new ArrayList<>();
    }

    /**
     * Clears only the two statuses, the four texts and the options. mode, space, location, unit,
     * zones, plan and devices are kept.
     */
    public void reset() {
        this.batteryStatus = -1;
        this.ccs811Status = -1;

        this.versionPart1 = "";
        this.versionPart2 = "";
        this.versionPart3 = "";
        this.versionPart4 = "";
        this.options.reset();
    }

    public void setSpaceName(final String value) {
        this.spaceName = value;
    }

    public String getSpaceName() {
        return this.spaceName;
    }

    public void setLocationName(final String value) {
        this.locationName = value;
    }

    public String getLocationName() { return this.locationName; }

    public void setSpaceIndex(final String value) {
        this.spaceIndex = value;
    }
    public String getSpaceIndex() {
        return this.spaceIndex;
    }

    public void setLocationIndex(final String value) {
        this.locationIndex = value;
    }

    public String getLocationIndex() {
        return this.locationIndex;
    }

    public String getMode()
    {
        return this.mode;
    }

    public void setImage(ImageType type, Bitmap image) {
        switch (type) {
            case SPACE:
                this.spaceImage = image;
                break;

            case LOCATION:
                this.locationImage = image;
                break;
        }
    }

    public Bitmap getImage(ImageType type) {
        Bitmap image = null;
        switch (type) {
            case SPACE:
                image = this.spaceImage;
                break;

            case LOCATION:
                image = this.locationImage;
                break;
        }

        return image;
    }

    public void setBatteryStatus(int value) {
        this.batteryStatus = value;
    }
    public int getBatteryStatus() {
        return this.batteryStatus;
    }
    public void setCcs811Status(int value) {
        this.ccs811Status = value;
    }
    /**
     * Acts only on a real change. Each air-conditioner temperature in devices is converted with
     * the same truncating integer formulas as Setting.setUnit (25 °C to 77 °F). Then the default
     * zone and every listed zone convert their payloads, whichever way the change goes. The unit
     * is stored last, so calling this twice with the same value converts only once. A
     * non-Appliance entry throws ClassCastException.
     */
    public void setUnit(DisplayUnit value) {
        if (unit != value) {
            for (Object o : devices) {
                Appliance dev = (Appliance) o;
                if (dev.type.equals(Appliance.AIR_CONDITIONER)) {
                    AirConditioner ac = (AirConditioner) o;
                    if (value == DisplayUnit.C_DEGREE) {
                        ac.temperature = String.format("%d", 5 * (Integer.parseInt(ac.temperature) - 32) / 9);
                    } else if (value == DisplayUnit.F_DEGREE) {
                        ac.temperature = String.format("%d", 9 * Integer.parseInt(ac.temperature) / 5 + 32);
                    }
                }
            }

            if (value == DisplayUnit.C_DEGREE) {
                // getZone(0, -1) is the default zone; its index argument is ignored.
                this.zones.getZone(0, -1).setUnit(value);
                for (Setting setting : this.zones.getZones()) {
                    setting.setUnit(value);
                }
            } else {
                this.zones.getZone(0, -1).setUnit(value);
                for (Setting setting : this.zones.getZones()) {
                    setting.setUnit(value);
                }
            }
        }
        unit = value;
    }

    public DisplayUnit getUnit()
    {
        return this.unit;
    }

    public void setProximityOn(Boolean value) {
        this.proximityOn = value;
    }
    public boolean isProximityOn() {
        return this.proximityOn;
    }
    public void setAqAlarmOff(Boolean value) { this.aqAlarmOff = value; }
    public boolean isAqAlarmOff() { return this.aqAlarmOff; }

    /**
     * Stored as a long, but getTemperature cuts it to 16 bits: -127 stays -127, while 40000 comes
     * back as -25536.
     */
    public void setTemperature(int value) {
        this.options.temperature = value;
    }
    public int getTemperature() {
        return (short) this.options.temperature;
    }

    public void setHumidity(int value) { this.options.humidity = value;}
    public int getHumidity() { return this.options.humidity; }

    public void setCo2(int value) { this.options.co2 = value; }
    public int getCo2() { return this.options.co2; }

    public void setLocked(boolean value) { this.options.locked = value; }
    public boolean isLocked() { return this.options.locked; }

    public void setCo2Limit(int value) { this.options.co2Limit = value; }
    public int getCo2Limit() { return this.options.co2Limit; }

    public void setVoc(int value) {
        this.options.voc = value;
    }
    public int getVoc() {
        return this.options.voc;
    }

    public void setPending(boolean value) {
        this.options.pending = value;
    }
    public boolean isPending() { return this.options.pending; }

    public void setVocLimit(int value) { this.options.vocLimit = value; }
    public int getVocLimit() { return this.options.vocLimit; }

    public int getGroupCount() {
        return groupCount;
    }

    public ZoneList getZones() {
        return this.zones;
    }
    public DailyPlan getPlan() {
        return this.plan;
    }
    public void setVersionPart1(final String value) {
        this.versionPart1 = value;
    }
    public void setVersionPart2(final String value) {
        this.versionPart2 = value;
    }
    public void setVersionPart3(final String value) {
        this.versionPart3 = value;
    }
    public void setVersionPart4(final String value) {
        this.versionPart4 = value;
    }

    /**
     * Replaces the whole list, so afterwards it holds only dev and getDeviceCount returns 1.
     */
    public void setDevice(Object dev) {
        this.devices.clear();
        this.devices.add(dev);
    }

    public int getDeviceCount() {
        return this.devices.size();
    }

    /**
     * Returns the live list, so callers adding to it go around setDevice's single-entry
     * replacement.
     */
    public ArrayList<Object> getDevices() {
        return this.devices;
    }

    /**
     * Returns the first Appliance, in list order, whose type equals value. It returns null when
     * none matches, including when value is null.
     */
    public Appliance findDevice(String value) {
        Appliance result = null;
        for (int i = 0; i < this.devices.size(); i++) {
            Appliance dev = (Appliance) devices.get(i);
            if (dev.type.equals(value) == true) {
                result = dev;
                break;
            }
        }
        return result;
    }

    /**
     * Holds the last object built by findDeviceObject. A call for a type that is neither found nor
     * AIR_CONDITIONER returns null and leaves it unchanged.
     */
    private Object lastResult;

    /**
     * Whatever type matches, the result is a new AirConditioner at the default temperature for the
     * room's unit, carrying the matched device's extra and status; the stored device itself is
     * never returned. With no match, AIR_CONDITIONER still yields a fresh default with empty extra
     * and status, and any other type yields null.
     */
    public Object findDeviceObject(String type) {
        for (int i = 0; i < this.devices.size(); i++) {
            Appliance dev = (Appliance) devices.get(i);
            if (dev.type.equals(type) == true) {
                lastResult = new AirConditioner(unit);
                ((AirConditioner) lastResult).extra = dev.extra;
                ((AirConditioner) lastResult).status = dev.status;
                return lastResult;
            }
        }
        if (type.equals(Appliance.AIR_CONDITIONER)) {
            lastResult = new AirConditioner(unit);
        }
        return type.equals(Appliance.AIR_CONDITIONER) ? lastResult : null;
    }

    public Object getLastResult() {
        return lastResult;
    }
}
