/*
 * Adds nothing to Entity; it is a plain concrete Entity subtype with an empty constructor.
 */
package com.pelretro.bpointservice.model;

public class Basic extends Entity {
    public Basic() {
    }
}
