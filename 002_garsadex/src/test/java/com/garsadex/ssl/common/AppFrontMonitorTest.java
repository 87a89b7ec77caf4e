/*
 * Checks that Foreground listeners hear the app go to the background and return, and that
 * AppFrontMonitor tracks the resumed activity. The test clears the monitor's init flag, registers
 * a listener, and builds an activity. It then gives ActivityManager one task and the app's
 * process. The process is marked cached for pause and stop, and foreground for restart and resume.
 * The events must come out as exactly "back" then "front".
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFrontMonitorTest {

    @Test
    public void leavingTheAppAndComingBackAreReported() {
        Application app = RuntimeEnvironment.getApplication();
        // the monitor outlives the application of an earlier test: watch this one's
        ReflectionHelpers.setField(AppFrontMonitor.getInstance(), "mIsinit", false);
        List<String> events = new ArrayList<>();
        Foreground.init(app).addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                events.add("front");
            }

            @Override
            public void onBecameBackground() {
                events.add("back");
            }
        });
        // setup() takes the activity through create, start and resume, after which the monitor
        // must report it as the front activity. Clearing events drops what setup produced, so only
        // the two transitions below count.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), AppFrontMonitor.getInstance().getFrontActivity());
        events.clear();

        // since API 21 the running tasks are the app's own alone; the process is no longer shown
        ShadowActivityManager activityManager = Shadows.shadowOf(app.getSystemService(ActivityManager.class));
        // The only task has this activity on top. What differs between the two transitions is the
        // importance of the app's process.
        ActivityManager.RunningTaskInfo ownTask = new ActivityManager.RunningTaskInfo();
        ownTask.topActivity = controller.get().getComponentName();
        activityManager.setTasks(Collections.singletonList(ownTask));
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        activityManager.setProcesses(Collections.singletonList(process));
        controller.pause().stop();

        // The importance is raised before the restart, so the return to the activity happens with
        // the process marked foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        controller.restart().resume();
        assertEquals(Arrays.asList("back", "front"), events);
    }
}
