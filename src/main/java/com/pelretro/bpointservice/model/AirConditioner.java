/*
 * Models an air-conditioner appliance whose settings are held as strings, picks a default
 * temperature from the display unit, and joins its settings into one state string in format.
 */
package com.pelretro.bpointservice.model;

public class AirConditioner extends Appliance {
    public String temperature;
    public String fan;
    public String swing;
    public String timer;

    /**
     * Fan starts at "1" and swing and timer at "0". Temperature is "25" for C_DEGREE and "77" for
     * F_DEGREE, the same setpoint in both scales. For any other value, such as null, it stays
     * null.
     */
    public AirConditioner(Room.DisplayUnit value) {
        this.type = AIR_CONDITIONER;

        this.fan = "1";

        if (value == Room.DisplayUnit.C_DEGREE) {
            this.temperature = "25";
        }
        else if (value == Room.DisplayUnit.F_DEGREE) {
            this.temperature = "77";
        }

        this.swing = "0";
        this.timer = "0";
    }

    public String getTemperature() {
        return this.temperature;
    }

    public void setTemperature(final String value) {
        this.temperature = value;
    }

    @Override
    public String format(boolean flag) {
        return this.status
                + (flag ? "1" : "0")
                + this.swing
                + this.temperature
                + this.timer
                + "0";
    }
}
