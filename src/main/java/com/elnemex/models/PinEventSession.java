/*
 * Holds the current user's profile, social-login flags, push channel, badge counters and the
 * public in-memory lists of events, contacts, messages and notifications, plus a few message and
 * event ids. Nearly every member is a plain getter or setter. The exception is setId, which also
 * tags Firebase Analytics as a logged or guest user and, outside debug builds, hands mail, id and
 * full name to Crashlytics. Because setId reads mail, firstName and lastName at the moment it
 * runs, set those first if Crashlytics should receive them.
 */
package com.elnemex.models;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.utility.PLog;

import java.util.ArrayList;

public class PinEventSession {

	private String pic = "";
	private String title = "";
	private String companyName = "";
	private boolean isFacebook = false;
	private boolean isLinkedin = false;
	private boolean isTwitter = false;
	private String id;
    private String firstName = "";
	private String lastName = "";
	private String mail = "";
	/**
	 * Independent of id: setId never changes it, and the contacts and visitors screens decide
	 * whether to fetch by this flag alone.
	 */
	private boolean logged = false;
	
	private String pushChannel = "1111111111111111";
	private int textBadgeMessages = 0;
	private int textBadgeNotification = 0;
	/**
	 * These lists are public and mutated in place by screens; the contacts screen clears and
	 * refills listaContatti, which its adapter also holds.
	 */
	public 	ArrayList<Event> listaEventi = new ArrayList<Event>();
	public 	ArrayList<Event> listaEventiVisibili = new ArrayList<Event>();
	public 	ArrayList<PinEventUser> listaContatti = new ArrayList<PinEventUser>();
	public 	ArrayList<PinEventMessage> listaMessaggi = new ArrayList<PinEventMessage>();
	public 	ArrayList<PinEventNotification> listaNotifiche = new ArrayList<PinEventNotification>();

    private int singleEid = 0; 
    String lastSidMessage = null;
	String lastRidMessage = null;

	public boolean isFacebook() {
		return isFacebook;
	}

	public void setIsFacebook(boolean isFacebook) {
		this.isFacebook = isFacebook;
	}

	public boolean isLinkedin() {
		return isLinkedin;
	}

	public void setIsLinkedin(boolean isLinkedin) {
		this.isLinkedin = isLinkedin;
	}

	public boolean isTwitter() {
		return isTwitter;
	}

	public void setIsTwitter(boolean isTwitter) {
		this.isTwitter = isTwitter;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setId(String id, Context context) {
        PLog.d(context, "setto uid: " + id);
		// The id is stored before any check, so the field is already updated even if the parsing
		// below throws.
		this.id = id;
		FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
        // The empty check short-circuits before Integer.valueOf. "42" marks a logged user with
        // id_utente "42"; "", "0" or "-1" mark a guest, and that branch leaves id_utente as it
        // was; a non-numeric id throws NumberFormatException; a null id throws at equals.
        if(!(id.equals("")) && Integer.valueOf(id) > 0){
            mFirebaseAnalytics.setUserProperty("utente_guest_loggato", "Logged User");
            mFirebaseAnalytics.setUserProperty("id_utente", id);
        } else {
            mFirebaseAnalytics.setUserProperty("utente_guest_loggato", "Guest User");
        }

        // Crashlytics gets the identity only in non-debuggable builds, using whatever mail and
        // names are set at this moment.
        if (!PLog.isDebuggable(context))
        {
            Crashlytics.getInstance().core.setUserEmail(mail);
            Crashlytics.getInstance().core.setUserIdentifier(id);
            Crashlytics.getInstance().core.setUserName(firstName + " " + lastName);
        }
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public String getPushChannel() {
		return pushChannel;
	}

	public void setPushChannel(String pushChannel) {
		this.pushChannel = pushChannel;
	}

	public int getTextBadgeMessages() {
		return textBadgeMessages;
	}

	public void setTextBadgeMessages(int textBadgeMessages) {
		this.textBadgeMessages = textBadgeMessages;
	}

	public int getTextBadgeNotification() {
		return textBadgeNotification;
	}

	public void setTextBadgeNotification(int textBadgeNotification) {
		this.textBadgeNotification = textBadgeNotification;
	}



	public int getSingleEid() { return singleEid; }

	public void setSingleEid(int singleEid) { this.singleEid = singleEid; }

	public String getLastSidMessage() { return lastSidMessage; }

	public void setLastSidMessage(String lastSidMessage) { this.lastSidMessage = lastSidMessage; }

	public String getLastRidMessage() { return lastRidMessage; }

	public void setLastRidMessage(String lastRidMessage) { this.lastRidMessage = lastRidMessage; }



	
	
}
