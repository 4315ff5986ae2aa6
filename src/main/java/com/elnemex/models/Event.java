/*
 * Holds one event, and implements Serializable. It is filled either by the long constructor or by
 * setParameters. Both store the core fields and parse date and dateEnd into Date objects. Only
 * setParameters also keeps the start and end timestamps in seconds, builds the boxDateAB label and
 * sets organizerUser from the current session. distanceFrom and recalculateDistancesFrom fill
 * distanceFromHere, which DateComparator and DistanceComparator sort on; the other members get and
 * set single fields.
 */
package com.elnemex.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.elnemex.pinevent.PineventApplication;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Event implements Serializable {

    /**
     * Stays empty until setParameters builds it. LinkedinClient.tryShareEvent puts it into the
     * shared event description.
     */
    private String boxDateAB="";
    public Integer id;
    public int geolocated_checkin;
    public String name;
    public String desc;
    public String city;
    public String place;
    public int type;
    public String location;
    public String date;
    public String dateEnd;
    private String boxA;
    private String boxB;
    public double latitude;
    public double longitude;
    public boolean checked;
    public boolean fav;
    public boolean featured;
    public String hashtag;
    public int macro_id;
    public ArrayList<Integer> eventCategory;
    public int paid;
    /**
     * Parsed from date with the pattern dd/MM/yyyy HH:mm in both fill paths, and null when the
     * text does not match.
     */
    public Date dataObject;
    public String link = null;
    public int numeroPartecipanti;
    private boolean isOrganizer=false;

    private ArrayList<PinEventUser> listaRelatori = null;

    private ArrayList<PinEventUser> listaPartecipanti = null;

    /**
     * Filled from the listaPartecipanti string argument of the constructor and setParameters. It
     * is not the listaPartecipanti field, which holds PinEventUser objects.
     */
    private ArrayList<String> listaFotoPartecipanti;

    /**
     * -1 means no distance has been computed, or none could be, since distanceFrom returns -1
     * without a reference point.
     */
    public float distanceFromHere=-1;

    public String img=null;
    public String organizer=null;
    public String screenNameOrganizer=null;
    public Boolean followOrganizer=false;

    public Date dataObjectEnd;

    /**
     * Both lists start empty rather than null, so their getters return a list even if nothing was
     * set.
     */
    private List<Pdf> pdfList = new ArrayList<Pdf>();
    private ArrayList<Photo> photoGallery = new ArrayList<Photo>();
    private boolean showPdfAfterFollow = false;
    private int poll=0;
    private int pdfCount =0;
    private PinEventUser organizerUser = null;
    private boolean gallery=false;
    /**
     * Both start as true, and neither the constructor nor setParameters changes them.
     */
    private boolean qrcodeCheckin = true;
    private boolean reserved = true;
    private String accessCode = null;
    private boolean allow_upload_photo;
    /**
     * Seconds since the epoch as given to setParameters. The constructor leaves both null.
     */
    private Long timestampEnd;
    private Long timestampStart;
    /**
     * Null until setSponsors is called, and getSponsors reads its size, so it must be set first.
     */
    private ArrayList<Sponsor> sponsors;
    private boolean allowModerationPhoto;

    public Event() {
    }

    /**
     * Initialize basic event params with this constructor, other params can be setted after the instance creation
     */
    public Event(int id, String name, String desc, String city, String place, String location, String date,
                 String dateEnd, String boxA, String boxB, double latitude, double longitude, int type, boolean is_fav,boolean is_checked,boolean is_featured,String hashtag,
                 int macro_id, String img, String organizer, ArrayList<Integer> eventCategory, int paid, int numeroPartecipanti,
                 ArrayList<String> listaPartecipanti,int poll, boolean allow_upload_photo){
        // Leaves boxDateAB empty, both timestamps null and organizerUser null; only setParameters
        // fills those.
        this.id = id;
        this.name=name;
        this.desc=desc;
        this.city=city;
        this.place=place;
        this.type=type;
        this.location=location;
        this.date=date;
        this.dateEnd=dateEnd;
        this.boxA = boxA;
        this.boxB = boxB;
        this.latitude=latitude;
        this.longitude=longitude;
        this.img=img;
        this.organizer=organizer;
        this.eventCategory = eventCategory;
        this.numeroPartecipanti = numeroPartecipanti;
        this.paid = paid;
        // A null list keeps the current value, which here is null.
        if(listaPartecipanti!=null)
            this.listaFotoPartecipanti = listaPartecipanti;
        // A string that fails to parse leaves its Date null instead of aborting the constructor.
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            this.dataObject=dateformat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            dataObject = null;
        }
        try{
            this.dataObjectEnd=dateformat.parse(dateEnd);
        }catch (ParseException e) {
            e.printStackTrace();
            dataObjectEnd = null;
        }
        this.checked=is_checked;
        this.fav=is_fav;
        this.featured=is_featured;
        this.hashtag=hashtag;
        this.macro_id=macro_id;
        this.poll=poll;
        this.allow_upload_photo = allow_upload_photo;
    }

    /**
     * Set basic event params with extended setParamters
     */
    public void setParameters(int id, String name, String desc, String city, String place, String location, String date,
                 String dateEnd, String boxA, String boxB, int type, boolean is_fav,boolean is_checked,boolean is_featured,
                 String hashtag,
                 int macro_id, String img, String organizer, ArrayList<Integer> eventCategory, int paid, int numeroPartecipanti,
                 ArrayList<String> listaPartecipanti,int poll, int pdfCount, Long start_date, Long end_date,  boolean showPdfAfterFollow,double latitude,double longitude){
        // Sets the constructor's core fields plus pdfCount, the timestamps and showPdfAfterFollow.
        // It also builds boxDateAB and replaces organizerUser, but leaves allow_upload_photo as it
        // was.
        this.id = id;
        this.name=name;
        this.desc=desc;
        this.city=city;
        this.place=place;
        this.type=type;
        this.location=location;
        this.date=date;
        this.dateEnd=dateEnd;
        this.boxA = boxA;
        this.boxB = boxB;
        Calendar startCalendar = null;
        Calendar endCalendar = null;
        // A non-null box string is what enables each calendar. The timestamp is then unboxed and
        // multiplied by 1000, so start_date or end_date must not be null when its box text is set;
        // 3600 becomes 3600000 ms.
        if(boxA!=null) {
            startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(start_date*1000);
        }
        if(boxB!=null) {
            // The end calendar uses Locale.ENGLISH and the start one the default locale. Only
            // year, month and day are compared below.
            endCalendar = Calendar.getInstance(Locale.ENGLISH);
            endCalendar.setTimeInMillis(end_date*1000);
        }
        // A single-day event shows the full weekday name, " - ", then day and short month.
        // Otherwise it shows "dd MMM - dd MMM", start then end; with a date missing it stays as it was.
        if (startCalendar != null && endCalendar != null && startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR) &&
                    startCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH) &&
                    startCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH)) {
                Date d1 = startCalendar.getTime();
                // These formatters use the default locale, so weekday and month names follow the
                // device language.
                boxDateAB = new SimpleDateFormat("EEEE - dd MMM").format(d1);
            } else if (startCalendar != null && endCalendar != null) {
                Date d1 = startCalendar.getTime();
                String dA = new SimpleDateFormat("dd MMM").format(d1);
                Date d2 = endCalendar.getTime();
                String dB = new SimpleDateFormat("dd MMM").format(d2);
                boxDateAB = dA + " - " + dB;
            }
        this.img=img;
        this.organizer=organizer;
        this.eventCategory = eventCategory;
        this.numeroPartecipanti = numeroPartecipanti;
        this.latitude=latitude;
        this.longitude=longitude;
        this.paid = paid;
        // With a null list the existing one is kept, so a second call with null does not clear it.
        if(listaPartecipanti!=null)
            this.listaFotoPartecipanti = listaPartecipanti;
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            this.dataObject=dateformat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            dataObject = null;
        }
        try{
            this.dataObjectEnd=dateformat.parse(dateEnd);
        }catch (ParseException e) {
            e.printStackTrace();
            dataObjectEnd = null;
        }
        this.checked=is_checked;
        this.fav=is_fav;
        this.featured=is_featured;
        this.hashtag=hashtag;
        this.macro_id=macro_id;
        this.poll=poll;
        this.pdfCount = pdfCount;
        this.timestampStart = start_date;
        this.timestampEnd = end_date;
        this.showPdfAfterFollow = showPdfAfterFollow;
        // Always replaced by a new user carrying the current session's id, which discards any user
        // set earlier through setOrganizerUser.
        organizerUser = new PinEventUser();
        organizerUser.id = PineventApplication.getInstance().getSession().getId();
    }


    public int getGeolocated_checkin() {return geolocated_checkin;}

    public void setGeolocated_checkin(int geolocated_checkin) {this.geolocated_checkin = geolocated_checkin;}


    public boolean isGallery() {
        return gallery;
    }

    public void setGallery(boolean gallery) {
        this.gallery = gallery;
    }

    public ArrayList<String> getListaFotoPartecipanti() {
        return listaFotoPartecipanti;
    }

    public void setListaFotoPartecipanti(ArrayList<String> listaFotoPartecipanti) {
        this.listaFotoPartecipanti = listaFotoPartecipanti;
    }

    public List<Pdf> getPdfList() {
        return pdfList;
    }

    public void setPdfList(List<Pdf> pdfList) {
        this.pdfList = pdfList;
    }

    public int getPoll() {
        return poll;
    }

    public void setPoll(int poll) {
        this.poll = poll;
    }

    public ArrayList<PinEventUser> getListaRelatori() {
        return listaRelatori;
    }

    public void setListaRelatori(ArrayList<PinEventUser> listaRelatori) {
        this.listaRelatori = listaRelatori;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public boolean isReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public ArrayList<PinEventUser> getListaPartecipanti() {
        return listaPartecipanti;
    }

    public void setListaPartecipanti(ArrayList<PinEventUser> listaPartecipanti) {
        this.listaPartecipanti = listaPartecipanti;
    }

    public boolean isQrcodeCheckin() {
        return qrcodeCheckin;
    }

    public void setQrcodeCheckin(boolean qrcodeCheckin) {
        this.qrcodeCheckin = qrcodeCheckin;
    }

    public ArrayList<Photo> getPhotoGallery() {
        return photoGallery;
    }

    public void setPhotoGallery(ArrayList<Photo> photoGallery) {
        this.photoGallery = photoGallery;
    }

    public void setChecked(boolean checked){
        this.checked=checked;
    }

    public void setFav(boolean fav){
        this.fav=fav;
    }

    /**
     * Returns the distance in metres that Location.distanceBetween writes into results[0], or -1
     * when latLng is null.
     */
    public float distanceFrom(LatLng latLng) {
        float[] results = new float[3];
        if(latLng!=null) {
            Location.distanceBetween(latLng.latitude, latLng.longitude, latitude, longitude, results);
            return results[0];
        }else return -1;
    }

    /**
     * Writes distanceFromHere on each event in place. With a null latLng every event gets -1, so
     * the comparators see equal distances; call this before sorting.
     */
    public static void recalculateDistancesFrom(LatLng latLng, ArrayList<Event> lista) {
        for(Event m : lista)
            m.distanceFromHere=m.distanceFrom(latLng);
    }

    public int getPdfCount() {
        return pdfCount;
    }

    public void setPdfCount(int pdfCount) {
        this.pdfCount = pdfCount;
    }



    public boolean isShowPdfAfterFollow() {
        return showPdfAfterFollow;
    }

    public void setShowPdfAfterFollow(boolean showPdfAfterFollow) {
        this.showPdfAfterFollow = showPdfAfterFollow;
    }

    public String getBoxDateAB() {
        return boxDateAB;
    }

    public Long getTimestampEnd() {
        return timestampEnd;
    }

    public Long getTimestampStart() {
        return timestampStart;
    }

    public PinEventUser getOrganizerUser() {
        return organizerUser;
    }

    public void setOrganizerUser(PinEventUser organizerUser) {
        this.organizerUser = organizerUser;
    }

    public boolean isOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(boolean organizer) {
        isOrganizer = organizer;
    }

    public void setAllowUploadPhoto(boolean value){allow_upload_photo = value;}

    public boolean isAllowUploadPhoto() {
        return allow_upload_photo;
    }

    /**
     * Builds a new array from the list each time, so changing the array does not touch the list.
     */
    public Sponsor[] getSponsors() {
        return sponsors.toArray(new Sponsor[sponsors.size()]);
    }

    public void setSponsors(ArrayList<Sponsor> sponsors) {
        this.sponsors = sponsors;
    }
    public boolean isAllowModerationPhoto() {
        return allowModerationPhoto;
    }

    public void setAllowModerationPhoto(boolean allowModerationPhoto){this.allowModerationPhoto = allowModerationPhoto; }


}
