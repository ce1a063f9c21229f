/*
 * Gives a cast device an HTTP "assist" control service that it finds on the local network, then
 * uses that service to check, install and wait for the device's configured app package. Building
 * the controller starts DNS-SD discovery for the "_vzb-assist._tcp." type. Each found service goes
 * through a resolve queue shared by all instances through static fields, so only one resolve runs
 * at a time. A resolved host is matched by IP against the device cache, and that device's
 * controller gets an http control URL. The install check, store launch and poll requests are built
 * on that URL, and each fails until discovery has filled it in.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastAssistController extends GoogleCastController {

    private static final String LOG_TAG = "VZBSDK_" + GoogleCastAssistController.class.getSimpleName();

    /**
     * Read only by the install poller, for its post-install wait time and its retry log message.
     */
    private ScreenDeviceConfig mScreenDeviceConfig;
    private NsdManager mNsdManager;
    /**
     * Static, so services found by every controller instance wait in this one queue; it is touched
     * only through ResolveServiceQueue.
     */
    private static final Queue<NsdServiceInfo> serviceQueue = new LinkedList<>();
    /**
     * Static flag that is true while a resolve is outstanding; new services are queued instead of
     * resolved while it is set.
     */
    private static boolean isRunning;
    private ResolveServiceQueue mResolveServiceQueue;
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Discovery is asynchronous, so the control URL may still be null when this returns; the HTTP
     * methods take their null-URL branch until a resolve assigns it.
     */
    public GoogleCastAssistController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        startDiscovery();

        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
    }

    /**
     * Each call creates a new resolve queue wrapper and a new discovery listener; the service type
     * passed here must match the exact string that onServiceFound checks.
     */
    private void startDiscovery() {
        mResolveServiceQueue = new ResolveServiceQueue();
        Context context = BelsarioContext.getInstance().getApplicationContext();
        mNsdManager =
                (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        AssistServiceDiscoveryListener discoveryListener = new AssistServiceDiscoveryListener(mNsdManager);
        Logger.v(LOG_TAG, "Starting ASSIST service discovery for device " + mDeviceInstance.mFriendlyName);
        mNsdManager.discoverServices("_vzb-assist._tcp.",
                NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    /**
     * Creates the "ASSIST" multicast lock lazily on first use and acquires it; later calls
     * re-acquire only when the existing lock is no longer held; with a null context nothing is
     * created.
     */
    private synchronized void acquireMulticastLock() {
        if ( null == mMulticastLock) {
            Context context = BelsarioContext.getInstance().getApplicationContext();
            if (null != context) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (null != wifi) {
                    mMulticastLock = wifi.createMulticastLock("ASSIST");
                    mMulticastLock.acquire();
                    Logger.v(LOG_TAG, "Acquired multicast lock for ASSIST.");
                } else {
                    Logger.v(LOG_TAG, "Already acquired multicast lock for this app.");
                }
            } else {
                Logger.v(LOG_TAG, "Application context is null, not acquiring the multicast lock");
            }
        } else if (!mMulticastLock.isHeld()) {
            mMulticastLock.acquire();
            Logger.v(LOG_TAG, "Acquired multicast lock for ASSIST.");
        }
    }

    /**
     * The isHeld check means release is only called on a lock that is currently held; a lock that
     * was never created is ignored.
     */
    private synchronized void releaseMulticastLock() {
        if (null != mMulticastLock && mMulticastLock.isHeld()) {
            mMulticastLock.release();
            Logger.v(LOG_TAG, "Released multicast lock acquired for ASSIST.");
        }
    }

    /**
     * Asks the assist service whether the configured package is installed, with a GET on
     * "<controlURL>/appInstallationStatus?packageName=<package>".
     */
    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Checking app installation status " + mDeviceInstance.mFriendlyName);

        // Both the controller and the URL that updateService assigns must exist; otherwise the
        // callback fails at once and no request is made.
        if (null != mDeviceInstance.mDeviceController
                && null != mDeviceInstance.mDeviceController.mControlURL) {
            String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
            String url = mDeviceInstance.mDeviceController.mControlURL +
                    "/appInstallationStatus?packageName=" + packageName;
            Logger.v(LOG_TAG, "Finding app installation status with URL = " + url + " for device " + mDeviceInstance.mFriendlyName);
            AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A 2xx reply is parsed for the install state; a non-2xx reply that still
                    // arrives here is reported as "not installed" instead of as a failure.
                    if (statusCode >= 200 && statusCode < 300) {
                        boolean isAppInstalled = getAppInstallationStatus(response);
                        Logger.d(LOG_TAG, "app installation status for device " + mDeviceInstance.mFriendlyName + (isAppInstalled ? "App Installed" : "App Not Installed"));
                        boolean finalIsAppInstalled = isAppInstalled;
                        // The parsed result is delivered on the UI thread.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(finalIsAppInstalled);
                            }
                        });
                    } else {
                        Logger.w(LOG_TAG, "Get app installation status failed (got success but status code > 300) " + mDeviceInstance.mFriendlyName);
                        callback.onSuccess(Boolean.FALSE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.w(LOG_TAG, "Get app installation status failed " + mDeviceInstance.mFriendlyName);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            "Get app installation status failed"));
                }
            });
        } else {
            Logger.i(LOG_TAG, "ASSIST service Url is null " + mDeviceInstance.mFriendlyName);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                    "ASSIST service Url is null"));
        }
    }

    /**
     * Sends the package name as a JSON body to the assist service's launchPlayStore endpoint, and
     * reports TRUE on a 2xx reply and a GENERIC_ERROR otherwise.
     */
    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store " + mDeviceInstance.mFriendlyName);

        if (null != mDeviceInstance.mDeviceController
                && null != mDeviceInstance.mDeviceController.mControlURL) {
            Uri.Builder builder = Uri.parse(mDeviceInstance.mDeviceController.mControlURL).buildUpon();
            builder.appendEncodedPath("launchPlayStore");

            String appAssistUrl = builder.build().toString();
            String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;

            JSONObject requestBody = new JSONObject();
            // If put throws, the body stays an empty object and the request is still sent.
            try {
                requestBody.put("packageName", packageName);
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Got an exception when creating a request body" + e);
            }

            Logger.v(LOG_TAG, "Launching PlayStore for package " + packageName + " with ASSIST URL " + appAssistUrl  + "for device " + mDeviceInstance.mFriendlyName);
            AsyncHttp.getInstance().postJSON(appAssistUrl, requestBody, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    if (statusCode >= 200 && statusCode < 300) {
                        Logger.d(LOG_TAG, "Launch PlayStore succeeded with statusCode=" + statusCode);
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        Logger.w(LOG_TAG, "Launch PlayStore failed (got success but status code > 300)");

                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                "Launch PlayStore failed, error unknown."));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    Logger.w(LOG_TAG, "Launch PlayStore failed with statusCode=" + statusCode);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Launch PlayStore failed"));
                }
            });
        } else {
            Logger.i(LOG_TAG, "ASSIST service Url is null " + mDeviceInstance.mFriendlyName);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                    "ASSIST service Url is null"));
        }
    }

    /**
     * Each call starts its own Timer; the first check runs at once and then every
     * APP_INSTALL_POLLING_RATE ms. A run does not wait for the previous request, so replies from
     * several runs can overlap.
     */
    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Start polling for app install status "+ mDeviceInstance.mFriendlyName);
        Timer timer = new Timer();
        long rate = Constants.APP_INSTALL_POLLING_RATE;
        timer.scheduleAtFixedRate(new PollAppInstallTask(timer, callback), 0, rate);
    }

    /**
     * One timer tick is one status request; the task ends its own timer on the first "installed"
     * reply or once too many checks have failed.
     */
    private final class PollAppInstallTask extends TimerTask {

        private int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;
        ICommandCallback<Boolean> mCallback;
        Timer mTimer;
        private int mTries = 0;
        /**
         * Set exactly once by whichever outcome wins, success or timeout, so the callback fires at
         * most once even when overlapping replies arrive.
         */
        private final AtomicBoolean mDone = new AtomicBoolean(false);

        public PollAppInstallTask(Timer timer,
                                  ICommandCallback<Boolean> callback) {
            this.mTries = 0;
            this.mCallback = callback;
            this.mTimer = timer;
        }

        @Override
        public void run() {
            // A missing control URL counts as a failed try, so polling continues until discovery
            // resolves the URL or the tries run out.
            if (null != mDeviceInstance.mDeviceController
                    && null != mDeviceInstance.mDeviceController.mControlURL) {
                String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
                String appAssistUrl = mDeviceInstance.mDeviceController.mControlURL +
                        "/appInstallationStatus?packageName=" + packageName;
                Logger.v(LOG_TAG, "Polling for app installation status with URL = " + appAssistUrl  + " for device " + mDeviceInstance.mFriendlyName);
                AsyncHttp.getInstance().get(appAssistUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        if (statusCode >= 200 && statusCode < 300) {
                            boolean isAppInstalled = getAppInstallationStatus(response);
                            Logger.d(LOG_TAG, "app installation status " + (isAppInstalled ? "App Installed" : "App Not Installed"));
                            if (isAppInstalled) {
                                // Only the first "installed" reply wins the compareAndSet; later
                                // positive replies from requests still in flight return here.
                                if (!mDone.compareAndSet(false, true)) {
                                    return;
                                }
                                // Cancelling stops future ticks only; replies to requests already
                                // sent still arrive and are turned away by mDone.
                                mTimer.cancel();
                                // The success callback is held back by a configured delay, with
                                // 5000 ms passed as the fallback, and then runs on the UI thread.
                                long waitTime = JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 5000);
                                Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + waitTime);
                                AsyncManager.runOnUIDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.v(LOG_TAG, "Calling app installation success");
                                        mCallback.onSuccess(Boolean.TRUE);
                                    }
                                }, waitTime);
                            } else {
                                onIsAppAvailableFailure();
                            }
                        } else {
                            Logger.w(LOG_TAG, "Get app installation status failed (got success but status code > 300)");
                            onIsAppAvailableFailure();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Logger.v(LOG_TAG, "Get app installation status failed with status code " + statusCode);
                        onIsAppAvailableFailure();
                    }
                });
            } else {
                Logger.i(LOG_TAG, "ASSIST service Url is null " + mDeviceInstance.mFriendlyName);
                onIsAppAvailableFailure();
            }
        }

        /**
         * Counts one failed check and times out once the count goes past MAX_TRIES. Example: with
         * MAX_TRIES = 3, failures 1 to 3 only log, and the fourth cancels the timer and reports
         * EXCEEDED_TIMEOUT on the UI thread. After mDone is set, later failures are ignored.
         */
        private void onIsAppAvailableFailure() {
            if (mDone.get()) {
                return;
            }
            mTries++;

            if (mTries > MAX_TRIES && mDone.compareAndSet(false, true)) {
                mTimer.cancel();

                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT",
                                "Timed out polling for installed app availability"));
                    }
                });
            } else {
                Logger.d(LOG_TAG, "Polling for app with package = " + mScreenDeviceConfig.mPackageName + "; retry = " + mTries + " prev call failed");
            }
        }
    }

    /**
     * Returns true only when the body decodes as UTF-8 JSON whose "state" is exactly "App
     * Installed". A null body, bad JSON, a missing "state" key (getString throws) or any other
     * value gives false.
     */
    private boolean getAppInstallationStatus(byte[] response) {
        boolean isAppInstalled = false;
        if (null != response) {
            try {
                String str = new String(response, "UTF-8");
                Logger.v(LOG_TAG, "response " + str);
                JSONObject jsonObject = new JSONObject(str);
                String isAppInstalledStr = jsonObject.getString("state");
                isAppInstalled = isAppInstalledStr.equals("App Installed");
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.e(LOG_TAG, "Got an exception while reading app installation status " + e);
            }
        }
        return isAppInstalled;
    }

    /**
     * Reacts only to found services; the start, stop and lost events are just logged, and a lost
     * service does not clear any control URL already assigned.
     */
    private class AssistServiceDiscoveryListener implements NsdManager.DiscoveryListener {
        private final NsdManager nsdManager;

        public AssistServiceDiscoveryListener(final NsdManager nsdManager) {
            this.nsdManager = nsdManager;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "ASSIST service discovery start failed " + errorCode + " for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "ASSIST service discovery stop failed " + errorCode  + " for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.d(LOG_TAG, "ASSIST service discovery started for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.d(LOG_TAG, "ASSIST service discovery stopped for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onServiceFound(final NsdServiceInfo serviceInfo) {
            Logger.d(LOG_TAG, "ASSIST service found " + serviceInfo.getServiceName() + " for device " + mDeviceInstance.mFriendlyName);
            // Services of other types are ignored; only this exact type string is sent on for
            // resolving.
            if (serviceInfo.getServiceType().equals("_vzb-assist._tcp.")) {
                Logger.d(LOG_TAG, "ASSIST service resolving " + mDeviceInstance.mFriendlyName);
                mResolveServiceQueue.resolveServiceInfo(serviceInfo);
            }
        }

        @Override
        public void onServiceLost(final NsdServiceInfo serviceInfo) {
            Logger.d(LOG_TAG, "ASSIST service lost " + serviceInfo.getServiceName() + " for device " + mDeviceInstance.mFriendlyName);
        }
    }

    /**
     * Runs resolves one after another: a service is resolved at once when nothing is running,
     * otherwise it is queued, and each resolve callback starts the next queued service.
     */
    private class ResolveServiceQueue {
        void resolveServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
            if (isRunning) {
                serviceQueue.add(serviceInfo);
                Logger.v(LOG_TAG, "ResolveServiceQueue added service to be resolved to the queue:  " + serviceInfo + serviceQueue.size());
            } else {
                fetchServiceInfo(serviceInfo);
            }
        }

        /**
         * Sets the shared running flag before starting the resolve, so services that arrive in the
         * meantime are queued behind it.
         */
        private void fetchServiceInfo(NsdServiceInfo serviceInfo) {
            if (null != mNsdManager) {
                isRunning = true;
                Logger.v(LOG_TAG, "ResolveServiceQueue resolveServiceInfo:  " + serviceInfo.toString());
                mNsdManager.resolveService(serviceInfo, createResolveServiceInfoListener(serviceInfo));
            } else {
                isRunning = false;
            }
        }

        /**
         * Called after every resolve, successful or not, so one failure does not stall the queue;
         * an empty queue clears the running flag.
         */
        private void resolveNextService() {
            if (null != serviceQueue.peek()) {
                fetchServiceInfo(serviceQueue.remove());
            } else {
                isRunning = false;
            }
        }

        private NsdManager.ResolveListener createResolveServiceInfoListener(@NonNull NsdServiceInfo serviceInfo) {
            return new ResolveNsdServiceListener(serviceInfo);
        }

        private class ResolveNsdServiceListener implements NsdManager.ResolveListener {

            ResolveNsdServiceListener(@NonNull NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Logger.w(LOG_TAG, "ResolveServiceQueue onResolveFailed - name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") + ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", errorCode: " + errorCode);
                resolveNextService();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                Logger.i(LOG_TAG, "ResolveServiceQueue onServiceResolved -  name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") + ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", host: " + (null != nsdServiceInfo ? nsdServiceInfo.getHost() : ""));
                // Matching runs only on a non-null result, but the queue advances either way.
                if (null != nsdServiceInfo) {
                    updateService(nsdServiceInfo);
                }
                resolveNextService();
            }

            private void updateService(@NonNull NsdServiceInfo nsdServiceInfo) {
                String serviceIP = nsdServiceInfo.getHost().toString().replace("/", "");

                // Every cached device whose internal IP equals the service IP gets the URL, not
                // just this controller's own device; a device without a controller is skipped.
                for(DeviceInstance deviceInstance1 : DeviceCache.getInstance().getFoundDeviceList()){
                    if (deviceInstance1.mInternalIP.equals(serviceIP)) {
                        Logger.d(LOG_TAG, "Assign control url for service - " + serviceIP + " host " + " for device " + deviceInstance1.mInternalIP);
                        if (null != deviceInstance1.mDeviceController) {
                            // The host's string form starts with "/", which completes the "http://" prefix
                            deviceInstance1.mDeviceController.mControlURL = "http:/" + nsdServiceInfo.getHost() + ":" + nsdServiceInfo.getPort();
                            Logger.d(LOG_TAG, "ASSIST service url after resolving the service " + deviceInstance1.mDeviceController.mControlURL + " for device " + deviceInstance1.mFriendlyName);
                        }
                    }
                }
            }
        }
    }
}
