package com.garsadex.ssl.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton that watches activity lifecycles and runs registered callbacks when the
 * app moves between foreground and background.
 */
public class AppFrontMonitor {
    
    private static final String TAG = "AppFrontMonitor";
    /**
     * Static and starts true, so the first resume after launch fires no front callback. Only a
     * return from background does.
     */
    private static boolean foreground = true;
    
    public interface OnFrontSwithCallBack {
        void callback();
    }
    
    private List<Activity> mActivityList = new LinkedList<Activity>();
    
    /*** register the activity lifecycle monitor on the application*/
    public void init(Application app) {
        // Calling init again is a no-op, so the monitor is never registered twice and callbacks
        // never fire twice per switch.
        if (mIsinit)
            return;
        app.registerActivityLifecycleCallbacks(ACTIVITY_MONITOR);
        mIsinit = true;
    }
    
    /***
     * 
     * get the front Activity
     */
    public Activity getFrontActivity() {
        // Empty list gives null. Otherwise the last created activity still alive is treated as
        // the front activity.
        if (mActivityList.size() == 0)
            return null;
        else
            return mActivityList.get(mActivityList.size() - 1);
    }
    
    /***
     *     whether the lifecycle monitor has been registered
     */
    private boolean mIsinit;
    
    public boolean isInit() {
        return mIsinit;
    }
    
    /*** the app is front?*/
    private boolean mIsOnFront;
    
    private List<OnFrontSwithCallBack> onFrontCallbacks;
    private List<OnFrontSwithCallBack> onBackgroundCallbacks;
    
    /*** add callback when the app is front*/
    public void addFrontCallback(OnFrontSwithCallBack onFrontCallback) {
        // Duplicates are ignored, so each callback runs at most once per switch.
        if (!onFrontCallbacks.contains(onFrontCallback)) {
            onFrontCallbacks.add(onFrontCallback);
        }
    }
    
    /*** remove callback when the app is front*/
    public void removeFrontCallback(OnFrontSwithCallBack onFrontCallback) {
        if (onFrontCallbacks.contains(onFrontCallback)) {
            onFrontCallbacks.remove(onFrontCallback);
        }
    }
    
    /*** add callback when the app is background*/
    public void addBackGroundCallback(OnFrontSwithCallBack onBackGroundCallback) {
        if (!onBackgroundCallbacks.contains(onBackGroundCallback)) {
            onBackgroundCallbacks.add(onBackGroundCallback);
        }
    }
    
    /*** remove callback when the app is background*/
    public void removeBackGroundCallback(OnFrontSwithCallBack onBackGroundFrontCallback) {
        if (onBackgroundCallbacks.contains(onBackGroundFrontCallback)) {
            onBackgroundCallbacks.remove(onBackGroundFrontCallback);
        }
    }
    
    /**
     * Runs either the front or the background callbacks, in the order they were added, on the
     * caller's thread.
     */
    private synchronized void swithOnFront(boolean isOnFront) {
        mIsOnFront = isOnFront;
        if (mIsOnFront) {
            for (int i = 0; i < onFrontCallbacks.size(); i++) {
                onFrontCallbacks.get(i).callback();
            }
        }
        else {
            for (int i = 0; i < onBackgroundCallbacks.size(); i++) {
                onBackgroundCallbacks.get(i).callback();
            }
        }
    }
    
    private final Application.ActivityLifecycleCallbacks ACTIVITY_MONITOR = new Application.ActivityLifecycleCallbacks() {
        
        @Override
        public void onActivityResumed(Activity activity) {
            // Fires only on the background-to-front edge. Further resumes while already front do
            // nothing.
            if (!foreground)
            {
                foreground = true;
                swithOnFront(true);
            }
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivityList.remove(activity);
        }
        
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivityList.add(activity);
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
            
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
            // Counts as background only when this app's process is no longer the one shown.
            // Moving between this app's own activities keeps it front.
            if (!isForeground(activity))
            {
                foreground = false;
                swithOnFront(false);
            }
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
    
    /**
     * Front while this app's process is the one shown. Since API 21 the running tasks hold only
     * the app's own, so the process importance is asked instead. No such process is not front.
     */
    private boolean isForeground(Context context) {  
        ActivityManager activityManager = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
          
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();  
        for (int i = 0; processInfos != null && i < processInfos.size(); i++) {  
            ActivityManager.RunningAppProcessInfo processInfo = processInfos.get(i);  
            if (processInfo.processName.equals(context.getPackageName())  
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                return true;  
            }  
        }  
        return false;  
    }  
    
    /**
     * Clears the listeners only. The lifecycle monitor stays registered.
     */
    public void clearAllCallbacks() {
        onFrontCallbacks.clear();
        onBackgroundCallbacks.clear();
    }
    
    private AppFrontMonitor() {
        onFrontCallbacks = new ArrayList<OnFrontSwithCallBack>();
        onBackgroundCallbacks = new ArrayList<OnFrontSwithCallBack>();
    }
    
    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        public static final AppFrontMonitor INSTANCE = new AppFrontMonitor();
    }
    
    public static AppFrontMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
}
