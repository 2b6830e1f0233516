// Stand-in for GoogleSignInAccount of Google Sign-In (play-services-auth, a sign-in service): the
// account the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

/** E-mail, names and server auth code as returned; each may be null. */
public class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String givenName, String familyName, String serverAuthCode) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
