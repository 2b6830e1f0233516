/*
 * A scrolling screen that shows the details a social sign-in still needs. Setting the state pushes
 * its form into the DynamicForm, which rebuilds its children, and its error into the message view.
 * Setting the terms pair shows the spannable terms. The layout is inflated before the findViewById
 * initializers.
 */
package com.minolio.ecommerce.gravity.missinginformation

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.dynamicForm.DynamicForm
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.message.MessageView
import com.minolio.ecommerce.gravity.message.MessageViewType
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.gravity.register.showTerms

/**
 * The form of what a social sign-in still needs, scrolling: a message, the dynamic form, the terms text and the
 * continue button.
 */
class MissingInformationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    /**
     * Must precede the property initializers below, which run in declaration order and look up
     * children of this layout.
     */
    init {
        inflate(context, R.layout.gravity_missing_information_view, this)
    }

    private val messageView: MessageView = findViewById(R.id.gravity_missing_info_message)
    val dynamicForm: DynamicForm = findViewById(R.id.gravity_missing_info_form)
    private val terms: TextView = findViewById(R.id.gravity_missing_info_terms)
    val btnContinue: Button = findViewById(R.id.gravity_missing_info_continue)
    val viewModel = ViewModel()

    init {
        // Read once at construction; no later change of the site properties updates this text.
        btnContinue.text = context.siteText("account.register.missinginformation.button")
    }

    inner class ViewModel {
        var state: MissingInformationViewType? = null
            set(value) {
                field = value
                // A null state clears the form: DynamicForm removes all its children and adds
                // none.
                dynamicForm.viewModel.form = value?.form
                // The message is hidden when either the state or its error is null.
                messageView.viewModel.state = value?.error?.let { MessageViewType.Error(it) } ?: MessageViewType.Hidden
            }

        /** The terms text and its links. */
        var termsAndConditionsSpannablePair: Pair<String, List<TermsAndConditionsSpannableData>>? = null
            set(value) {
                field = value
                // Assigning null leaves the previously shown terms text in place.
                value?.let { terms.showTerms(it) }
            }
    }
}

/**
 * The form to show, and an error to show above it.
 */
data class MissingInformationViewType(val form: FormModel, val error: String?)
