/*
 * Asks the current device model to launch and connect the selected device, then waits for the
 * selected-device state broadcast to decide the outcome. SCREEN_CONNECTED finishes and
 * DISCONNECTED fails, while any other state leaves the manager waiting for the next broadcast.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/*
 * Manager class responsible calling the launch and connect method of the current device model
 */
public class AppLaunchAndConnectManager extends ThreadSafeStateManager {

    public AppLaunchAndConnectManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {

        if (!super.start(nextState))
            return false;

        Logger.d(LOG_TAG, "Calling Launch and connect");

        // The selected device is passed to launchAndConnect as read, with no null check here.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel manager = CurrentDeviceModelFactory.getInstance();
        // start returns true as soon as the request is made; the result arrives only later through
        // the broadcast receiver.
        manager.launchAndConnect(device);

        return true;
    }

    private void onSelectedDeviceStateChanged() {

        CurrentDeviceModel manager = CurrentDeviceModelFactory.getInstance();

        // Intermediate states such as SCREEN_APP_LAUNCH_STARTED match neither branch, so nothing
        // happens until a later broadcast.
        if (manager.getSelectedDeviceState() == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            Logger.d(LOG_TAG, "App launch success");
            onFinish();
        } else if (manager.getSelectedDeviceState() == CurrentDeviceModel.DeviceState.DISCONNECTED) {
            Logger.d(LOG_TAG, "App connection failed or disconnected");
            onFailure();
        }
    }

    @Override
    protected void addModelListeners() {

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

    }
}
