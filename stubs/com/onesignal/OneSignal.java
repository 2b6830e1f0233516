// Stand-in for the OneSignal 3.x SDK (com.onesignal:OneSignal), a push service: the init builder
// keeps its settings and opened-notification handler, tags are kept in memory, and
// handleNotificationOpen is the entry point the platform calls when the user opens a notification.
package com.onesignal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Static entry of the push SDK. */
public final class OneSignal {

    /** How a notification that arrives while the app is in front is shown. */
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    /** Called when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** Receives the tags kept for this device. */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static Context appContext;
    private static NotificationOpenedHandler openedHandler;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static boolean unsubscribeWhenNotificationsAreDisabled;
    private static boolean autoPromptLocation;
    private static boolean locationShared = true;
    private static final Map<String, String> tags = new LinkedHashMap<>();

    private OneSignal() {
    }

    /** Starts the init chain; nothing applies until {@link Builder#init}. */
    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** The init settings, applied together by {@code init}. */
    public static final class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribe;
        private NotificationOpenedHandler handler;
        private boolean promptLocation;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribe = set;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder autoPromptLocation(boolean enable) {
            promptLocation = enable;
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                appContext = context.getApplicationContext();
                inFocusDisplayOption = displayOption;
                unsubscribeWhenNotificationsAreDisabled = unsubscribe;
                openedHandler = handler;
                autoPromptLocation = promptLocation;
            }
        }
    }

    public static synchronized void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    /** Keeps {@code value} under {@code key}, replacing an earlier value. */
    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** Hands the kept tags to {@code handler}. */
    public static void getTags(GetTagsHandler handler) {
        JSONObject json = new JSONObject();
        synchronized (OneSignal.class) {
            try {
                for (Map.Entry<String, String> tag : tags.entrySet()) {
                    json.put(tag.getKey(), tag.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        handler.tagsAvailable(json);
    }

    /**
     * The platform's entry when the user opens a notification: {@code payload} is the notification as
     * pushed, its custom data under "additionalData". The opened handler given at init gets the
     * open result, then the app's launcher activity is started, as the SDK does by default. Needs
     * a previous init().
     */
    public static void handleNotificationOpen(JSONObject payload) {
        NotificationOpenedHandler handler;
        Context context;
        synchronized (OneSignal.class) {
            handler = openedHandler;
            context = appContext;
        }
        OSNotificationPayload notificationPayload = new OSNotificationPayload(payload.optJSONObject("additionalData"));
        OSNotificationOpenResult result = new OSNotificationOpenResult(new OSNotification(notificationPayload));
        if (handler != null) {
            handler.notificationOpened(result);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
