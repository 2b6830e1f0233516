package com.minolio.ecommerce.gravity.marketingconsent

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldViewModel
import com.minolio.ecommerce.gravity.dynamicForm.formError
import com.minolio.ecommerce.gravity.message.MessageView
import com.minolio.ecommerce.gravity.message.MessageViewType

/**
 * The marketing-consent field: one radio button per answer of its options (its value is the chosen answer's key, ""
 * before a choice), or for a field without options a check box (its value "true" or "false"). A required consent
 * needs a choice, or the box ticked.
 */
class MarketingConsent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), FormField {

    private lateinit var model: FormFieldModel
    private var label = ""
    private val answers = RadioGroup(context)
    private val checkBox = CheckBox(context)
    private val errorView = MessageView(context)
    override val viewModel = ViewModel()

    init {
        orientation = VERTICAL
    }

    /**
     * Shows the field [model] under [label].
     */
    fun bind(model: FormFieldModel, label: String) {
        this.model = model
        this.label = label
        if (model.options.isEmpty()) {
            checkBox.text = label
            addView(checkBox)
        } else {
            addView(TextView(context).apply { text = label })
            model.options.forEach { (key, text) -> answers.addView(RadioButton(context).apply { this.text = text; tag = key }) }
            addView(answers)
        }
        addView(errorView)
    }

    inner class ViewModel : FormFieldViewModel {
        override fun getName(): String = model.name

        override fun getInputValue(): String =
            if (model.options.isEmpty()) checkBox.isChecked.toString()
            else answers.findViewById<RadioButton>(answers.checkedRadioButtonId)?.tag as String? ?: ""

        override fun validateField(): Boolean {
            val valid = !model.required || getInputValue() !in setOf("", "false")
            errorView.viewModel.state =
                if (valid) MessageViewType.Hidden else MessageViewType.Error(formError(context, "required", label))
            return valid
        }
    }
}
