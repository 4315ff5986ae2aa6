package com.elnemex.models;

/**
 * One entry of the notification centre (get_notifications.php).
 */
public class PinEventNotification {
    public Long id;
    /** Event the notification is about, 0 when none. */
    public Long eid;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String timestamp;
    public int push_type;
    public String message;
    /** 0 = unread, 1 = read. */
    public int read;

    public PinEventNotification(long id, long eid, String timestamp, int push_type, String message, int read) {
        this.id = id;
        this.eid = eid;
        this.timestamp = timestamp;
        this.push_type = push_type;
        this.message = message;
        this.read = read;
    }
}
