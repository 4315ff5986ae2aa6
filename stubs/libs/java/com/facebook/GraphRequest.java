// Stand-in for the Facebook SDK's GraphRequest. The Graph API is a service that is not rebuilt: the "me" request is
// answered here for the one configured account (settings facebook.user.id, facebook.token, facebook.user.name,
// facebook.user.email, facebook.user.picture) with the fields asked in "fields" (default id,name); email only when
// the token was granted "email", picture only when a picture URL is set. A token other than the issued one gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse me() {
        if (accessToken == null || !accessToken.getToken().equals(System.getProperty("facebook.token", "fb-token-0001"))) {
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token."));
        }
        String name = System.getProperty("facebook.user.name", "Mario Rossi");
        int space = name.lastIndexOf(' ');
        String picture = System.getProperty("facebook.user.picture", "");
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // A field may carry modifiers, e.g. picture.type(large).
                String f = field.trim().split("[.{]")[0];
                if (f.equals("id")) me.put("id", accessToken.getUserId());
                else if (f.equals("name")) me.put("name", name);
                else if (f.equals("first_name")) me.put("first_name", space < 0 ? name : name.substring(0, space));
                else if (f.equals("last_name")) me.put("last_name", space < 0 ? "" : name.substring(space + 1));
                else if (f.equals("email") && accessToken.getPermissions().contains("email"))
                    me.put("email", System.getProperty("facebook.user.email", "mario.rossi@example.com"));
                else if (f.equals("picture") && !picture.isEmpty())
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture).put("is_silhouette", false)));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
