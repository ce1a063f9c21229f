/*
 * Drives a SmartCast screen by handing pairing and app launch to a SmartcastController, which the
 * constructor builds from the device type's config and the device's VIZIOCAST service entry.
 * Running-state and install queries give fixed answers without contacting the screen. That leaves
 * launchApp as the only call that sends a launch, and it passes along the pairing flag that
 * requiresPairing reads from the same config.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.smartcast.SmartcastController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class VizioSmartcastController extends DeviceController {

    private final static String LOG_TAG = VizioSmartcastController.class.getSimpleName();

    /**
     * Config of the device type, read once in the constructor; requiresPairing treats a null value
     * here as needing pairing.
     */
    private ScreenDeviceConfig mScreenDeviceConfig;

    private SmartcastController mSmartcastController;

    public VizioSmartcastController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();

        // Whatever the service map holds for VIZIOCAST is passed on to the SmartCast controller as
        // it is, with no check in this constructor.
        ServiceInstance serviceInstance = deviceInstance.mServices.get(ServiceType.VIZIOCAST);

        mSmartcastController = new SmartcastController(mScreenDeviceConfig, serviceInstance);

    }

    @Override
    public int getResponsivenessCheckLevel() {
        // Matches the fixed answers below, since neither the running state nor responsiveness is
        // ever queried from the screen.
        return CANNOT_CHECK_RESPONSIVENESS;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        // The running state can't be determined on this device
        callback.onSuccess(false);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        // The running state can't be determined on this device
        callback.onSuccess(false);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // The app is always reported as installed
        callback.onSuccess(Boolean.TRUE);
    }

    @Override
    public void isAppInstalled(String appID, String dialName, ICommandCallback<Boolean> callback) {
        // The app is always reported as installed
        callback.onSuccess(Boolean.TRUE);
    }

    @Override
    public boolean requiresPairing() {
        // Pairing is assumed both without a config and when the config gives no value at
        // controllerInfo.requiresPairing, because true is the fallback passed to JSONReader.
        if (null == mScreenDeviceConfig) {
            return true;
        } else {
            return JSONReader.getBoolean(mScreenDeviceConfig.mJson,
                    "controllerInfo.requiresPairing", true);
        }
    }

    @Override
    public int getNumberOfPairingDigits() {
        return 4;
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        // Pairing state lives in the one SmartCast controller, so checkPairing and confirmPairing
        // act on the same session.
        mSmartcastController.cmdCheckAndStartPairing(callback);
    }

    @Override
    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        mSmartcastController.cmdConfirmPairing(pairingCode, callback);
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean skipLaunch,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // With skipLaunch, success is reported at once and nothing is sent; a null callback simply
        // hears nothing.
        if (skipLaunch) {
            if (null != callback) {
                callback.onConnectionSuccess();
            }
            return true;
        }

        // Send the app launch command directly on the SmartCast controller.

        mSmartcastController.cmdAppLaunch(params, requiresPairing(), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppLaunched) {
                if( isAppLaunched ) {
                    Logger.i(LOG_TAG, "App launched, waiting for hello rsp");
                    if (null != callback) {
                        callback.onConnectionSuccess();
                    }
                } else {
                    Logger.e(LOG_TAG, "App launch failed");
                    if (null != callback) {
                        callback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED",
                                "App launch failed"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Could not launch app!");
                if (null != callback) {
                    callback.onConnectionFailure(error);
                }
            }
        });

        // Returns true whatever happens; success or failure reaches the caller only through the
        // callback.
        return true;
    }

}
