package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.NoWifiDevicesManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

/*
    This manager uses the smart play frequency config to show
      smart play card on certain sessions and let the user play on
      a local device on others.
      A device can be a TV showing the card or the local device
 */
public class SmartPlayManager extends ParentStateManager {

    private static int playOnDeviceCount = 0;

    public SmartPlayManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager stateManager) {

        if (!super.start(stateManager)) {
            // already started, no-op
            return false;
        }

        // The no-wifi/devices check runs first; its result arrives in onChildFinished.
        startChild(NoWifiDevicesManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {

        if (!super.onChildFinished(nextState)) {
            return false;
        }

        if (childStateManager instanceof NoWifiDevicesManager) {
            // A null next state means that check made no decision, so the smart-play decision runs
            // here.
            if (null == nextState) {

                // The next state is null, so continue with the flow:
                // Check for the config and a device count
                // Decide if we should show a smart play card
                // on the TV or Play on this local device

                checkCurrentDevice();

                return true;
            } else if (nextState instanceof PostDeviceSelectionManager) {

                // Short circuit the finish to go directly to post device selection.
                onFinish(nextState);
                return true;
            }
        }

        return true;
    }

    private void checkCurrentDevice() {
        // get a device for casting
        SmartPlayChecker checker = new SmartPlayChecker();
        // The options are taken from this workflow's state so that force show or force hide takes
        // effect.
        checker.setSmartPlayOptions(BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions());
        // This runs before the selected-device test below, so the count can advance even when that
        // selection wins.
        DeviceInstance targetDevice = checker.checkTargetDevice();

        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // An already selected non-local device overrides the checker's decision.
        if (null != selectedDevice && selectedDevice != DeviceInstance.getLocalDevice()) {
            // selected device already there, just proceed
            Logger.v(LOG_TAG, "Device already selected, finishing state");

            // Move on to the device card
            onFinish(new DeviceCardManager(this));

        } else {
            // if null, change device to null, resume workflow
            if (null == targetDevice) {
                // deselect to clear one if previously selected
                CurrentDeviceModelFactory.getInstance().deselect();

                // Go directly to automatic device selection
                onFinish(new AutomaticDeviceSelectionManager(this));

                return;
            }

            // play on phone requested, change to local device, resume workflow
            if (targetDevice == DeviceInstance.getLocalDevice()) {

                // This only logs a warning; the local device is still selected below.
                if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()) {
                    Logger.w(LOG_TAG, "SmartPlayManager shouldn't be playing on phone when smart play short-cut is enabled!");
                }

                CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
                onFinish(new PostDeviceSelectionManager(this));
                return;
            }

            // Here the target is the connected screen device, so the current selection is kept.
            onFinish(new PostDeviceSelectionManager(this));
        }
    }
}
