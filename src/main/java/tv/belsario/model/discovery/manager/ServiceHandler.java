/*
 * Runs as the single worker thread that takes UpdateRequests from ServiceDiscoveryQueue and
 * applies each one, in queue order, to the DeviceCache singleton. For service updates it keeps the
 * last applied timestamp per service ID and skips any request older than that, so an update
 * delayed in the queue cannot overwrite a newer one. INIT and UNINIT clear these timestamps.
 */
package tv.belsario.model.discovery.manager;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Logger;

public class ServiceHandler extends Thread {

    private static final String LOG_TAG = ServiceHandler.class.getSimpleName();

    private static ServiceHandler mServiceHandler = null;
    /**
     * Read and written only from run on this thread, so a plain HashMap is used.
     */
    private final Map<String, Long> mServiceUpdateMap = new HashMap<>();

    /**
     * Static, so close on any instance sets the flag that every handler thread's loop reads.
     */
    private static boolean mShouldExit = false;

    /**
     * Sets the exit flag and interrupts the existing thread to break its blocking take, then
     * clears the flag and starts a replacement.
     */
    public static void init() {
        if (null != mServiceHandler) {
            mServiceHandler.close();
            mServiceHandler.interrupt();
            mServiceHandler = null;
        }

        mShouldExit = false;
        mServiceHandler = new ServiceHandler();
        mServiceHandler.start();
    }

    public static boolean isOn() {
        if (null != mServiceHandler) {
            // A created handler counts as on until its thread has terminated.
            return (mServiceHandler.getState() != State.TERMINATED);
        }
        return false;
    }

    @Override
    public void run() {
        DeviceCache deviceCache = DeviceCache.getInstance();

        // DeviceCache is fetched once per thread, and a null request from an interrupted take
        // falls through to the next loop check.
        while (!mShouldExit) {
            ServiceDiscoveryQueue.UpdateRequest ur = ServiceDiscoveryQueue.getUpdateRequest();
            if (ur != null) {
                switch (ur.mUpdate) {
                    case UPDATE_SERVICE:
                        if (shouldUpdateService(ur)) {
                            deviceCache.updateService(ur.si, false);
                        }
                        break;
                    case PUSH_EARLY_DETECTED_DEVICES:
                        deviceCache.pushFoundDevicesToAllowedDevices();
                        break;
                    case INIT:
                        mServiceUpdateMap.clear();
                        deviceCache.init();
                        break;
                    case UNINIT:
                        mServiceUpdateMap.clear();
                        deviceCache.uninit();
                        break;
                    case STORE_SERVICES:
                        deviceCache.storeServices();
                        break;
                    default:
                        Logger.w(LOG_TAG, "Shouldn't be here! " + ur.mUpdate.name());
                        break;
                }
            }
        }

    }

    public void close() {
        mShouldExit = true;
    }

    private boolean shouldUpdateService(ServiceDiscoveryQueue.UpdateRequest updateRequest) {
        Long previousTimestamp = mServiceUpdateMap.get(updateRequest.si.mBelsarioUniqueID);
        // Equal timestamps are accepted: with 1,000 stored, a request stamped 1,000 is applied,
        // while one stamped 900 is skipped and 1,000 stays stored.
        if ((null == previousTimestamp) || (previousTimestamp <= updateRequest.mTimestamp)) {
            mServiceUpdateMap.put(updateRequest.si.mBelsarioUniqueID, updateRequest.mTimestamp);
            return true;
        } else {
            Logger.w(LOG_TAG, "Skipping delayed update request. Request was overridden by later update.");
            return false;
        }
    }
}
