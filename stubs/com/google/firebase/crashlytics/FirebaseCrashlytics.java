// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
// here serves: with collection enabled, uncaught crashes are reported to the log before the
// previous handler runs.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Crash collection switch of the process. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;
    private boolean handlerInstalled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Turns collection on or off; the first time it is turned on, the crash handler is installed. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        if (enabled && !handlerInstalled) {
            handlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                if (collectionEnabled) {
                    Log.e("FirebaseCrashlytics", "Crash in thread " + thread.getName(), error);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        }
    }
}
