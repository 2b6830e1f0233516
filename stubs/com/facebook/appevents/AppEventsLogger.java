// Stand-in for AppEventsLogger of the Facebook SDK, an ads service: logged app events are recorded
// in the process (nothing is sent); web views are left as they are.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** App event logger; all loggers record into one process-wide list. */
public class AppEventsLogger {
    private static final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    /** A logger; {@code context} may be null (the stand-in needs none). */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** Records the event {@code eventName} with a copy of its parameters. */
    public void logEvent(String eventName, Bundle parameters) {
        synchronized (loggedEvents) {
            loggedEvents.add(new LoggedEvent(eventName, parameters != null ? new Bundle(parameters) : null));
        }
    }

    /** The events recorded so far in this process, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }

    /** Nothing to add to a web view: no page events are sent anywhere. */
    public static void augmentWebView(WebView webView, Context context) {
    }

    /** One recorded event. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
