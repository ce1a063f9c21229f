/*
 * Shows the device card while the selected device is launched and connected, and ends once the
 * connection settles. On start it does one of three things: begins launchAndConnect with the card
 * shown, shows the card for a connected device with no video, or finishes at once when a video is
 * waiting. Selected-device state broadcasts refresh the card. SCREEN_CONNECTED finishes the state,
 * after a two-second countdown when there is no video, and DISCONNECTED fails it. The countdown
 * runnable is kept in a field so dismissal, disconnection or a restart can cancel it. Pressing
 * disconnect may log a cancel metric, then deselects the device and finishes.
 */
package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class DeviceCardManager extends ThreadSafeStateManager implements DeviceCardContract.Controller {

    public DeviceCardManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    protected boolean show() {

        if (!super.show())
            return false;

        // The returned view is kept so that later device state changes can be forwarded to it.
        view = BelsarioUi.getStackManager().showDeviceCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager childState) {
        if (!super.start(childState))
            return false;

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Any state other than SCREEN_CONNECTED, including PHONE_CONNECTED, starts a launch, and
        // the card is shown first so the user sees the progress.
        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED != deviceState) {
            Logger.v(LOG_TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ");
            show();

            CurrentDeviceModel mgr = CurrentDeviceModelFactory.getInstance();
            // Nothing is awaited here; this state moves on only when a state broadcast reports
            // SCREEN_CONNECTED or DISCONNECTED.
            mgr.launchAndConnect(device);

        } else {

            // Already connected with neither a requested nor a current video, so the card is shown
            // and stays until the user or a state change ends it.
            if (null == CurrentVideoModel.getInstance().getRequestedVideo() &&
                null == CurrentVideoModel.getInstance().getCurrentVideo()) {
                Logger.v(LOG_TAG, "Launching DeviceCard (Connected but no video)");
                show();
            } else {
                // If there is a video to play, skip showing this card and the
                // countdown timer.
                onFinish();
            }

        }
        return true;
    }

    @Override
    protected void onDismissed() {
        // The countdown is cancelled first so its task cannot call onFinish after this state has
        // failed.
        abortSelectionCountdown();

        onFailure();
    }

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }


    private void onSelectedDeviceStateChanged() {
        CurrentDeviceModel mgr = CurrentDeviceModelFactory.getInstance();

        // The card may not have been shown, so the view is checked before the change is forwarded.
        if (null != view) {
            ((DeviceCardContract.View) view).onDeviceStateChanged();
        }

        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == mgr.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App launch success on " + mgr.getSelectedDevice().mFriendlyName);
            onFinishWithDelay();
        } else if (CurrentDeviceModel.DeviceState.DISCONNECTED == mgr.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App connection disconnected");
            // Cancelling here stops a countdown started by an earlier connect from finishing the
            // state after the failure.
            abortSelectionCountdown();
            onFailure();
        }
    }

    /**
     * Dismiss card with timer to view status update to user
     */
    private void onFinishWithDelay() {
        // For example, a requested video skips the two-second wait and finishes at once with
        // shouldPopCardOnHide cleared; with no video the countdown runs.
        if (null == CurrentVideoModel.getInstance().getRequestedVideo() &&
            null == CurrentVideoModel.getInstance().getCurrentVideo()) {
            startSelectionCountdown();
        } else {
            shouldPopCardOnHide = false;
            onFinish();
        }
    }


    /**
     * Delay in milliseconds; the field is static, so all instances share it.
     */
    private static long mSelectionTimerDuration = 2000; // 2sec
    /**
     * Pending countdown task, or null when none is scheduled. The same instance is needed to
     * cancel it.
     */
    private Runnable mSelectionTimerTask;

    private void startSelectionCountdown() {
        Logger.v(LOG_TAG, "Starting selection count down timer");
        // Cancelling any earlier task first keeps at most one countdown pending, so calling this
        // twice restarts the two-second wait.
        abortSelectionCountdown();

        // startTimer
        mSelectionTimerTask = new FinalizeSelectionTask(this);
        AsyncManager.runOnUIDelayed(mSelectionTimerTask, mSelectionTimerDuration);
    }

    private void abortSelectionCountdown() {
        Logger.v(LOG_TAG, "Aborting selection count down timer");
        if (null != mSelectionTimerTask) {
            // Cancellation needs the exact runnable that was posted, which is why the task is
            // stored in a field.
            AsyncManager.cancelUIRunnable(mSelectionTimerTask);
            mSelectionTimerTask = null;
        }
    }

    private void onTimerFinalizedSelection() {
        Logger.v(LOG_TAG, "Finished selection count down timer");

        onFinish();
    }

    private static class FinalizeSelectionTask implements Runnable {
        /**
         * Because the reference is weak, a pending task does not keep a discarded manager in
         * memory; if the manager was collected, the run does nothing.
         */
        private final WeakReference<DeviceCardManager> deviceCardManagerWeakReference;

        private FinalizeSelectionTask(@NonNull DeviceCardManager deviceCardManager) {
            this.deviceCardManagerWeakReference = new WeakReference<>(deviceCardManager);
        }

        @Override
        public void run() {
            DeviceCardManager deviceCardManager = deviceCardManagerWeakReference.get();
            if (null != deviceCardManager) {
                deviceCardManager.onTimerFinalizedSelection();
            }

            // Clearing the reference after the first run means any later run does nothing.
            deviceCardManagerWeakReference.clear();
        }
    }

    @Override
    public void userDidPressDisconnect() {

        // logging metrics
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // The cancel metric is logged only when a device exists and has not reached
        // SCREEN_CONNECTED, that is, when a connect was cut short.
        if (null != device && deviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED,
                    MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0L, 0L, "USER_INVOKED_CANCEL",
                    device, null);
        }

        CurrentDeviceModelFactory.getInstance().deselect();
        onFinish();
    }
}
