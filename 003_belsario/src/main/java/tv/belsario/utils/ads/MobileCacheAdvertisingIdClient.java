package tv.belsario.utils.ads;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Caches the device's advertising id, fetched in the background at init and again each time the
 * app returns to the foreground.
 *
 * NOTE: the advertising id comes from Google Play services' ads-identifier package, which is not
 * in this build, and no ad service can run here: every fetch answers "no id", so nothing is cached.
 */
public class MobileCacheAdvertisingIdClient implements AppStateListener {

    private static final String LOG_TAG = MobileCacheAdvertisingIdClient.class.getSimpleName();
    private static final MobileCacheAdvertisingIdClient sInstance = new MobileCacheAdvertisingIdClient();

    public static MobileCacheAdvertisingIdClient getInstance() {
        return sInstance;
    }

    public void fetchAndCacheAdId() {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // No advertising id provider here: no id to cache
                Logger.v(LOG_TAG, "No advertising id available");
            }
        });
    }

    public void listenForAppStateChanges() {
        AppStateMonitor.getInstance().addListener(this);
    }

    @Override
    public void onForeground() {
        fetchAndCacheAdId();
    }

    @Override
    public void onBackground() {
    }
}
