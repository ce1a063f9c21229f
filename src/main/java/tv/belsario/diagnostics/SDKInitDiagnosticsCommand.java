package tv.belsario.diagnostics;

import tv.belsario.api.BelsarioContext;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The init diagnostics: reports the SDK's state once start and discovery have had time to run
 * (SDK mode, local network, devices found and allowed) and records the run time. The result is
 * true when the SDK is active on a local network.
 */
class SDKInitDiagnosticsCommand extends Command<Boolean> {

    // Logging
    private static final String LOG_TAG = SDKInitDiagnosticsCommand.class.getSimpleName();

    protected void action(final ICommandCallback<Boolean> callback) {
        boolean isSDKActive = BelsarioContext.getInstance().isSDKActive();
        boolean isOnLocalNetwork = Environment.isConnectedToLocalNetwork();
        DeviceCache deviceCache = DeviceCache.getInstance();

        Logger.i(LOG_TAG, "SDK init diagnostics: sdkActive = " + isSDKActive
                + ", localNetwork = " + isOnLocalNetwork
                + ", devicesFound = " + deviceCache.getFoundDeviceCount()
                + ", devicesAllowed = " + deviceCache.getAllowedDeviceCount()
                + ", network = " + Environment.getNetworkInfo());

        BelsarioStorage.putLong(CheckLastDiagnosticsTimeCommand.KEY_LAST_DIAGNOSTICS_TIME, System.currentTimeMillis());
        callback.onSuccess(isSDKActive && isOnLocalNetwork);
    }
}
