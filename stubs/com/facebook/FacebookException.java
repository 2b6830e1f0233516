// Stand-in for FacebookException of the Facebook SDK (a sign-in service): a failed sign-in or request.
package com.facebook;

/** The error reported by the SDK. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
