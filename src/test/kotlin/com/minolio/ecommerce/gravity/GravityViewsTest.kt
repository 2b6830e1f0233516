/*
 * Exercises the gravity form and login views under Robolectric. Views are built directly from a
 * themed context, their view model state is set, and the test reads back child views, visibility
 * and text. Coverage takes in field validators and the confirm field, DynamicForm's one child per
 * field model, the social button container, the login view switching to forgot password, and the
 * register view's terms links and site-property texts. Children are picked by index, so the tests
 * depend on each view's child order.
 */
package com.minolio.ecommerce.gravity

import android.app.Application
import android.os.Parcel
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gemini.networking.type.ValidatorName
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.gravity.dynamicForm.DefaultRegisterForm
import com.minolio.ecommerce.gravity.dynamicForm.DynamicForm
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewState
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.inputField.InputFieldViewState
import com.minolio.ecommerce.gravity.loginform.LoginView
import com.minolio.ecommerce.gravity.loginform.LoginViewState
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent
import com.minolio.ecommerce.gravity.register.RegisterView
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType
import com.minolio.ecommerce.gravity.socialContainer.SocialContainer
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerListener
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GravityViewsTest {
    /**
     * AppTheme is wrapped around the application so themed attributes resolve when the views
     * inflate.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Every field built here is required, and its rules run in the order given.
     */
    private fun field(name: String, type: FormFieldType, vararg rules: FormFieldValidatorModel, confirmable: Boolean = false,
                      options: Map<String, String> = emptyMap()) =
        FormFieldModel(name, type, rules.toList(), confirmable, required = true, options = options)

    /** Enters [value], checks it and returns the error the item shows (null when it passes). */
    private fun FormItem.check(value: String): String? {
        // The item's view model reads this input field when it validates.
        inputField.setText(value)
        val valid = viewModel.validateField()
        // Child 2 of a FormItem is its error text.
        val shown = getChildAt(2) as TextView
        // The error must be visible, with the input in its error state, exactly when validation
        // fails, and neither when it passes.
        assertEquals(!valid, shown.visibility == View.VISIBLE && inputField.viewModel.state is InputFieldViewState.Error)
        // When the state isn't Error, null is returned; otherwise the stored message must match
        // the text shown.
        return (viewModel.state as? FormItemViewState.Error)?.message?.also { assertEquals(it, shown.text.toString()) }
    }

    @Test
    fun fieldRulesShowTheirErrors() {
        val item = FormItem(context)
        item.bind(field("name", FormFieldType.TEXT, FormFieldValidatorModel(ValidatorName.MIN_LENGTH, "3"),
            FormFieldValidatorModel(ValidatorName.MAX_LENGTH, "8"), FormFieldValidatorModel(ValidatorName.REGEX, "[a-z@.]+"),
            FormFieldValidatorModel(ValidatorName.EMAIL, null)), "Name")
        // A single space counts as empty, so the required check reports first.
        assertEquals("Name is required", item.check(" "))
        // The first failing rule wins. "ab" fails the minimum of 3, nine letters fail the maximum
        // of 8, "ab1" passes both lengths but fails the regex, and "abcd" passes the regex but
        // isn't an email.
        assertEquals("Name must be at least 3 characters", item.check("ab"))
        assertEquals("Name must be at most 8 characters", item.check("abcdefghi"))
        assertEquals("Name is not valid", item.check("ab1"))
        assertEquals("Name must be a valid email address", item.check("abcd"))
        assertEquals(null, item.check("a@b.co"))
        assertTrue(item.viewModel.valid)

        val password = ConfirmableFormItem(context)
        password.bind(field("password", FormFieldType.PASSWORD, confirmable = true), "Password")
        // The confirmable item holds two FormItems: the entry at child 0 and its confirmation at
        // child 1.
        val (entry, confirmation) = (0..1).map { password.getChildAt(it) as FormItem }
        entry.inputField.setText("secret1")
        confirmation.inputField.setText("secret2")
        // Validating the parent compares both entries and puts the mismatch error on the
        // confirmation.
        assertFalse(password.viewModel.validateField())
        assertEquals(FormItemViewState.Error("Password entries do not match"), confirmation.viewModel.state)
        // The confirmation's label is the field label prefixed with "Confirm ".
        assertEquals("Confirm Password", confirmation.viewModel.field.first)
        confirmation.inputField.setText("secret1")
        assertTrue(password.viewModel.validateField())
        // Once the two entries agree, the pair's inputValue is that shared value.
        assertEquals("secret1", password.viewModel.inputValue)
    }

    @Test
    fun dynamicFormBuildsOneChildPerField() {
        val form = DynamicForm(context)
        // Setting form builds the children, and each field's type and confirmable flag choose its
        // view class.
        form.viewModel.form = FormModel("ACCOUNT_CREATION", listOf(
            field("email", FormFieldType.EMAIL), field("password", FormFieldType.PASSWORD, confirmable = true),
            field("marketingConsent", FormFieldType.MARKETING_CONSENT, options = linkedMapOf("OPT_IN" to "Yes", "OPT_OUT" to "No"))
        ))
        val children = (0 until form.childCount).map { form.getChildAt(it) }
        // The confirmable password gets a ConfirmableFormItem, MARKETING_CONSENT gets a
        // MarketingConsent, and the email gets a plain FormItem.
        assertEquals(listOf(FormItem::class, ConfirmableFormItem::class, MarketingConsent::class), children.map { it::class })
        // The model holds only the name "email"; the item derives the label "Email address" from
        // it.
        assertEquals("Email address", (children[0] as FormItem).viewModel.field.first)
        val consent = children[2] as MarketingConsent
        // Consent is required, so it fails while no option is picked.
        assertFalse(consent.viewModel.validateField())
        // Child 1 is the radio group, with one button per option in map order, so button 1 is
        // OPT_OUT labelled "No".
        val answers = consent.getChildAt(1) as RadioGroup
        assertEquals("No", (answers.getChildAt(1) as RadioButton).text)
        answers.getChildAt(1).performClick()
        // The chosen option's key, not its label, becomes the input value.
        assertEquals("OPT_OUT", consent.viewModel.inputValue)
        assertTrue(consent.viewModel.validateField())

        // Assigning another form replaces the children rather than appending, leaving just
        // DefaultRegisterForm's four fields.
        form.viewModel.form = DefaultRegisterForm
        assertEquals(listOf("email", "password", "fullName", "marketingConsent"),
            (0 until form.childCount).map { (form.getChildAt(it) as FormField).viewModel.name })
    }

    @Test
    fun socialButtonTapReachesTheListenerUnlessNotClickable() {
        val tapped = mutableListOf<SocialButtonType>()
        val container = SocialContainer(context)
        // listOfNotNull drops any code that fromValue doesn't know.
        container.viewModel.state = SocialContainerViewState(listOfNotNull(SocialButtonType.fromValue("facebook"),
            SocialButtonType.fromValue("google"), SocialButtonType.fromValue("apple")), object : SocialContainerListener {
            // The listener type is Parcelable, so these stubs fill in parcel methods that write
            // nothing.
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {}
            override fun socialButtonClicked(type: SocialButtonType) {
                tapped.add(type)
            }
        })
        // Three codes were given and two buttons were built.
        assertEquals(2, container.childCount)
        // Child 1 is the Google button, and its tap is recorded.
        container.getChildAt(1).performClick()
        // Once the container is made not clickable, the tap on child 0 doesn't reach the listener,
        // so only Google is recorded.
        container.setAdapterClickable(false)
        container.getChildAt(0).performClick()
        assertEquals(listOf(SocialButtonType.Google), tapped)
    }

    @Test
    fun forgotPasswordStatesSwitchTheViews() {
        val login = LoginView(context, null)
        val loginForm = login.findViewById<View>(R.id.gravity_login_form)
        // Tapping the link puts the view model into ForgotPassword, which hides the login form and
        // shows the forgot-password view.
        login.findViewById<View>(R.id.gravity_login_forgot_password_link).performClick()
        assertTrue(login.viewModel.state is LoginViewState.ForgotPassword)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(loginForm.visibility, login.forgotPassword.visibility))

        val forgotPassword = login.forgotPassword
        forgotPassword.formItemEmail.inputField.setText("ann@example.com")
        // ResetDetailsSent carries the entered email, and the sent message embeds it.
        forgotPassword.viewModel.state = ForgotPasswordViewState.ResetDetailsSent(forgotPassword.formItemEmail.viewModel.inputValue)
        val sent = forgotPassword.findViewById<TextView>(R.id.gravity_forgot_password_sent)
        assertEquals("We have sent a link to reset your password to ann@example.com.", sent.text.toString())
        // Once sent, the confirmation text shows and the reset button hides; InputEmailState
        // reverses both.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(sent.visibility, forgotPassword.btnResetPassword.visibility))
        forgotPassword.viewModel.state = ForgotPasswordViewState.InputEmailState
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(sent.visibility, forgotPassword.btnResetPassword.visibility))

        // Setting Login directly brings the form back without a tap.
        login.viewModel.state = LoginViewState.Login
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(loginForm.visibility, login.forgotPassword.visibility))
    }

    @Test
    fun termsLinksAndSiteTexts() {
        val register = RegisterView(context, null)
        val opened = mutableListOf<String>()
        // spannablePair gives the full text and the phrases to link; each phrase becomes a
        // clickable span that hands its URL to its callback.
        register.viewModel.spannablePair = Pair("Accept our terms and privacy policy", listOf(
            TermsAndConditionsSpannableData("https://shop/terms", "terms") { opened.add(it) },
            TermsAndConditionsSpannableData("https://shop/privacy", "privacy policy") { opened.add(it) }))
        val terms = register.findViewById<TextView>(R.id.gravity_register_terms).text as Spanned
        val links = terms.getSpans(0, terms.length, ClickableSpan::class.java)
        // Each span must cover exactly its own phrase.
        assertEquals(listOf("terms", "privacy policy"), links.map { terms.substring(terms.getSpanStart(it), terms.getSpanEnd(it)) })
        links.forEach { it.onClick(register) }
        assertEquals(listOf("https://shop/terms", "https://shop/privacy"), opened)

        // a remote site property wins over the string resource named after its key
        val site = GravitySiteProperties.getInstance(context)
        // With no remote properties, the button shows its string resource.
        assertEquals("Create account", register.signUp.text)
        // Remote properties set on the view model change the button text at once.
        register.viewModel.setRemoteSiteProperties(sortedMapOf("account.register.signup.button" to "Join"))
        // Assigned directly, the map takes precedence in getString; a key found in neither source
        // comes back unchanged.
        site.remoteSiteProperties = sortedMapOf("form.fieldname.email" to "E-mail")
        assertEquals(listOf("Join", "E-mail", "unknown.key"),
            listOf(register.signUp.text, site.getString("form.fieldname.email"), site.getString("unknown.key")))
        // A null map sends lookups back to the string resources.
        site.remoteSiteProperties = null
        assertEquals("Email address", site.getString("form.fieldname.email"))
    }
}
