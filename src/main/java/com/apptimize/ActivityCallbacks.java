/*
 * Lets a lifecycle source report activity events to a listener. Every call names its activity by a
 * hash key, and later calls must repeat that key for the listener to match them.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Receives the events of activities and their views, each with the activity's hash.
 */
interface ActivityCallbacks {

    void onActivity(Object activityHash, Activity activity);

    void onRelease(Object activityHash);

    void onView(Object activityHash, View view);

    void onNoop(Object activityHash);

    void onEvent(Object activityHash);
}
