/*
 * Binds two FormItems to the same field model, so the value is typed twice under two labels. The
 * outer view model reports the entry's name and value. Its validation runs both items' own rules
 * and then compares their texts. Call bind before validating, since the mismatch message uses the
 * stored label.
 */
package com.minolio.ecommerce.gravity.formItem.confirmable

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldViewModel
import com.minolio.ecommerce.gravity.dynamicForm.formError
import com.minolio.ecommerce.gravity.formItem.FormItem

/**
 * A field asked twice: child 0 is the entry, child 1 its confirmation. It passes when both pass their rules and match.
 */
class ConfirmableFormItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), FormField {

    private val entry = FormItem(context)
    private val confirmation = FormItem(context)
    /**
     * Used for the mismatch message; it stays "" until bind runs.
     */
    private var label = ""
    override val viewModel = ViewModel()

    init {
        orientation = VERTICAL
        addView(entry)
        addView(confirmation)
    }

    /**
     * Shows the field [model] under [label], and its confirmation under the site property `form.fieldname.confirm`.
     */
    fun bind(model: FormFieldModel, label: String) {
        this.label = label
        entry.bind(model, label)
        // The confirmation keeps the same rules and required flag. For example, with the label
        // "Password", the ${path} placeholder in the site's confirm text becomes "Password".
        confirmation.bind(model, context.siteText("form.fieldname.confirm").replace("\${path}", label))
    }

    inner class ViewModel : FormFieldViewModel {
        override fun getName(): String = entry.viewModel.name

        override fun getInputValue(): String = entry.viewModel.inputValue

        override fun validateField(): Boolean {
            // Both items are validated before they are combined, so each one shows its own error
            // at once.
            val entryValid = entry.viewModel.validateField()
            val confirmationValid = confirmation.viewModel.validateField()
            // The mismatch is checked only when the confirmation passes its own rules, so a rule
            // error is not overwritten. For example, "abcdef" and "abcdeg" both pass a minimum
            // length of 6, but they differ, so the confirmation shows the "confirm" message.
            if (confirmationValid && confirmation.viewModel.inputValue != entry.viewModel.inputValue) {
                confirmation.viewModel.showError(formError(context, "confirm", label))
                return false
            }
            return entryValid && confirmationValid
        }
    }
}
