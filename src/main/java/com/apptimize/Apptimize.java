package com.apptimize;

/**
 * The listener that is told of each experiment that runs.
 */
public final class Apptimize {

    /**
     * Told of each experiment that runs, with the variant that was chosen.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName);
    }

    private Apptimize() {
    }
}
