/*
 * Connects in sequence: the app is launched first, and the sync channel is opened only after the
 * launch succeeds. launchAndConnect runs the parent setup, then starts the launch. Its callback
 * adapter routes results back into this object's hooks, so metrics and state tracking in the
 * parents run. A launch success reports progress 1 of 2 and starts the sync connect. A sync
 * success checks that both flags are set and then delivers the combined success.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchSyncConnectionExtension extends AppConnectionMetricsExtension {
    private static final String LOG_TAG = "LaunchSyncConnectionExtension";

    /**
     * Kept so onAppLaunchSuccess, which runs later from the launch callback, can pass the
     * reconnect flag on to connectToSync.
     */
    private boolean isReconnecting;

    public LaunchSyncConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    @Override
    public void launchAndConnect(HashMap<String, String> launchParams, final boolean isReconnect, final IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        // Super runs first, so flags are reset, the callback is stored and STARTED is logged
        // before any launch callback can arrive.
        super.launchAndConnect(launchParams, isReconnect, appConnectionCallback);
        this.isReconnecting = isReconnect;
        Logger.d(LOG_TAG, "L&S [1]: STARTING launch app");
        // A null map is replaced so the put works; a map passed in is changed in place.
        if (null == launchParams) {
            launchParams = new HashMap<>();
        }
        launchParams.put("vzb", "y");
        // The adapter ignores progress and sends each launch result to this object's overridden
        // hooks, so the metrics and state logic in the parents run.
        launchApp(launchParams, isReconnect, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int stage, String action, int total) {
            }

            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "L&S [1]: SUCCESS with launch app!");
                LaunchSyncConnectionExtension.this.onAppLaunchSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "L&S [1]: FAILED with launch app!");
                LaunchSyncConnectionExtension.this.onAppLaunchFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "L&S [1]: DISCONNECTION with launch app!");
                LaunchSyncConnectionExtension.this.onAppLaunchDisconnection(error);
            }
        });
    }

    @Override
    public void onSyncConnectionSuccess() {
        super.onSyncConnectionSuccess();
        // Sync is only started after the launch succeeds, so this check normally finds both flags
        // true.
        verifyConnectionSuccess();
    }

    @Override
    public void onAppLaunchSuccess() {
        // Super first sets mIsAppLaunched and logs the launch stage. There is no verify call here,
        // because sync has not been started yet.
        super.onAppLaunchSuccess();
        final SyncChannelConfig channel = getSyncChannelConfig();
        if (mConnectionCallback != null) {
            // Stage 1 of 2 totals is reported once the app is up.
            mConnectionCallback.onProgressUpdate(1, "launched", 2);
        }
        Logger.d(LOG_TAG, String.format(
                "L&S [2]: STARTING sync connect on channel=%s ...", channel));
        connectToSync(channel, isReconnecting, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, String.format(
                        "L&S [2]: SUCCESS with sync connect on channel=%s!", channel));
                LaunchSyncConnectionExtension.this.onSyncConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, String.format(
                        "L&S [2]: FAILED with sync connect on channel=%s", channel));
                LaunchSyncConnectionExtension.this.onSyncConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.e(LOG_TAG, String.format(
                        "L&S [2]: DISCONNECTED from sync on channel=%s", channel));
                LaunchSyncConnectionExtension.this.onSyncDisconnection(error);
            }
        });
    }

    private void verifyConnectionSuccess() {

        // For example, a launch success followed by a sync success gives true and true, and the
        // combined success goes to the caller; if the sync flag is still false, only a log line is
        // written.
        if (mIsAppLaunched && mIsSyncConnected) {
            Logger.i(LOG_TAG, "L&S [3]: CONNECTION-SUCCESS! (both isAppLaunched and isSyncHelloReceived are true");
            onAppAndSyncConnectionSuccess();
        } else {
            Logger.i(LOG_TAG, String.format(
                    "L&S [3]: STILL-CONNECTING! ... (isAppLaunched=%s isSyncHelloReceived=%s",
                    mIsAppLaunched, mIsSyncConnected));
        }
    }

}
