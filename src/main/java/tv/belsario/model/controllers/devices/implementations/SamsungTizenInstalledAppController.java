/*
 * Controls a device whose app is installed on it, with every request going through one MSF
 * controller. It covers running and availability checks, opening the app store and polling for
 * install completion. The device has no confirm step (canConfirmAppInstall is false), and
 * confirmAppInstall and cancelAppInstall do nothing, never calling their callbacks. launchApp adds
 * the device's unique id to the payload, then checks whether the installed app is running. It then
 * reports success, fails on a reconnect, or calls launch. launch reports through the
 * mConnectionCallback field that launchApp set, so launchApp must run first.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenInstalledAppController extends DeviceController {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = SamsungTizenInstalledAppController.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Connection & Communication
    // ------------------------------------------------------------------------
    private MSFController     mMSFController;

    // ------------------------------------------------------------------------
    // Connection State
    // ------------------------------------------------------------------------
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    /**
     * The app store id from the device config becomes the MSF app id, and the MSF controller is
     * bound to the SAMSUNG_MSF service entry.
     */
    public SamsungTizenInstalledAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String appID =
                deviceInstance.getDeviceType().getDeviceConfig().mAppStoreId;
        mMSFController =
                new MSFController
                        (appID,
                         (MSFServiceInstance)deviceInstance.mServices
                                 .get(ServiceType.SAMSUNG_MSF));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // MSF can check the installed app itself, not just any foreground app.
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    // ------------------------------------------------------------------------
    // App Discovery
    // ------------------------------------------------------------------------

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsInstalledAppRunning(callback);
    }

    // ------------------------------------------------------------------------
    // App Install Flow
    // ------------------------------------------------------------------------

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // This overwrites the app id on the shared MSF controller, so later checks, launches and
        // polls through it see this id too.
        mMSFController.mMSFAppID = appId;
        mMSFController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        // The app store can always be opened here; this does not depend on config.
        return true;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mMSFController.cmdLaunchAppStore(callback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return false;
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        // Not supported on this device
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        mMSFController.cmdPollAppInstalled(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        // Not supported on this device
    }

    // ------------------------------------------------------------------------
    // Launch Flow
    // ------------------------------------------------------------------------

    @Override
    public boolean launchApp(
            HashMap<String, String> payload,
            final boolean reconnect,
            final IAppConnectionController.IAppConnectionCallback callback
    ) {
        // Stored so launch can report the outcome of the MSF launch, which finishes outside this
        // method.
        mConnectionCallback = callback;

        // Pass the device id to the app as a launch param
        if (null == payload) {
            // A null payload is replaced, so the id below always has a map to go into.
            payload = new HashMap<>();
        }
        // A payload passed in by the caller is changed in place and gains the "deviceid" key.
        payload.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        // The parameter is reassigned above, so a final copy is needed for the anonymous callback
        // to capture it.
        final HashMap<String, String> finalPayload = payload;
        mMSFController.cmdIsInstalledAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppRunning) {
                // The success and reconnect branches call the caller's callback directly, while a
                // launch reports through the stored field.
                if (isAppRunning) {
                    Logger.v(LOG_TAG, "App already running");
                    callback.onConnectionSuccess();
                } else {
                    if (reconnect) {
                        // On a reconnect, an app that is not running ends the flow with
                        // APP_NOT_RUNNING instead of starting it.
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    } else {
                        // App isn't running, launch it
                        Logger.v(LOG_TAG, "App is not running, launching it...");
                        SamsungTizenInstalledAppController.this.launch(finalPayload);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // App state unknown, launch it anyway
                Logger.v(LOG_TAG, "Failure on app state check, launching it...");
                // The reconnect flag is not consulted on this path, so even a reconnect starts the
                // app when the running check fails.
                SamsungTizenInstalledAppController.this.launch(finalPayload);
            }
        });

        return true;
    }

    /**
     * The result goes to mConnectionCallback, which launchApp must have set first. A null field
     * drops the result silently.
     */
    private void launch (HashMap<String, String> payload) {
        mMSFController.cmdLaunchApp(
                payload, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isLaunched) {
                        Logger.v(LOG_TAG, "App launch successful");
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onConnectionSuccess();
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.w(LOG_TAG, "App launch failed");
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onConnectionFailure(error);
                        }
                    }
                }
        );
    }
}
