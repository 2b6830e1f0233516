/*
 * Shows a list of two help options under a toolbar whose title comes from the base view model. A
 * row click maps its position back through the same options list, opening the LivePerson
 * conversation or starting ContactActivity. When the push handler's flag is set at view creation,
 * the fragment clears the flag and opens the conversation straight away. The list view is assigned
 * in onViewCreated and read by scrollUp, so scrollUp must only run once the view exists.
 */
package com.minolio.ecommerce.ui.help

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import com.liveperson.infra.ConversationViewParams
import com.liveperson.infra.auth.LPAuthenticationParams
import com.liveperson.messaging.sdk.api.LivePerson
import com.minolio.ecommerce.R
import com.minolio.ecommerce.notifications.livePerson.LivePersonPushNotificationHandler
import com.minolio.ecommerce.ui.common.BaseFragment
import com.minolio.ecommerce.ui.common.BaseViewModel

/**
 * The native help tab: a list of [HelpOption]s. Live chat opens the LivePerson conversation,
 * contact us opens [ContactActivity].
 */
class HelpTabFragment : BaseFragment(R.layout.fragment_help_tab) {

    /**
     * The title is observed with the view's lifecycle owner, so the observer is removed when the
     * view is destroyed and does not touch a stale toolbar.
     */
    override val viewModel by viewModels<BaseViewModel>()

    private lateinit var listView: ListView
    /**
     * This list sets the adapter's row order, and the click handler indexes it by the same
     * position, so rows and actions stay paired when the order changes.
     */
    private val options = arrayListOf(HelpOption.LIVE_CHAT_ONLINE, HelpOption.CONTACT_US)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        viewModel.getTitleStringResLiveData().observe(viewLifecycleOwner) { title ->
            title?.let { toolbar.setTitle(it) }
        }

        listView = view.findViewById(android.R.id.list)
        listView.adapter = HelpListAdapter(requireContext(), options)
        // The when covers both enum values, so every row position in the list leads to an action.
        listView.setOnItemClickListener { _, _, position, _ ->
            when (options[position]) {
                HelpOption.LIVE_CHAT_ONLINE -> showConversation()
                HelpOption.CONTACT_US -> startActivity(Intent(requireContext(), ContactActivity::class.java))
            }
        }

        // The shell selects this tab when a LivePerson push opened the app.
        if (LivePersonPushNotificationHandler.notificationOpened) {
            // The flag is cleared before the conversation opens, so a later view creation of this
            // fragment does not open it a second time.
            LivePersonPushNotificationHandler.notificationOpened = false
            showConversation()
        }
    }

    /**
     * Throws if called before onViewCreated has assigned the lateinit list view.
     */
    override fun scrollUp() {
        listView.smoothScrollToPosition(0)
    }

    private fun showConversation() {
        // New default authentication and view parameters are passed on every call.
        LivePerson.showConversation(requireActivity(), LPAuthenticationParams(), ConversationViewParams())
    }

    enum class HelpOption {
        LIVE_CHAT_ONLINE,
        CONTACT_US
    }
}
