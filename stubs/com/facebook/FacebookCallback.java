// Stand-in for FacebookCallback of the Facebook SDK (a sign-in service); a Java interface, as in the
// SDK versions whose onSuccess parameter Kotlin callers may declare nullable.
package com.facebook;

/** Told how a Facebook operation such as a login ended. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
