/*
 * A red text view whose text and visibility follow its view model's state: Error shows the
 * message, and Hidden clears the text and hides the view.
 */
package com.minolio.ecommerce.gravity.message

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.minolio.ecommerce.R

/**
 * An error message in red; gone while its state is [MessageViewType.Hidden].
 */
class MessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    val viewModel = ViewModel()

    init {
        setTextColor(ContextCompat.getColor(context, R.color.red))
        // The state setter does not run for the initial Hidden value, so the view starts gone
        // here.
        visibility = GONE
    }

    inner class ViewModel {
        var state: MessageViewType = MessageViewType.Hidden
            set(value) {
                field = value
                // Hidden sets the text to null.
                text = (value as? MessageViewType.Error)?.message
                visibility = if (value is MessageViewType.Error) VISIBLE else GONE
            }
    }
}
