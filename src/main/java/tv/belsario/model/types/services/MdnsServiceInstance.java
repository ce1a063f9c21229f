/*
 * Classifies an mDNS service: only the VIZIOCAST type maps to VIZIO_SMARTCAST, and every other
 * type gives UNKNOWN.
 */
package tv.belsario.model.types.services;

import tv.belsario.model.types.devices.DeviceType;

public class MdnsServiceInstance extends ServiceInstance {
    
    @Override
    public DeviceType inferDeviceType() {
        if (mServiceType.equals(ServiceType.VIZIOCAST)) {
            return DeviceType.VIZIO_SMARTCAST;
        }
        return DeviceType.UNKNOWN;
    }
}
