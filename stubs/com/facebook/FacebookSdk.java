// Stand-in for FacebookSdk of the Facebook SDK (a sign-in and ads service): keeps the init switches
// the app sets; the stand-in has no app id and sends nothing.
package com.facebook;

/** Init switches of the SDK. */
public final class FacebookSdk {
    private static boolean autoInitEnabled;
    private static boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static synchronized void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static synchronized void fullyInitialize() {
        fullyInitialized = true;
    }
}
