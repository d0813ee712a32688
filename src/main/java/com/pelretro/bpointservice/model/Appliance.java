/*
 * Base for appliance models: type holds a tag such as AIR_CONDITIONER, which callers compare with
 * equals before casting to the subclass.
 */
package com.pelretro.bpointservice.model;

public abstract class Appliance {
    public String type;
    public boolean busy;
    public String extra, status;

    public final static String AIR_CONDITIONER = "AIR_CONDITIONER";

    /**
     * Package-private, so subclasses must live in this package; extra and status start empty
     * rather than null.
     */
    Appliance() {
        this.busy = false;

        this.extra = "";
        this.status = "";
    }

    public abstract String format(boolean flag);
}
