package com.minolio.ecommerce.gravity.formItem

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.inputField.InputField
import com.minolio.ecommerce.gravity.message.MessageView
import com.minolio.ecommerce.gravity.message.MessageViewType

/**
 * A form field as a label, a text input and the field's error message (see [FormItemViewModel]).
 */
class FormItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), FormField {

    private val labelView = TextView(context)
    val inputField = InputField(context)
    private val errorView = MessageView(context)
    override val viewModel = FormItemViewModel(this)

    init {
        orientation = VERTICAL
        addView(labelView)
        addView(inputField)
        addView(errorView)
    }

    /**
     * Shows the field [model] under [label]: its name, required flag, rules and kind of input.
     */
    fun bind(model: FormFieldModel, label: String) {
        viewModel.name = model.name
        viewModel.field = Pair(label, model.required)
        viewModel.validationRules = model.validators.toSet()
        inputField.inputType = when (model.type) {
            FormFieldType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            FormFieldType.PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            FormFieldType.TELEPHONE -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Shows the view model's label and error; the view model calls it on each change of them.
     */
    fun render() {
        labelView.text = viewModel.field?.first
        errorView.viewModel.state = (viewModel.state as? FormItemViewState.Error)?.let { MessageViewType.Error(it.message) }
            ?: MessageViewType.Hidden
    }
}

sealed class FormItemViewState {
    object Default : FormItemViewState()

    data class Error(val message: String) : FormItemViewState()
}
