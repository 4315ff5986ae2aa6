/*
 * Holds one chat message with its sender side, display date, numeric timestamp, special flag and
 * type. Three constructors build it: text with a timestamp, text with the special flag, or a
 * Bitmap with the message left null.
 */
package com.elnemex.models;

import android.graphics.Bitmap;

public class PinEventMessage {
    public boolean isMine;
    public String message;
    public String date;
    public long timestamp;
    Bitmap bmp = null;
    public boolean special = false;
    private int type = 0;

    public PinEventMessage(boolean isMine, String message, String date, String timestamp, int type) {
        this.isMine = isMine;
        this.message = message;
        this.date = date;
        this.type = type;
        special = false;
        // The timestamp text is parsed as a decimal long, so "1700" gives 1700. A null leaves 0,
        // and non-numeric text throws NumberFormatException.
        if(timestamp!=null)
            this.timestamp = Long.parseLong(timestamp);
    }

    /**
     * This form takes no timestamp, so the timestamp stays 0.
     */
    public PinEventMessage(boolean isMine, String message, String date, boolean special, int type) {
        this.isMine = isMine;
        this.message = message;
        this.type = type;
        this.date = date;
        this.special = special;
    }

    public PinEventMessage(boolean isMine, Bitmap bmp, String date, String timestamp, int type) {
        this.isMine = isMine;
        this.message = null;
        this.bmp = bmp;
        this.date = date;
        this.type = type;
        special = false;
        if(timestamp!=null)
            this.timestamp = Long.parseLong(timestamp);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
