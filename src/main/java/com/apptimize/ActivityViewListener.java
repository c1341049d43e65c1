/*
 * Forwards activity callbacks to an ActivityHost, passing the same activity hash to the matching
 * host method, while no-op callbacks and null views are dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Callback object which forwards activity and view events to
 * the ActivityHost object.
 */
class ActivityViewListener implements ActivityCallbacks {

    final ActivityHost activityHost;

    ActivityViewListener(ActivityHost activityHost) {
        this.activityHost = activityHost;
    }

    @Override
    public void onActivity(Object activityHash, Activity activity) {
        activityHost.activityFound(activityHash, activity);
    }

    @Override
    public void onRelease(Object activityHash) {
        activityHost.activityReleased(activityHash);
    }

    @Override
    public void onView(Object activityHash, View view) {
        // A null view is dropped here, so viewFound only ever gets a real view.
        if (view != null) {
            activityHost.viewFound(activityHash, view);
        }
    }

    /**
     * Ignores the event, and no host method is called.
     */
    @Override
    public void onNoop(Object activityHash) {

    }

    @Override
    public void onEvent(Object activityHash) {
        activityHost.triggerTests(activityHash);
    }
}
