package com.minolio.ecommerce.notifications.livePerson

/**
 * Set when the app was opened from a LivePerson push; the help tab then opens the conversation
 * and clears it.
 */
object LivePersonPushNotificationHandler {
    var notificationOpened: Boolean = false
}
