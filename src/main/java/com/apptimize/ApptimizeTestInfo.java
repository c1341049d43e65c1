/*
 * Immutable pair of test name and chosen variant name, as ExperimentEngine records them per key
 * and hands them to the run listener.
 */
package com.apptimize;

/**
 * A test or variable that ran, and the variant that was chosen.
 */
public class ApptimizeTestInfo {

    private final String testName;

    private final String variantName;

    public ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }
}
