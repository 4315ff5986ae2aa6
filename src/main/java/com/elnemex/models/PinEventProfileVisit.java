package com.elnemex.models;

/**
 * A visit to the user's profile (visitors.php): who, how (tipo 0 Facebook, 1 LinkedIn, 2 Twitter,
 * 3 chat) and when.
 */
public class PinEventProfileVisit {
    public PinEventUser user;
    public int tipo;
    public String date;
    /** Seconds. */
    private long timestamp;

    public PinEventProfileVisit(PinEventUser user, int tipo, String date) {
        this.user = user;
        this.tipo = tipo;
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
