/*
 * Static helpers that hold no state of their own and work from the session, the stored preferences
 * and the last device position in MainActivity.latLng. Check-in first tests login and the event's
 * time and place, then opens a QR scan or sends checkin.php, passing on only replies whose error
 * is 0. Agenda saving and removal go through agenda.php and, when the calendar setting is on, hand
 * a successful reply to the calendar permission check, which may lead to the device calendar
 * helpers at the end. JSON objects from the server are turned into Event, Pdf and Photo models,
 * and registration builds one register.php request used by both the form and the social flow.
 */
package com.elnemex.utility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.PopupOneButton;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.models.Photo;
import com.elnemex.models.PinEventSession;
import com.elnemex.models.PinEventUser;
import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.QRCodeActivity;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.elnemex.twitter.TwitterClient;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Event logic shared by the list, the event screen and the map: check-in and agenda, sharing,
 * card header, JSON to model conversion, registration, device calendar and gallery.
 */
public class CommonFunctionsEvent {

    /**
     * Largest distance in metres from the event place at which the button check-in is offered
     * for a geolocated event.
     */
    private static final float DISTANZA_MASSIMA_CHECKIN = 1000;

    // ----------------------------------------------------------------------------------------
    // Time and place rules

    /**
     * true while now is between the start and the end of the event.
     */
    public static boolean isEventInThisMoment(Event e) {
        // Any missing date counts as not in progress, so an event without an end date can never be
        // checked in by time.
        if (e == null || e.dataObject == null || e.dataObjectEnd == null) {
            return false;
        }
        // Both bounds are inclusive: with a start of 10:00 and an end of 12:00, a now of exactly
        // 10:00 or 12:00 still returns true.
        Date now = Utils.getDateAndHourOfToday();
        return !now.before(e.dataObject) && !now.after(e.dataObjectEnd);
    }

    /**
     * The event is in progress and either needs no place (online types 4 and 7, or
     * geolocated_checkin 0) or the last known device position is near it.
     */
    public static boolean canDoCheckin(Event e, Context context) {
        // Time is tested first, so even an online event outside its hours gets false.
        if (!isEventInThisMoment(e)) {
            return false;
        }
        // Online types and events with geolocated_checkin 0 skip the position test, so they work
        // with location off or unknown.
        if (e.type == Constants.tipoEventi.WEBINAR4 || e.type == Constants.tipoEventi.WEBINAR7 || e.getGeolocated_checkin() == 0) {
            return true;
        }
        // Without a known position the answer is false. For example, 850 against the 1000 limit
        // passes and 1200 does not, assuming distanceFrom returns metres.
        return MainActivity.latLng != null && e.distanceFrom(MainActivity.latLng) <= DISTANZA_MASSIMA_CHECKIN;
    }

    /**
     * true: the bookmark button is a check-in button (already checked, or check-in possible now);
     * false: it saves the event in the agenda.
     */
    public static boolean checkIfCheckinOrSave(Event e, Context context) {
        // checked is tested first, so an event already checked in keeps the check-in look even
        // after it has ended or the user has moved away.
        return e.checked || canDoCheckin(e, context);
    }

    // ----------------------------------------------------------------------------------------
    // Check-in and agenda

    private static HashMap<String, String> eventParams(Context context, Event e) {
        // Base parameters shared by the button check-in and both agenda actions. Callers add mode
        // or action to this new map before sending.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        // The id is turned into text by concatenation, so a null id would be sent as the word
        // null.
        params.put("eid", "" + e.id);
        return params;
    }

    /**
     * Callers return at once when this is true, so for a logged-out user nothing is sent and no
     * analytics event is logged, only the invite is shown.
     */
    private static boolean mustLogin(Activity context) {
        if (!PineventApplication.getInstance().getSession().isLogged()) {
            invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
            return true;
        }
        return false;
    }

    /**
     * Check-in from a button. With QR check-in (app config and event) it opens QRCodeActivity
     * for result 123; otherwise it sends checkin.php with the device position when known. The
     * listener hears only of a check-in the server made; a refusal shows the server's message instead.
     */
    public static void checkinAction(final Activity context, Event e, BaseActivity activity, final Response.Listener<String> listener,
                                     final RelativeLayout pb, String action) {
        // The login check comes before analytics and before the QR test, so a logged-out tap only
        // shows the invite.
        if (mustLogin(context)) {
            return;
        }
        CommonFunctions.analyticsSendEvent("Evento", action, e.name, context);
        // QR check-in is used only when both the app setting and the event allow it; the progress
        // view is not shown on this path.
        if (PineventApplication.getInstance().isCheckInViaQRCode() && e.isQrcodeCheckin()) {
            Intent intent = new Intent(context, QRCodeActivity.class);
            intent.putExtra("id_event", (int) e.id);
            intent.putExtra("name_event", e.name);
            // The scan result comes back through the calling activity's result callback under
            // request code 123, so that callback must use the same code.
            context.startActivityForResult(intent, 123);
            return;
        }
        // The spinner is shown only on the network path and is hidden again in both the reply and
        // the error handler below.
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        HashMap<String, String> params = eventParams(context, e);
        params.put("mode", "button");
        // The filter is built once here, so the outer listener only has to hide the spinner and
        // then delegate.
        final Response.Listener<String> checkedIn = onlyCheckedIn(context, listener);
        sendCheckin(context, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                checkedIn.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                // A network failure is logged and shown as a generic connection error; the
                // caller's listener is not called.
                PLog.sendException(new RuntimeException("Errore listener checkin: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Check-in after the QR code "event_<eid>" was scanned. The listener hears only of a check-in
     * the server made; a refusal shows the server's message instead.
     */
    public static void doCheckInByEventID(final Activity context, int eid, final Response.Listener<String> listener) {
        // These are the same fields eventParams builds, but from a bare id after a scan, with mode
        // qr instead of button.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        params.put("eid", "" + eid);
        params.put("mode", "qr");
        // No spinner is passed here, so the caller must handle any progress display.
        sendCheckin(context, params, onlyCheckedIn(context, listener), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener checkin qr: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes on to the listener only a check-in the server made (error 0); a refusal shows the
     * server's message instead.
     */
    private static Response.Listener<String> onlyCheckedIn(final Context context, final Response.Listener<String> listener) {
        // The wrapper decides per reply: {"error":0} reaches the listener, while
        // {"error":-2,"message":"Closed"} shows Closed as a toast.
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that is not JSON gives null here; it then reaches showServerMessage,
                // which also ignores it, so the user sees nothing.
                JSONObject o = JSONParser.getObject(response);
                if (o != null && JSONParser.getInt(o, "error") == 0) {
                    listener.onResponse(response);
                } else {
                    // Only a message is shown; the caller's listener is never told about a refused
                    // check-in.
                    showServerMessage(context, response);
                }
            }
        };
    }

    /**
     * The position is added to the caller's map, so the same map should not be reused after this
     * call.
     */
    private static void sendCheckin(Context context, HashMap<String, String> params, Response.Listener<String> rl, Response.ErrorListener el) {
        // Coordinates are sent only when a position is known; without one the server gets no lat
        // or lng keys.
        if (MainActivity.latLng != null) {
            params.put("lat", "" + MainActivity.latLng.latitude);
            params.put("lng", "" + MainActivity.latLng.longitude);
        }
        // getRequest may throw before any network work starts.
        try {
            CommonFunctions.getRequest("checkin.php", rl, el, params, true, context);
        } catch (Exception ex) {
            // A synchronous failure goes through the same error listener, so the spinner is hidden
            // and the connection toast is shown just as for a network error.
            el.onErrorResponse(new VolleyError(ex));
        }
    }

    /**
     * A reply {"error":<0,"message":...} shows its message.
     */
    private static void showServerMessage(Context context, String response) {
        // Replies that are not JSON, have error 0 or lack a message key are ignored, so nothing is
        // shown.
        JSONObject o = JSONParser.getObject(response);
        if (o != null && JSONParser.getInt(o, "error") != 0 && o.has("message")) {
            Toast.makeText(context, JSONParser.getString(o, "message"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the event in the user's agenda (agenda.php add). On success, with the "events in the
     * calendar" setting on, also adds it to the device calendar (asking permission when needed).
     * The listener gets every reply.
     */
    public static void aggiungiPreferito(final Event e, final Activity context, final Response.Listener<String> listener,
                                         final View container, String action) {
        // Adding needs a login; removal in rimuoviPreferito has no such check and logs no
        // analytics event.
        if (mustLogin(context)) {
            return;
        }
        CommonFunctions.analyticsSendEvent("Evento", action, e.name, context);
        // The value 2 is passed on to the calendar permission check to mean adding to the device
        // calendar; 3 in rimuoviPreferito means removing.
        agenda(e, context, listener, container, "add", 2);
    }

    /**
     * Removes the event from the agenda (agenda.php remove) and, with the setting on, from the
     * device calendar.
     */
    public static void rimuoviPreferito(Event e, Activity context, Response.Listener<String> listener, View container) {
        // Removal goes straight to the shared agenda request with action remove and calendar
        // action 3.
        agenda(e, context, listener, container, "remove", 3);
    }

    /**
     * Shared by add and remove; action picks the server operation and calendarAction tells the
     * permission check what to do in the device calendar.
     */
    private static void agenda(final Event e, final Activity context, final Response.Listener<String> listener,
                               final View container, String action, final int calendarAction) {
        HashMap<String, String> params = eventParams(context, e);
        params.put("action", action);
        Response.Listener<String> rl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "agenda: " + response);
                JSONObject o = JSONParser.getObject(response);
                // The device calendar is touched only after the server confirms with error 0, so a
                // failed save never creates a calendar entry.
                if (o != null && JSONParser.getInt(o, "error") == 0) {
                    // The setting is read at reply time, so a change made while the request is
                    // running is still respected.
                    if (PreferencesManager.getEventiSulCal(context) == 1) {
                        CommonFunctionsPermission.checkForCalendarPermission(e, context, container, calendarAction);
                    }
                } else {
                    // Any non-zero error, or a reply that is not JSON, is shown only as a generic
                    // connection error; the server's message is not shown.
                    showError(context, container);
                }
                // The listener is called for every reply, even a refused one, so callers must
                // check error themselves before changing the bookmark state.
                listener.onResponse(response);
            }
        };
        // On a network failure the listener is not called, so the caller's UI stays as it was.
        Response.ErrorListener el = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener agenda: " + error.toString() + " --- " + error.getMessage()));
                showError(context, container);
            }
        };
        // A synchronous failure is logged and shown the same way as a network error.
        try {
            CommonFunctions.getRequest("agenda.php", rl, el, params, true, context);
        } catch (Exception ex) {
            PLog.sendException(ex);
            showError(context, container);
        }
    }

    /**
     * A Snackbar needs a view to attach to; without one a Toast shows the same text.
     */
    private static void showError(Context context, View container) {
        if (container != null) {
            Snackbar.make(container, context.getString(R.string.errore_connessione), Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Share

    /**
     * Both share buttons (the toolbar one may be null) open the share choice.
     */
    public static void clickCondividi(final BaseActivity activity, final Event e, ImageButton share, final ImageButton shareToolbar,
                                      final TwitterLoginButton twitterButton, int source) {
        // One listener serves both buttons, so either button leads to the same share choice.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEvent(e, activity, shareToolbar, twitterButton);
            }
        };
        // Either button may be absent from a layout, so each is wired only when present.
        if (share != null) {
            share.setOnClickListener(click);
        }
        if (shareToolbar != null) {
            shareToolbar.setOnClickListener(click);
        }
    }

    /**
     * With social sharing on (app config) a choice of Facebook, Twitter and LinkedIn; otherwise
     * the system share sheet with the event text.
     */
    public static void shareEvent(final Event e, final BaseActivity activity, ImageButton shareToolbar, TwitterLoginButton twitterButton) {
        // Without social sharing, a plain text intent with the event name as subject lets the
        // system share sheet list the apps that can take it.
        if (!PineventApplication.getInstance().isShareSocial()) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, e.name);
            send.putExtra(Intent.EXTRA_TEXT, shareText(e));
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.condividi)));
            return;
        }
        // Item ids 0 to 2 match the switch cases below; id 3 is the cancel row and has no case, so
        // choosing it does nothing.
        BlockAlert alert = new BlockAlert(activity);
        alert.setHeaderTitle(activity.getString(R.string.condividi));
        alert.add(0, "Facebook", 0);
        alert.add(1, "Twitter", 0);
        alert.add(2, "LinkedIn", 0);
        alert.add(3, activity.getString(R.string.annulla), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                PinEventSession session = PineventApplication.getInstance().getSession();
                // The session is read when an item is chosen, not when the dialog is built, so it
                // reflects any login made in between.
                switch (item.getItemId()) {
                    case 0:
                        FacebookClient.getInstance().tryShareEvent(e, PreferencesManager.getSharePreferenceRegId(activity),
                                PineventApplication.getInstance().getDeviceId_2(), activity);
                        break;
                    case 1:
                        TwitterClient.composeTweet(tweetText(e), e, activity);
                        break;
                    case 2:
                        // LinkedIn sharing needs a LinkedIn session; the popup shows the user's
                        // full name and the event name, and its text goes to LinkedinClient.
                        if (session.isLinkedin()) {
                            PopupOneButton popup = new PopupOneButton(activity, session.getFirstName() + " " + session.getLastName(), e.name, PopupOneButton.SHARE_LINKEDIN) {
                                @Override
                                public void method(String text) {
                                    LinkedinClient.tryShareEvent(e, activity, text);
                                }
                            };
                            popup.show();
                        } else {
                            // Without a LinkedIn session the user is asked to connect LinkedIn
                            // instead of sharing.
                            CommonFunctions.invitoAJoinSuLinkedin(activity, activity.getString(R.string.operation_no_login), null);
                        }
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Adds one hashtag after the name only when one is set, with a # added when it is missing.
     */
    private static String tweetText(Event e) {
        // For example, name Expo with hashtag expo or #expo gives Expo #expo, and a null or empty
        // hashtag gives just Expo.
        String hashtag = e.hashtag == null || e.hashtag.length() == 0 ? "" : " " + (e.hashtag.startsWith("#") ? e.hashtag : "#" + e.hashtag);
        return e.name + hashtag;
    }

    /**
     * Builds the name, a line with the dates, then an optional place and link. For example: Expo,
     * newline, dates - Hall A, newline, link.
     */
    private static String shareText(Event e) {
        // Place and link are added only when set, so a missing one leaves no stray separator.
        String text = e.name + "\n" + e.getBoxDateAB();
        if (e.place != null && e.place.length() > 0) text += " - " + e.place;
        if (e.link != null && e.link.length() > 0) text += "\n" + e.link;
        return text;
    }

    // ----------------------------------------------------------------------------------------
    // Card header and colours

    /**
     * Fills the part of the event card shared by the list row and the info tab: picture on the
     * type colour, featured badge, organizer, "place, dates" ("Online, dates" for types 4 and 7)
     * and name.
     */
    public static void fillCardCommonPart(Event e, Activity context, ImageView icona, ImageView featured,
                                          AppCompatTextView organizzatore, AppCompatTextView data, AppCompatTextView nome) {
        // Every view parameter may be null, so a layout without one of these parts can still use
        // this method.
        if (icona != null) {
            icona.setBackgroundResource(getColourPrimary(e.type));
            // The type colour set as background shows through while the picture loads; the
            // placeholder is used for loading, for errors and when there is no picture.
            if (e.img != null && e.img.length() > 0) {
                Picasso.with(context).load(e.img).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(icona);
            } else {
                icona.setImageResource(R.drawable.placeholder);
            }
        }
        // The badge is removed from layout with GONE, not just hidden, so it leaves no empty gap.
        if (featured != null) {
            featured.setVisibility(e.featured ? View.VISIBLE : View.GONE);
        }
        if (organizzatore != null) {
            organizzatore.setText(e.organizer == null ? "" : e.organizer);
        }
        // Online types show Online instead of a city; other types show the city, or an empty city
        // followed by the comma when city is null.
        if (data != null) {
            // The same online test as in canDoCheckin and getColourPrimary.
            if (e.type == Constants.tipoEventi.WEBINAR4 || e.type == Constants.tipoEventi.WEBINAR7) {
                data.setText("Online, " + e.getBoxDateAB());
            } else {
                // For example, city Milano gives Milano, followed by the dates from getBoxDateAB.
                data.setText((e.city == null ? "" : e.city) + ", " + e.getBoxDateAB());
            }
        }
        if (nome != null) {
            nome.setText(e.name);
        }
    }

    /**
     * Colour resource of an event type: 3 formazione, 4 and 7 online, any other convegno.
     */
    public static int getColourPrimary(int type) {
        // Type 3 is compared as a number while the online types use constants; getColourDark uses
        // the same rules and must be kept in step with this method.
        if (type == 3) {
            return R.color.type_formazione;
        } else if (type == Constants.tipoEventi.WEBINAR4 || type == Constants.tipoEventi.WEBINAR7) {
            return R.color.type_online;
        }
        return R.color.type_convegno;
    }

    /**
     * The dark variant used for the status bar; its branches mirror getColourPrimary one for one.
     */
    private static int getColourDark(int type) {
        if (type == 3) {
            return R.color.type_formazione_dark;
        } else if (type == Constants.tipoEventi.WEBINAR4 || type == Constants.tipoEventi.WEBINAR7) {
            return R.color.type_online_dark;
        }
        return R.color.type_convegno_dark;
    }

    /**
     * Colours the toolbar (and the other view, when given) by event type, and the status bar
     * with the dark variant.
     */
    public static void setColourHeader(Toolbar toolbar, Activity context, int type, View other) {
        // The toolbar and the optional other view get the same primary colour, so they look like
        // one header.
        if (toolbar != null) {
            toolbar.setBackgroundResource(getColourPrimary(type));
        }
        if (other != null) {
            other.setBackgroundResource(getColourPrimary(type));
        }
        // The status bar colour can be set only from Android 5.0 on; older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            context.getWindow().setStatusBarColor(ContextCompat.getColor(context, getColourDark(type)));
        }
    }

    // ----------------------------------------------------------------------------------------
    // JSON to model

    /**
     * Text of a key, "" when missing or null.
     */
    private static String testo(JSONObject o, String key) {
        // isNull is true both for a missing key and for a JSON null, so a JSON null never comes
        // back as the text null.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /**
     * Fills target from an event object of eventDetailV2.php / events.php and returns it. The
     * dates come from start_date / end_date (seconds). Lists (relators, sponsors, categories,
     * participant pictures) are always set, empty when missing.
     */
    public static Event fromJsonObjectToEvent(JSONObject o, Event target) {
        // A new formatter is created on each call. It formats in the device's default time zone
        // and shows minutes, not seconds.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // A missing start_date gives 0, which formats as the start of the epoch shifted to the
        // device time zone.
        long start = o.optLong("start_date", 0);
        // A missing end_date takes the start, so the event then lasts no time at all.
        long end = o.optLong("end_date", start);
        // Seconds are turned into milliseconds. For example, 1500000000 becomes 1500000000000 ms
        // before formatting.
        String date = format.format(new Date(start * 1000));
        String dateEnd = format.format(new Date(end * 1000));

        // Non-number entries in the category array become 0 through optInt.
        ArrayList<Integer> categories = new ArrayList<Integer>();
        JSONArray cat = o.optJSONArray("categories");
        // The null check in the loop condition lets a missing array simply leave the list empty.
        for (int i = 0; cat != null && i < cat.length(); i++) {
            categories.add(cat.optInt(i));
        }
        // Entries that are not strings are turned into text by optString.
        ArrayList<String> pics = new ArrayList<String>();
        JSONArray p = o.optJSONArray("partecipants_pics");
        for (int i = 0; p != null && i < p.length(); i++) {
            pics.add(p.optString(i));
        }

        // The same two date strings are passed twice, and the raw second values start and end
        // follow later. Missing coordinates become 0.
        target.setParameters(o.optInt("id"), testo(o, "name"), testo(o, "desc"), testo(o, "city"), testo(o, "place"),
                testo(o, "location"), date, dateEnd, date, dateEnd, o.optInt("type"),
                JSONParser.getBoolean(o, "is_fav"), JSONParser.getBoolean(o, "is_checked"), JSONParser.getBoolean(o, "featured"),
                testo(o, "hashtag"), o.optInt("macro_id"), testo(o, "img"), testo(o, "organizer"), categories,
                o.optInt("paid"), o.optInt("partecipants_count"), pics, o.optInt("poll"), o.optInt("pdf_count"),
                start, end, JSONParser.getBoolean(o, "show_pdf_after_follow"),
                o.optDouble("latitude", 0), o.optDouble("longitude", 0));

        // These are set after setParameters; the check-in rules read geolocated_checkin and the QR
        // flag.
        target.setGeolocated_checkin(o.optInt("geolocated_checkin"));
        target.link = testo(o, "link");
        target.screenNameOrganizer = testo(o, "screen_name_organizer");
        target.setIsOrganizer(JSONParser.getBoolean(o, "is_organizer"));
        target.setGallery(JSONParser.getBoolean(o, "gallery"));
        target.setAllowUploadPhoto(JSONParser.getBoolean(o, "allow_upload_photo"));
        target.setAllowModerationPhoto(JSONParser.getBoolean(o, "allow_moderation_photo"));
        target.setQrcodeCheckin(JSONParser.getBoolean(o, "qrcode_checkin"));
        target.setReserved(JSONParser.getBoolean(o, "reserved"));
        target.setAccessCode(testo(o, "access_code"));

        // Array entries that are not objects are skipped, so the list can be shorter than the
        // array.
        ArrayList<PinEventUser> relatori = new ArrayList<PinEventUser>();
        JSONArray rel = o.optJSONArray("relators");
        for (int i = 0; rel != null && i < rel.length(); i++) {
            JSONObject u = rel.optJSONObject(i);
            if (u == null) continue;
            String twid = JSONParser.getString(u, "twid");
            // A twid equal to the text null keeps that text, with no profile link; any other value
            // is built into a Twitter intent address for that user id.
            String twurl = twid.equals("null") ? "null" : "https://twitter.com/intent/user?user_id=" + twid;
            // The friend flag and check-in state come from each relator entry; the last argument
            // is always null here.
            relatori.add(new PinEventUser(JSONParser.getString(u, "uid"), JSONParser.getString(u, "name"), JSONParser.getString(u, "surname"),
                    JSONParser.getString(u, "company"), JSONParser.getString(u, "role"), JSONParser.getString(u, "pic"),
                    JSONParser.getString(u, "fbid"), JSONParser.getString(u, "lkurl"), twurl,
                    JSONParser.getBoolean(u, "is_checked"), JSONParser.getBoolean(u, "is_friend"), null));
        }
        // The list is always replaced, so parsing into a reused Event drops the relators it had
        // before.
        target.setListaRelatori(relatori);

        // Sponsor fields use testo, so missing values become empty strings, not null.
        ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
        JSONArray sp = o.optJSONArray("sponsors");
        for (int i = 0; sp != null && i < sp.length(); i++) {
            JSONObject s = sp.optJSONObject(i);
            // Entries that are not objects are skipped, as with the relators.
            if (s == null) continue;
            sponsors.add(new Sponsor(testo(s, "name"), testo(s, "link"), testo(s, "descrizione"), testo(s, "logo"), testo(s, "logo_esteso")));
        }
        target.setSponsors(sponsors);
        // The same target object is returned, so callers may either use the return value or keep
        // their own reference.
        return target;
    }

    /**
     * Builds one PDF entry; a missing pdf_id becomes -1 and missing texts become empty strings.
     */
    public static Pdf fromJsonObjectToPdf(JSONObject o) {
        // The two visibility flags come from the server; this method does not check them against
        // the check-in or the start time.
        return new Pdf(JSONParser.getBoolean(o, "download"), o.optInt("pdf_id", -1), testo(o, "link"), testo(o, "title"),
                JSONParser.getBoolean(o, "presale"), JSONParser.getBoolean(o, "pdf_enable"), testo(o, "description"),
                testo(o, "relator"), JSONParser.getBoolean(o, "visible_without_checkin"), JSONParser.getBoolean(o, "visible_before_start"));
    }

    /**
     * Builds one gallery photo; the id and timestamp are kept as text as they arrive.
     */
    public static Photo fromJsonObjectToPhoto(JSONObject o) {
        Photo photo = new Photo();
        // Text fields use testo, so a missing or null value becomes an empty string.
        photo.setPhoto_id(testo(o, "photo_id"));
        photo.setPath(testo(o, "path"));
        photo.setPath_thumb(testo(o, "path_thumb"));
        photo.setTimestamp(testo(o, "timestamp"));
        photo.setLikes(o.optInt("likes"));
        photo.setLike(JSONParser.getBoolean(o, "like"));
        photo.setIs_favourite(JSONParser.getBoolean(o, "is_favourite"));
        return photo;
    }

    /**
     * The loaded event with that id, or null.
     */
    public static Event fromEidToPinEventMarker(int eid, Activity context) {
        // A linear scan of the events held in the session; the first one with a matching id is
        // returned.
        for (Event e : PineventApplication.getInstance().getSession().listaEventi) {
            // Events with a null id are skipped, so comparing with the int does not unbox null.
            if (e.id != null && e.id == eid) {
                return e;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Poll, gallery

    /**
     * Poll results for a participant (poll.php results), shown in InstantPoolingResponseContainer
     * without the vote counts.
     */
    public static void getResultPooling(final Activity activity, final RelativeLayout pb, final Event event) {
        // The spinner is hidden in every path below: the reply, the network error and the
        // synchronous failure.
        if (pb != null)
            pb.setVisibility(ProgressBar.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>();
        // The uid here comes from the stored preferences, not from the session as in eventParams.
        params.put("uid", PreferencesManager.getSharePreferenceUid(activity));
        params.put("token", PreferencesManager.getSharePreferenceToken(activity));
        params.put("eid", "" + event.id);
        params.put("action", "results");
        Response.Listener<String> rl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.d("getResultPooling: " + response);
                // A reply that is not JSON does nothing more; the spinner is already hidden.
                JSONObject responseObj = JSONParser.getObject(response);
                if (responseObj != null) {
                    // A missing data or poll key throws, and the handler below only logs it
                    // without telling the user.
                    try {
                        // "data" may be an object or the same object encoded as a JSON string.
                        JSONObject dataObj = JSONParser.getObject(responseObj.getString("data"));
                        Intent intent = new Intent(activity, InstantPoolingResponseContainer.class);
                        // The poll is passed on as JSON text for the results screen to parse.
                        intent.putExtra("poll", dataObj.getString("poll"));
                        intent.putExtra("eid", "" + event.id);
                        // 0 asks the results screen to hide how many votes each answer got.
                        intent.putExtra("show_number_response", 0);
                        // The whole event is passed as Gson JSON, so the results screen gets a
                        // copy, not this object.
                        intent.putExtra("event", new Gson().toJson(event));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        PLog.sendException(e);
                    }
                }
            }
        };
        // A network error only logs and hides the spinner, with no message to the user.
        Response.ErrorListener el = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.sendException(new RuntimeException("Errore listener risultati poll: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        // A synchronous failure also shows the connection error as a long toast.
        try {
            CommonFunctions.getRequest("poll.php", rl, el, params, true, activity);
        } catch (Exception e) {
            PLog.sendException(e);
            if (pb != null)
                pb.setVisibility(ProgressBar.GONE);
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the photo's current like state (gallery.php set_like).
     */
    public static void setLike(Photo photo, Activity context, Response.Listener<String> listener) {
        // The uid is read from the session, as in eventParams.
        String uid = PineventApplication.getInstance().getSession().getId();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // The token is the MD5 of the uid plus fixed text, not the stored login token used by the
        // other requests.
        params.put("token", Utils.md5(uid + "stringafissa"));
        params.put("action", "set_like");
        params.put("photo_id", photo.getPhoto_id());
        // The current flag is sent, so callers must change the photo's like state before calling.
        params.put("like", photo.isLike() ? "1" : "0");
        Response.ErrorListener el = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener like: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        // The caller's listener gets the raw reply; a network error is only logged.
        try {
            CommonFunctions.getRequest("gallery.php", listener, el, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Login invite and registration

    /**
     * Twin of MainActivity.invitoALoginSuLinkedin for any host: "ok" goes back to the start
     * screen (of this MainActivity, or of a new one), "no thanks" does nothing.
     */
    public static void invitoALoginSuLinkedin(final Context context, String message) {
        // Item 0 is ok and item 1 is no thanks; only id 0 has an action.
        BlockAlert a = new BlockAlert(context);
        a.setHeaderTitle(context.getString(R.string.linkedin_login));
        a.setHeaderMessage(message);
        a.add(0, context.getString(R.string.ok), 0);
        a.add(1, context.getString(R.string.no_grazie), 1);
        a.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Choosing no thanks closes the dialog with no other effect.
                if (item.getItemId() == 0) {
                    // Inside MainActivity the existing screen logs out and restarts in place.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).logoutAndStart(null);
                    } else {
                        // From any other screen a new MainActivity is started.
                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to the
                        // screen that asked for login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        });
        a.show();
    }

    /**
     * register.php. pwd and code may be null (social sign-up, no access code). A social account
     * linked in the session is sent along. Shows pb; the caller's listener hides it.
     */
    public static void tryRegister(String firstName, String lastName, String companyName, String title, String mail, String pwd,
                                   String code, final Activity context, final RelativeLayout pb, Response.Listener<String> listener,
                                   boolean marketingConsent, boolean thirdPartyMarketingConsent) {
        // The session is read once, to decide which linked social accounts to send.
        PinEventSession session = PineventApplication.getInstance().getSession();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", firstName);
        params.put("surname", lastName);
        params.put("company", companyName);
        params.put("role", title);
        params.put("mail", mail);
        // pass is put even when null, so how a null value is sent depends on getRequest.
        params.put("pass", pwd);
        // The access code is saved in preferences before hashing, so tryRegisterBefore can reuse
        // it later.
        if (code != null) {
            PreferencesManager.saveSharePreferenceCode(code, context);
            // Only the MD5 of the code plus a fixed suffix is sent, not the code itself.
            params.put("code", Utils.md5(code + "pinevent"));
        }
        params.put("marketing", marketingConsent ? "1" : "0");
        params.put("third_marketing", thirdPartyMarketingConsent ? "1" : "0");
        params.put("pushtoken", PreferencesManager.getSharePreferenceRegId(context));
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        // os is always 1 here; api and versione tell the server which client and build sent the
        // request.
        params.put("os", "1");
        params.put("api", Constants.api);
        params.put("versione", CommonFunctions.versionCode(context));
        // Each social block is added only for accounts linked in the session, so an unlinked
        // account sends none of its keys.
        if (session.isLinkedin()) {
            params.put("id_linkedin", LinkedinClient.idLk);
            params.put("token_linkedin", LinkedinClient.tokenLk);
            params.put("lkurl", LinkedinClient.publicUrlLk);
        }
        if (session.isFacebook()) {
            params.put("id_facebook", FacebookClient.getInstance().id);
            params.put("token_facebook", FacebookClient.getInstance().token);
        }
        if (session.isTwitter()) {
            params.put("id_twitter", TwitterClient.id);
            params.put("token_twitter", TwitterClient.token);
        }
        // The analytics event is logged before the request, so it is logged even for registrations
        // that fail.
        CommonFunctions.analyticsSendEvent("Login", "Registrazione", null, context);
        // The spinner is shown here, but on success only the caller's listener can hide it.
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        // The error handler hides the spinner and shows a long connection-error toast.
        Response.ErrorListener el = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener registrazione: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        };
        // A synchronous failure is routed into the same error handler, so the spinner is still
        // hidden.
        try {
            CommonFunctions.getRequest("register.php", listener, el, params, true, context);
        } catch (Exception e) {
            el.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * Registration without the form, for a social login with no account yet (simplified
     * registration). On success the user is logged in: MainActivity loads the home, any other
     * host (LinkedinActivity) finishes with RESULT_OK.
     */
    public static void tryRegisterBefore(final Activity context, String mail, String firstName, String lastName, String companyName, String title) {
        // The code saved by a previous tryRegister; an empty value means none was given.
        String code = PreferencesManager.getSharePreferenceCode(context);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "tryRegisterBefore: " + response);
                JSONObject o = JSONParser.getObject(response);
                // 0 means registered; -1, -100, -3 and -5 each map to their own message, and any
                // other value gets the generic one.
                int error = JSONParser.getInt(o, "error");
                // On success the login reply is applied before anything else, so the session is
                // logged in when the host reacts.
                if (error == 0) {
                    try {
                        // If the login data cannot be read the user is told and the method stops,
                        // so neither the LinkedIn refresh nor the host step runs.
                        CommonFunctions.responseLoginCommonLine(o, context);
                    } catch (JSONException e) {
                        PLog.sendException(e);
                        Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // With a LinkedIn session the stored LinkedIn data is sent again now that the
                    // account exists.
                    if (PineventApplication.getInstance().getSession().isLinkedin()) {
                        CommonFunctions.tryLinkedinRefresh(LinkedinClient.linkedinResponse, LinkedinClient.tokenLk, context);
                    }
                    // MainActivity loads the logged-in home itself.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).loggedLoadInfo();
                    } else {
                        // Any other host is closed with RESULT_OK and an extra ok set to 1 for the
                        // activity that opened it.
                        context.setResult(Activity.RESULT_OK, new Intent().putExtra("ok", 1));
                        context.finish();
                    }
                } else if (error == -1) {
                    Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
                } else if (error == -100) {
                    Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
                } else if (error == -3) {
                    Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
                } else if (error == -5) {
                    Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                }
            }
        };
        // No form data is sent: password is null, there is no spinner, both consents are false,
        // and an empty code becomes null so no code key is sent.
        tryRegister(firstName, lastName, companyName, title, mail, null, code.length() > 0 ? code : null, context, null, listener, false, false);
    }

    // ----------------------------------------------------------------------------------------
    // Device calendar and gallery

    /**
     * Inserts the event in the first visible calendar of the device and remembers the entry id
     * under the event id. An event already added is not added again.
     */
    public static void addEventToCalendar(Event e, Activity context) {
        // The saved entry id under the event id marks an event already added, so a second call
        // does nothing; events without a start date are skipped too.
        if (e.dataObject == null || PreferencesManager.getSharePreferenceEventCalendar(context, "" + e.id) != null) {
            return;
        }
        try {
            // Asks only for the _ID column of calendars where VISIBLE is 1.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = ?", new String[]{"1"}, null);
            // A null cursor ends the method quietly with no entry.
            if (cursor == null) {
                return;
            }
            long calendarId = -1;
            // Only the first visible calendar is used; with none, calendarId stays -1.
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            // The cursor is closed before the insert, whichever branch follows.
            cursor.close();
            // A device with no visible calendar gets only a debug log.
            if (calendarId == -1) {
                PLog.d(context, "nessun calendario sul dispositivo");
                return;
            }
            // The entry takes the title, the description with HTML removed, the place and the
            // start and end times in milliseconds.
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, e.name);
            // Html.fromHtml(...).toString() strips the markup, so the calendar shows plain text.
            values.put(CalendarContract.Events.DESCRIPTION, e.desc == null ? "" : Html.fromHtml(e.desc).toString());
            values.put(CalendarContract.Events.EVENT_LOCATION, e.place);
            values.put(CalendarContract.Events.DTSTART, e.dataObject.getTime());
            // Without an end date the entry ends when it starts.
            values.put(CalendarContract.Events.DTEND, (e.dataObjectEnd != null ? e.dataObjectEnd : e.dataObject).getTime());
            // The calendar provider needs a time zone for each new event; the device default is
            // used.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // The returned uri ends with the new entry's row id.
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            // The id is saved only when the insert succeeded, so a failed insert can be tried
            // again later.
            if (uri != null) {
                PreferencesManager.saveSharePreferenceEventCalendar("" + e.id, uri.getLastPathSegment(), context);
            }
        } catch (SecurityException ex) {
            PLog.sendException(ex);
        }
    }

    /**
     * Deletes the calendar entry added for the event, if any.
     */
    public static void deleteCalendarEntry(Activity context, int eid) {
        // Only entries this app saved can be deleted; any other event id does nothing.
        String calendarEntry = PreferencesManager.getSharePreferenceEventCalendar(context, "" + eid);
        // A missing saved id means no entry was added, so nothing is deleted.
        if (calendarEntry == null) {
            return;
        }
        try {
            // The saved text is the row id from the insert; it is appended to the events uri to
            // point at that one entry.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(calendarEntry));
            context.getContentResolver().delete(uri, null, null);
            // The saved key is removed after the delete, so addEventToCalendar can add the event
            // again later.
            PreferencesManager.removeString("" + eid, context);
        } catch (SecurityException ex) {
            PLog.sendException(ex);
        }
    }

    /**
     * Saves the bitmap in the device pictures and tells it on container.
     */
    public static void addImageToGallery(String photoUrl, Activity context, Bitmap bitmap, View container) {
        // The title is the last path part of the address, for example abc.jpg from an address
        // ending in /img/abc.jpg; PinEvent is used when there is none.
        String name = Uri.parse(photoUrl).getLastPathSegment();
        // insertImage returns null when the save fails.
        String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name == null ? "PinEvent" : name, "PinEvent");
        // The message tells the user whether the save worked.
        String message = context.getString(saved != null ? R.string.immagine_salvata : R.string.errore_operazione);
        // Snackbar when a view is given, otherwise a Toast with the same text.
        if (container != null) {
            Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
