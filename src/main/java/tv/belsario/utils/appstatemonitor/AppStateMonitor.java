package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;

/**
 * Tracks the host app's activities: the app is in the foreground while any activity is started.
 * On each change it tells the listeners and broadcasts (locally) APPLICATION_ENTERED_FOREGROUND or
 * APPLICATION_ENTERED_BACKGROUND. The visible activity is the last one resumed, until it stops.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppStateMonitor.class.getSimpleName();
    private static final AppStateMonitor sInstance = new AppStateMonitor();

    private final List<AppStateListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    private int mStartedActivities;
    private WeakReference<Activity> mVisibleActivity = new WeakReference<>(null);

    public static AppStateMonitor getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application) {
        if (null != mApplication) return;
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(AppStateListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public boolean isAppInForeground() {
        return mStartedActivities > 0;
    }

    public Activity getVisibleActivity() {
        return mVisibleActivity.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++mStartedActivities == 1) {
            Logger.i(LOG_TAG, "App entered foreground");
            for (AppStateListener listener : mListeners) listener.onForeground();
            broadcast("tv.belsario.action.APPLICATION_ENTERED_FOREGROUND");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mVisibleActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mVisibleActivity.get() == activity) mVisibleActivity = new WeakReference<>(null);
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            Logger.i(LOG_TAG, "App entered background");
            for (AppStateListener listener : mListeners) listener.onBackground();
            broadcast("tv.belsario.action.APPLICATION_ENTERED_BACKGROUND");
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(mApplication).sendBroadcast(new Intent(action));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
