// Stand-in for GoogleSignIn of Google Sign-In (play-services-auth), a sign-in service: the sign-in
// screen is started with GoogleSignInClient.getSignInIntent and returns its result in the EXTRA_*
// extras, which getSignedInAccountFromIntent turns into a Task (the served play-services-tasks) of
// the account, or of an ApiException with the returned status code. No server is faked; the
// stand-in keeps the signed-in account until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Entry of Google Sign-In. */
public final class GoogleSignIn {
    /** Action of the sign-in screen's intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Request extra: whether the e-mail is asked for (boolean). */
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";
    /** Request extra: the server client id a server auth code is asked for (may be absent). */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    /** Result extra: status code of a failed sign-in (GoogleSignInStatusCodes / CommonStatusCodes). */
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.STATUS_CODE";
    /** Result extras of a successful sign-in. */
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_GIVEN_NAME = "com.google.android.gms.auth.GIVEN_NAME";
    public static final String EXTRA_FAMILY_NAME = "com.google.android.gms.auth.FAMILY_NAME";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.SERVER_AUTH_CODE";

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The result of the sign-in screen: a status code extra -> ApiException of that code; no data
     * -> ApiException(INTERNAL_ERROR); else the returned account, which is kept as signed in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        if (data.hasExtra(EXTRA_STATUS_CODE)) {
            return Tasks.forException(new ApiException(new Status(data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR))));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        synchronized (GoogleSignIn.class) {
            signedInAccount = account;
        }
        return Tasks.forResult(account);
    }

    static synchronized void clearSignedInAccount() {
        signedInAccount = null;
    }
}
