/*
 * Adds metrics logging to every stage of the connection lifecycle, then hands each call to the
 * parent's state tracking. A profiler is reset when an attempt starts and marked after each logged
 * stage, and its two timings go with every stage logged. Each log picks a VTV_ or APP_ event from
 * mIsVTVExtension. Each override checks the parent's flags before calling super, because super
 * changes those flags. The stage is therefore logged only when the parent will act on it, or, for
 * the success hooks, only on the first success of that half.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.utils.BelsarioError;

public class AppConnectionMetricsExtension extends AppConnectionExtension {
    /**
     * Reset at the start of each attempt and marked after each logged stage; getTimeSinceMark and
     * getTimeSinceStart supply the two timing arguments of every stage log.
     */
    private Profiler mProfiler = new Profiler();

    public AppConnectionMetricsExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    /**
     * Also called from overridden launchAndConnect(.) methods
     */
    @Override
    public void launchAndConnect(HashMap<String, String> launchParams,
                                 boolean isReconnect,
                                 IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        // Resetting before the STARTED stage, which is logged with literal zero timings, makes the
        // mark after it the base for the first real stage.
        mProfiler.reset();

        MetricsProperties connectionStartedEventAttributes = new MetricsProperties();
        // The reconnection flag is put here directly, because mIsReconnect is only updated by the
        // super call below.
        connectionStartedEventAttributes.put(MetricsProperties.Key.RECONNECTION, isReconnect);

        if (mIsVTVExtension) {
            MetricsAdapter.logStage(MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, 0, 0, connectionStartedEventAttributes);
        } else {
            MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0, 0, connectionStartedEventAttributes);
        }
        mProfiler.mark();

        // Called last, so the parent resets its flags and stores the callback only after the
        // STARTED stage is logged.
        super.launchAndConnect(launchParams, isReconnect, appConnectionCallback);
    }

    @Override
    public void disconnect(boolean stopVideo, String message) {
        // Connection - disconnected
        if (mIsVTVExtension) {
            // The flags are read before super.disconnect. With both halves up, the log is a
            // disconnection after SUCCESS. Otherwise it is a cancellation of the STARTED attempt:
            // for example, app launched but sync not yet connected logs LAUNCH_CONNECT_CANCELLED.
            if (mIsAppLaunched && mIsSyncConnected) {
                MetricsAdapter.logStageCancelled(MetricsEvent.VTV_DISCONNECTED, MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), message, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageCancelled(MetricsEvent.VTV_LAUNCH_CONNECT_CANCELLED, MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), message, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            }

        } else {
            if (mIsAppLaunched && mIsSyncConnected) {
                MetricsAdapter.logStageCancelled(MetricsEvent.APP_DISCONNECTED, MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), message, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageCancelled(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), message, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            }
        }

        // The parent's teardown runs after the metrics entry is written.
        super.disconnect(stopVideo, message);
    }

    @Override
    public void onAppLaunchSuccess() {
        // Only the first launch success of an attempt is logged; the check comes before super sets
        // mIsAppLaunched.
        if (!mIsAppLaunched) {

            if (mIsVTVExtension) {
                MetricsAdapter.logStage(MetricsEvent.VTV_LAUNCH_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), getCommonAttributesToLogWithAllStages());
            }
            mProfiler.mark();

        }

        // Call the super method
        super.onAppLaunchSuccess();
    }

    @Override
    public void onSyncConnectionSuccess() {
        if (!mIsSyncConnected) {
            // Defaults to the APP_ event and switches to the VTV_ event for VTV.
            MetricsEvent connectionSuccessEvent = MetricsEvent.APP_CONNECTION_SUCCESS;
            if (mIsVTVExtension) {
                connectionSuccessEvent = MetricsEvent.VTV_CONNECTION_SUCCESS;
            }

            // Read from mExtendedDeviceClient here, while the parent uses getSyncVideoClient.
            BaseSyncClient syncVideoClient = mExtendedDeviceClient.getSyncVideoClient();

            MetricsProperties connectionSuccessEventAttributes = new MetricsProperties();
            // The channel id falls back to an empty string without a sync client; the reconnection
            // flag is added by hand because the common attributes are not used for this stage.
            connectionSuccessEventAttributes.put(MetricsProperties.Key.SYNC_CHANNEL_ID, (null != syncVideoClient) ? syncVideoClient.getSyncChannelId() : "");
            connectionSuccessEventAttributes.put(MetricsProperties.Key.RECONNECTION, mIsReconnect);

            MetricsAdapter.logStage(connectionSuccessEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), connectionSuccessEventAttributes);
            mProfiler.mark();

        }

        // Call the super method
        super.onSyncConnectionSuccess();
    }

    /**
     * This is usually called from an overriden onAppLaunchSuccess() and
     * OnSyncConnectionSuccess() calls
     */
    @Override
    public void onAppAndSyncConnectionSuccess() {
        // This is the same guard the parent checks before it delivers success, tested before super
        // sets the flag, so the combined success is logged once per attempt.
        if (null != mConnectionCallback && !mSuccessOrFailureCallbackCalled) {

            if (mIsVTVExtension) {
                MetricsAdapter.logStage(MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), getCommonAttributesToLogWithAllStages());
            }
            mProfiler.mark();

        }

        // Call the super method
        super.onAppAndSyncConnectionSuccess();
    }

    /**
     * Called when launching the app fails
     * @param error
     */
    @Override
    public void onAppLaunchFailure(BelsarioError error) {
        // Log app launch failure (to be safe make sure log to metrics once per cast session)
        if (null != mConnectionCallback && !mSuccessOrFailureCallbackCalled) {

            // The guard matches the one in the parent's onAppOrSyncConnectionFailure, so a failure
            // arriving after success or after an earlier failure is not logged.
            if (mIsVTVExtension) {
                MetricsAdapter.logStageFailure(MetricsEvent.VTV_LAUNCH_FAILURE, MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), error, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageFailure(MetricsEvent.APP_LAUNCH_FAILURE, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), error, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            }
            mProfiler.mark();
        }

        // Call the super method
        super.onAppLaunchFailure(error);
    }

    @Override
    public void onSyncConnectionFailure(BelsarioError error) {
        // Log connection failure (to be safe make sure log to metrics once per cast session)
        if (null != mConnectionCallback && !mSuccessOrFailureCallbackCalled) {

            if (mIsVTVExtension) {
                // Launch and sync failures log different events, but both are measured against the
                // STARTED stage.
                MetricsAdapter.logStageFailure(MetricsEvent.VTV_CONNECTION_FAILURE, MetricsEvent.VTV_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), error, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageFailure(MetricsEvent.APP_CONNECTION_FAILURE, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), error, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            }
            mProfiler.mark();
        }

        // Call the super method
        super.onSyncConnectionFailure(error);
    }

    @Override
    public void onAppLaunchDisconnection(BelsarioError error) {
        // Log disconnection (to be safe make sure log to metrics once per cast session)

        // Connection - Disconnect
        if (null != mConnectionCallback && !mDisconnectCallbackCalled) {
            // This uses the disconnection guard, so it is logged even after success, with the
            // reason "SCREEN_APP_UNLAUNCHED" and the error.
            if (mIsVTVExtension) {
                MetricsAdapter.logStageCancelledOrFailure(MetricsEvent.VTV_DISCONNECTED, MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "SCREEN_APP_UNLAUNCHED", error, getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageCancelledOrFailure(MetricsEvent.APP_DISCONNECTED, MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "SCREEN_APP_UNLAUNCHED", error,  getDeviceInstance(), getCommonAttributesToLogWithAllStages());
            }
        }

        // Call the super method
        super.onAppLaunchDisconnection(error);
    }

    @Override
    public void onSyncDisconnection(BelsarioError error) {
        // Log disconnection (to be safe make sure log to metrics once per cast session)

        // Connection - Disconnect
        if (null != mConnectionCallback && !mDisconnectCallbackCalled) {
            // Same as the app-side case, but with the reason "SCREEN_APP_DISCONNECTED"; only the
            // first disconnection of the attempt gets past the guard.
            if (mIsVTVExtension) {
                MetricsAdapter.logStageCancelledOrFailure(MetricsEvent.VTV_DISCONNECTED, MetricsEvent.VTV_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "SCREEN_APP_DISCONNECTED", error, getDeviceInstance(),getCommonAttributesToLogWithAllStages());
            } else {
                MetricsAdapter.logStageCancelledOrFailure(MetricsEvent.APP_DISCONNECTED, MetricsEvent.APP_LAUNCH_CONNECT_SUCCESS, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "SCREEN_APP_DISCONNECTED", error, getDeviceInstance(),getCommonAttributesToLogWithAllStages());
            }
        }

        // Call the super method
        super.onSyncDisconnection(error);
    }

    /**
     * Builds a new properties object on each call, holding only the reconnection flag of the
     * current attempt.
     */
    public MetricsProperties getCommonAttributesToLogWithAllStages() {
        // Construct additional fields to log
        MetricsProperties additionalFieldsToLog = new MetricsProperties();
        additionalFieldsToLog.put(MetricsProperties.Key.RECONNECTION, mIsReconnect);

        return additionalFieldsToLog;
    }
}
