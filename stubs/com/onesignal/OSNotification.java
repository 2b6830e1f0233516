// Stand-in for OSNotification of the OneSignal 3.x SDK (a push service): a received notification.
package com.onesignal;

/** The notification with its pushed payload. */
public class OSNotification {
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
