package com.minolio.ecommerce.gravity.dynamicForm

import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gemini.networking.type.ValidatorName

/**
 * The e-mail field of the sign-in, forgot-password and default register forms.
 */
internal val EmailField = FormFieldModel(
    "email", FormFieldType.EMAIL, listOf(FormFieldValidatorModel(ValidatorName.EMAIL, null)),
    confirmable = false, required = true, options = emptyMap()
)

/**
 * The register form used when the shop API's form cannot be fetched.
 */
val DefaultRegisterForm = FormModel(
    "ACCOUNT_CREATION",
    listOf(
        EmailField,
        FormFieldModel(
            "password", FormFieldType.PASSWORD, listOf(FormFieldValidatorModel(ValidatorName.MIN_LENGTH, "6")),
            confirmable = true, required = true, options = emptyMap()
        ),
        FormFieldModel("fullName", FormFieldType.TEXT, emptyList(), confirmable = false, required = true, options = emptyMap()),
        FormFieldModel(
            "marketingConsent", FormFieldType.MARKETING_CONSENT, emptyList(),
            confirmable = false, required = false, options = emptyMap()
        )
    )
)
