/*
 * Carries another user's profile data in public fields for the contact and visitor lists. The full
 * constructor turns the placeholder strings "null" and "(null)" for the three social fields into
 * Java null.
 */
package com.elnemex.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PinEventUser {
	public String id;
	public String name;
	public String surname;
	public String company;
	public String role;
	public String pic;
	public String fbid;
	public String lkurl;
	public String twurl;
	public Bitmap blurImage;
	public boolean checked;
	public boolean friend;
	//SKILLS 
	public ArrayList<String> skills;
	private boolean isChat = false;
	private String fbUrl;

	public PinEventUser(){}
	public PinEventUser (String id, String name, String surname, String company, String job, String pic, String fb, String lkin, String tt, boolean check, boolean friend, ArrayList<String> skills){
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.company = company;
		this.role = job;
		this.pic = pic;
        // The match ignores case, so "NULL" and "(Null)" also become null; any other string is
        // kept as is. A null argument throws NullPointerException, because compareToIgnoreCase is
        // called on it.
        if (fb.compareToIgnoreCase("null")==0 || fb.compareToIgnoreCase("(null)")==0)
            this.fbid = null;
        else this.fbid = fb;
        if (lkin.compareToIgnoreCase("null")==0 || lkin.compareToIgnoreCase("(null)")==0)
           this.lkurl = null;
        else this.lkurl = lkin;
        if (tt.compareToIgnoreCase("null")==0 || tt.compareToIgnoreCase("(null)")==0)
            this.twurl = null;
        else this.twurl = tt;
		this.checked = check;
		this.friend = friend;
		// Stored as given; the contact and visitor screens pass null here.
		this.skills = skills;
	}
	public boolean isChat() {
		return isChat;
	}
	public void setIsChat(boolean isChat) {
		this.isChat = isChat;
	}

	public String getFbUrl() {
		return fbUrl;
	}

	public void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}
	
	

}
