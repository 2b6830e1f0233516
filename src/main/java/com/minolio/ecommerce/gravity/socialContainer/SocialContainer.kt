package com.minolio.ecommerce.gravity.socialContainer

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType

/**
 * One button per social sign-in provider of its state; a tap passes the provider to the state's listener, except
 * while taps are turned off ([setAdapterClickable]).
 */
class SocialContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var adapterClickable = true
    val viewModel = ViewModel()

    inner class ViewModel {
        var state: SocialContainerViewState? = null
            set(value) {
                field = value
                render()
            }
    }

    /**
     * Turns the buttons' taps on or off (off while a social sign-in runs).
     */
    fun setAdapterClickable(clickable: Boolean) {
        adapterClickable = clickable
    }

    private fun render() {
        removeAllViews()
        val state = viewModel.state ?: return
        state.providers.forEach { type ->
            addView(Button(context).apply {
                setText(type.title)
                setOnClickListener { if (adapterClickable) state.listener.socialButtonClicked(type) }
            })
        }
    }
}

data class SocialContainerViewState(val providers: List<SocialButtonType>, val listener: SocialContainerListener)

/**
 * Told which provider's button was tapped. Parcelable, as part of the container's state.
 */
interface SocialContainerListener : Parcelable {
    fun socialButtonClicked(type: SocialButtonType)
}
