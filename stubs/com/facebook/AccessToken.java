// Stand-in for AccessToken of the Facebook SDK (a sign-in service): the token the sign-in screen
// returned, with the profile fields it returned beside it (what Graph "me" requests answer from).
package com.facebook;

import org.json.JSONObject;

/** A signed-in user's token and the profile data that came with it. */
public class AccessToken {
    private final String token;
    private final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    JSONObject getProfile() {
        return profile;
    }
}
