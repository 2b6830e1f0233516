// Stand-in for OSNotificationPayload of the OneSignal 3.x SDK (a push service): the pushed content.
package com.onesignal;

import org.json.JSONObject;

/** The custom data sent with the notification (null when it has none). */
public class OSNotificationPayload {
    public JSONObject additionalData;

    OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
