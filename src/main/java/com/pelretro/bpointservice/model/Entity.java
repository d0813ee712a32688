/*
 * Base record for model objects, with a title, id, description, selection, serial, code, priority
 * and deletion flag, plus Android Parcelable support. Only serial, code, priority and description
 * cross a Parcel. writeToParcel writes them in that order, and CREATOR reads them back in the same
 * order into a new plain Entity. The other fields therefore come back at their defaults, and
 * neither subclass state nor the subclass type is carried.
 */
package com.pelretro.bpointservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Entity implements Parcelable {

    public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator() {
        @Override
        public Entity createFromParcel(final Parcel source) {
            return readEntity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return newEntityArray(size);
        }

        // Reads must follow writeToParcel's order of string, string, int, string; swapping two
        // lines would put values into the wrong fields.
        public Entity readEntity(final Parcel source) {
            Entity entity = new Entity();
            entity.serial = source.readString();
            entity.code = source.readString();
            entity.priority = source.readInt();
            entity.description = source.readString();
            return entity;
        }

        public Entity[] newEntityArray(int size) {
            return new Entity[size];
        }
    };

    private String title = "";
    /**
     * id starts at -1 and description at "", while serial and code start as null, so getSerial and
     * getCode can return null.
     */
    private long id = -1;
    private String description = "";
    private Boolean selected = false;
    private String serial = null;
    private String code = null;
    private int priority = 0;
    private boolean deleted;

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags)
    {
        dst.writeString(this.serial);
        dst.writeString(this.code);
        dst.writeInt(this.priority);
        dst.writeString(this.description);
    }

    public void setTitle(final String value)
    {
        this.title = value;
    }
    public String getTitle()
    {
        return this.title;
    }
    public void setId(final long value)
    {
        this.id = value;
    }
    public long getId()
    {
        return this.id;
    }
    public void setDescription(final String value)
    {
        this.description = value;
    }
    public String getDescription()
    {
        return this.description;
    }
    public void setDeleted(boolean value) {
        this.deleted = value;
    }
    public boolean isDeleted() {
        return this.deleted;
    }
    public void setCode(final String value)
    {
        this.code = value;
    }
    public String getCode()
    {
        return this.code;
    }
    public void setPriority(final int value) {
        this.priority = value;
    }
    public int getPriority() {
        return this.priority;
    }

    public void setSerial(final String value)
    {
        this.serial = value;
    }

    public String getSerial()
    {
        return this.serial;
    }

    /**
     * selected is a Boolean object, so null can be stored and getSelected then returns null.
     */
    public void setSelected(Boolean value) {
        this.selected = value;
    }

    public Boolean getSelected() {
        return this.selected;
    }
}
