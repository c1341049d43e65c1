/*
 * Equality and hash come from the name alone, so two keys built from the same name find the same
 * attribute map.
 */
package com.apptimize;

/**
 * Names the user whose attributes are kept.
 */
public class UserAttributeKey {

    private final String name;

    public UserAttributeKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserAttributeKey && name.equals(((UserAttributeKey) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
