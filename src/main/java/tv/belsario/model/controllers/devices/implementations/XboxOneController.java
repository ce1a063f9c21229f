/*
 * Controls an Xbox One through DIAL, using a DIALController that answers running and installed
 * queries and sends launches. That controller is created lazily once the device has a DIAL service
 * with a control URL, and each public entry point retries the creation, so a service found after
 * construction is picked up on the next call. launchApp first asks isAppRunning, then reports a
 * running app as connected, fails when skipLaunch forbids a launch, or launches over DIAL. A flag
 * turns on confirming a reported-running app by relaunching it, and it also raises the reported
 * responsiveness level.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Xbox One controller implementation.
 */
public class XboxOneController extends DeviceController {

    // ================================================================================
    // region Constants
    // ================================================================================

    private static final String LOG_TAG = "XboxOneController";

    // endregion

    // ================================================================================
    // region Members
    // ================================================================================

    private DIALController mDialController;
    /**
     * When true, isAppRunning double-checks a positive DIAL answer by relaunching the app, and
     * getResponsivenessCheckLevel claims a per-app check.
     */
    private boolean shouldUseRelaunchHackToGetAppStatus = false;

    // endregion

    // ================================================================================
    // region Constructors
    // ================================================================================

    public XboxOneController(DeviceInstance deviceInstance) {

        super(deviceInstance);

        // May leave mDialController null if the DIAL service is not yet known; later calls try
        // again.
        enableServiceControllers();

    }

    // The DIAL controller is only created once the DIAL service is available,
    // so it may be created lazily after construction.
    private void enableServiceControllers() {

        // Don't initialize the DIALController if the control URL is empty.
        if (null == mDialController) {
            // A null map entry passes the cast and is then rejected by the check below, so only a
            // present DIAL service with a non-empty control URL creates a controller.
            SSDPServiceInstance dialService =
                (SSDPServiceInstance) mDeviceInstance.mServices.get(ServiceType.DIAL);
            if ( (null != dialService) && (!TextUtils.isEmpty(dialService.mControlURL)) ) {
                // The DIAL app name comes from the device type's config and is set on the
                // controller at creation; the three-argument isAppInstalled can overwrite it
                // later.
                String dialName = mDeviceInstance.getDeviceType().getDeviceConfig().mDialName;
                mDialController = new DIALController(dialName, dialService);
            }
        }

    }

    /**
     * Subclasses reach the controller through here so that every access repeats the lazy creation;
     * the result can still be null.
     */
    protected DIALController getDialController() {
        enableServiceControllers();
        return mDialController;
    }

    /**
     * Injects a DIAL controller for tests; because it is non-null, enableServiceControllers never
     * replaces it.
     */
    @VisibleForTesting
    XboxOneController(DeviceInstance deviceInstance, ConfigManager configManager, DIALController dialController) {
        super(deviceInstance, configManager);
        mDialController = dialController;
    }

    // endregion

    // ================================================================================
    // region Implementation of IScreenDeviceController
    // ================================================================================

    @Override
    public int getResponsivenessCheckLevel() {

        // Without the relaunch flag the class only claims to tell whether the device responds, not
        // whether a given app runs.
        if (shouldUseRelaunchHackToGetAppStatus)
            return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
        else
            return CAN_CHECK_IF_DEVICE_IS_RESPONSIVE;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        enableServiceControllers();
        // A missing DIAL service is reported as a failure here, unlike isAppInstalled, which
        // answers false; launchApp turns this failure into a connection failure.
        if (null == mDialController) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "DIAL service is not available"));
            return;
        }
        mDialController.cmdIsAppRunning(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {

                // Only a positive DIAL answer is double-checked; a false answer, and every answer
                // when the flag is off, passes straight through.
                if (shouldUseRelaunchHackToGetAppStatus && aBoolean) {

                    // Hack: relaunch the app to confirm whether it is really running.
                    @SuppressWarnings("serial")
                    HashMap<String, String> launchParams = new HashMap<String, String>() {{
                        // configManager is the inherited field; only the app ID is sent, without
                        // the deviceid entry that launchAppWithDIAL adds.
                        put("appid", configManager.getAppID());
                    }};

                    mDialController.cmdLaunchApp(launchParams, new ICommandCallback<Boolean>() {

                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Logger.v(LOG_TAG, "App launched");
                            // The relaunch result, not the earlier DIAL answer, becomes the
                            // running state.
                            callback.onSuccess(aBoolean);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            // App isn't running after all.
                            Logger.w(LOG_TAG, "App is not running");
                            callback.onFailure(error);
                        }

                    });
                } else {
                    callback.onSuccess(aBoolean);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // App probably not installed
                Logger.v(LOG_TAG, "App not installed");
                callback.onFailure(error);
            }

        });
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        enableServiceControllers();
        // Install checks never fail: a missing DIAL service and a DIAL error both answer false.
        if (null == mDialController) {
            callback.onSuccess(false);
            return;
        }
        mDialController.cmdIsAppAvailable(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(aBoolean);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onSuccess(false);
            }

        });
    }

    @Override
    public void isAppInstalled(String appID, String dialName, final ICommandCallback<Boolean> callback) {
        enableServiceControllers();
        if (null != mDialController) {
            // Overwrites the DIAL app name on the shared controller, so it stays in effect for
            // every later DIAL call. appID is ignored, and with no controller the name is dropped
            // and the answer is false.
            mDialController.mDIALAppName = dialName;
        }
        isAppInstalled(callback);
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, final boolean skipLaunch,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // The launch decision rests on isAppRunning, which subclasses may override. For example,
        // XboxOneControllerV2 answers false when there is no DIAL service, so the flow reaches
        // launchAppWithDIAL and fails there with GENERIC_ERROR.
        isAppRunning(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean appRunning) {
                if (appRunning) {
                    // The app is already running, nothing to launch
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {

                    // Only launch the app if skipLaunch is not true
                    if (skipLaunch) {
                        // With skipLaunch, a stopped app is not launched; it ends in an
                        // APP_NOT_RUNNING failure.
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING",
                                "Screen app is not running"));
                        return;
                    } else {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchAppWithDIAL(params, callback);
                    }

                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                callback.onConnectionFailure(error);
            }

        });

        // Returns true at once; the outcome arrives later through the callback.
        return true;
    }

    @VisibleForTesting
    void launchAppWithDIAL(HashMap<String, String> params,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // A null map is replaced by a new one, while a caller's map is changed in place by the
        // deviceid entry. That entry is added before the DIAL check, so it is present even when
        // the launch cannot be sent.
        if (null == params) {
            params = new HashMap<>();
        }
        params.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        if (null == mDialController) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "DIAL service is not available"));
            return;
        }
        mDialController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");

                // Xbox is treated as connected as soon as the launch response is received.
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {

                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);

            }

        });
    }

    // endregion

}
