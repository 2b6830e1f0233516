package com.minolio.ecommerce.ui.bottomNavigation

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.HelpTabTab
import com.minolio.ecommerce.R
import com.minolio.ecommerce.WLApplication
import com.minolio.ecommerce.common.AppStartUpOrigin
import com.minolio.ecommerce.createTabBar
import com.minolio.ecommerce.notifications.OneSignalHandler
import com.minolio.ecommerce.notifications.livePerson.LivePersonNotificationUI
import com.minolio.ecommerce.notifications.livePerson.LivePersonPushNotificationHandler
import com.minolio.ecommerce.ui.auth.WebAuthActivity
import com.minolio.ecommerce.ui.bottomNavigation.common.loadFragmentOrNull
import com.minolio.ecommerce.ui.bottomNavigation.navigation.UrlNavigator
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.OnScrollUpListener
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBar
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarFactory
import com.minolio.ecommerce.ui.common.BaseFragment
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.resetAppGASession

class BottomNavigationActivity : AppCompatActivity(R.layout.activity_bottom_navigation), UrlNavigator, OnScrollUpListener {

    private lateinit var bottomNavigation: BottomNavigationView
    private var shouldResetTabs: Pair<Boolean, String?>? = null
    /** The initial tab is selected on the first resume only, not on a restore or a later resume. */
    private var initialTabSelected = false
    lateinit var tabBar: TabBar

    private var savedState: SparseArray<Fragment.SavedState> = SparseArray()
    private var badgeBroadcastReceiver: TabBarFactory.BadgeBroadcastReceiver? = null

    /**
     * The current active fragment.
     */
    internal var activeFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!WLApplication.appHasStarted) {
            resetAppGASession()
            WLApplication.appHasStarted = true
        }

        bottomNavigation = findViewById(R.id.bottom_navigation)
        setupTabBar()

        if (savedInstanceState != null) {
            initialTabSelected = true
            savedState = savedInstanceState.getSparseParcelableArray(CONTAINER_KEY)
                    ?: SparseArray()
            tabBar.currentTabId = savedInstanceState.getInt(CURRENT_TAB_KEY)
            bottomNavigation.selectedItemId = tabBar.currentTabId
        }
        addBottomNavigationBadges()
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter().apply {
            addAction("ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_ACTION")
        }
        val index = tabBar.tabs.indexOfFirst { it is HelpTabTab }
        if (index != -1) {
            val badgeReceiver = TabBarFactory.BadgeBroadcastReceiver(index, this, bottomNavigation)
            registerReceiver(badgeReceiver, intentFilter)
            badgeBroadcastReceiver = badgeReceiver
        }

    }

    override fun onStop() {
        super.onStop()
        badgeBroadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        val resetTabs = shouldResetTabs
        if (resetTabs != null) {
            val url = resetTabs.second
            if (url != null) {
                tabBar.navigator.navigate(this, url, bottomNavigation.selectedItemId)
            } else if (resetTabs.first) {
                tabBar.navigator.reset(this)
                val item = bottomNavigation.menu.findItem(bottomNavigation.selectedItemId)
                tabBar.navigator.onTabSelected(this, item)
            }
        } else if (!initialTabSelected) {
            bottomNavigation.selectedItemId = tabBar.initialTabId
            initialTabSelected = true
        }
        shouldResetTabs = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSparseParcelableArray(CONTAINER_KEY, savedState)
        outState.putInt(CURRENT_TAB_KEY, tabBar.currentTabId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WebAuthActivity.REQUEST_AUTH) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    shouldResetTabs = Pair(true, data?.getStringExtra("RETURN_URL"))
                }
                else -> {
                    shouldResetTabs = null
                }
            }
        }
    }

    /**
     * Forwards the back press to the first visible fragment, if there is one.
     */
    override fun onBackPressed() {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.isVisible) {
                (fragment as? BaseFragment)?.onBackPressed()
                return
            }
        }
        super.onBackPressed()
    }

    override fun scrollUp() {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.isVisible) {
                (fragment as? BaseFragment)?.scrollUp()
                return
            }
        }
    }

    fun onUpdateBottomViewBadgeCount(unit: (BottomNavigationView, List<Tab>) -> Unit) {
        unit(bottomNavigation, tabBar.tabs)
    }

    override fun navigate(activity: AppCompatActivity, currentUrl: String?, requestedUrl: String?): Boolean {
        return tabBar.navigator.navigate(this, currentUrl, requestedUrl)
    }

    /**
     * Swaps the current fragment or attaches a new one if no existing fragment has been created for that tab.
     * @param fragmentClass the class to load if the tag key haven't been used
     * @param tabId the current tab id that we are going towards
     * @param key the tag to run the fragment transaction
     * @param args an extra bundle to be set to the next fragment
     */
    fun <T : Fragment> swapFragments(fragmentClass: Class<T>, tabId: Int, key: String, args: Bundle? = null) {
        val existingFragment = supportFragmentManager.findFragmentByTag(key)
        if (existingFragment == null) {
            saveFragmentState(tabBar.currentTabId)
            createFragment(key, tabId, fragmentClass, args)
            tabBar.currentTabId = tabId
        } else {
            existingFragment.arguments = args
            val currentFragment = existingFragment.childFragmentManager.findFragmentByTag(args?.getString("fragmentClass"))
            val newUrl = currentFragment?.arguments?.getString("WEB_VIEW_URL") ?: ""
            val previousUrl = args?.getBundle("fragArgs")?.getString("WEB_VIEW_URL") ?: ""
            if (newUrl.isNotEmpty() && newUrl != previousUrl && !newUrl.startsWith(previousUrl)) {
                (currentFragment as? BaseFragment)?.apply {
                    viewModel.bundle = this.arguments
                }
            }

            val transaction = supportFragmentManager.beginTransaction()
            activeFragment?.let {
                transaction.hide(it)
            }
            transaction
                    .attach(existingFragment)
                    .show(existingFragment)
                    .commit()
            activeFragment = existingFragment
            tabBar.currentTabId = tabId
        }
    }

    /**
     * Creates a fragment transaction and performs add this new fragment to the container and hides the active if needed.
     * The tabId is used to (if found) set the savedState to the current transaction to retrieve that fragment state.
     * @param key tag for the fragment that is about to be added
     * @param tabId loads the tabId saved state if exists
     * @param fragmentClass the class to be allocated
     * @param args optional bundle, only used when we call for tab switching (change to a different tab)
     */
    private fun <T : Fragment> createFragment(key: String, tabId: Int, fragmentClass: Class<T>, args: Bundle? = null) {
        loadFragmentOrNull(fragmentClass.name)?.let { fragment ->
            fragment.setInitialSavedState(savedState[tabId])
            fragment.arguments ?: run {
                fragment.arguments = Bundle()
                args?.let { fragment.requireArguments().putAll(args) }
            }
            val transaction = supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, key)
            activeFragment?.let {
                transaction.hide(it)
            }
            transaction.show(fragment).commit()

            supportFragmentManager.executePendingTransactions()

            (fragment as? BaseFragment)?.apply {
                viewModel.bundle = this.arguments
            }
            activeFragment = fragment
        }
    }

    /**
     * Saves the tabId and the fragment requested to close to save its activityState
     * @param currentTabId the tabId
     */
    private fun saveFragmentState(currentTabId: Int) {
        val fragmentToClose: Fragment? = supportFragmentManager.findFragmentById(R.id.container)
        fragmentToClose?.let { fragment ->
            runOnUiThread {
                savedState.put(currentTabId, supportFragmentManager.saveFragmentInstanceState(fragment))
            }
        }
    }

    /**
     * Inflates a hidden badge view into each [BottomNavigationItemView] of [bottomNavigation].
     */
    private fun addBottomNavigationBadges() {
        (bottomNavigation.getChildAt(0) as? BottomNavigationMenuView)?.let { menuView ->
            for (i in 0..menuView.childCount) {

                (menuView.getChildAt(i) as? BottomNavigationItemView)?.let { itemView ->
                    val badge = LayoutInflater.from(this)
                            .inflate(R.layout.view_notification_badge, menuView, false)

                    badge.findViewById<TextView>(R.id.badge).visibility = View.GONE
                    itemView.addView(badge)
                } ?: break
            }
        }
    }

    /**
     * Sets up the tabBar and stores the start up bundle, if any, in [intent]
     */
    private fun setupTabBar() {
        val (startUpOriginTabId, bundle) = getStartUpOriginTabIdAndBundle()
        bundle?.let {
            intent.putExtra(
                "START_UP_BUNDLE",
                bundle
            )
        }
        tabBar = TabBarFactory.createTabBar(startUpOriginTabId, bottomNavigation)
        tabBar.setupBottomNavigationView(bottomNavigation, this)
    }

    /**
     * Determines whether the app was started from a Deep Link, a OneSignal push or a LivePerson push
     * and returns the matching Pair<TabID, Bundle?>.
     *
     * @return Pair<Int, [Bundle]?> a tabID and a possible Bundle
     */
    private fun getStartUpOriginTabIdAndBundle(): Pair<Int, Bundle?> {

        val isDeepLink = intent.action == Intent.ACTION_VIEW
        val isOneSignalPush = OneSignalHandler.notificationOpened
        val isFromPush = intent.getBooleanExtra("OPENED_FROM_PUSH", false)

        return when {
            isDeepLink -> {
                getStartUpOriginTabIdAndBundle(AppStartUpOrigin.DEEPLINK)
            }
            isOneSignalPush -> {
                OneSignalHandler.notificationOpened = false
                getStartUpOriginTabIdAndBundle(AppStartUpOrigin.ONE_SIGNAL_PUSH)
            }
            isFromPush -> {
                getStartUpOriginTabIdAndBundle(AppStartUpOrigin.LIVEPERSON_PUSH)
            }
            else -> Pair(0, null)
        }
    }

    /**
     * Takes a [AppStartUpOrigin] appSource and returns a Pair<tabId, [Bundle]> based on that
     *
     * @param appSource the [AppStartUpOrigin] source of the startUp
     * @return Pair<tabId, [Bundle]> where [Int] is the tabID and [Bundle] is the start up bundle
     */
    private fun getStartUpOriginTabIdAndBundle(appSource: AppStartUpOrigin): Pair<Int, Bundle?> {
        val bundle = Bundle()
        var tabId = 0
        when (appSource) {
            AppStartUpOrigin.ONE_SIGNAL_PUSH -> {
                OneSignalHandler.tabIdToLoad?.run {
                    tabId = this
                    OneSignalHandler.tabIdToLoad = null
                }

                bundle.putSerializable(
                    "START_UP_BUNDLE_SOURCE",
                    AppStartUpOrigin.ONE_SIGNAL_PUSH
                )

                OneSignalHandler.oneSignalData?.let { data ->

                    when (data.type) {
                        WLCommons.Companion.OneSignalData.DataType.URL -> {
                            if (data.value != null) {
                                bundle.putString("START_UP_BUNDLE_URL", data.value)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
            AppStartUpOrigin.LIVEPERSON_PUSH -> {
                val tabs = TabBarFactory.createTabBar(bottomNavigationView = bottomNavigation).tabs
                val liveChatTabId = tabs.indexOfFirst { it is HelpTabTab }
                if (liveChatTabId != -1) {
                    val isFromPush = intent.getBooleanExtra("OPENED_FROM_PUSH", false)
                    if (isFromPush) {
                        LivePersonPushNotificationHandler.notificationOpened = true

                        bundle.putSerializable(
                            "START_UP_BUNDLE_SOURCE",
                            AppStartUpOrigin.LIVEPERSON_PUSH
                        )
                        tabId = liveChatTabId
                    } else {
                        LivePersonNotificationUI.updateBadge(liveChatTabId, this, bottomNavigation)
                    }
                }
            }
            AppStartUpOrigin.DEEPLINK -> {
                val data: Uri? = intent.data
                data?.apply {
                    val deepLinkHost = this.host ?: return Pair(0, null)
                    val siteHost = Uri.parse(WLApplication.defaultURL).host
                    if (deepLinkHost == siteHost) {
                        bundle.putSerializable(
                            "START_UP_BUNDLE_SOURCE",
                            AppStartUpOrigin.DEEPLINK
                        )
                        bundle.putString("START_UP_BUNDLE_URL", this.toString())
                    }
                }
            }
            else -> {
            }
        }
        val returnBundle = if (bundle.isEmpty) null else bundle
        return Pair(tabId, returnBundle)
    }

    companion object {
        const val CONTAINER_KEY = "ContainerKey"
        const val CURRENT_TAB_KEY = "CurrentTabKey"
    }
}
