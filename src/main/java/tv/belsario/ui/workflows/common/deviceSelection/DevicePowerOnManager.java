package tv.belsario.ui.workflows.common.deviceSelection;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Manager to manage powering on existing pre-selected device
 */

public class DevicePowerOnManager extends ThreadSafeStateManager {

    /**
     * Passed to cmdPowerOn as its timeout.
     */
    private static final int IR_TIMEOUT = 45000;

    PowerController powerController;

    public DevicePowerOnManager(TreeStateManager parentStateManager) {
        super(parentStateManager);

        powerController = new PowerController(BelsarioContext.getInstance().getApplicationContext());
    }

    @Override
    public boolean start(TreeStateManager nextState) {

        if (!super.start(nextState))
            return false;

        // Cancel power on just in case there is anything still going on
        powerController.cmdCancelPowerOn();

        // Power on the pre-selected device if it is off
        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        // Power-on runs only for a pre-selected device that is off. Every other case finishes at
        // once, and start still returns true.
        if(null != preSelectedDevice && preSelectedDevice.isOff()) {
            // If the device cannot be powered on, the flow still finishes rather than fails.
            if(powerController.canPowerOn(preSelectedDevice)) {
                powerOnDevice(preSelectedDevice);
            }
            else {
                /*
                 * Ideal case is to fail over to the next option (user needs to manually power on,
                 * connect to Wifi network, etc.) - just continue over to regular cast path for now
                 */
                onFinish();
            }

            return true;
        }

        //continue to regular cast path
        onFinish();

        return true;
    }

    /**
     * Stopping goes through onFailure so that any pending power-on command is cancelled.
     */
    @Override
    public boolean stop() {
        if (!super.stop())
            return false;

        onFailure();

        return true;
    }

    @Override
    public boolean onFailure() {
        // The power-on is cancelled only when the superclass accepts the failure.
        if (!super.onFailure())
            return false;

        powerController.cmdCancelPowerOn();

        return true;
    }

    private void powerOnDevice(DeviceInstance deviceToPowerOn) {

        // The state is set before sending the command, with no device attached.
        CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED, null);

        powerController.cmdPowerOn(deviceToPowerOn, IR_TIMEOUT, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean successful) {
                // A false result is treated the same as an error.
                if (successful) {
                    onFinish();
                } else {
                    DevicePowerOnManager.this.onFailure();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                DevicePowerOnManager.this.onFailure();
            }
        });
    }
}
