/*
 * Extends Entity with a five-slot list of TimeRanges, a temperature string with its unit, upper
 * and lower thresholds, and several flags. Changing the unit converts the stored temperature and
 * both thresholds. setTemperature converts incoming Celsius text when the unit is Fahrenheit.
 * TimeRanges are looked up by their index field, not by list position.
 */
package com.pelretro.bpointservice.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Schedule extends Entity {
    public enum TempUnit {
        C_DEGREE,
        F_DEGREE,
    }

    /**
     * Defaults to the whole day, "00:00" to "24:00", enabled and not highlighted.
     */
    public static class TimeRange implements Serializable {
        public boolean enabled;
        public boolean highlighted;
        public String start;
        public String end;
        public int index;

        public TimeRange(int index) {
            this.highlighted = false;
            this.start = "00:00";
            this.end = "24:00";
            this.enabled = true;
            this.index = index;
        }
    }
    /**
     * Inner class tied to a Schedule. The limits start at 30 and 15 in the Celsius scale the
     * schedule starts in, and setUnit converts them.
     */
    public class Threshold {
        public boolean enabled = false;
        public int upper;
        public int lower;

        public Threshold() {
            this.upper = 30;
            this.lower = 15;
        }
    }
    private boolean locked;
    private boolean enabled;
    private boolean repeating;
    private boolean active;
    private boolean silent;

    /**
     * Only the initial capacity of points; the constructor adds five ranges.
     */
    private int capacity = 5;
    private ArrayList<TimeRange> points;
    private long lastUpdated = 0;

    private Threshold offsets;
    private String temperature;
    private TempUnit unit;

    private String label;
    public Schedule() {
        points = new ArrayList<>(capacity);
        this.temperature = "";
        this.unit = TempUnit.C_DEGREE;
        this.offsets = new Threshold();

        // The indexes run 0, 1, 2, 3 and 5, with no 4. So findPoint(4) returns null while
        // findPoint(5) returns the fifth entry, and only that last entry is highlighted.
        TimeRange range = new TimeRange(0);
        points.add(range);
        range = new TimeRange(1);
        points.add(range);
        range = new TimeRange(2);
        points.add(range);
        range = new TimeRange(3);
        points.add(range);
        range = new TimeRange(5);
        range.highlighted = true;
        points.add(range);
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String value) {
        this.label = value;
    }

    public ArrayList<TimeRange> getPoints() {
        return this.points;
    }

    /**
     * value is read as Celsius. In C_DEGREE it is stored as is; otherwise it is converted, so "20"
     * becomes 9*20/5+32 = "68". Only the Fahrenheit path parses, so non-numeric text throws
     * NumberFormatException there alone.
     */
    public void setTemperature(final String value)
    {
        if (unit == TempUnit.C_DEGREE)
            this.temperature = value;
        else
        {
            int tmp = Integer.parseInt(value);
            tmp = 9*tmp/5 + 32;
            this.temperature = String.format("%d", tmp);
        }
    }

    public void setLocked(final boolean value)
    {
        this.locked = value;
    }
    public void setEnabled(final boolean value)
    {
        this.enabled = value;
    }
    public boolean getEnabled()
    {
        return this.enabled;
    }
    public boolean getLocked()
    {
        return this.locked;
    }
    public void setRepeating(final boolean value)
    {
        this.repeating = value;
    }
    public String getTemperature()
    {
        return this.temperature;
    }

    public void setActive(final boolean value) {
        this.active = value;
    }

    public Threshold getOffsets()
    {
        return this.offsets;
    }

    public void setSilent(final boolean value) {
        this.silent = value;
    }

    public TempUnit getUnit()
    {
        return this.unit;
    }

    public void setLastUpdated(final long value)
    {
        this.lastUpdated = value;
    }
    public long getLastUpdated()
    {
        return this.lastUpdated;
    }

    /**
     * Linear search on TimeRange.index, returning the first match or null.
     */
    public TimeRange findPoint(int index)
    {
        TimeRange result = null;
        for (TimeRange range : this.points)
            if (range.index == index) {
                result = range;
                break;
            }
        return result;
    }
    /**
     * The field is updated first, and the branch then converts from the other scale. The integer
     * math truncates: upper 30 and lower 15 become 86 and 59, and 5*(86-32)/9 = 30 and 5*(59-32)/9
     * = 15 bring them back. An empty temperature is skipped, but the thresholds are converted
     * every time.
     */
    public void setUnit(TempUnit unit)
    {
        if (this.unit == unit)
            return;

        this.unit = unit;
        if (this.unit == TempUnit.C_DEGREE)
        {
            if (!this.temperature.equals(""))
            {
                int tmp = Integer.parseInt(this.temperature);
                tmp = 5*(tmp - 32)/9;
                this.temperature = String.format("%d", tmp);
            }

            int num1 = this.offsets.upper;
            this.offsets.upper = 5*(num1 - 32)/9;

            num1 = this.offsets.lower;
            this.offsets.lower = 5*(num1 - 32)/9;
        }
        else // F_DEGREE
        {
            if (!this.temperature.equals(""))
            {
                int tmp = Integer.parseInt(this.temperature);
                tmp = 9*tmp/5 + 32;
                this.temperature = String.format("%d", tmp);
            }

            int num1 = this.offsets.upper;
            this.offsets.upper = 9*num1/5 + 32;

            num1 = this.offsets.lower;
            this.offsets.lower = 9*num1/5 + 32;
        }
    }
}
