/*
 * Tracks each live activity and the views reported under it, both keyed by the same hash. On
 * request it rewrites the TextViews whose stored experiment is a non-default variant.
 * activityFound must come before viewFound, or the views are dropped. triggerTests then reads both
 * maps and marks each applied key as run through the engine.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the running activities and their views, and applies the stored text experiments to them.
 */
class ActivityHost {

    private final ExperimentEngine engine;

    private final Map<Object, Activity> activities = new HashMap<Object, Activity>();

    /**
     * Has an entry exactly when activities does, since both are put and removed together. That is
     * why triggerTests can read the list without a null check.
     */
    private final Map<Object, List<View>> views = new HashMap<Object, List<View>>();

    ActivityHost(ExperimentEngine engine) {
        this.engine = engine;
    }

    void activityFound(Object activityHash, Activity activity) {
        activities.put(activityHash, activity);
        views.put(activityHash, new ArrayList<View>());
    }

    void activityReleased(Object activityHash) {
        activities.remove(activityHash);
        views.remove(activityHash);
    }

    void viewFound(Object activityHash, View view) {
        List<View> found = views.get(activityHash);
        if (found != null) {
            found.add(view);
        }
    }

    void triggerTests(Object activityHash) {
        Activity activity = activities.get(activityHash);
        if (activity == null) {
            return;
        }
        for (View view : views.get(activityHash)) {
            if (!(view instanceof TextView) || view.getId() == View.NO_ID) {
                continue;
            }
            // An activity of class com.x.Main with view id 11 gives the key com.x.Main/11, because
            // the null middle part adds no separator.
            String key = KeyEncoder.encode(activity.getClass().getName(), null,
                    String.valueOf(view.getId()));
            ExperimentValue value = engine.getValue(key);
            if (value != null && !value.isDefault()) {
                ((TextView) view).setText(String.valueOf(value.getValue()));
                engine.notifyRun(key);
            }
        }
    }
}
