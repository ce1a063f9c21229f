/*
 * Simulates a device for tests. Pairing, install, app store and launch calls answer through
 * AsyncManager.runOnUIDelayed, using delays and outcomes read from a TestControllerProperties
 * object. That object comes from a TestServiceInstance among the device's services, or from
 * setTestControllerProperties. Methods that read it dereference it without a null check, so it
 * must be set before they are called. The sync client is replaced with one whose channel forwards
 * sends to the base channel, and playback calls do nothing.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.TestServiceInstance;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Dummy implementation of controller for the Test app
 */
public class TestAppController extends DeviceController implements IPairingController, IPollAppInstallDelegator, IInstallController {

    /**
     * Holds every simulated delay and outcome. It is null until found among the services or set
     * explicitly.
     */
    private TestControllerProperties mControllerProperties;

    public TestAppController(DeviceInstance device) {
        super(device);
        // Replaces mSyncVideoClient. Each getSyncChannel call builds a new channel from an empty
        // string, and its send only delegates to BaseChannel.
        mSyncVideoClient = new BaseSyncClient() {
            @Override
            public BaseChannel getSyncChannel() {
                return new BaseChannel("") {
                    @Override
                    public void send(SyncMessage syncMessage, final ICommandCallback<Boolean> callback) {
                        super.send(syncMessage, callback);
                    }
                };
            }
        };

        // Scans all services. If several TestServiceInstances carry properties, the last one
        // iterated wins. Null properties never overwrite an earlier value.
        for (ServiceInstance serviceInstance : device.mServices.values()) {
            if (serviceInstance instanceof TestServiceInstance) {
                TestServiceInstance testServiceInstance = (TestServiceInstance) serviceInstance;
                TestControllerProperties controllerProperties = testServiceInstance.getControllerProperties();
                if (null != controllerProperties) {
                    mControllerProperties = controllerProperties;
                }
            }
        }

    }

    /**
     * Stores and returns the argument as given, including null.
     */
    public TestControllerProperties setTestControllerProperties(TestControllerProperties controllerProperties) {
        mControllerProperties = controllerProperties;
        return mControllerProperties;
    }

    public TestControllerProperties getTestControllerProperties() {
        return mControllerProperties;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> isAppRunningCallback) {
        // Always reports a running app, immediately and on the calling thread, without reading the
        // properties.
        isAppRunningCallback.onSuccess(true);
    }

    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> isAnyAppRunningCallback) {
        isAnyAppRunningCallback.onSuccess(true);
    }

    @Override
    public void checkPairing(final ICommandCallback<Boolean> callback) {
        // The delay is read when the call is made, but the outcome is read when the delayed task
        // runs. Changes made to the properties during the delay therefore affect the result.
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isCheckPairingShouldSucceed());
            }
        }, mControllerProperties.getCheckPairingDelay());
    }

    @Override
    public void confirmPairing(final String code, final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                // Accepts only the codes 123 and 12345678. Any other code, including null,
                // succeeds with false rather than failing.
                boolean isPaired = "123".equals(code) || "12345678".equals(code);
                callback.onSuccess(isPaired);
            }
        }, mControllerProperties.getConfirmPairingDelay());
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        // The failure flag is read when the call is made. It chooses between a GENERIC_ERROR
        // failure and a success carrying isAppStatusInstalled, and both use the same AppStatus
        // delay.
        if (mControllerProperties.shouldAppStatusInvokeFailureCallback()) {
            AsyncManager.runOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Failed to fetch AppStatus"));
                }
            }, mControllerProperties.getAppStatusDelay());
        } else {
            AsyncManager.runOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(mControllerProperties.isAppStatusInstalled());
                }
            }, mControllerProperties.getAppStatusDelay());
        }
    }

    @Override
    public void isAppInstalled(String appID, String dialName, final ICommandCallback<Boolean> callback) {
        // appID and dialName are ignored, so this behaves exactly like the one-argument check.
        isAppInstalled(callback);
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> isAppAvailableCallback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same AppStatus delay as isAppInstalled but reports the separate
                // available flag.
                isAppAvailableCallback.onSuccess(mControllerProperties.isAppStatusAvailable());
            }
        }, mControllerProperties.getAppStatusDelay());
    }

    @Override
    public boolean canLaunchAppStore() {
        // With the override flag off, the base controller's answer is used instead of the
        // configured value.
        if (mControllerProperties.getShouldUseCanLaunchAppStore()) {
            return mControllerProperties.getCanLaunchAppStore();
        } else {
            return super.canLaunchAppStore();
        }
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> launchAppStoreCallback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                launchAppStoreCallback.onSuccess(mControllerProperties.isLaunchAppStoreShouldSucceed());
            }
        }, mControllerProperties.getLaunchAppStoreDelay());
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> confirmAppInstallCallback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                confirmAppInstallCallback.onSuccess(mControllerProperties.isConfirmAppInstallShouldSucceed());
            }
        }, mControllerProperties.getConfirmAppInstallDelay());
    }

    @Override
    public boolean canConfirmAppInstall() {
        return mControllerProperties.getCanConfirmAppInstall();
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> cancelAppInstallCallback) {
        // Cancel always succeeds at once, on the caller's thread, without reading the properties.
        cancelAppInstallCallback.onSuccess(true);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> pollAppInstalledCallback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                pollAppInstalledCallback.onSuccess(mControllerProperties.isPollingAppInstallShouldSucceed());
            }
        }, mControllerProperties.getPollingAppInstallDelay());
    }

    @Override
    public void launchAndConnect(HashMap<String, String> params,
            boolean reconnect,
            final IAppConnectionController.IAppConnectionCallback connectionCallback) {
        // Two delays of the launch-and-connect length run one after the other. With 500 ms, for
        // example, the progress update (step 1 of 2, "launched") fires at 500 ms and
        // onConnectionSuccess at about 1000 ms. On failure, only an error built from an empty
        // string is sent, after the first delay. params and reconnect are ignored.
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                if (mControllerProperties.isLaunchAndConnectShouldSucceed()) {
                    connectionCallback.onProgressUpdate(1, "launched", 2);
                    onAppLaunched(connectionCallback);
                } else {
                    connectionCallback.onConnectionFailure(BelsarioError.newError(""));
                }
            }
        }, mControllerProperties.getLaunchAndConnectDelay());
    }

    private void onAppLaunched(final IAppConnectionController.IAppConnectionCallback connectionCallback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                connectionCallback.onConnectionSuccess();
            }
        }, mControllerProperties.getLaunchAndConnectDelay());
    }

    @Override
    public String getAppID() {
        return super.getAppID();
    }

    /**
     * Playback commands are accepted and ignored, and isVideoPlaying always returns false.
     */
    @Override
    public void start(VideoInfo video, long playerPosition) {

    }

    @Override
    public void stop(VideoInfo video, String statusSource) {

    }

    @Override
    public void play(VideoInfo video) {

    }

    @Override
    public void pause(VideoInfo video) {

    }

    @Override
    public void seek(VideoInfo video, long playerPositionInMillis) {

    }

    @Override
    public boolean isVideoPlaying() {
        return false;
    }
}
