/*
 * Runs the real setup path under Robolectric. It stores two text experiments for a plain Activity,
 * one non-default and one default, and builds a layout with TextViews of matching ids. Resuming
 * the activity then lets the lifecycle callback apply them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Started with Apptimize.setup, the SDK applies the stored text experiments to a resumed activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityHostTest {

    private static TextView textView(Activity activity, int id) {
        TextView view = new TextView(activity);
        view.setId(id);
        view.setText("original");
        return view;
    }

    @Test
    public void storedTextIsShownWhenTheActivityResumes() {
        ApptimizeManager manager = Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        String activityName = Activity.class.getName();
        // Keys use Activity's class name and the view id as text, matching how ActivityHost builds
        // them for a plain Activity.
        manager.getStore().put(KeyEncoder.encode(activityName, null, "11"),
                new ExperimentStringValue(false, "Buy now", "original"));
        manager.getStore().put(KeyEncoder.encode(activityName, null, "12"),
                new ExperimentStringValue(true, "Default text", "original"));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        TextView changed = textView(activity, 11);
        TextView kept = textView(activity, 12);
        content.addView(changed);
        content.addView(kept);
        activity.setContentView(content);
        // The views must be in the content view before resume, since the view tree is walked only
        // on resume.
        controller.start().resume();

        assertEquals("Buy now", changed.getText().toString());
        assertEquals("original", kept.getText().toString());
        assertEquals("Buy now",
                manager.getTestInfos().get(KeyEncoder.encode(activityName, null, "11")).getVariantName());
        // Only the non-default value counts as a run; the default one at id 12 neither changes the
        // text nor records anything.
        assertEquals(1, manager.getTestInfos().size());
    }
}
