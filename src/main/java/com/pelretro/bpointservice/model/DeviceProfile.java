/*
 * Holds one device's settings: a name and an index string for each of its space, location and
 * equipment, four on/off flags, a list of schedule slots and one optional Bitmap for each
 * ImageKind. The constructor gives every string a non-null empty value and creates five Slot
 * objects up front, so getSlot works for indexes 0 to 4 with no setup. Slots are edited in place:
 * setSlot copies values into the Slot already in the list, and getSlot returns that live object.
 * Images are reached only through the ImageKind switch in setImage and getImage.
 */
package com.pelretro.bpointservice.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceProfile extends Entity {
    /**
     * Selects which of the three Bitmap fields setImage and getImage read or write.
     */
    public enum ImageKind {
        SPACE,
        LOCATION,
        EQUIPMENT
    };

    private String spaceName;
    private String spaceIndex;
    private boolean enabled;
    private boolean active;
    private boolean powerOn;
    private boolean proximityOn;
    /**
     * Can hold more entries than slotCount, because setSlotCount only ever grows the list.
     */
    private ArrayList<Slot> slots;
    private int slotCount;
    private String locationIndex;
    private String equipmentIndex;
    private String locationName;
    private String equipmentName;
    private Bitmap spaceImage;
    private Bitmap locationImage;
    private Bitmap equipmentImage;

    public DeviceProfile() {
        slotCount = 5;
        spaceIndex = "";
        spaceName = "";
        locationIndex = "";
        locationName = "";
        equipmentIndex = "";
        equipmentName = "";

        this.enabled  = false;
        this.active   = false;
        this.powerOn  = false;
        proximityOn   = false;

        // Pre-filling the list lets setSlot and getSlot index straight in; an index outside the
        // list throws IndexOutOfBoundsException.
        this.slots = new ArrayList<>(slotCount);
        for (int i=0; i<slotCount; i++)
            this.slots.add(new Slot());

        spaceImage = null;
        locationImage = null;
        equipmentImage = null;
    }

    /**
     * Every time field starts at -1, the value a Slot keeps until its fields are assigned.
     */
    public static class Slot implements Serializable {
        public boolean enabled = false;
        public int startHour = -1;
        public int startMinute = -1;
        public int endHour = -1;
        public int endMinute = -1;
        public int snoozeMinutes = -1;
        public long lastTriggered = -1;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getSpaceName() {
        return this.spaceName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationName() {
        return this.locationName;
    }

    public void setEquipmentName(String equipmentName) {
        this.equipmentName = equipmentName;
    }

    public String getEquipmentName() {
        return this.equipmentName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isProximityOn() {
        return proximityOn;
    }

    public void setProximityOn(boolean proximityOn) {
        this.proximityOn = proximityOn;
    }

    /**
     * Copies every field except lastTriggered, so editing a slot keeps the time it last triggered;
     * the caller's Slot object is not kept.
     */
    public void setSlot(int index, Slot slot) {
        this.slots.get(index).enabled = slot.enabled;
        this.slots.get(index).startHour = slot.startHour;
        this.slots.get(index).startMinute = slot.startMinute;
        this.slots.get(index).endHour = slot.endHour;
        this.slots.get(index).endMinute = slot.endMinute;
        this.slots.get(index).snoozeMinutes = slot.snoozeMinutes;
    }

    /**
     * Returns the stored object itself, so changes made through it change this profile.
     */
    public Slot getSlot(int index) {
        return this.slots.get(index);
    }

    public void setSpaceIndex(String spaceIndex) {
        this.spaceIndex = spaceIndex;
    }

    public String getSpaceIndex() {
        return this.spaceIndex;
    }

    public void setLocationIndex(String locationIndex) {
        this.locationIndex = locationIndex;
    }

    public String getLocationIndex() {
        return this.locationIndex;
    }

    public void setEquipmentIndex(String equipmentIndex) {
        this.equipmentIndex = equipmentIndex;
    }

    public String getEquipmentIndex() {
        return this.equipmentIndex;
    }

    public void setSlotCount(int count) {
        this.slotCount = count;
        // Only grows the list: going from 5 to 7 appends two new Slots, while setting 3 leaves
        // five entries and getSlotCount returns 3.
        while (this.slots.size() < count)
            this.slots.add(new Slot());
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public void setImage(ImageKind kind, Bitmap image) {
        switch (kind) {
        case SPACE:     this.spaceImage = image;     break;
        case LOCATION:  this.locationImage = image;  break;
        case EQUIPMENT: this.equipmentImage = image; break;
        default: break;
        }
    }

    public Bitmap getImage(ImageKind kind) {
        Bitmap image = null;
        switch (kind) {
        case SPACE:     image = this.spaceImage;     break;
        case LOCATION:  image = this.locationImage;  break;
        case EQUIPMENT: image = this.equipmentImage; break;
        default:                                     break;
        }
        // Null when no image has been set for that kind.
        return image;
    }
}
