/*
 * An edit text whose view model state drives only the background tint: Error tints it red, and
 * Default removes the tint. The message carried by Error is not displayed here; FormItem shows it
 * in its MessageView.
 */
package com.minolio.ecommerce.gravity.inputField

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.minolio.ecommerce.R

/**
 * The text input of a form item; its underline turns red in the [InputFieldViewState.Error] state.
 */
class InputField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    val viewModel = ViewModel()

    inner class ViewModel {
        var state: InputFieldViewState = InputFieldViewState.Default
            set(value) {
                field = value
                val red = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red))
                // A null tint list removes the tint, leaving the background drawable's own
                // colours.
                ViewCompat.setBackgroundTintList(this@InputField, if (value is InputFieldViewState.Error) red else null)
            }
    }
}

sealed class InputFieldViewState {
    object Default : InputFieldViewState()

    data class Error(val message: String) : InputFieldViewState()
}
