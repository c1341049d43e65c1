/*
 * Bridges Android's activity lifecycle to ActivityCallbacks. Each activity is named by its
 * identity hash code, boxed as an Integer, so one instance always yields an equal key. On resume
 * it reports the activity, then walks its whole view tree from the decor view, and only then sends
 * onEvent, so a listener has seen every view before the event. Destruction sends onRelease, and
 * the other lifecycle steps send onNoop.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns the app's activity lifecycle into ActivityCallbacks events: a resumed activity is
 * reported with its decor view and every view under it.
 */
class ActivityLifecycleSource implements Application.ActivityLifecycleCallbacks {

    private final ActivityCallbacks callbacks;

    ActivityLifecycleSource(ActivityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Object activityHash = System.identityHashCode(activity);
        callbacks.onActivity(activityHash, activity);
        reportViews(activityHash, activity.getWindow().getDecorView());
        callbacks.onEvent(activityHash);
    }

    /**
     * Pre-order walk: a parent is reported before its children, and children are reported in index
     * order, recursing into every ViewGroup.
     */
    private void reportViews(Object activityHash, View view) {
        callbacks.onView(activityHash, view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                reportViews(activityHash, group.getChildAt(i));
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Uses the same hash as onActivityResumed, so the listener can drop that activity's
        // entries.
        callbacks.onRelease(System.identityHashCode(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        callbacks.onNoop(System.identityHashCode(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        callbacks.onNoop(System.identityHashCode(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        callbacks.onNoop(System.identityHashCode(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        callbacks.onNoop(System.identityHashCode(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        callbacks.onNoop(System.identityHashCode(activity));
    }
}
