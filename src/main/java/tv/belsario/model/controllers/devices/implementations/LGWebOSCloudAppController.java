/*
 * Drives an LG webOS TV through a WebOSController bound to the device's LG_WEBOS SSDP service,
 * targeting a cloud-hosted web app instead of an app installed on the TV. The constructor sends an
 * asynchronous device-info request, and the OS version it parses later decides whether pairing
 * uses 8 digits. Launching is a chain of callbacks: a wake-up, then a check whether the web app is
 * running, then either a direct launch or a one-second poll of the sync client that relaunches
 * after several empty rounds. mConnectionCallback carries the caller's callback through this chain
 * and is cleared after a failure or a sync-confirmed success.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.webos.WebOSController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.Version;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGWebOSCloudAppController extends DeviceController {

    private static final String LOG_TAG = LGWebOSCloudAppController.class.getSimpleName();
    /**
     * Minimum OS version for 8-digit pairing, used only when reading the system config throws.
     */
    private static final String MINIMUM_LG_WEB_OS_VERSION_FALLBACK = "4.1.0";
    /**
     * Wake-up key sent to the TV when the system config lookup throws.
     */
    private static final String LG_WEB_OS_WAKE_UP_KEY_FALLBACK = "0";
    /**
     * Set by launchApp and read by every later step of the launch chain. Failures and the poll's
     * sync success set it to null, but launchWebApp does not, so it can still be set after a
     * launch succeeds. A second launchApp call before the chain finishes replaces it.
     */
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;
    private WebOSController mWebOSController;
    private ScreenDeviceConfig mScreenDeviceConfig;
    /**
     * App id checked by both running-state queries; it is fixed once the constructor returns.
     */
    private String webOSCloudAppId;
    /**
     * Written on the device-info callback and null until that response arrives; it becomes an
     * empty string when the response has no payload or no version key.
     */
    private String mDeviceWebOSVersion;

    /**
     * setWebOSCloudAppId reads mDeviceInstance, which the super constructor sets.
     * requestLGWebOSVersion must come after mWebOSController is assigned because it calls it.
     */
    public LGWebOSCloudAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        setWebOSCloudAppId(mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName);
        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        // The LG_WEBOS service entry is cast to SSDPServiceInstance, so an entry of any other type
        // throws ClassCastException here.
        mWebOSController = new WebOSController(mScreenDeviceConfig,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.LG_WEBOS));
        requestLGWebOSVersion();
    }

    private void setWebOSCloudAppId(String packageName) {
        // Default cloud app id, overridden by a non-Belsario package name from the device config
        webOSCloudAppId = "com.lgsmartplatform.redirect.clasptvlg";
        // The "tv.belsario" prefix test ignores case, so any casing of that prefix keeps the default
        // id.
        if (!TextUtils.isEmpty(packageName) && !packageName.toLowerCase().startsWith("tv.belsario")) {
            // For example, "com.example.tvapp" replaces the default. Null, "" and
            // "tv.belsario.app" keep the default.
            webOSCloudAppId = packageName;
        }
    }

    /**********************************************************************/
    /** Device OS version *************************************************/

    private void requestLGWebOSVersion() {
        // The reply comes back asynchronously. A failure or a null response is only logged and
        // nothing retries it, so the version stays unset for the life of this controller.
        mWebOSController.getDeviceInfo(new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (null != response) {
                    mDeviceWebOSVersion = parseDeviceOSVersion(response);
                    Logger.e(LOG_TAG, "Requested LG WebOS version: " + mDeviceWebOSVersion);
                } else {
                    Logger.e(LOG_TAG, "Error requesting LG WebOS version: empty response");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                String errorMessage = null != error ? error.getLocalizedMessage() : "Unknown error";
                Logger.e(LOG_TAG, "Failure requesting LG WebOS version: " + errorMessage);
            }
        });
    }

    /**
     * Uses org.json opt* lookups, so missing keys give "" instead of throwing. For example,
     * {"payload":{"deviceOSVersion":"5.0.0"}} gives "5.0.0", and {} gives "".
     */
    private String parseDeviceOSVersion(JSONObject response) {
        String deviceOSVersion = "";
        JSONObject payload = response.optJSONObject("payload");
        if (null != payload) {
            deviceOSVersion = payload.optString("deviceOSVersion");
        }
        return deviceOSVersion;
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // webOS offers no responsiveness probe to this controller.
        return CANNOT_CHECK_RESPONSIVENESS;
    }

    /**********************************************************************/
    /** App state *********************************************************/

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdIsAppRunning(webOSCloudAppId, completionCallback);
    }

    /**
     * Only checks whether this controller's cloud app is running.
     */
    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> completionCallback) {
        // Uses the same single-id query as isAppRunning, so only this controller's cloud app
        // counts as running.
        mWebOSController.cmdIsAppRunning(webOSCloudAppId, completionCallback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> completionCallback) {
        // The cloud app is always treated as installed
        completionCallback.onSuccess(true);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> completionCallback) {
        // The cloud app is always treated as installed
        completionCallback.onSuccess(true);
    }

    /**********************************************************************/
    /** Pairing ***********************************************************/

    private String getMinimumLGWebOSVersionFor8digitPin() {
        String minWebOSVersion;
        try {
            // Any exception from the config chain falls back to "4.1.0".
            minWebOSVersion = ConfigManager.getInstance().getSystemConfig()
                    .getLGWebOSVersionFor8DigitPinCode();
        } catch (Exception e) {
            minWebOSVersion = MINIMUM_LG_WEB_OS_VERSION_FALLBACK;
        }
        Logger.v(LOG_TAG, String.format(Locale.US,
                "Using version %s as minimum for 8 digit pairing", minWebOSVersion));
        return minWebOSVersion;
    }

    @Override
    public int getNumberOfPairingDigits() {
        try {
            // For example, a device version of "4.2.0" against a minimum of "4.1.0" gives 8, and
            // "3.5.0" gives the base class count. If the comparison throws
            // IllegalArgumentException, it is logged and the base count is used.
            if (Version.isAGreaterThanOrEqualToB(mDeviceWebOSVersion, getMinimumLGWebOSVersionFor8digitPin())) {
                return 8;
            }
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, e.getMessage());
        }
        return super.getNumberOfPairingDigits();
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdCheckPairingKey(completionCallback);
    }

    @Override
    public void confirmPairing(String code, ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdConfirmPairingKey(code, completionCallback);
    }

    /**********************************************************************/
    /** App launch ********************************************************/

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // Sync runs over a PubNub channel configured with the literal key "device_id".
        return SyncChannelConfigFactory.createPubnubChannelConfig(
                "device_id");
    }

    private String getWakeUpKey() {
        String wakeUpKey;
        try {
            wakeUpKey = ConfigManager.getInstance().getSystemConfig().getLGWebOSWakeUpKey();
        } catch (Exception e) {
            wakeUpKey = LG_WEB_OS_WAKE_UP_KEY_FALLBACK;
        }
        return wakeUpKey;
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
                             IAppConnectionController.IAppConnectionCallback completionCallback) {
        // A reconnect always reports failure at once and sends no TV commands. The return value is
        // true on this path and on every other path.
        if (reconnect) {
            if (completionCallback != null) {
                BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "App is not running");
                completionCallback.onConnectionFailure(error);
            }
            return true;
        }

        // Issue a wake up TV command before doing a launch app
        mConnectionCallback = completionCallback;
        Logger.v(LOG_TAG, "Waking up TV");
        String wakeUpKey = getWakeUpKey();
        mWebOSController.cmdWakeUp(wakeUpKey, false, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAwake) {
                Logger.v(LOG_TAG, "Wake up onSuccess(): isAwake = " + isAwake);

                // Only a confirmed awake TV moves on to the running check. Otherwise the launch
                // fails with "App is not awake".
                if (isAwake) {
                    checkAndLaunchApp(params);
                } else {
                    if (mConnectionCallback != null) {
                        BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "App is not awake");
                        mConnectionCallback.onConnectionFailure(error);
                        mConnectionCallback = null;
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Wake up onFailure()");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
        return true;
    }

    /**
     * Second step of the chain. A running web app is checked through the sync connection, not
     * relaunched, and a failed check ends the chain with that error.
     */
    private void checkAndLaunchApp(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Checking if app is running");
        mWebOSController.cmdIsWebAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isWebAppRunning) {
                Logger.v(LOG_TAG, "IsWebAppRunning response=" + isWebAppRunning);

                if (isWebAppRunning) {
                    Logger.v(LOG_TAG, "App seems to be already running. Checking sync ...");
                    checkSyncForCurrentAppRunning(params);
                } else {
                    Logger.v(LOG_TAG, "App is not running. Launching it ...");
                    launchWebApp(params);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Call to check current running app failed!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

    private void launchWebApp(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Invoking launchWebApp ...");
        // When the caller passes a map, "deviceid" is written into that same map, so the caller
        // sees the added entry.
        HashMap<String, String> launchParams = params != null ? params : new HashMap<String, String>();
        launchParams.put("deviceid",
                mDeviceInstance.mBelsarioUniqueDeviceID);
        // Success here means only that the launch command succeeded. The sync hello has not
        // arrived yet, and the callback is left set.
        mWebOSController.cmdLaunchWebApp(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                }
            }
        });
    }

    private void checkSyncForCurrentAppRunning(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Launching timer to check sync");

        // Each check gets its own Timer, whose thread runs every poll. The callbacks in
        // PollSyncConnectedTask are therefore invoked on that thread, not on the caller's thread.
        final Timer runningAppCheckTimer = new Timer();

        final TimerTask pollSyncConnectedTask =
                new PollSyncConnectedTask(runningAppCheckTimer, params);

        // The first poll runs immediately and later polls follow every 1000 ms until the task
        // cancels the timer.
        runningAppCheckTimer.scheduleAtFixedRate(pollSyncConnectedTask,
                0, 1000L);
    }

    /**
     * Polls the sync client until it is connected or the retries run out. Trace with MAX_TRIES 4:
     * runs at 0, 1, 2 and 3 seconds find no connection and raise mTries to 4. The run at 4 seconds
     * then stops the timer and relaunches the web app, so there are at most five checks.
     */
    private final class PollSyncConnectedTask extends TimerTask {

        private final int MAX_TRIES = 4;
        private HashMap<String, String> mParams;
        Timer mTimer;
        private int mTries = 0;
        private boolean mShouldStop = false;

        public PollSyncConnectedTask(Timer timer, HashMap<String, String> params) {
            super();

            mTries = 0;
            mTimer = timer;
            mShouldStop = false;
            mParams = params;
        }

        @Override
        public void run() {
            // Once stopped, any run that still fires does nothing, so success or a relaunch cannot
            // be reported twice.
            if (mShouldStop)
                return;
            // check for hello from the client
            if (mSyncVideoClient.getConnectionStatus() != BaseSyncClient.SyncConnectionStatus.CONNECTED) {
                if (mTries >= MAX_TRIES) {
                    Logger.v(LOG_TAG, "Timer expired. Terminating current app ...");
                    // The flag and timer are stopped before relaunching, so the polling does not
                    // continue during the launch.
                    mShouldStop = true;
                    mTimer.cancel();
                    launchWebApp(mParams);
                } else {
                    mTries++;
                    Logger.v(LOG_TAG,
                            "No sync hello yet, starting wait round = " + mTries + "(" + MAX_TRIES + ")");
                }
            } else {
                Logger.v(LOG_TAG, "Declaring app launch success because we got sync hello");
                mShouldStop = true;
                mTimer.cancel();
                // Only a sync-confirmed success clears the callback, ending the chain.
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }
        }
    }
}
