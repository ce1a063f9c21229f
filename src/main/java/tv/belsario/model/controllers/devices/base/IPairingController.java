package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Pairs the device with the PIN it shows
 */
public interface IPairingController
{
    int getNumberOfPairingDigits();

    /**
     * Answers true when the PIN was accepted, false when it was wrong.
     */
    void confirmPairing(String pinCode, ICommandCallback<Boolean> callback);
}
