/*
 * Turns MediaRouter route events for one Cast app id into GoogleCastServiceInstance updates on
 * ServiceDiscoveryQueue. startScan registers a callback on the UI thread, using active or passive
 * discovery depending on the shared Scanner mode, then replays already known routes. Added or
 * changed routes are filtered and queued at once. A removed route instead gets a
 * ServiceRemovalTask posted 10 seconds later on a private HandlerThread, and seeing the same
 * device id again before then cancels it. Stopping unregisters the callback and takes pending
 * removals off the handler; starting again reposts them with a fresh full delay.
 */
package tv.belsario.model.discovery.scanners.googlecast;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.Status;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Scans for Googlecast devices through the MediaRouter, in active or passive mode.
 * <p>
 * Private method {@link #checkMediaRoutes()} should be called whenever scanner first starts
 * in order to call {@link androidx.mediarouter.media.MediaRouter.Callback#onRouteAdded(MediaRouter, MediaRouter.RouteInfo)}
 * since it may not be called if the media route was already created before scanner initialization.
 */
public class GoogleCastScanner extends Scanner {

    /**
     * Static Variables
     **/
    private static final String LOG_TAG = GoogleCastScanner.class.getSimpleName();

    /**
     * The value goes to Handler.postDelayed, so it is in milliseconds: a route must stay gone for
     * 10000 ms (10 s) before its removal is queued.
     */
    private static final long SERVICE_TIMER_REMOVAL_TIMEOUT = 10000;

    /**
     * Set by create; it is public so tests can read or replace it.
     */
    @VisibleForTesting
    public static GoogleCastScanner googleCastScanner; // for unit testing

    private volatile MediaRouter mMediaRouter;
    private volatile MediaRouteSelector mMediaRouteSelector;
    private volatile MediaRouterCallback mMediaRouterCallback;

    /**
     * Tasks stay in this list after they run, until updateService prunes them by their expired
     * flag.
     */
    private ArrayList<ServiceRemovalTask> mServiceRemovalTasks;
    /**
     * Bound to the GCScannerThread looper, so removal tasks run there and not on the UI thread.
     */
    private Handler mHandler;

    /**
     * Public References
     **/
    public static GoogleCastScanner create(Context context, String chromecastAppId) {
        // Only the first call's context and app id are used. Later calls return the existing
        // scanner and ignore their arguments.
        if (null == googleCastScanner) {
            googleCastScanner = new GoogleCastScanner(context, chromecastAppId);
        }
        return googleCastScanner;
    }

    private GoogleCastScanner(Context context, String chromecastAppId) {
        super(ScannerType.GCAST);
        mMediaRouter = MediaRouter.getInstance(context);
        // Restricts matching routes to Cast receivers that support the control category of the
        // given app id.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(chromecastAppId)).build();
        mMediaRouterCallback = new MediaRouterCallback();
        mServiceRemovalTasks = new ArrayList<>();

        // Removal tasks run on a dedicated handler thread
        HandlerThread mScannerThread = new HandlerThread("GCScannerThread");
        mScannerThread.start();
        mHandler = new Handler(mScannerThread.getLooper());
    }

    @Override
    public void startScan() {
        // Stop scanner to prevent MediaRouterCallbacks from firing twice
        stopScan();

        // The shared mode is read once, when startScan is called. PASSIVE and STOPPED both take
        // the passive branch.
        if (Scanner.isActiveMode()) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (ACTIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());

                    // Reposts any leftover removal tasks before the callback is registered, each
                    // with the full 10 s delay counted from now.
                    resumePollingRemovalTasks();
                    // For active scanning
                    mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                    checkMediaRoutes();
                }
            });
        } else {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (PASSIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());

                    resumePollingRemovalTasks();
                    // For passive scanning
                    mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                    checkMediaRoutes();
                }
            });
        }

    }

    @Override
    public void startPassiveScan() {
        // No-op
    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "[Scanner Stopped]");

        if (mMediaRouter != null) {
            // Always stop scan on UI thread
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mMediaRouter.removeCallback(mMediaRouterCallback);
                    // Pausing only takes tasks off the handler. They stay in mServiceRemovalTasks
                    // so the next startScan can repost them.
                    pausePollingRemovalTasks();
                }
            });
        }
    }

    /**
     * Iterates through list of currently available mediaRoutes to check
     * if they match the designated selector.
     */
    private void checkMediaRoutes() {
        Logger.d(LOG_TAG, "[Scanner checkMediaRoutes]");

        // Every matching route goes through updateService as a new instance, so a route that has
        // come back also cancels its pending removal.
        for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
            if (route.matchesSelector(mMediaRouteSelector)) {
                GoogleCastServiceInstance castServiceInstance = new GoogleCastServiceInstance(route);
                if (!shouldIgnoreDetectedDevice(castServiceInstance)) {
                    updateService(castServiceInstance);
                }
            }
        }
    }

    /**
     * Builds the filter map on every call. Returns true, and records a filtered-device metric,
     * when AllowedDeviceFilter finds the service is a CHROMECAST device matching the internalIP
     * pattern. Returns false otherwise.
     */
    @VisibleForTesting
    public boolean shouldIgnoreDetectedDevice(GoogleCastServiceInstance gcsi) {
        // Ignore Chromecast devices reporting an unspecified or loopback internal IP
        ConcurrentHashMap<String, String> defaultFilters = new ConcurrentHashMap<>();
        defaultFilters.put("internalIP", "0.0.0.0|127.0.0.1|::|::1|0:0:0:0:0:0:0:1");
        if (AllowedDeviceFilter.isServiceOfDeviceType(gcsi, DeviceType.CHROMECAST, defaultFilters)) {
            Logger.v(LOG_TAG, "IGNORING sonic networking device update - " + gcsi.toLongString());
            logEventForFilteredService(gcsi);
            return true;
        }
        return false;
    }

    /**
     * MediaRouter delivers these callbacks on the main thread, the same thread that startScan and
     * stopScan post their work to.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);

            if (null != route) {
                Logger.d(LOG_TAG, String.format("onRouteAdded: %s", route.getDescription()));
            }

            GoogleCastServiceInstance foundService = new GoogleCastServiceInstance(route);

            if (shouldIgnoreDetectedDevice(foundService)) {
                return;
            }

            updateService(foundService);
        }

        /**
         * A changed route is handled exactly like an added one, so it also cancels any pending
         * removal for that device id.
         */
        @Override
        public void onRouteChanged(MediaRouter router,
                                   MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);

            if (null != route) {
                Logger.d(LOG_TAG, String.format("onRouteChanged: %s", route.getDescription()));
            }

            GoogleCastServiceInstance foundService = new GoogleCastServiceInstance(route);

            if (shouldIgnoreDetectedDevice(foundService)) {
                return;
            }

            updateService(foundService);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);

            if (null != route) {
                Logger.d(LOG_TAG, String.format("onRouteRemoved: %s", route.getDescription()));
            }

            GoogleCastServiceInstance foundService = new GoogleCastServiceInstance(route);
            // The status is set to INVALID before filtering, so when the removal task later runs,
            // this invalid instance is what reaches ServiceDiscoveryQueue.
            foundService.mOnOff = Status.INVALID;

            if (shouldIgnoreDetectedDevice(foundService)) {
                return;
            }

            // The removal is not queued now; it is deferred by SERVICE_TIMER_REMOVAL_TIMEOUT so
            // that a quick reappearance can cancel it.
            markServiceForRemoval(foundService);
        }
    }

    /**
     * Each removal event adds its own task, so two removals of one device give two tasks. A later
     * update cancels both, because tasks match by device id.
     */
    private void markServiceForRemoval(GoogleCastServiceInstance service) {
        Logger.w(LOG_TAG, String.format("[Marking Service for removal: %s]", service.mFriendlyName));

        ServiceRemovalTask task = new ServiceRemovalTask(service);
        mServiceRemovalTasks.add(task);

        mHandler.postDelayed(task, SERVICE_TIMER_REMOVAL_TIMEOUT);
    }

    // If GoogleCastServiceInstance is removed and re-added in under 10 seconds, cancel the removal
    private static class ServiceRemovalTask implements Runnable {

        private final GoogleCastServiceInstance mServiceToRemove;
        /**
         * The time of the removal event, not the time the task runs, is what gets passed to
         * ServiceDiscoveryQueue.
         */
        private final long mTimestamp;

        /**
         * Becomes true once the task has run, whether or not it queued the removal; updateService
         * then prunes it.
         */
        private boolean mIsExpired = false;

        public ServiceRemovalTask(GoogleCastServiceInstance service) {
            mServiceToRemove = service;
            mTimestamp = Calendar.getInstance().getTimeInMillis();
        }

        public boolean isServiceMarkedForRemoval(GoogleCastServiceInstance serviceInstance) {
            // Matches on mDeviceID alone, so any later instance with the same id cancels the
            // removal, whatever its service type or status.
            return mServiceToRemove.mDeviceID.equals(serviceInstance.mDeviceID);
        }

        public boolean isExpired() {
            return mIsExpired;
        }

        @Override
        public void run() {
            // If the app is in the background, this removal is dropped and not retried, but the
            // task is still marked expired.
            if (AppStateMonitor.getInstance().isAppInForeground()) {
                Logger.w(LOG_TAG, String.format("[Removing Service for device: %s]",
                        mServiceToRemove.mFriendlyName));

                ServiceDiscoveryQueue.updateService(mServiceToRemove, mTimestamp);
            }

            mIsExpired = true;
        }

    }

    /**
     * Each leftover task is posted again with the full timeout, so the total delay after the
     * original removal can exceed 10 s.
     */
    private void resumePollingRemovalTasks() {
        Logger.i(LOG_TAG, "[Resume polling removal tasks]");

        // Note: This shouldn't every be populated with tasks when starting scanner
        // But in case it isn't cleared properly when stopping scanner
        for (ServiceRemovalTask task : mServiceRemovalTasks) {
            try {
                mHandler.postDelayed(task, SERVICE_TIMER_REMOVAL_TIMEOUT);
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }

    private void pausePollingRemovalTasks() {
        // Remove pending callbacks of the removal tasks
        for (ServiceRemovalTask task : mServiceRemovalTasks) {
            mHandler.removeCallbacks(task);
        }

        Logger.i(LOG_TAG, String.format("[Pause polling removal tasks]"));
    }

    /**
     * Prunes expired tasks and cancels every pending task with the same device id, then queues the
     * service. Example: a route removed at t=0 s and re-added at t=4 s has its task taken off the
     * handler, so no removal is queued at t=10 s.
     */
    private void updateService(GoogleCastServiceInstance service) {
        // Check if service was marked for removal and cancel
        Iterator<ServiceRemovalTask> iterator = mServiceRemovalTasks.iterator();
        while (iterator.hasNext()) {

            ServiceRemovalTask task = iterator.next();

            // Prune task if expired
            if (task.isExpired()) {
                Logger.v(LOG_TAG, String.format("[Pruning expired task for device: %s]",
                        task.mServiceToRemove.mFriendlyName));

                mHandler.removeCallbacks(task);
                iterator.remove();

                continue;
            }

            if (task.isServiceMarkedForRemoval(service)) {
                Logger.i(LOG_TAG, String.format("[Cancelling removal of device: %s]",
                        task.mServiceToRemove.mFriendlyName));

                mHandler.removeCallbacks(task);
                iterator.remove();
            }
        }

        Logger.v(LOG_TAG, String.format("[Updating Service for device: %s]",
                service.mFriendlyName));

        ServiceDiscoveryQueue.updateService(service);
    }

    /**
     * Wraps the filtered service in a throwaway DeviceInstance flagged as filtered, lets it infer
     * its type and info, and reports it to metrics as a discovered device. Nothing is sent to
     * ServiceDiscoveryQueue.
     */
    private void logEventForFilteredService(GoogleCastServiceInstance gcsi) {
        DeviceInstance deviceInstance = new DeviceInstance();
        deviceInstance.isFiltered = true;
        deviceInstance.mServices.put(gcsi.mServiceType, gcsi);
        deviceInstance.inferDeviceType();
        deviceInstance.inferDeviceInfo();
        MetricsAdapter.newDeviceDiscovered(deviceInstance);
    }
}
