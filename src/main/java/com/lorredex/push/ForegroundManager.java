/*
 * Counts the app's resumed activities through the Application's lifecycle callbacks and tells
 * AppListeners only on transitions: when the count goes from zero to one and when it goes back to
 * zero. The single instance registers itself when get first runs, so activities resumed before
 * then are not counted. The copy-on-write list lets listeners be added while a notification loop
 * is running without disturbing it.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the app: it is in the foreground while one of them is resumed.
 * One instance per application.
 */
public final class ForegroundManager implements Application.ActivityLifecycleCallbacks {

    private static ForegroundManager instance;

    private final List<AppListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The number of activities resumed and not yet paused; isForeground is simply resumed > 0.
     */
    private int resumed = 0;
    private String activeActivityClassName;

    private ForegroundManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized ForegroundManager get(Context context) {
        if (instance == null) {
            // The application context is used, so the instance never holds on to an activity or
            // other short-lived context.
            instance = new ForegroundManager((Application) context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(AppListener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated on every resume and never cleared on pause, so it keeps the last resumed class
        // while the app is in the background.
        activeActivityClassName = activity.getClass().getName();
        // The post-increment compares the old value, so listeners fire only on the step from 0 to
        // 1.
        if (resumed++ == 0) {
            for (AppListener l : listeners) {
                l.onBecameForeground(activity.getClass());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The guard keeps the count from going below zero when a pause arrives for an activity
        // resumed before registration.
        if (resumed > 0 && --resumed == 0) {
            for (AppListener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
