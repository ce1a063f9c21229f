/*
 * Discovers MSF devices on the local network by multicasting discover messages and turning alive
 * replies into cached service instances. startScan takes a Wi-Fi multicast lock, opens an
 * MSFSocket and starts one background sender and one receiver. stopScan clears their flags,
 * cancels both futures, closes the socket and releases the lock. Each send round first re-checks
 * cached MSF devices that have gone quiet, then sends a discover. Each alive reply is matched
 * against DeviceCache and, unless it confirms a device already on, fetched with MSFFetcher. The
 * fetch result marks the device on or off and either refreshes the cache entry or goes to
 * ServiceDiscoveryQueue.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Scans the network for devices running the MSF service
 */
public class MSFScanner extends Scanner {
    private static final String LOG_TAG = MSFScanner.class.getSimpleName();

    /**
     * Active mode resends every 2000 ms; passive mode waits 10 * 6000 = 60000 ms between rounds.
     */
    private static final int MSF_ACTIVE_MODE_SEND_INTERVAL_MS = 2000;
    private static final int MSF_PASSIVE_MODE_SEND_INTERVAL_MS = 10 * 6000;

    /**
     * Written by the task threads and by stopScan; each loop keeps running only while its flag is
     * true and it is still the current task object.
     */
    private boolean mSending = false;
    private boolean mReceiving = false;

    private long mSendTime = -1L;
    private MSFSocket mMSFSocket;

    private Future<?> mSendTaskFuture;
    private Future<?> mRecvTaskFuture;

    private SendMSFDiscoverTask mSendTask;
    private RecvMSFTask mRecvTask;

    /**
     * Created on the first getInstance call; later calls return the same scanner and ignore the
     * context they pass.
     */
    public static MSFScanner sInstance;

    private Context applicationContext;
    private WifiManager.MulticastLock mMulticastLock;

    public static MSFScanner getInstance(@NonNull Context context) {
        if (null == sInstance) {
            sInstance = new MSFScanner(context);
        }
        return sInstance;
    }

    private MSFScanner(Context context) {
        super(ScannerType.MSF);
        this.applicationContext = context;
    }

    @Override
    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");
        // Android's Wi-Fi stack may filter incoming multicast packets unless a multicast lock is
        // held, so the lock is taken before the receiver starts.
        acquireMulticastLock();
        // The socket is reused across scans until stopScan sets it to null; if init fails, the
        // scan returns without starting either task.
        if (null == mMSFSocket) {
            mMSFSocket = new MSFSocket();
            try {
                mMSFSocket.init();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Failed MSFSocket init " + e.toString());
                return;
            }
        }

        if (!mReceiving) {
            // Storing the new task in mRecvTask makes any older receiver leave its loop at its
            // next check, because each loop runs only while it is the current task.
            RecvMSFTask urTask = new RecvMSFTask();
            mRecvTask = urTask;
            mRecvTaskFuture = AsyncManager.runInBackground(urTask);
        }
        if (!mSending) {
            SendMSFDiscoverTask sTask = new SendMSFDiscoverTask();
            mSendTask = sTask;
            mSendTaskFuture = AsyncManager.runInBackground(sTask);
        }
    }

    @Override
    public void startPassiveScan() {
        // Not currently supported
        return;
    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");
        // Clearing the flags ends both loops at their next check. cancel(true) interrupts a
        // sleeping sender, and closing the socket makes a blocked receive throw SocketException,
        // which ends the receiver.
        mSending = false;
        mReceiving = false;

        if (null != mSendTaskFuture)
            mSendTaskFuture.cancel(true);
        if (null != mRecvTaskFuture)
            mRecvTaskFuture.cancel(true);
        if (null != mMSFSocket) {
            mMSFSocket.close();
            // Set to null so the next startScan builds and initialises a fresh socket.
            mMSFSocket = null;
        }
        releaseMulticastLock();
    }


    /*
      Class that sends MSF request (search) messages over the multicast socket
     */
    class SendMSFDiscoverTask implements Runnable {
        @Override
        public void run() {
            mSending = true;

            int round = 0;

            // Comparing mSendTask with this lets a newer sender replace this one without two loops
            // sending.
            while (mSending && mSendTask == this) {
                try {
                    // The mode is read again every round, so a mode switch takes effect at the
                    // next round.
                    int sleepTime = isActiveMode() ? MSF_ACTIVE_MODE_SEND_INTERVAL_MS : MSF_PASSIVE_MODE_SEND_INTERVAL_MS;

                    round++;

                    Logger.v(LOG_TAG, "----------------------------------");
                    Logger.v(LOG_TAG, "MSF Scan Round = " + round);
                    Logger.v(LOG_TAG, "----------------------------------");

                    // Verification runs before each discover, so devices that have stopped
                    // replying are checked over HTTP once per round.
                    verify(sleepTime);

                    Logger.v(LOG_TAG, "----------------------------------");
                    Logger.v(LOG_TAG, "MSF Scan Round = " + round + " : Scan mode = " + mScanMode);
                    Logger.v(LOG_TAG, "----------------------------------");

                    mSendTime = System.currentTimeMillis();

                    mMSFSocket.send();

                    // Interruption from cancel(true) during this sleep leaves the loop through the
                    // InterruptedException branch.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Logger.d(LOG_TAG, "SendMSFDiscoverTask was interrupted");
                    break;
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "SendMSFDiscoverTask IOException");
                    // A failed send ends this sender; sending resumes only on a later startScan.
                    break;
                }
            }
            // Only the current task clears the flag, so an older task that exits does not stop its
            // replacement.
            if (mSendTask == this)
                mSending = false;

        }
    }

    /*
      Verifies any known devices that are supposed to respond to a search request
      from MSF
     */
    private void verify(long sleepTime) {
        // In active mode a device still counts as active if it was seen within 2 * 2000 = 4000 ms,
        // which tolerates one missed reply; in any other mode the threshold equals the interval,
        // for example 60000 ms in passive mode.
        long verificationThreshold = sleepTime == MSF_ACTIVE_MODE_SEND_INTERVAL_MS ? 2 * MSF_ACTIVE_MODE_SEND_INTERVAL_MS : sleepTime;

        for (ServiceInstance si: DeviceCache.getInstance().mFoundServices.values()) {
            if (si.mServiceType == ServiceType.SAMSUNG_MSF) {

                MSFServiceInstance msi = (MSFServiceInstance) si;

                // A device seen within the threshold, not off and not verifying is left alone; an
                // off device, or one quiet for longer, is verified.
                boolean stillActive = si.timeSinceLastActivity() < verificationThreshold;
                if (stillActive && sleepTime !=-1&& !si.isOff() && !si.isVerifying()) {
                    Logger.v(LOG_TAG, "NOT VERIFYING [STILL ACTIVE] : device=" + si.mFriendlyName + " serviceType=" + si.mServiceType.toString());
                }
                else {
                    // Verify that a verification request is not pending
                    if (msi.isVerificationInProgress() && (msi.timeSinceLastVerification() < 60000)) {
                        Logger.d(LOG_TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + msi.mFriendlyName + " serviceType=" + msi.mServiceType.toString());
                        continue;
                    }

                    Logger.d(LOG_TAG, "VERIFYING: [" + msi.isVerificationInProgress() + ", " + msi.timeSinceLastVerification() + "] device=" + msi.mFriendlyName + " serviceType=" + msi.mServiceType.toString());
                    // The cached instance is marked before the request, so later rounds skip it
                    // for up to 60000 ms while this fetch is pending.
                    msi.setVerificationInProgress();
                    msi.updateLastVerificationTime();

                    // A new instance built from msi is fetched, with skipMulticastFilter set to
                    // true so the cache shortcut cannot skip the HTTP check.
                    MSFServiceInstance service = new MSFServiceInstance(msi);
                    getServiceInfo(true, service);
                }
            }
        }
    }

    /*
    Class that handles incoming multi-cast response messages from MSF
   */
    class RecvMSFTask implements Runnable {
        @Override
        public void run() {
            mReceiving = true;

            while (mReceiving && mRecvTask == this) {
                try {
                    // Block till we receive MSF data
                    MSFServiceInstance msf = mMSFSocket.recv();
                    // recv returns null for discover echoes, non-alive messages and unparsable
                    // data, and those are skipped.
                    if (null != msf) {

                        Logger.v(LOG_TAG, "MSF = " + msf.toShortString());

                        getServiceInfo(false, msf);
                    }
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (SocketException e) {
                    // A SocketException, such as the one raised when stopScan closes the socket,
                    // ends the receiver.
                    break;
                } catch (IOException e) {
                    Logger.e(LOG_TAG, Log.getStackTraceString(e));
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            if (mRecvTask == this)
                mReceiving = false;
        }
    }

    /**
     * With skipMulticastFilter false, a reply that matches a cached device which is on only
     * refreshes that device's last-active time. In every other case an HTTP fetch decides whether
     * the device is on or off.
     */
    private void getServiceInfo(boolean skipMulticastFilter, MSFServiceInstance msfService) {

        if (!skipMulticastFilter) {

            // Quick filter - if we have a prior service instance stored, and if
            // it is determined that from just the info in the multicast discovery response
            // that this is likely the same device, then we will not issue the json request
            // to avoid flooding the network

            MSFServiceInstance existingService =
                    (MSFServiceInstance) DeviceCache.getInstance().mFoundServices.get(msfService.mBelsarioUniqueID);

            if (null != existingService) {
                if (msfService.isSameBasedOnMulticastResponse(existingService)) {
                    if (existingService.isOn()) {
                        existingService.updateLastActiveTime();
                        Logger.v(LOG_TAG, "VERIFIED ON->ON WITH MULTICAST: device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
                        return;
                    }
                }
            }
        }

        // No request can be made without a URL, so these instances stop here and the cache is left
        // unchanged.
        if (msfService.mServiceURL.equalsIgnoreCase("UNKNOWN")) {
            Logger.v(LOG_TAG, "Service URL is UNKNOWN " + msfService.toShortString());
            return;
        }

        // Invoke JSON GET API to get additional info
        final long requestTime = System.currentTimeMillis();

        MSFFetcher controller = new MSFFetcher();
        controller.cmdGetServiceInfo(msfService, new ICommandCallback<MSFServiceInstance>() {
            @Override
            public void onSuccess(MSFServiceInstance newService) {

                // A successful fetch means the device answered, so it is marked on; gap is
                // measured only for logging.
                newService.setOn();
                newService.setIPAsDeviceMapID();

                long gap = System.currentTimeMillis() - requestTime;

                // A true result is logged as a verified device still on; false hands the instance
                // to ServiceDiscoveryQueue as a discovery.
                if (DeviceCache.getInstance().quickCheckAndUpdateService(newService)) {

                    Logger.v(LOG_TAG, "VERIFIED ON->ON WITH JSON in t=" + gap + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);

                } else {

                    Logger.v(LOG_TAG, "DISCOVERED ON WITH JSON in t=" + gap + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);
                    ServiceDiscoveryQueue.updateService(newService);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                String msg = "";
                if (null != error)
                    msg = error.getMessage();

                Logger.i(LOG_TAG, "cmdGetServiceInfo failed! " + msg);

                // A failed fetch marks a device off only if it is already cached; an unknown
                // device whose fetch fails is ignored.
                ServiceInstance si = DeviceCache.getInstance().mFoundServices.get(msfService.mBelsarioUniqueID);
                if (null != si) {
                    msfService.setOff();

                    long gap = System.currentTimeMillis() - requestTime;

                    if (DeviceCache.getInstance().quickCheckAndUpdateService(msfService)) {

                        Logger.v(LOG_TAG, "VERIFIED OFF->OFF WITH NOJSON in t=" + gap + " device=" + si.mFriendlyName + " serviceType=" + si.mServiceType);
                    } else {
                        Logger.v(LOG_TAG, "DISCOVERED OFF WITH NO-JSON in t=" + gap + " device=" + si.mFriendlyName + " serviceType=" + si.mServiceType);

                        Logger.v(LOG_TAG, "old service =" + si.toShortString());
                        Logger.v(LOG_TAG, "new service =" + msfService.toShortString());

                        ServiceDiscoveryQueue.updateService(msfService);
                    }
                }
            }
        });
    }

    /*
        Multicast socket handling
     */

    @SuppressLint("WifiManagerPotentialLeak")
    private synchronized void acquireMulticastLock()
    {
        // The lock object is created once and acquired again on later scans if it was released.
        if(null == mMulticastLock) {
            if(null != applicationContext) {
                WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                if(null != wifi) {
                    mMulticastLock = wifi.createMulticastLock("MSF");
                    mMulticastLock.acquire();
                }
            }
        } else {
            if (!mMulticastLock.isHeld()) {
                mMulticastLock.acquire();
            }
        }
    }
    private synchronized void releaseMulticastLock()
    {
        // The lock object is kept after release, so the next acquireMulticastLock reuses it.
        if(null != mMulticastLock) {
            if (mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
        }
    }
}
