/*
 * Base stored value, immutable once built. When isDefault is set, ActivityHost leaves the view
 * unchanged and records no run. The type is compared with a variable's type, and a mismatch is
 * reported.
 */
package com.apptimize;

/**
 * A stored experiment value: its type, whether it is the default variant, and the value.
 */
public class ExperimentValue {

    private final String type;

    private final boolean isDefault;

    private final Object value;

    public ExperimentValue(String type, boolean isDefault, Object value) {
        this.type = type;
        this.isDefault = isDefault;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Object getValue() {
        return value;
    }
}
