package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Checks whether the device has to be paired and whether it is paired already
 */
public interface IPairingCheckController
{
    boolean requiresPairing();

    /**
     * Answers true when the device is paired, false when a PIN has to be entered.
     */
    void checkPairing(ICommandCallback<Boolean> callback);
}
