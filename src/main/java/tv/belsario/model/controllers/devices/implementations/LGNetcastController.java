/*
 * Controls an LG Netcast TV through two service endpoints built from copies of its media renderer
 * SSDP service. The DIAL endpoint answers whether the app is available or running and launches it,
 * and the UDAP endpoint handles pairing, opening the app store and confirming installs. launchApp
 * asks DIAL whether the app is running. It reports success if it is, fails when reconnecting to a
 * stopped app, and otherwise launches the app over DIAL.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.udap.UDAPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGNetcastController extends DeviceController {


    private static final String LOG_TAG = LGNetcastController.class.getSimpleName();

    /**
     * The DIAL control URL template; %s is replaced with the service's internal IP, on the fixed
     * port 56789.
     */
    private final String CONTROL_URL = "http://%s:56789/apps/";
    /**
     * Delay in milliseconds, here 7000, before launchAppStore reports success, giving the TV time
     * to open the store.
     */
    private final long LAUNCH_APP_STORE_WAIT_TIMEOUT = 7000;

    private DIALController mDIALController;
    private UDAPController mUDAPController;

    public LGNetcastController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Requires a MEDIA_RENDERER service; the DIAL and UDAP instances are copies of it with
        // their service type changed, so the original stays as it was.
        SSDPServiceInstance mediaRendererServiceInstance = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.MEDIA_RENDERER);
        SSDPServiceInstance dialServiceInstance = new SSDPServiceInstance(mediaRendererServiceInstance);
        dialServiceInstance.mServiceType = ServiceType.DIAL;
        dialServiceInstance.mControlURL = String.format(CONTROL_URL, dialServiceInstance.mInternalIP);
        SSDPServiceInstance udapServiceInstance = new SSDPServiceInstance(mediaRendererServiceInstance);
        udapServiceInstance.mServiceType = ServiceType.UDAP;
        // The device config is used without a null check, so a device type without a config fails
        // here.
        ScreenDeviceConfig deviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        mDIALController = new DIALController(deviceConfig.mDialName, dialServiceInstance);
        mUDAPController = new UDAPController(deviceConfig.mAppStoreId, udapServiceInstance);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mUDAPController.cmdCheckPairingKey(callback);
    }

    @Override
    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        mUDAPController.cmdConfirmPairingKey(pairingCode, callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // Overwrites the DIAL app name on the shared controller, so later availability and launch
        // checks use this name too; appId is not used.
        mDIALController.mDIALAppName = dialName;
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        mUDAPController.cmdLaunchAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // Success is reported after the delay even if UDAP passed false, and the callback
                // must be non-null on both paths.
                AsyncManager.runOnUIDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(true);
                    }
                }, LAUNCH_APP_STORE_WAIT_TIMEOUT);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Launch app store failed!");
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        mUDAPController.confirmAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }

    @Override
    public boolean launchApp(final HashMap<String,String> launchInfo, final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                // Running app: immediate success. Stopped app while reconnecting: APP_NOT_RUNNING
                // failure. Stopped app otherwise: a fresh DIAL launch.
                if (isLaunched) {
                    if (null != callback) {
                        callback.onConnectionSuccess();
                    }
                } else if (reconnect) {
                    if (null != callback) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    }
                } else {
                    // Calls the private two-argument overload, which does the actual DIAL launch.
                    launchApp(launchInfo, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if ( callback != null ) {
                    callback.onConnectionFailure(error);
                }
            }
        });

        // Always returns true; the result arrives later through the callback.
        return true;
    }

    // Implementation

    private void launchApp(HashMap<String,String> launchInfo, final IAppConnectionController.IAppConnectionCallback callback) {
        mDIALController.cmdLaunchApp(launchInfo, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                // Success means only that DIAL launched the app; a false result becomes an
                // APP_NOT_RUNNING failure.
                if (isLaunched) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                    if (null != callback) {
                        callback.onConnectionSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "DIAL error launching app"));
                    }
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
    }
}
