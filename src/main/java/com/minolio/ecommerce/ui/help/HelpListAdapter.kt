package com.minolio.ecommerce.ui.help

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.minolio.ecommerce.BuildConfig
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.dpToPixel
import com.minolio.ecommerce.notifications.livePerson.LivePersonStorage

class HelpListAdapter(private val context: Context,
                      private val dataSource: ArrayList<HelpTabFragment.HelpOption>) : BaseAdapter() {

    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var arrow: ImageView
    private lateinit var badge: TextView

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_help_option, parent, false)

        image = rowView.findViewById(R.id.list_item_help_option_image)
        title = rowView.findViewById(R.id.list_item_help_option_title)
        arrow = rowView.findViewById(R.id.list_item_help_option_arrow)
        badge = rowView.findViewById(R.id.list_item_help_option_badge)

        val helpOption = getItem(position)

        when (helpOption) {
            HelpTabFragment.HelpOption.LIVE_CHAT_ONLINE -> {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.livechat_icon))
                title.text = context.resources.getString(R.string.live_chat)

                val livePersonStorage = LivePersonStorage(context)
                if (livePersonStorage.getBadgeCount() > 0) {
                    if(livePersonStorage.getBadgeCount() > 99) {
                        badge.text = "99+"
                    } else {
                        badge.text = livePersonStorage.getBadgeCount().toString()
                    }
                    badge.visibility = View.VISIBLE
                } else {
                    badge.visibility = View.INVISIBLE
                }
            }

            HelpTabFragment.HelpOption.CONTACT_US -> {
                // Build flavor compared against the flavor that uses the black wordmark
                if (BuildConfig.FLAVOR == "probikekit") {
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.wordmark_black))
                } else {
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.wordmark))
                }
                val left = dpToPixel(4f, context.resources).toInt()
                val top = dpToPixel(4f, context.resources).toInt()
                val right = dpToPixel(4f, context.resources).toInt()
                val bottom = dpToPixel(4f, context.resources).toInt()
                image.setPadding(left, top, right, bottom)

                title.text = context.resources.getString(R.string.contact_us)
                badge.visibility = View.INVISIBLE
            }
        }

        return rowView
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }
}
