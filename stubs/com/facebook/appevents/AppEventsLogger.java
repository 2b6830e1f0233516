// Stand-in for AppEventsLogger of the Facebook SDK, an ads service: logged app events are recorded
// in the process (nothing is sent), and augmentWebView lets a page's script log events through
// the same logger.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** App event logger; all loggers record into one process-wide list. */
public class AppEventsLogger {
    /** Name of the script interface augmentWebView adds to a web view. */
    public static final String WEB_VIEW_BRIDGE = "fbmq";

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

    /**
     * Adds the script interface {@code WEB_VIEW_BRIDGE} to {@code webView}: the page's
     * `fbmq.sendEvent(pixelId, eventName, jsonParameters)` logs the event with its string parameters.
     */
    public static void augmentWebView(WebView webView, Context context) {
        AppEventsLogger logger = newLogger(context);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendEvent(String pixelId, String eventName, String jsonParameters) {
                Bundle parameters = new Bundle();
                try {
                    JSONObject json = new JSONObject(jsonParameters != null ? jsonParameters : "{}");
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        parameters.putString(key, json.optString(key));
                    }
                } catch (JSONException e) {
                    return;
                }
                logger.logEvent(eventName, parameters);
            }
        }, WEB_VIEW_BRIDGE);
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
