/*
 * Funnels discovery work into one static FIFO of UpdateRequest records. The ServiceHandler thread
 * drains it one request at a time, so device-cache changes from scanners and the manager run in
 * enqueue order on that single thread. Each public method wraps one request type, and enqueueing
 * starts the handler thread if it is not running.
 */
package tv.belsario.model.discovery.manager;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;

import tv.belsario.model.types.services.ServiceInstance;

public class ServiceDiscoveryQueue {

    /**
     * Unbounded, so offer always adds the request and never blocks the caller.
     */
    static BlockingQueue<UpdateRequest> mQueue = new LinkedBlockingQueue<>();

    public static void init() {
        addUpdateRequest(new UpdateRequest(UpdateType.INIT));
    }

    public static void uninit() {
        addUpdateRequest(new UpdateRequest(UpdateType.UNINIT));
    }

    public static void updateService(ServiceInstance service) {
        // Stamps the request with the current wall-clock time, which the handler compares per
        // service to drop stale updates.
        updateService(service, Calendar.getInstance().getTimeInMillis());
    }

    public static void updateService(ServiceInstance service, long timestamp) {
        addUpdateRequest(new UpdateRequest(UpdateType.UPDATE_SERVICE, service, timestamp));
    }

    public static void pushEarlyDetectedDevices() {
        addUpdateRequest(new UpdateRequest(UpdateType.PUSH_EARLY_DETECTED_DEVICES));
    }

    public static void storeServices() {
        addUpdateRequest(new UpdateRequest(UpdateType.STORE_SERVICES));
    }

    /**
     * Blocks until a request is available; an interrupt while waiting yields null, which the
     * handler loop skips.
     */
    public static UpdateRequest getUpdateRequest() {
        try {
            return mQueue.take();
        }
        catch (InterruptedException ex) {
            return null;
        }
    }

    /**
     * Synchronized so that two callers cannot both find the thread off and each start a handler.
     */
    private static synchronized void addUpdateRequest(UpdateRequest ur) {
        if (!ServiceHandler.isOn()) {
            ServiceHandler.init();
        }
        mQueue.offer(ur);
    }

    public enum UpdateType {UPDATE_SERVICE, PUSH_EARLY_DETECTED_DEVICES, STORE_SERVICES, UNINIT, INIT};

    public static class UpdateRequest {
        final UpdateType mUpdate;
        final ServiceInstance si;
        /**
         * Enqueue time by default; only UPDATE_SERVICE requests use it, to order updates for the
         * same service.
         */
        final long mTimestamp;

        UpdateRequest(UpdateType u) {
            this(u, null, Calendar.getInstance().getTimeInMillis());
        }

        UpdateRequest(UpdateType u, ServiceInstance s, long timestamp) {
            mUpdate = u;
            si = s;
            mTimestamp = timestamp;
        }
    }
}
