/*
 * Watches a device connection with a task that polls every 2 s. When the time since the last sync
 * message exceeds the mode's inactivity timeout, it starts a sync hello check and an app check
 * together, each wrapped in a MetaCommand with 50 retries and an overall timeout. A sync success
 * ends the round and cancels the app check. A failure of either check cancels both, notifies the
 * listener once (an app failure takes precedence), and stops monitoring. Local broadcasts for the
 * app entering the background or foreground pause and resume the polling task. startMonitoring
 * resets all check state; stopMonitoring clears the listener and unregisters the receivers.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.extensions.connection.SyncCheckHelloCommand;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.MetaCommand;
import tv.belsario.utils.BelsarioError;

public class DisconnectionMonitor {

    public static final String LOG_TAG = "DisconnectionMonitor";

    public interface DisconnectionListener {
        void onAppDisconnected();
        void onSyncDisconnected();
    }

    /**
     * Times are in ms. inactiveTimeout is how much sync silence is tolerated before checks start,
     * and deviceTimeout and syncTimeout are the overall limits for the app and sync checks.
     * FIRST_TIME is never set as mMode; it only supplies the device and sync limits until that
     * check has succeeded once.
     */
    private enum ConnectionCheckMode {
        // video is playing
        ACTIVE(5000, 10000, 30000),
        // no video playing
        PASSIVE(5000, 10000, 30000),
        // longer timeouts until a check has succeeded once
        FIRST_TIME(5000, 60000, 60000),
        ;

        long inactiveTimeout;
        long deviceTimeout;
        long syncTimeout;

        ConnectionCheckMode(long inactiveTimeout, long deviceTimeout, long syncTimeout) {
            this.inactiveTimeout = inactiveTimeout;
            this.deviceTimeout = deviceTimeout;
            this.syncTimeout = syncTimeout;
        }
    }

    @IntDef({CHECKING, CHECK_SUCCESS, CHECK_FAILURE, NOT_CHECKING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionCheckStatus {
    }

    public static final int CHECKING = 1; // app check or sync check in progress
    public static final int CHECK_SUCCESS = 2; // last app check or sync check was successful
    public static final int CHECK_FAILURE = 3; // last app check or sync check failed
    public static final int NOT_CHECKING = 4; // responsiveness checks off or no response yet

    // ---- configuration parameters - not changed during run
    private static final int INACTIVITY_CHECK_INTERVAL = 2000; // in ms

    public DeviceController mMonitoredDeviceClient;

    /**
     * Non-null while polling is scheduled; resumeMonitoring relies on this to avoid scheduling a
     * second timer.
     */
    private Future mInactivityCheckTimerTask;
    private ConnectionCheckMode mMode;
    /**
     * Last sampled time since the last sync message, kept for toString.
     */
    private long mGap;
    /**
     * Set while a check round is open and cleared by onSyncSuccess or pauseMonitoring; it stops
     * every 2 s poll from starting a new round while one is still running.
     */
    private boolean mIsDoingResponsivenessChecks;

    private DisconnectionListener mDisconnectionListener;

    private BroadcastReceiver mApplicationForegroundReceiver; // will be initialized in registerApplicationStateReceivers
    private BroadcastReceiver mApplicationBackgroundReceiver; // will be initialized in registerApplicationStateReceivers

    private Command mSyncCheckCommand;
    private Command mAppCheckCommand;
    private boolean mSyncCheckSucceededOnce;
    private boolean mAppCheckSucceededOnce;

    @ConnectionCheckStatus
    private int mSyncCheckStatus;
    @ConnectionCheckStatus
    private int mAppCheckStatus;

    public DisconnectionMonitor(DeviceController client) {
        mMonitoredDeviceClient = client;
        // Starts as PASSIVE only until the first poll, which sets the mode from the playback
        // state.
        mMode = ConnectionCheckMode.PASSIVE;
    }

    // ----------------------------------------------------------------
    // Life cycle
    // ----------------------------------------------------------------

    public void startMonitoring(final DisconnectionListener disconnectionListener) {
        Logger.i(LOG_TAG, "Start Monitoring " + mMonitoredDeviceClient);

        // Tears down any earlier run first, so calling start twice does not leave two timers or
        // register the receivers twice.
        stopMonitoring();

        // start fresh
        mSyncCheckStatus = NOT_CHECKING;
        mAppCheckStatus = NOT_CHECKING;
        mSyncCheckSucceededOnce = false;
        mAppCheckSucceededOnce = false;

        mDisconnectionListener = disconnectionListener;

        // register for app transitions
        registerApplicationStateReceivers();

        // The zero initial delay makes the first poll run right away.
        resumeMonitoring();
    }

    public void stopMonitoring() {
        Logger.i(LOG_TAG, "Stop Monitoring " + mMonitoredDeviceClient);

        pauseMonitoring();
        // With the listener gone, commands that resolve late cannot raise events.
        mDisconnectionListener = null;

        // unregister for app transitions
        unregisterApplicationStateReceivers();
    }

    private void resumeMonitoring() {
        Logger.i(LOG_TAG, "Resume Monitoring " + mMonitoredDeviceClient);

        if (null == mInactivityCheckTimerTask) {
            mInactivityCheckTimerTask = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    onInactivityCheck();
                }
            }, 0, INACTIVITY_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void pauseMonitoring() {
        Logger.i(LOG_TAG, "Pause Monitoring " + mMonitoredDeviceClient);

        if (null != mAppCheckCommand) {
            // Cancelled but not nulled here; the references are nulled only in onSyncSuccess and
            // onFailure.
            mAppCheckCommand.cancel();
        }
        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
        }
        mIsDoingResponsivenessChecks = false;

        if (null != mInactivityCheckTimerTask) {
            // cancel the inactivity checks
            mInactivityCheckTimerTask.cancel(true);
            mInactivityCheckTimerTask = null;
        }
    }

    private void onInactivityCheck() {
        Logger.d(LOG_TAG, "onInactivityCheck() " + toString());

        // the mode follows the playback state; checks start once the time since the last
        // sync message (mGap) exceeds the mode's inactivity timeout

        mMode = mMonitoredDeviceClient.isVideoPlaying() ? ConnectionCheckMode.ACTIVE : ConnectionCheckMode.PASSIVE;
        // Example: video playing (ACTIVE, 5000) with a gap of 6000 starts checks; a gap of 4000
        // does nothing until a later poll.
        mGap = mMonitoredDeviceClient.getSyncVideoClient().getTimeSinceLastMessage();

        if (mGap > getInactivityTimeout()) {
            doResponsivenessChecks();
        }

        Logger.v(LOG_TAG, toString());
    }

    private void doResponsivenessChecks() {
        // Silence usually lasts across several 2 s polls, so without this guard each poll would
        // restart both checks.
        if (mIsDoingResponsivenessChecks) return;

        // Perform a sync and/or app check to see the status of the connection
        mIsDoingResponsivenessChecks = true;
        mAppCheckStatus = CHECKING;
        mSyncCheckStatus = CHECKING;

        checkSync();
        checkApp();
    }

    // ----------------------------------------------------------------
    // Sync check - on the sync channel
    // ----------------------------------------------------------------

    private void checkSync() {
        Logger.d(LOG_TAG, "Checking sync status");
        mSyncCheckStatus = CHECKING;

        SyncCheckHelloCommand cmd = new SyncCheckHelloCommand(mMonitoredDeviceClient.getSyncVideoClient());
        // Each hello attempt is limited to 4 s. The wrapper's overall limit is 60000 ms until a
        // sync check has succeeded, then 30000 in either mode.
        cmd.setTimeout(4000L);
        mSyncCheckCommand = new MetaCommand(cmd)
                .setTimeout(getSyncTimeout())
                .setRetries(50);

        mSyncCheckCommand.execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                onSyncSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onSyncCheckFailure();
            }
        });
    }

    // ----------------------------------------------------------------
    // App check - on the device channel
    // ----------------------------------------------------------------

    private void checkApp() {
        Logger.d(LOG_TAG, "Checking app status");

        Command checkAppCmd = null;
        int responsivenessLevel = mMonitoredDeviceClient.getResponsivenessCheckLevel();
        switch (responsivenessLevel) {
            // Unknown check levels get no command, which leads to the implicit success below.
            default:
                checkAppCmd = null;
                break;
            case AbstractDeviceController.CAN_CHECK_IF_SOME_APP_IS_RUNNING:
                checkAppCmd = new IsAnyAppRunningCheckCommand(mMonitoredDeviceClient);
                break;
            case AbstractDeviceController.CAN_CHECK_IF_DEVICE_IS_RESPONSIVE:
            case AbstractDeviceController.CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING:
                checkAppCmd = new AppStatusCheckCommand(mMonitoredDeviceClient);
                break;
        }

        if (null == checkAppCmd) {
            // just silently declare success even though it may not be
            mAppCheckCommand = null;
            // This succeeds synchronously, but the round still stays open until the sync check
            // resolves, because only onSyncSuccess, a failure or a pause clears the round flag.
            onAppCheckSuccess();
            return;
        } else {
            checkAppCmd.setTimeout(4000L);
            mAppCheckCommand = new MetaCommand(checkAppCmd)
                    .setTimeout(getDeviceTimeout())
                    .setRetries(50);

            mAppCheckCommand.execute(new ICommandCallback() {
                @Override
                public void onSuccess(Object response) {
                    onAppCheckSuccess();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onAppCheckFailure();
                }
            });
        }

    }

    // ---------------------------------------------------------------
    // Handle responsiveness checks
    // ---------------------------------------------------------------

    // Sync check succeeded - cancel the pending checks and wait for the next inactivity
    private void onSyncSuccess() {
        Logger.d(LOG_TAG, "Sync check successful!");

        // Only the sync check closes a round; an app check that is still running is cancelled
        // here, so its result is not needed once sync has answered.
        mSyncCheckStatus = CHECK_SUCCESS;
        mSyncCheckSucceededOnce = true;
        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }
        if (null != mAppCheckCommand) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        // If silence continues, a later poll can now start a fresh round.
        mIsDoingResponsivenessChecks = false;
    }

    private void onSyncCheckFailure() {
        Logger.d(LOG_TAG, "Sync check failed!");

        // remember the status
        mSyncCheckStatus = CHECK_FAILURE;
        // handle failure
        onFailure();
    }

    private void onAppCheckSuccess() {
        Logger.d(LOG_TAG, "App check successful!");

        // This does not close the round or cancel the sync check; the outcome still depends on the
        // sync check.
        mAppCheckStatus = CHECK_SUCCESS;
        mAppCheckSucceededOnce = true;
    }

    private void onAppCheckFailure() {
        Logger.d(LOG_TAG, "App check failed!");

        mAppCheckStatus = CHECK_FAILURE;
        // handle failure
        onFailure();
    }

    // Cancel all responsiveness checks, send event to controller
    private void onFailure() {
        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }
        if (null != mAppCheckCommand) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        // The listener receives onAppDisconnected if the app check failed, otherwise
        // onSyncDisconnected, and only once, because it is cleared right after.
        if (null != mDisconnectionListener){
            // If both checks failed, the app is reported. A sync failure while the app check is
            // still running or has passed reports sync.
            if (mAppCheckStatus == CHECK_FAILURE) {
                mDisconnectionListener.onAppDisconnected();
            } else {
                mDisconnectionListener.onSyncDisconnected();
            }
            mDisconnectionListener = null;
        }

        // declare failure and stop
        stopMonitoring();
    }

    // ----------------------------------------------------------------------
    // Handle application state changes
    // ----------------------------------------------------------------------

    /*
     * Application state receivers to resume / pause monitoring when the app goes to foreground / background
     */
    private void registerApplicationStateReceivers() {

        // Going to the foreground while polling is already running has no effect, because
        // resumeMonitoring checks for an existing timer.
        mApplicationForegroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resumeMonitoring();
            }
        };
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(mApplicationForegroundReceiver,
                new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_FOREGROUND"));

        mApplicationBackgroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A pause cancels the checks and the timer but keeps the listener and receivers,
                // so a return to the foreground resumes with the same listener.
                pauseMonitoring();
            }
        };
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(mApplicationBackgroundReceiver,
                new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_BACKGROUND"));


    }

    private void unregisterApplicationStateReceivers() {

        // The references are not cleared after unregistering; registerApplicationStateReceivers
        // replaces them on the next start.
        if (mApplicationForegroundReceiver != null){
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(mApplicationForegroundReceiver);
        }
        if (mApplicationBackgroundReceiver != null){
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(mApplicationBackgroundReceiver);
        }
    }

    // ----------------------------------------------------------------------
    // Convenience accessors
    // ----------------------------------------------------------------------

    private long getInactivityTimeout() {
        return mMode.inactiveTimeout;
    }

    private long getDeviceTimeout() {
        // Example: before any app check has succeeded this is 60000; after one has succeeded, it
        // is 10000 in both ACTIVE and PASSIVE.
        return mAppCheckSucceededOnce ? mMode.deviceTimeout : ConnectionCheckMode.FIRST_TIME.deviceTimeout;
    }

    private long getSyncTimeout() {
        return mSyncCheckSucceededOnce ? mMode.syncTimeout : ConnectionCheckMode.FIRST_TIME.syncTimeout;
    }

    private String getStatusString(@ConnectionCheckStatus int status) {
        switch (status) {
            case CHECKING:
                return "C";
            case CHECK_SUCCESS:
                return "S";
            case CHECK_FAILURE:
                return "F";
            case NOT_CHECKING:
                return "-";
            default:
                return "-";
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Example output: "ACTIVE | 6000 | CHECKING | app=C | sync=S".
        return String.format(Locale.US, "%s | %d | %s | app=%s | sync=%s",
                mMode, mGap, mIsDoingResponsivenessChecks ? "CHECKING" : "NOT CHECKING", getStatusString(mAppCheckStatus), getStatusString(mSyncCheckStatus));
    }
}
