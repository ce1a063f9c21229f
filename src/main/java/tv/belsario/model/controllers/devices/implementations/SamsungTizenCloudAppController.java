/*
 * Controls a device whose app runs as a web app, reached through the MSF service. The running
 * check asks MSF about the web app. The install checks query nothing and always report true.
 * launchApp sends MSF a launch whose payload holds the device's unique id and passes the result
 * straight to the caller's callback, holding no connection state between calls.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenCloudAppController extends DeviceController {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = SamsungTizenCloudAppController.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Connection & Communication
    // ------------------------------------------------------------------------
    private MSFController     mMSFController;

    public SamsungTizenCloudAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // The MSF controller is bound to the device config's app store id and the SAMSUNG_MSF
        // service entry, cast to MSFServiceInstance.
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
        // The only check available is whether the web app is running, so the level claims some
        // app, not a specific one.
        return CAN_CHECK_IF_SOME_APP_IS_RUNNING;
    }

    // ------------------------------------------------------------------------
    // App Discovery
    // ------------------------------------------------------------------------

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsWebAppRunning(callback);
    }

    // ------------------------------------------------------------------------
    // App Install Flow
    // ------------------------------------------------------------------------

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // No install check is made; the app is always reported as installed
        callback.onSuccess(true);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // No install check is made; the app is always reported as installed
        callback.onSuccess(true);
    }

    // ------------------------------------------------------------------------
    // Cloud Configuration
    // ------------------------------------------------------------------------

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // A new channel config is built on each call from the factory with the key string shown.
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    // ------------------------------------------------------------------------
    // Launch Flow
    // ------------------------------------------------------------------------

    @Override
    public boolean launchApp(
            final HashMap<String, String> payload,
            final boolean reconnect,
            final IAppConnectionController.IAppConnectionCallback callback
    ) {
        // A new map is built holding only the device's unique id under "deviceid", so nothing else
        // is sent to the web app at launch.
        HashMap<String, String> msfPayload = new HashMap<String, String>();
        msfPayload.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mMSFController.cmdLaunchWebApp(msfPayload, new ICommandCallback<Boolean>() {
            // Success is reported as soon as the launch command succeeds; the hello response named
            // in the log is not awaited here.
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // Both branches check the callback for null, so a null callback only drops the
                // result.
                if (null != callback) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (null != callback) {
                    callback.onConnectionFailure(error);
                }
            }
        });
        // The method returns true at once, and the real outcome comes through the callback.
        return true;
    }

}
