/*
 * Reports on the foreground task through ActivityManager.getRunningTasks(1), which yields at most
 * the top task, and maps that task's top activity to a live Activity held in activityMap.
 * getTopActivity gets its lookup key from getTopActivityName, so the map must be keyed by fully
 * qualified class names for the lookup to hit.
 */
package com.android.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.mellevia.reader.AppApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityUtils {

    private static final String TAG = ActivityUtils.class.getName();

    /**
     * Keyed by activity class name; getTopActivity returns null for a top activity that has no
     * entry here.
     */
    public static Map<String, Activity> activityMap = new HashMap<>();

    public static Activity getTopActivity() {
        Activity topActivity = null;
        ActivityManager am = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (taskInfos != null && taskInfos.size() > 0) {
            String className = getTopActivityName();
            topActivity = activityMap.get(className);
        }
        return topActivity;
    }

    public static String getTopActivityName() {
        ActivityManager am = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTasks = am.getRunningTasks(1);
        // An empty task list yields null, which then makes getTopActivity's map lookup return null
        // as well.
        return appTasks.isEmpty() ? null : appTasks.get(0).topActivity.getClassName();
    }

    public static boolean isAppForeground() {
        String name = AppApplication.getInstance().getPackageName();
        ActivityManager am = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        return taskInfos != null && taskInfos.size() > 0 && name.equals(taskInfos.get(0).topActivity.getPackageName());
    }

    public static boolean hasActivities() {
        return activityMap != null && activityMap.size() != 0;
    }
}
