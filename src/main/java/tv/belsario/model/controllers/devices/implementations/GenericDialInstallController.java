/*
 * Controls a device's screen app entirely over DIAL. A DIALController built from the device's DIAL
 * service answers running and availability checks, launches the app, opens the app store and polls
 * the install. launchApp asks whether the app is running first, and launches it only when it isn't
 * and the call isn't a reconnect. Every result is delivered through a callback rather than a
 * return value.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GenericDialInstallController extends DeviceController implements IInstallController {

    private static final String LOG_TAG = GenericDialInstallController.class.getSimpleName();

    /**
     * Built once in the constructor from the configured DIAL name and the device's DIAL service;
     * all app methods delegate to it.
     */
    private DIALController mDIALController;

    public GenericDialInstallController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        String dialName = deviceInstance.getDeviceType().getDeviceConfig().mDialName;

        SSDPServiceInstance serviceInstance = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, serviceInstance);
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }
    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // Replaces the DIAL app name for this query and for every later DIAL call on this
        // controller.
        mDIALController.mDIALAppName = dialName;
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
                             final IAppConnectionController.IAppConnectionCallback callback) {

        // The params are only logged here. A null map is allowed and is passed to cmdLaunchApp
        // unchanged, unlike the FireTV variant, which fills in a device ID.
        if (null == params) {
            Logger.v(LOG_TAG, "LaunchApp called with null params!");
        } else if (params.containsKey("appid")) {
            Logger.v(LOG_TAG, "LaunchApp called with params: appid=" + params.get("appid"));
        }

        // Is the app running?
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    // App is already running, send the callback success
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // App is not running, try to launch it (if reconnect == false)
                    if (reconnect) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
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

        return true;
    }

    private void launchAppWithDIAL(HashMap<String, String> params,
                                   final IAppConnectionController.IAppConnectionCallback callback) {

        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // Success means DIAL accepted the launch; the log notes that the hello response is
                // still to come.
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);
            }
        });
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        // Store launch and install polling both go straight to DIALController with the caller's
        // callback.
        mDIALController.cmdLaunchAppStore(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }

}
