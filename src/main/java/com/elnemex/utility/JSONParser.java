package com.elnemex.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient readers for the server replies. None of them throws: a text that is not a JSON object
 * gives null, a missing string gives "null", a missing int gives -1, a missing boolean false.
 */
public class JSONParser {

    public static JSONObject getObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            PLog.d("JSONParser: not a JSON object");
            return null;
        }
    }

    /**
     * Never null: a missing key or a JSON null gives the text "null", which callers test for.
     */
    public static String getString(JSONObject o, String key) {
        if (o == null || o.isNull(key)) {
            return "null";
        }
        return o.optString(key, "null");
    }

    public static int getInt(JSONObject o, String key) {
        if (o == null) {
            return -1;
        }
        return o.optInt(key, -1);
    }

    /**
     * Accepts true/false, 1/0 and the same as text, since the server sends the same field in
     * both forms (is_friend).
     */
    public static boolean getBoolean(JSONObject o, String key) {
        if (o == null) {
            return false;
        }
        Object v = o.opt(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            return v.equals("1") || ((String) v).equalsIgnoreCase("true");
        }
        return false;
    }

    public static JSONArray getArray(JSONObject o, String key) {
        if (o == null) {
            return null;
        }
        return o.optJSONArray(key);
    }
}
