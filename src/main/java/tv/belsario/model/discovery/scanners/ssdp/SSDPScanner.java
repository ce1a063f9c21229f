/*
 * Runs SSDP discovery as a process-wide singleton. startScan opens one SSDPSocket and starts three
 * background loops: a sender plus a multicast receiver and a unicast receiver, each tied to that
 * socket. Each send round first re-checks cached SSDP services through verify, then sends one
 * search per target and sleeps 2 seconds in active mode or 60 seconds otherwise. Every received or
 * re-checked instance goes to getServiceInfo, which can settle a matching multicast reply from the
 * cache or else fetches the description through SSDPController and records the result in
 * DeviceCache or ServiceDiscoveryQueue. initScanPreConfig must run before initScanPostConfig,
 * because the latter appends the default targets the former builds.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SSDPScanner extends Scanner {

    private static final String LOG_TAG = SSDPScanner.class.getSimpleName();

    private static final String SSDP_PERF_LOG_TAG = "SSDPPerformance";

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    public static SSDPScanner sInstance = null;

    /**
     * Sleep between send rounds in active mode; verify also compares against this exact value to
     * pick its activity threshold.
     */
    private static final long SSDP_ACTIVE_MODE_SEND_INTERVAL_MS = 2 * 1000; // 2 seconds
    private static final long SSDP_PASSIVE_MODE_SEND_INTERVAL_MS = 60 * 1000; // 1 minute

    /**
     * Time of the latest send round, -1 until the first one; receivers subtract it to log reply
     * latency.
     */
    private long mSendTime = -1;

    /**
     * Current socket. Each task captures it when created and stops once this field points
     * elsewhere, so stopScan or a new socket ends old loops even without the flags.
     */
    SSDPSocket mSSDPSocket;

    /**
     * Running flags: startScan sets each one before submitting its task, stopScan clears all
     * three, and a task clears its own flag on exit only if its socket is still current.
     */
    private boolean mSending = false;
    private boolean mMulticastReceiving = false;
    private boolean mUnicastReceiving = false;

    // Futures of the running tasks so that they can be cancelled when the scan stops
    private Future<?> mSendTaskFuture;
    private Future<?> mMulticastRecvTaskFuture;
    private Future<?> mUnicastRecvTaskFuture;

    // Whether to listen on multicast or not
    private boolean mShouldListenOnMulticast = true;

    /**
     * Rebuilt by initScanPreConfig; starts empty.
     */
    private ArrayList<String> mDefaultSearchTargets = new ArrayList<String>();
    /**
     * Targets sent each round. initScanPreConfig points it at the same list object as
     * mDefaultSearchTargets, and initScanPostConfig replaces it with a new list.
     */
    private ArrayList<String> mSearchTargets = new ArrayList<String>();
    /**
     * Read from config only in active SDK mode; false otherwise.
     */
    private boolean mShouldAcceptAllSearchTargets;

    public static SSDPScanner getInstance(Context c) {
        if (null == sInstance) {
            sInstance = new SSDPScanner();
        }

        return sInstance;
    }

    private SSDPScanner() {
        super(ScannerType.SSDP);
    }

    @Override
    public void initScanPreConfig() {
        // Force mDefaultSearchTargets to fall back to the default values
        mDefaultSearchTargets = new ArrayList<String>();
        // Five default targets; initScanPostConfig appends these after any config-driven ones.
        mDefaultSearchTargets.add("urn:dial-multiscreen-org:service:dial:1");
        mDefaultSearchTargets.add("roku:ecp");
        mDefaultSearchTargets.add("urn:lge-com:service:webos-second-screen:1");
        mDefaultSearchTargets.add("urn:schemas-sony-com:service:ScalarWebAPI:1");
        mDefaultSearchTargets.add("urn:schemas-upnp-org:device:MediaRenderer:1");
        // Aliases the defaults list, so until initScanPostConfig runs the send loop iterates the
        // defaults directly.
        mSearchTargets = mDefaultSearchTargets;
        mShouldAcceptAllSearchTargets = false;
    }

    @Override
    public void initScanPostConfig() {

        // Fetch the value for shouldAcceptAllSearchTarget flag from config
        mShouldAcceptAllSearchTargets = false;
        // A fresh list, so the config-driven additions below never touch mDefaultSearchTargets.
        mSearchTargets = new ArrayList<String>();
        // Outside active mode only the defaults end up in the list, and accept-all stays false.
        if (ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) { // If SDK mode is active
            mShouldAcceptAllSearchTargets = ConfigManager.getInstance().getFeatureBooleanConfig(
                    "discoveryModule.scanners.shouldAcceptAllSearchTargets");

            // Log the value of shouldAcceptAllSearchTargets
            if (mShouldAcceptAllSearchTargets) {
                Logger.i(LOG_TAG, "Setting YES to accepting all search targets");
            } else {
                Logger.i(LOG_TAG, "Setting NO to accepting all search targets");
            }

            // Check whether to search for WAN devices
            boolean shouldSearchForWAN = ConfigManager.getInstance().getFeatureBooleanConfig(
                    "discoveryModule.scanners.shouldSearchForWAN");
            if (shouldSearchForWAN) {
                Logger.i(LOG_TAG, "Adding WAN device search targets");
                mSearchTargets.add("urn:schemas-upnp-org:device:WANDevice:1");
            } else {
                Logger.i(LOG_TAG, "Skipping WAN device search targets");
            }

            // Check whether to search for WIFI devices
            boolean shouldSearchForWIFI = ConfigManager.getInstance().getFeatureBooleanConfig(
                    "discoveryModule.scanners.shouldSearchForWIFI");
            if (shouldSearchForWIFI) {
                Logger.i(LOG_TAG, "Adding WIFI device search targets");
                mSearchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
            } else {
                Logger.i(LOG_TAG, "Skipping WIFI device search targets");
            }

        }
        // Defaults go last. For example, active mode with WAN and WIFI both enabled yields seven
        // targets: WAN, WFA, then the five defaults. If initScanPreConfig never ran, the defaults
        // list is empty and adds nothing.
        mSearchTargets.addAll(mDefaultSearchTargets);

    }

    @Override
    public void startScan() {

        Logger.d(LOG_TAG, "Starting scan");
        // Resets the transaction counter that tags getServiceInfo log lines, so numbering restarts
        // with each scan.
        getServiceXMLTXID = 0;

        // A live socket is reused; only a missing one is created and initialised.
        if (null == mSSDPSocket) {
            mSSDPSocket = new SSDPSocket();
            try {
                mSSDPSocket.init();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Failed SSDPSocket init " + e.toString());
                // On init failure the partly built socket is closed and dropped and no task
                // starts, so the next startScan tries again from scratch.
                mSSDPSocket.close();
                mSSDPSocket = null;
                return;
            }
        }

        // Kick off the receivers if not already running; multicast only if shouldListenOnMulticast is true
        if (!mMulticastReceiving && mShouldListenOnMulticast) {
            // The flag is set before the task is submitted, so a repeated startScan does not
            // launch a second receiver.
            mMulticastReceiving = true;
            MulticastRecvSSDPTask mrTask = new MulticastRecvSSDPTask();
            mMulticastRecvTaskFuture = AsyncManager.runInBackground(mrTask);
        }
        if (!mUnicastReceiving) {
            mUnicastReceiving = true;
            UnicastRecvSSDPTask urTask = new UnicastRecvSSDPTask();
            mUnicastRecvTaskFuture = AsyncManager.runInBackground(urTask);
        }

        // Kick off the sender
        if (!mSending) {
            mSending = true;
            SendSSDPTask sTask = new SendSSDPTask();
            mSendTaskFuture = AsyncManager.runInBackground(sTask);
        }

    }

    @Override
    public void startPassiveScan() {}

    @Override
    public void stopScan() {

        Logger.d(LOG_TAG, "Stopping scan");

        // Clearing the flags lets each loop exit at its next check, and cancel(true) interrupts
        // the sender's sleep. Closing and nulling the socket also makes every loop's mSocket ==
        // mSSDPSocket check fail.
        mSending = false;
        mMulticastReceiving = false;
        mUnicastReceiving = false;

        // Cancel send and receive tasks if not null
        if (null != mSendTaskFuture) mSendTaskFuture.cancel(true);
        if (null != mMulticastRecvTaskFuture) mMulticastRecvTaskFuture.cancel(true);
        if (null != mUnicastRecvTaskFuture) mUnicastRecvTaskFuture.cancel(true);

        if (null != mSSDPSocket) {
            mSSDPSocket.close();
            mSSDPSocket = null;
        }

    }

    /**
     * Re-checks cached SSDP services by fetching their descriptions again. Services heard from
     * recently are skipped, and so are services whose last request is still pending and recent.
     */
    private void verify(long sleepTime) {
        long activeModeVerificationInterval = Constants.SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL;
        // In active mode a service counts as recently active if heard within
        // Constants.SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL. In any other mode the window equals
        // the send interval, e.g. 60000 ms in passive mode, so a device silent for a whole round
        // is checked again.
        long verificationThreshold = sleepTime == SSDP_ACTIVE_MODE_SEND_INTERVAL_MS ? activeModeVerificationInterval : sleepTime;

        for (ServiceInstance si : DeviceCache.getInstance().mFoundServices.values()) {

            if (si.mServiceType.hasSSDPScanner()) {
                SSDPServiceInstance ssi = (SSDPServiceInstance) si;
                // Skipped only when recently active, not off and not verifying. An off or
                // verifying service falls through to the pending-request check, and a sleepTime of
                // -1 disables this skip entirely.
                if (ssi.timeSinceLastActivity() < verificationThreshold && sleepTime != -1 && !ssi.isOff() && !ssi.isVerifying()) {
                    Logger.d(LOG_TAG, "NOT VERIFYING [STILL ACTIVE] : device=" + si.mFriendlyName + " serviceType=" + si.mServiceType.toString());
                    continue;
                }

                long timeSinceLastVerificationThreshold = Constants.SSDP_TIME_SINCE_LAST_VERIFICATION_THRESHOLD;
                // This skips only this service; the remaining services in this pass are still
                // checked.
                if (ssi.isVerificationInProgress() && ssi.timeSinceLastVerification() < timeSinceLastVerificationThreshold) {
                    // last verification was very recent and a verification request is still active
                    Logger.d(LOG_TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + ssi.mFriendlyName + " serviceType=" + ssi.mServiceType.toString());
                    continue;
                }

                Logger.d(LOG_TAG, "VERIFYING: [" + ssi.isVerificationInProgress() + ", " + ssi.timeSinceLastVerification() + "] device=" + ssi.mFriendlyName + " serviceType=" + ssi.mServiceType.toString() + " XML=" + ssi.mXMLURL);
                // Marked before the request goes out, so the next round sees it as in progress
                // and, within the threshold, sends no second request.
                ssi.setVerificationInProgress();
                ssi.updateLastVerificationTime();

                // The fetch works on a copy, so the parser writes into the copy rather than the
                // cached instance. skipMulticastFilter=true forces a real HTTP fetch instead of a
                // cache shortcut.
                SSDPServiceInstance ssiCopy = new SSDPServiceInstance(ssi);
                getServiceInfo(true, ssiCopy);
            }
        }
    }

    class SendSSDPTask implements Runnable {

        /**
         * Captured when the task object is constructed, which is when startScan submits it.
         */
        private final SSDPSocket mSocket = mSSDPSocket;

        public void run() {
            long sleepTime;
            int round = 0;

            // Stops when stopScan clears mSending or when the shared socket has been replaced or
            // nulled.
            while (mSending && mSocket == mSSDPSocket) {
                try {

                    // Send less often when not in active mode
                    sleepTime = isActiveMode()
                            ? SSDP_ACTIVE_MODE_SEND_INTERVAL_MS
                            : SSDP_PASSIVE_MODE_SEND_INTERVAL_MS;

                    // Round number, used only in log lines.
                    round++;

                    // verify current devices
                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + round + " : Verification");
                    Logger.d(LOG_TAG, "----------------------------------");

                    // Verification runs before sending, using the interval of the round that is
                    // about to sleep.
                    verify(sleepTime);

                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + round + " : Scan mode = " + mScanMode);
                    Logger.d(LOG_TAG, "----------------------------------");
                    // Stamped just before sending so receivers can log reply latency relative to
                    // this round.
                    mSendTime = System.currentTimeMillis();
                    for (String s : mSearchTargets) {
                        // An IOException from any single send ends the whole sender loop, not just
                        // this round.
                        mSocket.send(s);
                    }

                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // stopScan's cancel(true) interrupts the sleep, which lands here and ends the
                    // loop.
                    Logger.d(LOG_TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "SendSSDPTask IOException");
                    break;
                }
            }

            // Only the task that owns the current socket clears the flag, so a leftover task from
            // an older socket cannot reset its replacement's flag.
            if (mSocket == mSSDPSocket) mSending = false;
        }

    }

    class MulticastRecvSSDPTask implements Runnable {

        private final SSDPSocket mSocket = mSSDPSocket;

        public void run() {

            while (mMulticastReceiving && mSocket == mSSDPSocket) {
                try {
                    SSDPServiceInstance ssdpService = mSocket.multicastRecv();
                    // A null reply is ignored and the loop keeps receiving.
                    if (null != ssdpService) {
                        long gap = System.currentTimeMillis() - mSendTime;
                        Logger.v(LOG_TAG, "SSDP multicast response time=" + Long.toString(gap) + " for videoURL=" + ssdpService.mXMLURL);
                        // Multicast replies go through the multicast filter, so a reply matching a
                        // known service that is on is settled without an HTTP fetch.
                        getServiceInfo(false, ssdpService);
                    }
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }

            if (mSocket == mSSDPSocket) mMulticastReceiving = false;
        }

    }

    class UnicastRecvSSDPTask implements Runnable {

        private final SSDPSocket mSocket = mSSDPSocket;

        public void run() {

            while (mUnicastReceiving && mSocket == mSSDPSocket) {
                try {
                    SSDPServiceInstance ssdpService = mSocket.unicastRecv();
                    if (null != ssdpService) {
                        long gap = System.currentTimeMillis() - mSendTime;
                        Logger.v(LOG_TAG, "SSDP unicast response time=" + Long.toString(gap) + " for videoURL=" + ssdpService.mXMLURL);
                        // Work on a copy of the received instance
                        SSDPServiceInstance ssdpServiceCopy = new SSDPServiceInstance(ssdpService);
                        // The copy goes through the same multicast filter as multicast replies.
                        getServiceInfo(false, ssdpServiceCopy);
                    }
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }

            if (mSocket == mSSDPSocket) mUnicastReceiving = false;
        }

    }

    /**
     * Incremented per getServiceInfo call and reset by startScan; used only to tag log lines.
     */
    private long getServiceXMLTXID = 0;

    /**
     * Turns one SSDP reply or re-check into a DeviceCache update. With the filter on, a reply
     * matching a cached service that is on only refreshes its last-active time. Otherwise, if the
     * description URL is not NONE, the description is fetched and the service is recorded as on or
     * off.
     */
    public void getServiceInfo(boolean skipMulticastFilter, final SSDPServiceInstance ssdpService) {
        // Post-increment, so the first call after startScan gets 0.
        final long TXID = getServiceXMLTXID++;

        Logger.d(LOG_TAG, "[" + TXID + "] In GET SERVICE INFO: service= " + ssdpService);

        if (!skipMulticastFilter) {
            // If we have received mutiple SSDP responses and we do not have the corresponding xml yet, do not pile on
            // instead do a quick check and update to see if the multicast response was about a known service and that it is ON
            SSDPServiceInstance existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);
            String shortUSN = ssdpService.getShortUSN();

            if (null == existingService && !shortUSN.equalsIgnoreCase("NONE"))
                existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(shortUSN);

            if (null != existingService) {
                // A match with a cached service that is off falls through to the fetch, so an off
                // device that answers again can be confirmed on through its XML.
                if (ssdpService.isSameBasedOnMulticastResponse(existingService)) {
                    if (existingService.isOn()) {
                        existingService.updateLastActiveTime();
                        Logger.d(LOG_TAG, "[" + TXID + "] VERIFIED ON->ON WITH MULTICAST: device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
                        return;
                    }
                } else {
                    Logger.v(LOG_TAG, "[" + TXID + "] Multicast mismatch! " + ssdpService.toShortInlineString() + " , " + existingService.toShortInlineString());
                }
            } else {
                Logger.v(LOG_TAG, "[" + TXID + "] Existing service is null: " + ssdpService.toShortInlineString());
            }
        }

        // Without a description URL nothing can be fetched, so the reply is dropped here even when
        // the filter above fell through.
        if (ssdpService.mXMLURL.equalsIgnoreCase("NONE")) {
            Logger.v(SSDP_PERF_LOG_TAG, "[" + TXID + "] Service URL is NONE " + ssdpService.toShortString());
            return;
        }

        final long requestTime = System.currentTimeMillis();

        Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + requestTime);
        Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
        Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");

        // A new controller per request; it holds no state besides its retry constant.
        SSDPController controller = new SSDPController();

        controller.cmdGetServiceInfo(ssdpService.mXMLURL, ssdpService, new ICommandCallback<SSDPServiceInstance>() {

            @Override
            public void onSuccess(final SSDPServiceInstance newService) {
                // Any successful fetch marks the service on before the cache is consulted.
                newService.setOn();

                long responseTime = System.currentTimeMillis();

                Logger.v(SSDP_PERF_LOG_TAG, "---------- SUCCESS Instance dump----------");
                Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
                Logger.v(SSDP_PERF_LOG_TAG, newService.toShortString());
                Logger.v(SSDP_PERF_LOG_TAG, "----------SUCCESS Instance dump----------");

                long gap = responseTime - requestTime;

                // If quickCheckAndUpdateService returns true, the service is logged as confirmed
                // on. If it returns false, the instance goes to ServiceDiscoveryQueue as a new or
                // changed service.
                if (DeviceCache.getInstance().quickCheckAndUpdateService(newService)) {
                    Logger.d(LOG_TAG, "[" + TXID + "]VERIFIED ON->ON WITH XML in t=" + gap + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);
                } else {
                    Logger.d(LOG_TAG, "[" + TXID + "]DISCOVERED ON WITH XML in t=" + gap + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);

                    // process new service
                    ServiceDiscoveryQueue.updateService(newService);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // An empty message is used when no error object is given.
                String msg = "";
                if (null != error) {
                    msg = error.getMessage();
                }

                Logger.d(LOG_TAG, String.format("[%d] cmdGetServiceInfo failed for URL=%s error=%s", TXID, ssdpService.mXMLURL, msg));

                // Only a service that is already known is marked off
                ServiceInstance si = (ServiceInstance) DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);
                // A service not found in the cache is only logged on failure and is not added
                // anywhere here.
                if (null != si) {
                    // The instance used for the request is marked off, not the cached si. For a
                    // verify call that instance is the copy, so the cache changes only through the
                    // update calls below.
                    ssdpService.setOff();

                    long responseTime = System.currentTimeMillis();

                    Logger.v(SSDP_PERF_LOG_TAG, "---------- FAILURE Instance dump----------");
                    Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
                    Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
                    Logger.v(SSDP_PERF_LOG_TAG, "----------FAILURE Instance dump----------");

                    long gap = responseTime - requestTime;

                    // Same split as on success: true is logged as a known service confirmed off,
                    // false sends the off instance to ServiceDiscoveryQueue.
                    if (DeviceCache.getInstance().quickCheckAndUpdateService(ssdpService)) {
                        Logger.d(LOG_TAG, "[" + TXID + "]VERIFIED OFF->OFF WITH NOXML in t=" + gap + " device=" + si.mFriendlyName + " serviceType=" + si.mServiceType);
                    } else {

                        Logger.d(LOG_TAG, "[" + TXID + "]DISCOVERED OFF WITH NOXML in t=" + gap + " device=" + si.mFriendlyName + " serviceType=" + si.mServiceType);
                        Logger.v(LOG_TAG, "old service =" + si.toShortString());
                        Logger.v(LOG_TAG, "new service =" + ssdpService.toShortString());

                        // process new service
                        ServiceDiscoveryQueue.updateService(ssdpService);
                    }
                } else {
                    Logger.w(LOG_TAG, "[" + TXID + "]FAILED to get XML for new service");
                }

            }
        });

    }

}
