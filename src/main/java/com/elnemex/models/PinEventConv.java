/*
 * Holds the summary of one conversation: the other user's uid, name, company, role and picture,
 * the last message with its date and type, unread state and counter, a broadcast id and a relator
 * flag. It implements Serializable, and the constructor only copies its arguments into public
 * fields.
 */
package com.elnemex.models;

import java.io.Serializable;

public class PinEventConv implements Serializable {
    public String uid;
    public String name;
    public String surname;
    public String company;
    public String role;
    public int eidBroadcast;
    public String pic;
    public String lastMessage;
    public String lastMessageDate;
    public boolean unread;
    public boolean relator;

    public int unread_counter;
    public int typeLastMessage ;

    /**
     * The argument broadcast fills eidBroadcast, and the last argument, type, fills
     * typeLastMessage.
     */
    public PinEventConv(String uid, String name, String surname, String company, String role, String pic, String lastMessage, String lastMessageDate,boolean unread,int unread_counter, int broadcast, boolean relator, int type) {
        this.uid = uid;
        this.name = name;
        this.surname = surname;
        this.company = company;
        this.role = role;
        this.eidBroadcast = broadcast;
        this.pic = pic;
        this.lastMessage = lastMessage;
        this.lastMessageDate = lastMessageDate;
        this.unread = unread;
        this.relator = relator;
        this.unread_counter = unread_counter;
        this.typeLastMessage = type;
    }
}
