package tv.belsario.ui.workflows.common.entryPoint.deepLink;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.DeepLinkNoWifiDevicesManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.NoWifiDevicesManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Workflow: When there is a DeepLink
 *
 * Steps:
 * 1. Check for No WiFi and device discovery.
 *    Select Phone as sender (if WiFi or Devices not found)
 * 2. Check for a connected screen device
 *    Move to post device selection (if a device is connected)
 *    Otherwise run Automatic Device Selection or select Phone, depending on the UI config
 *
 */
public class DeepLinkManager extends ParentStateManager {

    public DeepLinkManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    /**
     * Only the no-WiFi/no-devices check starts here. The connected-device check runs after that
     * check finishes with no next state.
     */
    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState))
            return false;

        startChild(DeepLinkNoWifiDevicesManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {

        // A stop child ends this workflow with the next state it passed. The child reference is
        // cleared before finishing.
        if (childStateManager instanceof StopStateManager) {
            childStateManager = null;
            onFinish(nextState);
            return true;
        }

        // check the current device, or move on to PostDeviceSelection if requested
        if (childStateManager instanceof NoWifiDevicesManager) {
            // A null next state means the check found WiFi and devices, or set the cold start
            // flag. The current device then decides the next step.
            if (null == nextState) {
                checkCurrentDevice();
                return true;
            } else if (nextState instanceof PostDeviceSelectionManager) {
                // The check already selected the phone and asked for post device selection, so
                // that state is passed on unchanged.
                onFinish(nextState);
                return true;
            }
        }
        return true;
    }

    /**
     * A connected screen device is tested first and wins over the UI config flag.
     */
    private void checkCurrentDevice() {

        // If a device is already connected, move to post device selection
        final DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        if (null != device) {
            onFinish(new PostDeviceSelectionManager(this));
            return;
        }

        // if no device is connected, check if deviceSelection card flag is enabled, don't show if false
        final boolean showDeviceSelectionCardOnDeepLink = UiConfigManager.getInstance().getFlowDeepLinkShowDeviceSelection();
        if (showDeviceSelectionCardOnDeepLink) {
            // A phone left selected is cleared before automatic selection runs. Any other
            // selection state is kept.
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                CurrentDeviceModelFactory.getInstance().deselect();
            }
            onFinish(new AutomaticDeviceSelectionManager(this));
        } else {
            // select phone device in current device model and exit workflow
            CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
            onFinish(new PostDeviceSelectionManager(this));
        }
    }
}
