package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * The checks run in a fixed order: no WiFi, waiting for discovery time, no devices, then WiFi with
 * devices. Subclasses override the handlers.
 */
public class NoWifiDevicesManager extends ThreadSafeStateManager {

    public NoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {
        if (!super.start())
            return false;

        // check if we are connected to local network
        // if not, handle the no WiFi case
        if (false == Environment.isConnectedToLocalNetwork()) {
            onNoWifi();
            return true;
        }

        // While the policy still needs its minimum discovery time, this finishes with no next
        // state before devices are counted. An empty list is therefore not treated as no devices.
        AutomaticDeviceSelectionState automaticDeviceSelectionState = BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();
        if (automaticDeviceSelectionState.shouldWaitMinDiscoveryTimeForPolicy()) {
            onFinish();
            return true;
        }

        // if devices list are not ready yet, the allowed device count will be 0
        // handle the no devices case
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            onNoDevices();
            return true;
        }

        onWifiAndDevices();
        return true;
    }

    /**
     * Default for both failure cases is to select the phone and go to post device selection.
     */
    protected void onNoDevices() {
        onNoWifiOrDevices();
    }

    protected void onNoWifi() {
        onNoWifiOrDevices();
    }

    private void onNoWifiOrDevices() {
        // select phone device in current device model and exit workflow
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }

    /**
     * Finishing with no next state hands the decision back to the parent.
     */
    protected void onWifiAndDevices() {
        onFinish();
    }
}
