/*
 * Controls a disc player through DIAL, with an RSVP registration that must succeed before any
 * launch. launchApp stores the reconnect flag and the callback in fields, then sets the RSVP for
 * the applet id taken from the payload. Only when the RSVP succeeds does checkAndLaunchApp ask
 * DIAL whether the app is running. It then reports success, fails on a reconnect, or calls
 * launchAppWithDIAL, which launches over DIAL with an empty payload. Each ending reports once
 * through mConnectionCallback and then clears it. isAppRunning reports "not running" as a failure
 * rather than as a false result.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.rendezvous.RSVP;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 *
 * Class to communicate with Blu-ray devices.
 * for example sending blu-ray DIAL payloads
 * for the device to process
 *
 */
public class SonyBDPController extends DeviceController {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final String LOG_TAG = SonyBDPController.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Connections & Communication
    // ------------------------------------------------------------------------
    private DIALController mDIALController;

    // ------------------------------------------------------------------------
    // Connection State
    // ------------------------------------------------------------------------
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;
    /**
     * The flag is copied from launchApp so checkAndLaunchApp, which runs later from the RSVP
     * callback, can read it.
     */
    private boolean mIsReconnecting;

    public SonyBDPController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        String dialName = deviceInstance.getDeviceType().getDeviceConfig().mDialName;
        // The DIAL controller targets the app named by the device config's DIAL name, cast to
        // SSDPServiceInstance from the DIAL service entry.
        mDIALController = new DIALController(dialName, (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL));
    }

    // ------------------------------------------------------------------------
    // App Discovery
    // ------------------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        // Results are translated: running gives onSuccess(true), and not running gives onFailure
        // with APP_NOT_RUNNING. The caller therefore never sees onSuccess(false), and a failed
        // check passes its error through unchanged.
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if(isRunning){
                    Logger.d(LOG_TAG, "App is already running");
                    if(null != callback) {
                        callback.onSuccess(true);
                    }
                } else {
                    Logger.d(LOG_TAG, "App is not running");
                    if (null != callback) {
                        callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // App Install Flow
    // ------------------------------------------------------------------------

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // This sets the DIAL app name on the shared controller, so later running checks and
        // launches target it too.
        mDIALController.mDIALAppName = dialName;
        mDIALController.cmdIsAppAvailable(callback);
    }

    // ------------------------------------------------------------------------
    // Cloud Configuration
    // ------------------------------------------------------------------------

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // A new channel config is built by the factory on each call, using the key string shown.
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    // ------------------------------------------------------------------------
    // Launch
    // ------------------------------------------------------------------------

    @Override
    public boolean launchApp(HashMap<String, String> payload, final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {
        mIsReconnecting = reconnect;
        mConnectionCallback = callback;

        String appletID = null;
        // A null payload, or one without "appid", leaves the applet id null, and it is passed to
        // the RSVP as null.
        if(payload!=null)
            appletID = payload.get("appid");

        Logger.v(LOG_TAG, "Setting RSVP for applet=" + appletID + "devicetype=" + mDeviceInstance.getDeviceType().mConfigName + " ID= " + mDeviceInstance.mBelsarioUniqueDeviceID);
        // Set RSVP for this applet before launching
        RSVP rsvp = new RSVP();
        // The RSVP is sent with the app id, the applet id, the device type's config name and the
        // device's unique id. An RSVP failure ends the flow with its error, and no running check
        // or launch follows.
        rsvp.cmdSetRSVP(getAppID(), appletID, mDeviceInstance.getDeviceType().mConfigName, mDeviceInstance.mBelsarioUniqueDeviceID, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean setRSVPSuccess) {
                // The boolean result is not inspected, so any RSVP success moves on to the running
                // check.
                checkAndLaunchApp();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "SetRSVP failed!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });

        return true;
    }

    private void checkAndLaunchApp() {
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if(isRunning){
                    Logger.d(LOG_TAG, "App is already running");
                    if (null != mConnectionCallback) {
                        mConnectionCallback.onConnectionSuccess();
                        mConnectionCallback = null;
                    }
                }else{
                    // If not running on reconnect then return failure
                    if (mIsReconnecting) {
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                            mConnectionCallback = null;
                        }
                    } else {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchAppWithDIAL();
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

    private void launchAppWithDIAL() {
        // The DIAL launch always gets an empty map; the applet id reaches the device only through
        // the RSVP set earlier.
        HashMap<String, String> payload = new HashMap<>();
        mDIALController.cmdLaunchApp(payload, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                // Success is reported as soon as the DIAL launch command succeeds; the hello
                // response named in the log is not awaited here.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }
}
