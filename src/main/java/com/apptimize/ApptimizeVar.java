/*
 * Holds a variable's name, type and default; VariableDescriptor reads these package-private fields
 * and combines type and name into the stored key.
 */
package com.apptimize;

/**
 * A dynamic variable: its name, its type (such as "string" or "double") and its default value.
 */
public class ApptimizeVar<T> {

    final String name;

    final String type;

    final T defaultValue;

    public ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
