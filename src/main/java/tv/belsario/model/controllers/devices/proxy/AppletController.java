/*
 * Presents an applet running inside another device's app as a device controller of its own,
 * wrapping a real DeviceController. Queries and pairing, install, volume and key calls are
 * forwarded to the real controller; pairing and install calls go through only when it implements
 * the matching interface. launchApp first launches and connects the real device's app under the
 * configured app ID, then, unless skipLaunch is set, launches the applet of that same ID on it.
 * unLaunchApp disconnects the real controller.
 */
package tv.belsario.model.controllers.devices.proxy;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppletController extends DeviceController implements IPairingController, IInstallController {

    private final static String LOG_TAG = AppletController.class.getSimpleName();
    /**
     * Set once from the constructor, whose super call already reads
     * realController.mDeviceInstance, so a null argument fails during construction; both
     * controllers share that device instance.
     */
    private DeviceController mRealDeviceController;

    public AppletController(DeviceController realController) {
        super(realController.mDeviceInstance);
        this.mRealDeviceController = realController;
    }

    @Override
    public boolean requiresPairing() {
        return mRealDeviceController.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        return mRealDeviceController.getNumberOfPairingDigits();
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IPairingController) {
            mRealDeviceController.checkPairing(callback);
        }
    }

    @Override
    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IPairingController) {
            mRealDeviceController.confirmPairing(pairingCode, callback);
        }
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // A fixed level regardless of the wrapped controller's own level, even though the running
        // checks below still go to the real controller.
        return CAN_CHECK_IF_SOME_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mRealDeviceController.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mRealDeviceController.isAnyAppRunning(callback);
    }

    @Override
    public boolean requiresAppInstall() {
        return mRealDeviceController.requiresAppInstall();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppInstalled");
        mRealDeviceController.isAppInstalled(callback);
    }

    @Override
    public void isAppInstalled(String appID, String dialName, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppInstalled " + appID);
        mRealDeviceController.isAppInstalled(appID, dialName, callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        // A real controller without IInstallController answers false to both capability checks.
        if (mRealDeviceController instanceof IInstallController) {
            return mRealDeviceController.canLaunchAppStore();
        }
        return false;
    }

    @Override
    public boolean canConfirmAppInstall() {
        if (mRealDeviceController instanceof IInstallController) {
            return mRealDeviceController.canConfirmAppInstall();
        }
        return false;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            mRealDeviceController.launchAppStore(callback);
        }
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            mRealDeviceController.confirmAppInstall(callback);
        }
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            mRealDeviceController.cancelAppInstall(callback);
        }
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            mRealDeviceController.pollAppInstalled(callback);
        }
    }

    @Override
    public String getChannelAlias() {
        // Built from the shared device instance's friendly name, e.g. a name of Living Room gives
        // "AppletChannel [Living Room]".
        return String.format("AppletChannel [%s]", mDeviceInstance.mFriendlyName);
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        // Asks the real controller for the sync channel config of the configured app ID, the same
        // ID the applet is launched under.
        return mRealDeviceController.getSyncChannelConfig(ConfigManager.getInstance().getAppID());
    }

    @Override
    public String getAppID() {
        return mRealDeviceController.getAppID();
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, final boolean skipLaunch,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // Launch and connect the real app first, then launch the applet on it.
        HashMap<String, String> launchParams = new HashMap<String, String>(){{
            // The caller's params are not used; the real app is launched with only the configured
            // app ID.
            put("appid", ConfigManager.getInstance().getAppID());
        }};

        Logger.v(LOG_TAG, "VGA [A] Launching VGA App with params: appid=" +
                        ConfigManager.getInstance().getAppID()
                );
        // skipLaunch is passed to the real controller as well, so with it set neither the app nor
        // the applet is launched.
        mRealDeviceController.launchAndConnect(launchParams, skipLaunch,
                new IAppConnectionController.IAppConnectionCallback() {

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect FAILED for real device!");
                callback.onConnectionFailure(error);
            }

            @Override
            public void onProgressUpdate(int progressPercent, String message,
                                         int hack) {
                // Progress from the real connection is passed through unchanged, including the
                // extra int argument.
                callback.onProgressUpdate(progressPercent, message, hack);
            }

            @Override
            public void onConnectionSuccess() {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect SUCCEEDED for real device!");
                // The applet is launched only after the real app connects; with skipLaunch the
                // connection alone counts as success.
                if (skipLaunch) {
                    callback.onConnectionSuccess();
                } else {
                    launchApplet(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // Any onSuccess from the applet launch counts as connected, whatever
                            // its Boolean.
                            callback.onConnectionSuccess();
                        }
                        @Override
                        public void onFailure(BelsarioError error) {
                            callback.onConnectionFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect DISCONNECTED for real device!");
                // A disconnection of the real device is relayed as this controller's
                // disconnection.
                callback.onDisconnection(error);
            }

        });

        // Returns true at once; the result comes only through the callback.
        return true;
    }

    private void launchApplet(final ICommandCallback<Boolean> callback) {
        // The applet name is the configured app ID, read from the ConfigManager singleton at call
        // time.
        String appletName = ConfigManager.getInstance().getAppID();
        Logger.d(LOG_TAG, "VGA [B] Starting LaunchApplet for applet = " + appletName);
        mRealDeviceController.launchApplet(appletName, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.d(LOG_TAG, "VGA [B] LaunchApplet for applet succeeded");
                callback.onSuccess(aBoolean);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "VGA [B] LaunchApplet for applet failed");
                callback.onFailure(error);
            }
        });
    }


    @Override
    public void unLaunchApp(String reason) {
        // Closing the applet disconnects the whole real controller, passing false and the reason
        // as given.
        mRealDeviceController.disconnect(false, reason);
    }

    @Override
    public boolean supportsClosedCaptions() {
        // Capabilities, volume state and listeners all belong to the real controller, so a
        // listener added here is registered there.
        return mRealDeviceController.supportsClosedCaptions();
    }

    @Override
    public boolean supportsVolumeControl() {
        return mRealDeviceController.supportsVolumeControl();
    }

    @Override
    public float getVolume() {
        return mRealDeviceController.getVolume();
    }

    @Override
    public boolean isMute() {
        return mRealDeviceController.isMute();
    }

    @Override
    public void setVolume(float newVolume) {
        mRealDeviceController.setVolume(newVolume);
    }

    @Override
    public void setMute(boolean mute) {
        mRealDeviceController.setMute(mute);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mRealDeviceController.addVolumeStatusListener(volumeStatusListener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mRealDeviceController.removeVolumeStatusListener(volumeStatusListener);
    }

    @Override
    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
        // Keys are sent to the real device; this class has no input path of its own.
        mRealDeviceController.sendKey(keyCode, callback);
    }

    @Override
    public boolean isGoogleCastController() {
        // Reports the real controller's type, so a wrapped cast controller still reads as one.
        return mRealDeviceController.isGoogleCastController();
    }
}
