// Stand-in for LoginManager of the Facebook SDK, a sign-in service: logIn starts the sign-in screen
// (intent action ACTION_LOGIN, request code REQUEST_CODE) for a result, and the result comes back
// through CallbackManager.onActivityResult as that screen returns it, in the EXTRA_* extras.
// No server is faked; the stand-in keeps the signed-in token until logOut.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/** Facebook login of the app. */
public class LoginManager {
    /** Request code of the sign-in screen. */
    public static final int REQUEST_CODE = 0xface;
    /** Action of the sign-in screen's intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Request extra: the asked permissions (string array list). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Result extra: the access token (present when signed in). */
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    /** Result extra: the granted profile fields as a JSON object string, e.g. {"email":…,"name":…}. */
    public static final String EXTRA_PROFILE = "com.facebook.login.PROFILE";
    /** Result extra: the error message of a failed sign-in. */
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reports the sign-in results {@code callbackManager} receives to {@code callback}: an error extra -> onError;
     * RESULT_OK with a token -> onSuccess; anything else (back pressed, no data) -> onCancel.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
                String profile = data.getStringExtra(EXTRA_PROFILE);
                AccessToken token;
                try {
                    token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            profile != null ? new JSONObject(profile) : new JSONObject());
                } catch (JSONException e) {
                    callback.onError(new FacebookException("Unreadable profile: " + e.getMessage()));
                    return;
                }
                currentAccessToken = token;
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    /** Starts the sign-in screen for {@code permissions}. */
    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Forgets the signed-in token. */
    public void logOut() {
        currentAccessToken = null;
    }
}
