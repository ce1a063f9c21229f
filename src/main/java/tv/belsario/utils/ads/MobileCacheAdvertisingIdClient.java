package tv.belsario.utils.ads;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Caches the device's advertising id, fetched in the background with Google Play services'
 * AdvertisingIdClient at init and again each time the app returns to the foreground.
 */
public class MobileCacheAdvertisingIdClient implements AppStateListener {

    private static final String LOG_TAG = MobileCacheAdvertisingIdClient.class.getSimpleName();
    private static final MobileCacheAdvertisingIdClient sInstance = new MobileCacheAdvertisingIdClient();

    private volatile String mAdId;

    public static MobileCacheAdvertisingIdClient getInstance() {
        return sInstance;
    }

    public String getAdId() {
        return mAdId;
    }

    public void fetchAndCacheAdId() {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(
                            BelsarioContext.getInstance().getApplicationContext());
                    mAdId = info.getId();
                    Logger.v(LOG_TAG, "Advertising id cached");
                } catch (Exception e) {
                    Logger.w(LOG_TAG, "Could not fetch the advertising id: " + e);
                }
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
