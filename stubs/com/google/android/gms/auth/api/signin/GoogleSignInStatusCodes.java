// Stand-in for GoogleSignInStatusCodes of Google Sign-In (play-services-auth, a sign-in service):
// the sign-in status codes beside the served CommonStatusCodes.
package com.google.android.gms.auth.api.signin;

/** Sign-in specific status codes. */
public final class GoogleSignInStatusCodes {
    /** The user cancelled the sign-in. */
    public static final int CANCELED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
