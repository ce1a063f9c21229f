/*
 * Controls an LG webOS TV app that must be installed on the TV, sending every command through a
 * WebOSController bound to the device's LG_WEBOS SSDP service. As in the cloud variant, the
 * constructor requests the OS version asynchronously, and the result later decides whether pairing
 * uses 8 digits. Checking availability, opening the app store, confirming the install and polling
 * for it are each passed directly to WebOSController. Launching sends a wake-up and then starts
 * the installed app whatever the wake-up result, passing the caller's callback straight through
 * instead of keeping it in a field.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.webos.WebOSController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.Version;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGWebOSInstalledAppController extends DeviceController {

    private static final String LOG_TAG = LGWebOSInstalledAppController.class.getSimpleName();
    private static final String MINIMUM_LG_WEB_OS_VERSION_FALLBACK = "4.1.0";
    /**
     * Key under which this device's unique id is added to the launch parameters.
     */
    private static final String LG_WEBOS_LAUNCH_PARAM_KEY = "deviceid";
    private static final String LG_WEB_OS_WAKE_UP_KEY_FALLBACK = "0";
    private ScreenDeviceConfig mScreenDeviceConfig;
    private WebOSController mWebOSController;
    /**
     * Null until the device-info reply arrives; an empty string if the reply has no payload or no
     * version key.
     */
    private String mDeviceWebOSVersion;

    /**
     * requestLGWebOSVersion calls mWebOSController, so it must run after that field is assigned.
     */
    public LGWebOSInstalledAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        mWebOSController = new WebOSController(mScreenDeviceConfig,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.LG_WEBOS));
        requestLGWebOSVersion();
    }

    /**********************************************************************/
    /** Device OS version *************************************************/

    private void requestLGWebOSVersion() {
        // A failure or a null response is only logged and nothing retries it, leaving the version
        // unset.
        mWebOSController.getDeviceInfo(new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (null != response) {
                    mDeviceWebOSVersion = parseDeviceOSVersion(response);
                    Logger.d(LOG_TAG, "Requested LG WebOS version: " + mDeviceWebOSVersion);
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
     * For example, {"payload":{"deviceOSVersion":"5.0.0"}} gives "5.0.0", and a response without
     * "payload" gives "".
     */
    private String parseDeviceOSVersion(JSONObject response) {
        String deviceOSVersion = "";
        JSONObject payload = response.optJSONObject("payload");
        if (null != payload) {
            deviceOSVersion = payload.optString("deviceOSVersion");
        }
        return deviceOSVersion;
    }

    /**********************************************************************/
    /** General controller ************************************************/

    @Override
    public int getResponsivenessCheckLevel() {
        return CANNOT_CHECK_RESPONSIVENESS;
    }

    /**********************************************************************/
    /** App state *********************************************************/

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> completionCallback) {
        // Asks the controller about its own configured app id instead of passing an id from here.
        mWebOSController.cmdIsThisAppRunning(completionCallback);
    }

    /**********************************************************************/
    /** Pairing ***********************************************************/

    private String getMinimumLGWebOSVersionFor8digitPin() {
        String minWebOSVersion;
        try {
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
            // With a device version of "4.2.0" and a minimum of "4.1.0", this returns 8. A lower
            // version, or an IllegalArgumentException from the comparison, falls back to the base
            // class count.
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
        Logger.v(LOG_TAG, "Confirming pin");
        mWebOSController.cmdConfirmPairingKey(code, completionCallback);
    }

    /**********************************************************************/
    /** App stuff *********************************************************/

    @Override
    public boolean requiresAppInstall() {
        return true;
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdIsAppAvailable(completionCallback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> completionCallback) {
        // The id is written onto the shared WebOSController before the check and remains there
        // after this call. dialName is not read.
        mWebOSController.mWebOSAppID = appId;
        mWebOSController.cmdIsAppAvailable(completionCallback);
    }

    @Override
    public boolean canLaunchAppStore() {
        return true;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdLaunchAppStoreAndWaitForRunning(completionCallback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        // Reads "controllerInfo.canConfirmAppInstall" from the device config JSON, passing true as
        // the default value.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canConfirmAppInstall", true);
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdConfirmAppInstall(completionCallback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> completionCallback) {
        mWebOSController.cmdPollAppInstalled(completionCallback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> completionCallback) {
    }

    /**********************************************************************/
    /** App launch ********************************************************/

    private String getWakeUpKey() {
        String wakeUpKey;
        try {
            wakeUpKey = ConfigManager.getInstance().getSystemConfig().getLGWebOSWakeUpKey();
        } catch (Exception e) {
            wakeUpKey = LG_WEB_OS_WAKE_UP_KEY_FALLBACK;
        }
        return wakeUpKey;
    }

    /**
     * The wake-up result does not decide anything, because both callbacks go on to the launch.
     * reconnect is passed along and true is always returned.
     */
    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
                             final IAppConnectionController.IAppConnectionCallback callback) {

        // Issue a wake up TV command before doing a launch app; launch proceeds either way
        Logger.v(LOG_TAG, "Waking up TV");
        String wakeUpKey = getWakeUpKey();
        mWebOSController.cmdWakeUp(wakeUpKey, false, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAwake) {
                launchInstalledApp(params, reconnect, callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                launchInstalledApp(params, reconnect, callback);
            }
        });
        return true;
    }

    private void launchInstalledApp(final HashMap<String, String> launchParams, boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, "Invoking launchInstalledApp ...");
        // When the caller passes a map, "deviceid" is written into that same map.
        HashMap<String, String> params = launchParams != null ? launchParams : new HashMap<String, String>();
        params.put(LG_WEBOS_LAUNCH_PARAM_KEY, mDeviceInstance.mBelsarioUniqueDeviceID);

        // Success is reported once the launch command succeeds, before any sync hello. The
        // callback is called directly and nothing here keeps a reference to it.
        mWebOSController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (callback != null) {
                    callback.onConnectionFailure(error);
                }
            }
        });
    }

}
