/*
 * Wraps one private SharedPreferences file named "PinEventPrefs" with typed getters and setters
 * for fixed keys such as the access token, uid, device id, registration id, cookie, counters and
 * flags. Public methods fix the key and the default value, then delegate to private helpers. Those
 * helpers open the file by name on every call, so the Context passed in is the only state handed
 * around. Writes use commit, so each save is on disk when the call returns. A map of string keys
 * to Long values is kept as one JSON string under "MY_MAP". getMap reads it back, and
 * saveMapIFNotExist and replaceMap rewrite it whole.
 */
package com.elnemex.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {


    /**
     * Each save builds a fresh editor and commits a single key, and commit blocks until the write
     * finishes, so every setter does disk I/O on the calling thread.
     */
    private static void saveString(String string, String key, Context c) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, string);
        editor.commit();

    }

    public static void removeString(String key, Context c) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(key);
        editor.commit();

    }

    /**
     * Returns defValue when the key is absent. A key stored with a different type makes getString
     * throw ClassCastException, as the SharedPreferences contract states.
     */
    private static String getString(String key, Context c, String defValue) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        return mPrefs.getString(key, defValue);
    }

    private static int getInteger(String key, Context c, int defValue) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        return mPrefs.getInt(key, defValue);
    }

    private static void saveBoolean(boolean b, String key, Context c) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, b);
        editor.commit();

    }

    /**
     * The Integer is unboxed for putInt, so passing null throws NullPointerException.
     */
    private static void saveInteger(Integer b, String key, Context c) {

        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, b);
        editor.commit();

    }

    private static boolean getBoolean(String key, Context c, boolean defaultValue) {
        SharedPreferences mPrefs = c.getSharedPreferences("PinEventPrefs", Context.MODE_PRIVATE);
        return mPrefs.getBoolean(key, defaultValue);
    }

    public static void saveSharePreferenceToken(String token, Context c) {
        saveString(token, "pinevent_access_token", c);
    }

    public static void saveSharePreferenceCode(String token, Context c) {
        saveString(token, "code", c);
    }

    /**
     * With no stored token, the default is a random digit from 0 to 9, for example "7". It is
     * drawn anew on each call, so the result is never empty or null and can differ between calls.
     */
    public static String getSharePreferenceToken(Context c) {
        Random r = new Random();
        return getString("pinevent_access_token", c, "" + r.nextInt(10));
    }

    public static String getSharePreferenceCode(Context c) {
        return getString("code", c, "");
    }

    public static void removeToken(Context c) {
        removeString("pinevent_access_token", c);
    }

    public static void saveSharePreferenceEventCode(String value, int eid, Context c) {

        String prename = "pinevent_code_";
        saveString(value, prename + eid, c);
    }

    /**
     * Keys are the prefix followed by the event id, so eid 42 reads "pinevent_code_42". A null
     * result means no code was saved for that event.
     */
    public static String getSharedPreferenceEventCode(int eid, Context c) {

        String prename = "pinevent_code_";
        String value = getString(prename + eid, c, null);

        return value;
    }

    public static void saveSharePreferenceUdid(String udid, Context c) {
        saveString(udid, "udid", c);
    }

    public static String getSharePreferenceUdid(Context c) {
        return getString("udid", c, "");
    }

    /**
     * Returns an empty map when nothing is stored. Returns null if the stored text is not valid
     * JSON or a value cannot be read as a long.
     */
    public static HashMap<String, Long> getMap(Context context) {

        try {

            String nome="MY_MAP";

            String jsonMap = getString(nome, context, "");

            HashMap<String, Long> mappa;

            if (jsonMap.equals("")) {
                mappa = new HashMap<>();
            } else {

                JSONObject jsonObject = new JSONObject(jsonMap);

                Iterator<String> keysItr = jsonObject.keys();

                mappa = new HashMap<>();

                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Logs each raw value before conversion. getLong accepts JSON numbers and
                    // truncates a double such as 3.9 to 3.
                    PLog.d("value: " + jsonObject.get(key));
                    Long value = jsonObject.getLong(key);
                    mappa.put(key, value);
                }


            }

            return mappa;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stored map, adds the pair and writes the whole map back. The pair is put
     * unconditionally, so an existing value under chiave is replaced. On a JSON error, nothing is
     * saved.
     */
    public static void saveMapIFNotExist(String chiave, Long valore, Context context) {

        try {

            String nome="MY_MAP";

            String jsonMap = getString(nome, context, "");

            JSONObject jsonObject;

            HashMap<String, Long> mappa;

            // An empty string means no map has been saved yet, so the new map holds only this
            // pair.
            if (jsonMap.equals("")) {
                mappa = new HashMap<>();
                mappa.put(chiave,valore);

                jsonObject = new JSONObject(mappa);

            } else {

                jsonObject = new JSONObject(jsonMap);

                Iterator<String> keysItr = jsonObject.keys();

                mappa = new HashMap<>();

                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    PLog.d("value: " + jsonObject.get(key));
                    Long value = jsonObject.getLong(key);
                    mappa.put(key, value);
                }
                mappa.put(chiave,valore);

                jsonObject = new JSONObject(mappa);

            }


            saveString(jsonObject.toString(),nome,context);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Overwrites the stored map with exactly the given entries; an empty map is stored as "{}".
     */
    public static void replaceMap(HashMap<String, Long> mappa, Context context){

        String nome="MY_MAP";

        JSONObject jsonObject = new JSONObject(mappa);

        saveString(jsonObject.toString(), nome,context);

    }

    public static void saveSharePreferenceUid(String uid, Context c) {
        saveString(uid, "pinevent_uid", c);
    }

    public static void removeSharePreferenceUid(Context c) {
        removeString("pinevent_uid", c);
    }


    /**
     * "0" is returned when no uid is stored, including after removeSharePreferenceUid.
     */
    public static String getSharePreferenceUid(Context c) {
        return getString("pinevent_uid", c, "0");
    }

    public static Boolean getSharePreferenceTutorial2Shown(Context c) {
        return getBoolean("tutorial2Shown", c, false);
    }

    public static void setSharePreferenceTutorial2Shown(Context c, boolean value) {
        saveBoolean(value, "tutorial2Shown", c);
    }

    public static int getContatoreAccessi(Context c) {
        return getInteger("contatore_accessi", c, 0);
    }

    public static void setContatoreAccessi(Context c, int value) {
        saveInteger(value, "contatore_accessi", c);
    }

    /**
     * Defaults to 1 rather than 0 when never set.
     */
    public static int getEventiSulCal(Context c) {
        return getInteger("eventi_sul_cal", c, 1);
    }

    public static void setEventiSulCal(Context c, int value) {
        saveInteger(value, "eventi_sul_cal", c);
    }

    public static Boolean getSharePreferenceShowReview(Context c) {
        return getBoolean("show_review", c, true);
    }

    public static void setSharePreferenceShowReview(Context c, boolean value) {
        saveBoolean(value, "show_review", c);
    }

    public static String getSharePreferenceRegId(Context c) {
        return getString("registration_id", c, "");
    }

    public static void saveSharePreferenceRegId(String regId, Context c) {
        saveString(regId, "registration_id", c);
    }

    /**
     * The event id is used directly as the key, with no prefix, in the same file as the fixed keys
     * above.
     */
    public static String getSharePreferenceEventCalendar(Context c, String eventId) {
        return getString(eventId, c, null);
    }

    public static void saveSharePreferenceEventCalendar(String eventId, String calendarId, Context c) {
        saveString(calendarId, eventId, c);
    }

    public static void saveSharePreferenceCookie(String cookie, Context c) {
        saveString(cookie, "CookieValue", c);
    }

    public static String getSharePreferenceCookie(Context c) {
        return getString("CookieValue", c, null);
    }

    public static void saveSharePreferenceAppVersion(Context c, int value) {
        saveInteger(value, "appVersion", c);
    }

    /**
     * Integer.MIN_VALUE marks a version never saved, so any saved version compares greater than
     * it.
     */
    public static int getAppVersion(Context c) {
        return getInteger("appVersion", c, Integer.MIN_VALUE);
    }

}
