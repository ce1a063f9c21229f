package tv.belsario.ui.workflows.v1.deviceSelection;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.deviceSelection.DevicePowerOnManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceSelectionCardManagerV2;

/**
 * Device selection of the CLASSIC workflow. It runs as in V2, except that a device the user picks
 * is first powered on if it is off (DevicePowerOnManager), before user auth, pairing and app
 * install.
 */
public class DeviceSelectionCardManagerV1 extends DeviceSelectionCardManagerV2 {

    public DeviceSelectionCardManagerV1(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        // Tentative selection of the device, which DevicePowerOnManager powers on if it is off
        CurrentDeviceModelFactory.getInstance().preSelect(deviceInstance);

        startChild(DevicePowerOnManager.class);
    }

    @Override
    protected boolean onChildFinished(TreeStateManager finishedChild) {
        if (childStateManager instanceof DevicePowerOnManager && !(finishedChild instanceof StopStateManager)) {
            startChild(UserAuthStateManager.class);
            return true;
        }

        return super.onChildFinished(finishedChild);
    }
}
