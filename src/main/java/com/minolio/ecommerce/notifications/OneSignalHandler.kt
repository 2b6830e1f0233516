package com.minolio.ecommerce.notifications

import com.minolio.ecommerce.ui.common.WLCommons
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

/**
 * Records an opened OneSignal notification: the tab id under "tab" and the URL under "url" of its
 * additional data. OneSignal then opens the app, and BottomNavigationActivity reads these values
 * when it is created.
 */
class OneSignalHandler : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult) {
        val data = result.notification.payload.additionalData
        tabIdToLoad = data?.takeIf { it.has(TAB_KEY) }?.getInt(TAB_KEY)
        oneSignalData = data?.takeIf { it.has(URL_KEY) }?.let {
            WLCommons.Companion.OneSignalData(WLCommons.Companion.OneSignalData.DataType.URL, it.getString(URL_KEY))
        }
        notificationOpened = true
    }

    companion object {
        private const val TAB_KEY = "tab"
        private const val URL_KEY = "url"

        var notificationOpened: Boolean = false
        var tabIdToLoad: Int? = null
        var oneSignalData: WLCommons.Companion.OneSignalData? = null
    }
}
