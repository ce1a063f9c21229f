/*
 * Discovers network services over DNS-SD through the platform NsdManager and passes each resolved
 * service to the parser factory, which posts recognised ones to ServiceDiscoveryQueue.
 * initScanPostConfig fills the search target list. startScan then opens one discovery per target,
 * each with its own listener, and stopScan stops every listener still recorded. Discovery
 * callbacks feed found services into a queue that resolves them one at a time, and each resolve
 * callback starts the next. The listener list is shared between scan calls and listener callbacks
 * and is guarded by the scanner's own monitor.
 */
package tv.belsario.model.discovery.scanners.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.mdns.parser.NsdServiceInfoParserFactory;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MdnsScanner extends Scanner {
    private static final String LOG_TAG = MdnsScanner.class.getSimpleName();

    /**
     * Null when the system returns no NSD service; every use checks for null first, so in that
     * case scanning does nothing.
     */
    private final NsdManager mNsdManager;
    /**
     * Service types to browse; filled by initScanPostConfig and read on each startScan.
     */
    private final List<String> mSearchTargets;
    private final ResolveServiceQueue mResolveServiceQueue;
    /**
     * One listener per active discovery, because NsdManager needs a distinct listener for each
     * discoverServices call; entries leave the list when stopped or when a start or stop fails.
     */
    private final List<NsdManager.DiscoveryListener> mDiscoveryListeners;

    @VisibleForTesting
    public static MdnsScanner sInstance = null;

    /**
     * Creates the scanner lazily on the first call; later calls ignore the context argument and
     * return the same object.
     */
    public static MdnsScanner getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new MdnsScanner(context);
        }
        return sInstance;
    }

    /**
     * The context is used only to fetch the NSD system service and is not kept.
     */
    private MdnsScanner(Context context) {
        super(ScannerType.MDNS);

        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mResolveServiceQueue = new ResolveServiceQueue();
        mSearchTargets = new ArrayList<>();
        mDiscoveryListeners = new ArrayList<>();
    }

    @Override
    public void initScanPostConfig() {
        Logger.d(LOG_TAG, "initScanPostConfig");

        // The contains check keeps repeated calls from adding the same target twice, which would
        // otherwise start a second discovery for it on the next startScan.
        if (!mSearchTargets.contains(ServiceType.VIZIOCAST.searchTarget)) {
            mSearchTargets.add(ServiceType.VIZIOCAST.searchTarget);
        }
    }

    @Override
    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");

        // Without the NSD service no discovery starts and no listener is recorded.
        if (null != mNsdManager) {
            // start discovery for each search target
            for (String searchTarget : mSearchTargets) {
                startServiceDiscovery(searchTarget);
            }
        }
    }

    @Override
    public void startPassiveScan() {
        // no-op
    }

    private void startServiceDiscovery(@NonNull String searchTarget) {
        Logger.d(LOG_TAG, "Starting service discovery for search target: " + searchTarget);

        // A fresh listener per call, because one listener cannot serve two discoveries.
        NsdManager.DiscoveryListener discoveryListener = createDiscoveryListener();
        // store the discovery listener in a list
        synchronized (this) {
            // Recorded before discoverServices so stopScan can reach it even if a failure callback
            // arrives first; if discoverServices throws, the listener stays recorded until a later
            // stop removes it.
            mDiscoveryListeners.add(discoveryListener);
        }
        // start discovery
        try {
            mNsdManager.discoverServices(searchTarget, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");

        // Iterate over a copy, since stopping a discovery removes its listener from the list.
        List<NsdManager.DiscoveryListener> localDiscoveryListeners;
        synchronized (this) {
            localDiscoveryListeners = new ArrayList<>(mDiscoveryListeners);
        }

        for (NsdManager.DiscoveryListener discoveryListener : localDiscoveryListeners) {
            stopServiceDiscovery(discoveryListener);
        }
    }

    /**
     * Called from stopScan and from both failure callbacks; the listener is removed even when
     * stopServiceDiscovery throws, so it leaves the list either way.
     */
    private void stopServiceDiscovery(@NonNull NsdManager.DiscoveryListener discoveryListener) {
        if (null != mNsdManager) {
            try {
                mNsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
            synchronized (this) {
                mDiscoveryListeners.remove(discoveryListener);
            }
        }
    }

    @VisibleForTesting
    public List<String> getSearchTargets() {
        // Returns the live list, so a caller's changes affect the next startScan.
        return mSearchTargets;
    }

    @NonNull
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        // Each callback logs this listener's identity, which tells concurrent discoveries for
        // different targets apart.
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStarted: serviceType = " + serviceType + " listener = " + this);
                // do nothing
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Logger.v(LOG_TAG, "onServiceFound: serviceInfo = " + (null != serviceInfo ? serviceInfo.toString() : "") + " listener = " + this);
                // A null result is ignored; every other found service goes to the resolve queue
                // rather than being resolved here.
                if (null != serviceInfo) {
                    mResolveServiceQueue.resolveServiceInfo(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Logger.v(LOG_TAG, "onServiceLost: serviceInfo = " + (null != serviceInfo ? serviceInfo.toString() : "") + " listener = " + this);
                // do nothing
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStopped: serviceType = " + serviceType + " listener = " + this);
                // do nothing
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStartDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                // stop and remove failed service discovery
                stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStopDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                // stop and remove failed service discovery
                stopServiceDiscovery(this);
            }
        };
    }

    /**
     * Stores all the discovered NsdServiceInfos and resolves them one by one.
     */
    private class ResolveServiceQueue {

        /**
         * Holds services that arrive while a resolve is outstanding; resolveNextService drains it
         * in arrival order.
         */
        private final Queue<NsdServiceInfo> serviceQueue = new LinkedList<>();
        /**
         * True from the moment a resolve is issued until a callback finds the queue empty; decides
         * whether a new service waits or resolves at once.
         */
        private volatile boolean isRunning;

        void resolveServiceInfo(@NonNull NsdServiceInfo nsdServiceInfo) {
            Logger.v(LOG_TAG , "ResolveServiceQueue resolveServiceInfo:  " + nsdServiceInfo.toString());

            // If three services arrive in quick succession, the first starts resolving and sets
            // isRunning, and the other two are queued and resolved one after another as callbacks
            // come back.
            if (isRunning) {
                serviceQueue.add(nsdServiceInfo);
            } else {
                fetchServiceInfo(nsdServiceInfo);
            }
        }

        private void fetchServiceInfo(NsdServiceInfo nsdServiceInfo) {
            if (null != mNsdManager) {
                isRunning = true;
                mNsdManager.resolveService(nsdServiceInfo, createResolveServiceInfoListener(nsdServiceInfo));
            }
            else {
                // Without the NSD service this item is dropped, and clearing the flag lets the
                // next arrival try again instead of waiting forever.
                isRunning = false;
            }
        }

        /**
         * Called from both resolve callbacks, so one finished resolve starts exactly the next; an
         * empty queue ends the run so the next found service resolves directly.
         */
        private void resolveNextService() {
            if (null != serviceQueue.peek()) {
                fetchServiceInfo(serviceQueue.remove());
            } else {
                isRunning = false;
            }
        }

        private NsdManager.ResolveListener createResolveServiceInfoListener(@NonNull NsdServiceInfo nsdServiceInfo) {
            return new ResolveNsdServiceListener(nsdServiceInfo);
        }

        private class ResolveNsdServiceListener implements NsdManager.ResolveListener {

            /**
             * Service type as seen at discovery, captured before the resolve starts.
             */
            private final String originalServiceType;

            ResolveNsdServiceListener(@NonNull NsdServiceInfo nsdServiceInfo) {
                this.originalServiceType = nsdServiceInfo.getServiceType();
            }

            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Logger.w(LOG_TAG, "ResolveServiceQueue onResolveFailed - name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") + ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", errorCode: " + errorCode);
                // Failure still advances the queue, so one unresolvable service does not block
                // those behind it.
                resolveNextService();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                Logger.i(LOG_TAG, "ResolveServiceQueue onServiceResolved -  name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") + ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : ""));
                if (null != nsdServiceInfo) {
                    updateService(nsdServiceInfo);
                }
                // Advancing even when the result is null keeps isRunning from staying true with
                // nothing in flight.
                resolveNextService();
            }

            private void updateService(@NonNull NsdServiceInfo nsdServiceInfo) {
                // Restore the service type seen at discovery, so the matching parser is picked
                nsdServiceInfo.setServiceType(originalServiceType);

                // Null when no parser matches the type; nothing is posted then.
                ServiceInstance serviceInstance = NsdServiceInfoParserFactory.parse(nsdServiceInfo);
                if (null != serviceInstance) {
                    ServiceDiscoveryQueue.updateService(serviceInstance);
                }
            }
        }
    }

}
