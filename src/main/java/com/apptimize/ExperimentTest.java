/*
 * Marks a stored value as a code-block test. ExperimentEngine.notifyRun records it by name and
 * methodName instead of by key and value, and the manager runs the method named here.
 */
package com.apptimize;

/**
 * A stored code-block test: the experiment's name and the variant method to run.
 */
public class ExperimentTest extends ExperimentValue {

    private final String name;

    private final String methodName;

    public ExperimentTest(String name, String methodName, boolean isDefault, String type,
            Object value) {
        super(type, isDefault, value);
        this.name = name;
        this.methodName = methodName;
    }

    public String getName() {
        return name;
    }

    public String getMethodName() {
        return methodName;
    }
}
