// Stand-in for LoginResult of the Facebook SDK (a sign-in service): a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

/** The access token of the signed-in user. */
public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
