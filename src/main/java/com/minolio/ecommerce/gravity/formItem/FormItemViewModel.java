package com.minolio.ecommerce.gravity.formItem;

import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel;
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldViewModel;
import com.minolio.ecommerce.gravity.dynamicForm.ValidationKt;
import com.minolio.ecommerce.gravity.inputField.InputFieldViewState;

import java.util.Collections;
import java.util.Set;

import kotlin.Pair;

/**
 * The state of a {@link FormItem}: its field's name, its label and required flag ({@code field}), its rules, the
 * error it shows and whether its value passed. Declared in Java so that callers may use both the property and the
 * accessor forms ({@code inputValue} and {@code getInputValue()}, {@code valid = x} and {@code setValid(x)}).
 */
public class FormItemViewModel implements FormFieldViewModel {
    private final FormItem view;
    private String name = "";
    private Pair<String, Boolean> field;
    private Set<FormFieldValidatorModel> validationRules = Collections.emptySet();
    private FormItemViewState state = FormItemViewState.Default.INSTANCE;
    private boolean valid = true;

    public FormItemViewModel(FormItem view) {
        this.view = view;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Pair<String, Boolean> getField() {
        return field;
    }

    public void setField(Pair<String, Boolean> field) {
        this.field = field;
        view.render();
    }

    public boolean isRequired() {
        return field != null && field.getSecond();
    }

    public Set<FormFieldValidatorModel> getValidationRules() {
        return validationRules;
    }

    public void setValidationRules(Set<FormFieldValidatorModel> validationRules) {
        this.validationRules = validationRules;
    }

    public FormItemViewState getState() {
        return state;
    }

    public void setState(FormItemViewState state) {
        this.state = state;
        view.render();
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String getInputValue() {
        return view.getInputField().getText().toString();
    }

    @Override
    public boolean validateField() {
        String label = field == null ? "" : field.getFirst().trim();
        String error = ValidationKt.fieldError(view.getContext(), label, getInputValue(), isRequired(), validationRules);
        if (error != null) {
            showError(error);
            return false;
        }
        valid = true;
        view.getInputField().getViewModel().setState(InputFieldViewState.Default.INSTANCE);
        setState(FormItemViewState.Default.INSTANCE);
        return true;
    }

    /** Shows error under the item and on its input, and marks the item invalid. */
    public void showError(String error) {
        valid = false;
        view.getInputField().getViewModel().setState(new InputFieldViewState.Error(error));
        setState(new FormItemViewState.Error(error));
    }
}
