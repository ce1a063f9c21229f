/*
 * Controls the device over two services: ECP handles key presses, wake-up, opening the app store
 * and install polling, and DIAL handles running checks and app launch. The install check uses
 * either ECP or DIAL, depending on the app status method in the global config. launchApp first
 * checks over DIAL whether the app is running. If it is, it may wake the app and reports success.
 * If it is not, it fails on a reconnect or launches the app over DIAL. The pending connection
 * callback lives in mConnectionCallback, and each path reports through it once and then clears it.
 * The install flow is launchAppStore, confirmAppInstall, pollAppInstalled and cancelAppInstall,
 * with each step reporting through its own callback.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.ecp.ECPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 * 
 * Class to manage roku devices.
 * 
 * This controller manages roku devices using a combination of DIAL/ECP
 *       commands to perform the required action.
 *
 */
public class RokuController extends DeviceController {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final String LOG_TAG = RokuController.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Connections & Communication
    // ------------------------------------------------------------------------
    private ECPController mECPController;
    private DIALController mDIALController;

    // ------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------
    private ScreenDeviceConfig mScreenDeviceConfig;

    // ------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    /**
     * Both service controllers come from the device type's config. ECP gets the app store id and
     * the ECP service entry, and DIAL gets the DIAL name and the DIAL service entry. Each entry is
     * cast to SSDPServiceInstance, so an entry of another type throws ClassCastException here.
     */
    public RokuController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        mECPController = new ECPController(mScreenDeviceConfig.mAppStoreId,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.ECP));
        mDIALController = new DIALController(mScreenDeviceConfig.mDialName,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL));
    }

    /**
     * The service controllers are injected here instead of built, but the device config is still
     * read from the device type, so canLaunchAppStore keeps working.
     */
    @VisibleForTesting
    public RokuController(DeviceInstance deviceInstance, ECPController ecpController, DIALController dialController) {
        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        mECPController = ecpController;
        mDIALController = dialController;
    }

    // ------------------------------------------------------------------------
    // App Status
    // ------------------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        // The running check is asked about one named DIAL app, not about whatever the device is
        // showing.
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppRunning invoked");
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        // "Any app" is answered with the check for the configured DIAL app, so a different app in
        // the foreground reads as not running.
        this.isAppRunning(callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppInstalled invoked");
        // Starting from an empty string lets a config lookup failure fall through to the DIAL
        // default below.
        String appStatusMethod = "";
        try {
            // The method comes from the global config for DeviceType.ROKU's config name, not from
            // the mScreenDeviceConfig held by this instance.
            appStatusMethod = ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.ROKU.mConfigName).mAppStatusMethod;
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Got ConfigDBException, config not fetched yet? ", e);
        }

        // Default is DIAL check
        if (null == appStatusMethod || appStatusMethod.isEmpty()) {
            appStatusMethod = "dial";
        }

        // The match is exact and case-sensitive: only "ecpanddial" or "v1" select ECP, while
        // "ECP", "dial" or any other value go to DIAL.
        if (appStatusMethod.equals("ecpanddial") ||
                appStatusMethod.equals("v1")) {
            Logger.v(LOG_TAG, "Using ECP to verify isAppInstalled");
            mECPController.cmdIsAppAvailable(callback);
        } else {
            Logger.v(LOG_TAG, "Using DIAL to verify isAppInstalled");
            mDIALController.cmdIsAppAvailable(callback);
        }
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // These overwrite the name and id on the service controllers this instance shares across
        // all calls, so later running checks, launches and installs target these values too.
        mDIALController.mDIALAppName = dialName;
        mECPController.mECPAppId = appId;
        isAppInstalled(callback);
    }

    // ------------------------------------------------------------------------
    // Install Flow - AppStore Launch
    // ------------------------------------------------------------------------

    @Override
    public boolean canLaunchAppStore() {
        // The flag is read at a dotted path in the device config JSON, and a missing key counts as
        // true.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "launchAppStore invoked");

        // Return to the home screen first, then open the app store
        // whether or not the key press succeeded
        mECPController.cmdSendKey(KeyCode.KEY_CODE_HOME, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // The boolean is not inspected, so even a false home-key result continues to the
                // app store, as the failure branch also does.
                mECPController.cmdLaunchAppStore(callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                mECPController.cmdLaunchAppStore(callback);
            }
        });
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        // Wake up the TV, then press select to confirm the install

        mECPController.cmdWakeUp(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // nothing to do
            }

            @Override
            public void onFailure(BelsarioError error) {
                // nothing to do
            }
        });

        // Give TV some time to wakeup
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                mECPController.cmdSendKey(KeyCode.KEY_CODE_SELECT, callback);
            }
        }, 2000);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        mECPController.cmdPollAppInstalled(callback);
    }

    @Override
    public void cancelAppInstall(final ICommandCallback<Boolean> callback) {
        // Cancelling is just a home key press; it does not check whether an install screen is
        // showing.
        mECPController.cmdSendKey(KeyCode.KEY_CODE_HOME, callback);
    }

    // ------------------------------------------------------------------------
    // Launch flow
    // ------------------------------------------------------------------------

    private void wakeupApp() {

        // An empty start means a config failure falls to "none", so no wake-up is sent.
        String appWakeupMethod = "";
        try {
            appWakeupMethod = ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.ROKU.mConfigName).mAppWakeupMethod;
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Got ConfigDBException, config not fetched yet? ", e);
        }

        // Default is no wakeup
        if (null == appWakeupMethod || appWakeupMethod.isEmpty()) {
            appWakeupMethod = "none";
        }

        // This match ignores case, unlike the one in isAppInstalled, so "ECP" and "ecp" both wake
        // the app.
        if (appWakeupMethod.equalsIgnoreCase("ecp")) {
            Logger.v(LOG_TAG, "Using ECP to wakeup app");
            // A null callback is passed, so the wake-up result is never reported.
            mECPController.cmdWakeUp(null);
        } else {
            Logger.v(LOG_TAG, "Ignoring app wakeup as the appWakeupMethod is " + appWakeupMethod);
        }
    }

    @Override
    public boolean launchApp(final HashMap<String, String> payload, final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, "launchApp invoked");
        // The callback is stored so the nested callbacks and launchAppWithdDIAL can report. Each
        // report clears it, so it fires at most once. Calling again before a report replaces the
        // earlier callback.
        mConnectionCallback = callback;

        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppRunning) {

                if (isAppRunning) {
                    // The wake-up is sent without waiting, and success is reported right after it.
                    wakeupApp();

                    Logger.v(LOG_TAG, "Roku app is already running");
                    if (null != mConnectionCallback) {
                        mConnectionCallback.onConnectionSuccess();
                        mConnectionCallback = null;
                    }
                } else {
                    // If not running on reconnect then return failure
                    if (reconnect) {
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                            mConnectionCallback = null;
                        }
                    } else {
                        Logger.v(LOG_TAG, "Roku app is not running; launching it");
                        launchAppWithdDIAL(payload);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Roku app - failed to launch!");
                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
        // The method returns true at once, and the actual outcome arrives later through the
        // callback.
        return true;
    }

    private void launchAppWithdDIAL(HashMap<String, String> payload) {
        Logger.i(LOG_TAG, "Launching Roku app using DIAL");

        // A null payload becomes an empty map, so the DIAL launch always gets a map.
        if (null == payload) {
            payload = new HashMap<>();
        }
        mDIALController.cmdLaunchApp(payload, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "Roku app launched successfully");
                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Roku app launch failed, calling connection failure");
                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Message handling
    // ------------------------------------------------------------------------

    @Override
    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "sendKey with key = " + keyCode);
        // Every key press goes through ECP, whatever the key.
        mECPController.cmdSendKey(keyCode, commandCallback);
    }
}
