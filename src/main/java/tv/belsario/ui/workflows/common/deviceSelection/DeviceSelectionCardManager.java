/*
 * Drives the device selection card while it is on screen. It tells DiscoveryManager the UI is
 * shown on start and hidden on finish or failure. It forwards device-cache and connectivity
 * broadcasts to the card's view and finishes once the selected device reaches an app-launch,
 * connection or connected state. isDeviceAlreadySelectedOrInvalid lets callers reject a tapped
 * device that is already chosen or cannot be powered on, showing an error on the view in the power
 * case.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/*
 * Manager class responsible for managing the DeviceSelectionCardView
 */
public class DeviceSelectionCardManager extends ParentStateManager implements DeviceSelectionCardContract.Controller {

    public DeviceSelectionCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    /**
     * Discovery is told the UI is shown before super.start, even when super.start then returns
     * false. It is paired with onBelsarioUIHidden in onFinish and onFailure.
     */
    @Override
    public boolean start(TreeStateManager nextState) {

        DiscoveryManager.getInstance().onBelsarioUIShown();

        return super.start(nextState);
    }

    @Override
    public boolean onFinish(TreeStateManager nextState) {
        // Hidden is reported before delegating, whatever super.onFinish then returns.
        DiscoveryManager.getInstance().onBelsarioUIHidden();

        return super.onFinish(nextState);
    }

    @Override
    public boolean onFailure() {
        // Failure reports hidden as well, so either way out of the card reports hidden.
        DiscoveryManager.getInstance().onBelsarioUIHidden();

        return super.onFailure();
    }

    @Override
    protected void addModelListeners() {

        // The base class's listeners are kept, and the three receivers below are added to them.
        super.addModelListeners();

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                onAllowedDeviceListChanged();
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "SELECTED_DEVICE_STATE_CHANGED_EVENT received");
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "CONNECTIVITY_ACTION received");
                onWifiStatusChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void onWifiStatusChanged() {
        // Broadcasts that arrive while no view is set are dropped without effect.
        if (null != view) {
            ((DeviceSelectionCardContract.View) view).onWifiStatusChanged();
        }
    }

    private void onAllowedDeviceListChanged() {
        if (null != view) {
            ((DeviceSelectionCardContract.View) view).onAllowedDeviceListChanged();
        }
    }

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {

    }

    @Override
    public void userAcknowledgedTroubleShootingView() {

    }

    @Override
    public SmartPlayOptions getSmartPlayOptions() {
        // The options come from the workflow state that the workflow manager keeps for this
        // manager.
        return BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions();
    }

    protected void onSelectedDeviceStateChanged() {
        CurrentDeviceModel.DeviceState currentState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // The switch has no default, so DISCONNECTED and any other state leave the card up; for
        // example, SCREEN_CONNECTION_STARTED clears shouldPopCardOnHide and then finishes.
        switch (currentState) {
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
            case SCREEN_CONNECTED:
                Logger.d(LOG_TAG, "onFinish() - Device state changed to: " + currentState);
                // This is cleared before onFinish so that the card is not popped when it is hidden
                // on finishing.
                shouldPopCardOnHide = false;
                onFinish();
                break;

        }
    }

    /**
     * Returns true to reject the device; the checks run in order and the first match wins, so an
     * off device that is already selected only logs "already selected" and shows no error. The
     * device is dereferenced, so it must be non-null.
     */
    protected boolean isDeviceAlreadySelectedOrInvalid(DeviceInstance device) {

        // TODO: Re-construct the controllers every time - or have a singleton?
        PowerController powerController = new PowerController(BelsarioContext.getInstance().getApplicationContext());

        // Both pre-selected and selected may be null, and each comparison below is skipped when
        // its value is null.
        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // Case 1: Device is already pre-selected - abort!
        if (null != preSelectedDevice && device.equals(preSelectedDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already pre-selected");
            return true;
        }

        // Case 2: Device is already selected - abort!
        if (null != selectedDevice && device.equals(selectedDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already selected");
            return true;
        }

        // Case 3: device is OFF and we have no way of powering it on
        if (device.isOff() && !powerController.canPowerOn(device)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - cannot be powered on");
            if (null != view) {
                // %1$s takes the device type's name, so a type named TV gives "Power on your TV to
                // play videos"; without a view, the method still returns true.
                view.showError(String.format("Power on your %1$s to play videos", device.getDeviceType().getDeviceName()));
            }
            return true;
        }

        return false;
    }
}
