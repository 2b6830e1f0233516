package com.minolio.ecommerce.gravity.dynamicForm

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent

/**
 * A form built from its [FormModel]: one child per field, in order, labelled with the site property
 * `form.fieldname.<name>`. A marketing-consent field becomes a [MarketingConsent], a confirmable one a
 * [ConfirmableFormItem], any other a [FormItem].
 */
class DynamicForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val viewModel = ViewModel()

    init {
        orientation = VERTICAL
    }

    inner class ViewModel {
        var form: FormModel? = null
            set(value) {
                field = value
                render()
            }
    }

    private fun render() {
        removeAllViews()
        viewModel.form?.fields?.forEach { field ->
            val label = context.siteText("form.fieldname.${field.name}")
            addView(
                when {
                    field.type == FormFieldType.MARKETING_CONSENT -> MarketingConsent(context).apply { bind(field, label) }
                    field.confirmable -> ConfirmableFormItem(context).apply { bind(field, label) }
                    else -> FormItem(context).apply { bind(field, label) }
                }
            )
        }
    }
}
