/*
 * Implemented by app code; the baseline runs when no variant applies.
 */
package com.apptimize;

/**
 * A code-block test of the app: the baseline, and the variants as public no-argument methods.
 */
public interface ApptimizeTest {

    void baseline();
}
