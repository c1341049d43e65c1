/*
 * Always of type "string". stringValue is the variable default the value was made for, and
 * getVariableValue gives the variable's own default when the two differ.
 */
package com.apptimize;

/**
 * A stored value for a string variable, with the variable's default it was declared for.
 */
public class ExperimentStringValue extends ExperimentValue {

    private final String stringValue;

    public ExperimentStringValue(boolean isDefault, String value, String stringValue) {
        super("string", isDefault, value);
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
