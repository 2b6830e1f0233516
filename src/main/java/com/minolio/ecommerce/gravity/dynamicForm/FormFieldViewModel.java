package com.minolio.ecommerce.gravity.dynamicForm;

/**
 * A form field as its form reads it. Declared in Java so that the accessor forms of its implementations
 * ({@code getInputValue()}) are also open to callers as properties ({@code inputValue}).
 */
public interface FormFieldViewModel {
    /** The field's name, the key its value is sent under. */
    String getName();

    String getInputValue();

    /** Checks the value against the field's rules and shows the first error (or clears it); true when it passes. */
    boolean validateField();
}
