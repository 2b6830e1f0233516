// Stand-in for OSNotificationOpenResult of the OneSignal 3.x SDK (a push service): what the
// opened-notification handler receives.
package com.onesignal;

/** The opened notification. */
public class OSNotificationOpenResult {
    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
