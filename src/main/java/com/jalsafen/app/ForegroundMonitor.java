/*
 * Tracks whether the app has any visible activity through activity lifecycle callbacks and tells
 * listeners when the whole app goes to the foreground or the background. A resume marks the app as
 * foreground at once. A pause schedules a check 500 ms later, and a resume within that window
 * cancels it, so moving between the app's own activities reports nothing. register must be called
 * with the Application before any callbacks arrive.
 */
package com.jalsafen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.dornenex.push.socket.PushConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only supports Api 14+.
 */
@SuppressLint("NewApi")
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    private static ForegroundMonitor instance;
    public static final String TAG = ForegroundMonitor.class.getName();
    private boolean isForeground = false, isPaused = true;
    private Handler handler = new Handler();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is iterating, without
     * a ConcurrentModificationException.
     */
    private List<AppStateListener> listeners = new CopyOnWriteArrayList<AppStateListener>();
    private Runnable backgroundCheckTask;

    /**
     * The first call creates the instance and hooks it into the application. Later calls return
     * that same instance and ignore their argument.
     */
    public static ForegroundMonitor register(Application application) {
        if (instance == null) {
            instance = new ForegroundMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    public interface AppStateListener {
        void onForeground();

        void onBackground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The old flag is captured before it is set, so only a change from background fires
        // onForeground.
        final boolean wentForeground = !isForeground;
        isForeground = true;
        isPaused = false;
        // Cancels any background check left by the previous pause, so a quick resume is not
        // reported as going to the background.
        if (backgroundCheckTask != null) {
            handler.removeCallbacks(backgroundCheckTask);
        }
        if (wentForeground) {
            PushConfig.logError("went foreground");
            for (AppStateListener listener : listeners) {
                // Each listener is wrapped in its own try, so one that throws does not stop the
                // others.
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    PushConfig.logError("Listener threw exception!", e);
                }
            }
        } else {
            PushConfig.logError("still foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isPaused = true;
        if (backgroundCheckTask != null) {
            handler.removeCallbacks(backgroundCheckTask);
        }
        // Any earlier task was removed above, so at most one check is pending at a time.
        backgroundCheckTask = new Runnable() {

            @Override
            public void run() {
                // Both flags are needed. isPaused is false if a resume arrived after the pause,
                // and isForeground is false if the background change was already reported.
                if (isForeground && isPaused) {
                    isForeground = false;
                    PushConfig.logError("went background");
                    for (AppStateListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception e) {
                            PushConfig.logError("Listener threw exception!", e);
                        }
                    }
                } else {
                    PushConfig.logError("still foreground");
                }
            }
        };

        // The Handler posts to the looper of the thread that built this monitor.
        handler.postDelayed(backgroundCheckTask, 500);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
