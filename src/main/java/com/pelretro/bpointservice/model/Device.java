/*
 * Holds one device's display and colour state: a label, an icon, HSV settings, an on flag with a
 * level and an RGB colour, a power flag, a state byte, a fixed list of three channels and a random
 * seed. The constructor builds every part up front, so the getters never return null parts, and
 * the setters write into those existing objects rather than replacing them. Hsv, Control, Label
 * and Icon are inner classes tied to a Device instance. Rgb and Channel are static and
 * Serializable, so they can be created on their own.
 */
package com.pelretro.bpointservice.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Device extends Entity {
    public class Hsv {
        public byte hue;
        public byte saturation;
        public byte brightness;
    }

    public static class Rgb implements Serializable {
        public byte red;
        public byte green;
        public byte blue;
    }

    public static class Channel implements Serializable {
        public boolean active;
        public byte brightness;
        public byte warmth;
        public byte saturation;
        public byte hue;
        public byte intensity;
        public byte contrast;
        public byte mode;
        public Rgb color;

        /**
         * Every byte attribute starts at -1 rather than 0. color gets its own Rgb so that
         * setChannel can copy the components into it without a null check.
         */
        public Channel() {
            this.active = false;
            this.brightness = -1;
            this.warmth = -1;
            this.saturation = -1;
            this.hue = -1;
            this.intensity = -1;
            this.contrast = -1;
            this.mode = -1;

            this.color = new Rgb();
        }
    }

    public class Control {
        public byte level;
        public boolean on;
        public Rgb color;

        public Control() {
            this.color = new Rgb();
        }
    }

    public class Label {
        public byte alignment;
        public String text;
    }

    public class Icon {
        public byte kind;
        public Bitmap image;
    }


    private Label info;
    private Icon icon;
    private Hsv settings;
    private Control control;
    private boolean powered;

    /**
     * Sets both the list's initial capacity and the number of Channel objects created, so the
     * valid channel indexes are 0 to 2.
     */
    private int maxChannels = 3;

    private byte state;
    private ArrayList<Channel> channels;

    private final int version = 6;
    /**
     * Set to -1 first and then replaced in the constructor by generateSeed, so a new Device
     * carries a random value until setSeed overwrites it.
     */
    private long seed;

    public Device() {
        this.seed = -1;

        this.info = new Label();
        this.icon = new Icon();
        this.settings = new Hsv();
        this.control = new Control();

        this.channels = new ArrayList<>(maxChannels);
        for (int i = 0; i < maxChannels; i++)
            this.channels.add(new Channel());

        this.state = 0;
        generateSeed();
    }

    public void setInfo(byte alignment, final String text)
    {
        this.info.alignment = alignment;
        this.info.text = text;
    }
    public Label getInfo()
    {
        return this.info;
    }

    public void setIcon(byte kind, Bitmap image)
    {
        this.icon.kind = kind;
        this.icon.image = image;
    }

    public Icon getIcon() {
        return this.icon;
    }

    public void setSettings(byte hue, byte saturation, byte brightness)
    {
        this.settings.hue = hue;
        this.settings.saturation = saturation;
        this.settings.brightness = brightness;
    }

    public Hsv getSettings() {
        return this.settings;
    }

    public void setPowered(boolean value)
    {
        this.powered = value;
    }
    public boolean getPowered()
    {
        return this.powered;
    }

    /**
     * Leaves control.level untouched; only setControlMode changes it.
     */
    public void setControl(boolean on, byte red, byte green, byte blue)
    {
        this.control.on = on;
        this.control.color.red = red;
        this.control.color.green = green;
        this.control.color.blue = blue;
    }

    public Control getControl() {
        return this.control;
    }

    public void setControlMode(byte level)
    {
        this.control.level = level;
    }
    public byte getControlMode()
    {
        return this.control.level;
    }

    public void setState(byte state)
    {
        this.state = state;
    }
    public byte getState()
    {
        return this.state;
    }

    public int getMaxChannels()
    {
        return this.maxChannels;
    }

    /**
     * Copies each field, including the three colour bytes, into the stored Channel instead of
     * keeping info, so later changes to info do not reach the device. An index outside 0..2 throws
     * IndexOutOfBoundsException, and a null info or info.color throws NullPointerException.
     */
    public void setChannel(int index, Channel info)
    {
        this.channels.get(index).active = info.active;
        this.channels.get(index).brightness = info.brightness;
        this.channels.get(index).warmth = info.warmth;
        this.channels.get(index).saturation = info.saturation;
        this.channels.get(index).hue = info.hue;
        this.channels.get(index).intensity = info.intensity;
        this.channels.get(index).contrast = info.contrast;
        this.channels.get(index).mode = info.mode;

        this.channels.get(index).color.red = info.color.red;
        this.channels.get(index).color.green = info.color.green;
        this.channels.get(index).color.blue = info.color.blue;
    }

    /**
     * Returns the stored Channel itself, so writing its fields changes the device directly,
     * without going through setChannel.
     */
    public Channel getChannel(int index) {
        return this.channels.get(index);
    }

    /**
     * Uses a fresh java.util.Random on each call; the resulting long can be any value, including
     * -1.
     */
    private void generateSeed() {
        this.seed = new Random().nextLong();
    }
    public long getSeed() {
        return this.seed;
    }
    public void setSeed(long seed) {
        this.seed = seed;
    }
}
