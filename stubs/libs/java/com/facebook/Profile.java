// Stand-in for the Facebook SDK's Profile: the public profile (id, name) of the account of the current access token.
package com.facebook;

public final class Profile {
    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : new Profile(token.getUserId(), System.getProperty("facebook.user.name", "Mario Rossi"));
    }
}
