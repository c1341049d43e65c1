/*
 * Builds the SDK's objects: one store shared by the engine and the returned manager, an engine
 * whose user id is a fresh random UUID on every call, and two single-thread executors. The same
 * engine also backs the ActivityHost behind the lifecycle listener registered on the application.
 * As a result, text applied on resume is recorded among the manager's runs.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The start of the SDK, and the listener that is told of each experiment that runs.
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

    public static ApptimizeManager setup(Context context, String appKey) {
        ExperimentStore store = new ExperimentStore();
        ExperimentEngine engine = new ExperimentEngine(store, UUID.randomUUID().toString());
        ApptimizeManager manager = new ApptimizeManager(engine, store, new SessionManagerHolder(),
                context, appKey, new TaskRunner(Executors.newSingleThreadExecutor()),
                new TaskRunner(Executors.newSingleThreadExecutor()), new ApptimizeOptions());
        ActivityViewListener listener = new ActivityViewListener(new ActivityHost(engine));
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityLifecycleSource(listener));
        return manager;
    }
}
