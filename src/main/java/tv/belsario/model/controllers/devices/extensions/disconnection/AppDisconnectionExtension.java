/*
 * Adds disconnection detection to a device controller by wrapping the sync-channel connection:
 * when the sync channel reports success, a DisconnectionMonitor starts watching the device, and
 * when it detects silence it sends an EXCEEDED_TIMEOUT onDisconnection to the callback stored from
 * launchApp or connectToSync. Each stored callback is notified at most once and then cleared.
 * disconnectFromSync stops the monitor. The monitor is only created in extend(), so extend must
 * have run before a sync success or a disconnect reaches this class.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppDisconnectionExtension extends DeviceClientExtension {

    private static final String LOG_TAG = "AppDisconnectionExtension";

    /**
     * Created once in extend() and reused across connections, because startMonitoring resets its
     * state on each start.
     */
    private DisconnectionMonitor mMonitor;
    /**
     * Callback from the most recent launchApp; it is cleared after one timeout report, so a later
     * detection only reaches it after another launch.
     */
    private IAppConnectionController.IAppConnectionCallback mAppConnectionCallback;
    private IChannelProvider.IChannelStatusCallback mSyncConnectionCallback;

    public AppDisconnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    // ----------------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------------

    @Override
    protected void extend() {
        mMonitor = new DisconnectionMonitor(this);
    }

    // ----------------------------------------------------------------------
    // Handle disconnection
    // ----------------------------------------------------------------------

    // Keep track of the app connection callback
    @Override
    public boolean launchApp(HashMap<String, String> launchData, boolean force, final IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        boolean launched = super.launchApp(launchData, force, appConnectionCallback);
        // Stored whatever super.launchApp returned, so a launch that reported false still gets
        // timeout notifications.
        mAppConnectionCallback = appConnectionCallback;
        return launched;
    }

    // Take over connector callback response and keep track of the sync channel callback
    @Override
    public void connectToSync(final SyncChannelConfig syncChannelConfig, final boolean reconnect, final IChannelProvider.IChannelStatusCallback syncConnectionCallback) {
        // The caller's callback is wrapped so monitoring begins before the caller hears of
        // success; failures and disconnections pass through unchanged and do not touch the
        // monitor.
        super.connectToSync(syncChannelConfig, reconnect, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // Runs on every successful connect or reconnect; startMonitoring stops any
                // previous run first, so timers and receivers do not pile up.
                startMonitoringConnection();
                syncConnectionCallback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                syncConnectionCallback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                syncConnectionCallback.onDisconnection(error);
            }
        });
        // Monitor-detected timeouts go to the caller's own callback, not the wrapper, so they
        // bypass startMonitoringConnection.
        mSyncConnectionCallback = syncConnectionCallback;
    }

    private void startMonitoringConnection() {
        Logger.d(LOG_TAG, "start monitoring");
        mMonitor.startMonitoring(new DisconnectionMonitor.DisconnectionListener() {
            @Override
            public void onAppDisconnected() {
                onAppMonitorDisconnected();
            }

            @Override
            public void onSyncDisconnected() {
                onSyncMonitorDisconnected();
            }
        });
    }

    @Override
    public void disconnectFromSync() {
        super.disconnectFromSync();
        // Stopping the monitor also clears its listener, so an ordinary disconnect is not later
        // reported as a timeout.
        mMonitor.stopMonitoring();
    }

    // ----------------------------------------------------------------------
    // Re-throw as connection disrupted!
    // ----------------------------------------------------------------------

    private void onAppMonitorDisconnected() {
        Logger.w(LOG_TAG, "Monitoring detected disconnection from app");

        if (null != mAppConnectionCallback) {
            // Only the app-side callback is told; the sync channel and its callback are left as
            // they are.
            mAppConnectionCallback.onDisconnection(BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            mAppConnectionCallback = null;
        }

    }

    private void onSyncMonitorDisconnected() {
        Logger.w(LOG_TAG, "Monitoring detected disconnection from sync");

        if (null != mSyncConnectionCallback) {
            // The sync video client is closed before the caller is told, so it sees a channel that
            // is already shut. This happens only while a sync callback is still stored.
            mExtendedDeviceClient.getSyncVideoClient().disconnect();
            mSyncConnectionCallback.onDisconnection(BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            mSyncConnectionCallback = null;
        }
    }
}
