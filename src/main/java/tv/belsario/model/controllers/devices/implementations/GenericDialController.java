/*
 * Controls a device only through one DIALController, built from the device type config's DIAL app
 * name and the device's DIAL service entry. Running, availability, install polling and app store
 * launch each pass the caller's callback straight to the matching DIAL command. Every command uses
 * that same controller, so a DIAL name set through isAppInstalled(appId, dialName, callback)
 * carries into later commands. launchApp turns the DIAL launch result into connection callbacks.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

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
 * DIAL-only controller. Its launchApp sends the launch directly, without first checking whether
 * the app is running, and never reads reconnect.
 */
public class GenericDialController extends DeviceController {

    private static final String LOG_TAG = GenericDialController.class.getSimpleName();

    /**
     * Made once in the constructor and shared by every command. Its app name can later be replaced
     * by isAppInstalled.
     */
    private DIALController mDIALController;

    public GenericDialController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        String dialName = deviceInstance.getDeviceType().getDeviceConfig().mDialName;

        // The DIAL entry is cast to SSDPServiceInstance, so the device's DIAL service must be of
        // that type.
        SSDPServiceInstance serviceInstance = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, serviceInstance);
    }
    
    @Override
    public int getResponsivenessCheckLevel() {
        // This level is backed by isAppRunning, which asks DIAL about this one app.
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }
    
    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
    }    

    @Override    
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    /**
     * appId is not used here. Only dialName reaches the DIAL controller.
     */
    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // This overwrites the name on the shared DIAL controller, so later launch and poll
        // commands also use it.
        mDIALController.mDIALAppName = dialName;
        mDIALController.cmdIsAppAvailable(callback);
    }
    
    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        // The app store is opened by a DIAL command, not by a separate install service.
        mDIALController.cmdLaunchAppStore(callback);
    }

    @Override
    public void cancelAppInstall(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }
 
    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
                             final IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        // params are passed on exactly as given, including null, and no device id is added.
        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // A DIAL launch that was accepted is reported at once as a connection success,
                // before any reply from the app itself.
                appConnectionCallback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                appConnectionCallback.onConnectionFailure(error);
            }
        });
        // Returns before the launch completes. Success or failure arrives only through
        // appConnectionCallback.
        return true;
    }

}
