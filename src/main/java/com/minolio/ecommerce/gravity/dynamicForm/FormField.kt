package com.minolio.ecommerce.gravity.dynamicForm

/**
 * A view of a [DynamicForm] that holds one field of its form.
 */
interface FormField {
    val viewModel: FormFieldViewModel
}
