/*
 * Connects both halves at once: it starts the sync connect and then the app launch without waiting
 * between them, so either may finish first. launchAndConnect runs the parent setup, then wires
 * both callback adapters back into this object's hooks. Each success hook sets its flag through
 * the parents and then calls verifyConnectionSuccess. Whichever success arrives second triggers
 * the combined success; a first success reports progress instead.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SyncLaunchConnectionExtension extends AppConnectionMetricsExtension {
    private static final String LOG_TAG = "SyncLaunchConnectionExtension";

    public SyncLaunchConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    @Override
    public void launchAndConnect(HashMap<String, String> launchParams,
                                 final boolean isReconnect,
                                 final IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        // Super runs first, so state is reset and the callback stored before either operation can
        // call back.
        super.launchAndConnect(launchParams, isReconnect, appConnectionCallback);
        // Both callback adapters capture this final channel for their log lines.
        final SyncChannelConfig channel = getSyncChannelConfig();
        Logger.d(LOG_TAG, String.format(
                "S&L [1]: STARTING sync connect on channel = %s ...", channel));
        // The launch below starts right after this call, not from the sync callback, so the two
        // run side by side.
        connectToSync(channel, isReconnect, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, String.format(
                        "S&L [1]: SUCCESS with sync connect on channel = %s", channel));
                SyncLaunchConnectionExtension.this.onSyncConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, String.format(
                        "S&L [1]: FAILED with sync connect on channel = %s", channel));
                SyncLaunchConnectionExtension.this.onSyncConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, String.format(
                        "S&L [1]: DISCONNECTED with sync connect on channel = %s", channel));
                SyncLaunchConnectionExtension.this.onSyncDisconnection(error);
            }
        });
        Logger.d(LOG_TAG, "S&L [2]: STARTING Launch apps ...");
        // A null map is replaced so the put works; a map passed in is changed in place.
        if (null == launchParams) {
            launchParams = new HashMap<>();
        }
        launchParams.put("vzb", "y");
        // As with the sync adapter, each launch result goes to the overridden hooks, so metrics
        // and flag updates run before the check.
        launchApp(launchParams, isReconnect, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int stage, String action, int total) {

            }

            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "S&L [2]: SUCCESS with launch app " + channel);
                SyncLaunchConnectionExtension.this.onAppLaunchSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: FAILED with launch app " + channel);
                SyncLaunchConnectionExtension.this.onAppLaunchFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: DISCONNECTED with launch app " + channel);
                SyncLaunchConnectionExtension.this.onAppLaunchDisconnection(error);
            }
        });
    }

    @Override
    public void onSyncConnectionSuccess() {
        super.onSyncConnectionSuccess();
        // Both success hooks end in the same check, since the order in which the two halves finish
        // is not fixed.
        verifyConnectionSuccess();
    }

    @Override
    public void onAppLaunchSuccess() {
        super.onAppLaunchSuccess();
        verifyConnectionSuccess();
    }

    private void verifyConnectionSuccess() {
        // For example, a launch success arriving first finds mIsAppLaunched true and
        // mIsSyncConnected false, so progress (1, "launched", 2) is reported. The later sync
        // success finds both true and delivers the success. If sync finishes first, the action is
        // "connected".
        if (mIsAppLaunched && mIsSyncConnected) {
            Logger.i(LOG_TAG, "S&L [3]: CONNECTION-SUCCESS! (both isAppLaunched and isSyncHelloReceived are true");
            onAppAndSyncConnectionSuccess();
        } else {
            Logger.i(LOG_TAG, String.format(
                    "S&L [3]: STILL-CONNECTING! ... (isAppLaunched=%s isSyncHelloReceived=%s",
                    mIsAppLaunched, mIsSyncConnected));
            // Progress is sent on every check that finds only one flag set, not only once per
            // attempt.
            if (mConnectionCallback!=null) {
                mConnectionCallback.onProgressUpdate(1, mIsAppLaunched ? "launched" : "connected",2);
            }
        }
    }

}
