package com.minolio.ecommerce.gravity.register

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.RemoteSiteProperties
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.dynamicForm.DynamicForm
import com.minolio.ecommerce.gravity.message.MessageView
import com.minolio.ecommerce.gravity.socialContainer.SocialContainer

/**
 * The register form, scrolling: a message, the dynamic form, the terms text, the sign-up button and social sign-up
 * under its title. Its texts are the view model's remote site properties, else the site's.
 */
class RegisterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    init {
        inflate(context, R.layout.gravity_register_view, this)
    }

    val messageView: MessageView = findViewById(R.id.gravity_register_message)
    val dynamicForm: DynamicForm = findViewById(R.id.gravity_register_form)
    private val terms: TextView = findViewById(R.id.gravity_register_terms)
    val signUp: Button = findViewById(R.id.gravity_register_sign_up)
    val registerWithSocialLoginTitle: TextView = findViewById(R.id.gravity_register_social_title)
    val socialContainer: SocialContainer = findViewById(R.id.gravity_register_social)
    val viewModel = ViewModel()

    init {
        render()
    }

    inner class ViewModel : RemoteSiteProperties() {
        /** The terms text and its links. */
        var spannablePair: Pair<String, List<TermsAndConditionsSpannableData>>? = null
            set(value) {
                field = value
                render()
            }

        override fun onRemoteSitePropertiesChanged() = render()
    }

    private fun render() {
        signUp.text = viewModel.siteText(context, "account.register.signup.button")
        registerWithSocialLoginTitle.text = viewModel.siteText(context, "account.register.sociallogin.title")
        viewModel.spannablePair?.let { terms.showTerms(it) }
    }
}
