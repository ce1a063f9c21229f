/*
 * Supplies an IP for local reachability checks: the selected device's address when one is
 * selected, otherwise the first allowed device's address, and null when there are no allowed
 * devices.
 */
package tv.belsario.model.types.devices;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;

public class DeviceIpProvider implements LocalReachabilityIpProvider {

    public @Nullable String getInternalIp() {
        ArrayList<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
        // With an empty allowed list null is returned even if a device is currently selected.
        if (devices.size() == 0) return null;

        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        if (null != selectedDevice)
        {
            return selectedDevice.getRealIP();
        }
        // Get the first one on the list
        DeviceInstance firstDevice = devices.iterator().next();
        if (null != firstDevice)
        {
            return firstDevice.getRealIP();
        }
        return null;
    }

}
