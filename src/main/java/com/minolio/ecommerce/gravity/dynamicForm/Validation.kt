package com.minolio.ecommerce.gravity.dynamicForm

import android.content.Context
import com.minolio.ecommerce.gravity.common.siteText

/**
 * The error of a field labelled [label] that holds [value]: "required" when the value is blank and [required], else
 * the message of the first of [rules] it breaks (a blank optional value breaks none); null when it has none.
 */
fun fieldError(context: Context, label: String, value: String, required: Boolean, rules: Collection<FormFieldValidatorModel>): String? {
    if (value.isBlank()) return if (required) formError(context, "required", label) else null
    val broken = rules.firstOrNull { !it.accepts(value) } ?: return null
    return formError(context, broken.messageKind, label, broken.argument)
}

/**
 * The site's message for validation [kind] (key `general.form.input.validation.<kind>`), with `${path}` replaced by
 * the field's [label] and `${argument}` by the rule's argument.
 */
fun formError(context: Context, kind: String, label: String, argument: String? = null): String =
    context.siteText("general.form.input.validation.$kind")
        .replace("\${path}", label)
        .replace("\${argument}", argument.orEmpty())
