/*
 * Waiter callback: supplies the shared selection state and receives the chosen device, null on
 * timeout.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.model.types.devices.DeviceInstance;

public interface IAutomaticDeviceSelectionWaiter {
	public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState();
	public void didFinishWithDevice(DeviceInstance deviceInstance);
}
