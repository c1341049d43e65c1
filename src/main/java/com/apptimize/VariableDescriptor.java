/*
 * Static readers for ApptimizeVar's package-private fields. The key is the type followed by the
 * name, so a double variable named price is stored under double/price. getStringValue returns the
 * default only for string variables and null otherwise.
 */
package com.apptimize;

/**
 * Reads the parts of a dynamic variable and the key its experiments are stored under.
 */
final class VariableDescriptor {

    private VariableDescriptor() {
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String getKey(ApptimizeVar<?> variable) {
        return KeyEncoder.encode(variable.type, null, variable.name);
    }

    static String getStringValue(ApptimizeVar<?> variable) {
        return "string".equals(variable.type) ? (String) variable.defaultValue : null;
    }
}
