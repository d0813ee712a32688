/*
 * Extends Entity with a nickname, settable only through setNickname, and width, height and depth
 * that start at 0 with a marker of '?'.
 */
package com.pelretro.bpointservice.model;

public class Profile extends Entity {
    private String nickname;
    private int width;
    private int height;
    private int depth;
    private char marker;

    public Profile() {
        this.width = 0;
        this.height = 0;
        this.depth = 0;
        this.marker = '?';
    }

    public void setNickname(final String value)
    {
        this.nickname = value;
    }
}
