/*
 * Extends Entity with a second title, three Timing records for morning, afternoon and evening, and
 * a Status record. The Timing and Status objects are created once in the constructor and handed
 * out by the getters for callers to change in place.
 */
package com.pelretro.bpointservice.model;

public class Preferences extends Entity {
    private String title2;
    private Timing morning;
    private Timing afternoon;
    private Timing evening;
    private char separator;
    private Status status;

    public void setTitle2(final String value)
    {
        this.title2 = value;
    }
    public String getTitle2()
    {
        return this.title2;
    }

    public Preferences()
    {
        this.morning = new Timing();
        this.afternoon = new Timing();
        this.evening = new Timing();
        this.separator = '?';
        this.status = new Status();
    }

    public Timing getMorning()
    {
        return this.morning;
    }
    public Timing getAfternoon()
    {
        return this.afternoon;
    }
    public Timing getEvening()
    {
        return this.evening;
    }

    public Status getStatus()
    {
        return this.status;
    }

    /**
     * Inner class, so each Timing belongs to a Preferences instance; count, start and end all
     * start at 0.
     */
    public class Timing  {
        public int count;
        public long start;
        public long end;

        public Timing()
        {
            this.count = 0;
            this.start = 0;
            this.end = 0;
        }
    }

    public class Status {
        public boolean enabled;
        public long timestamp;
    }

}
