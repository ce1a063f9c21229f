/*
 * Builds a ServiceInstance from constructor arguments and fixed test strings, starts it ON and
 * keys it by its IP. inferDeviceType returns the DeviceType passed in, and the given
 * TestControllerProperties is held for getControllerProperties.
 */
package tv.belsario.model.types.services;

import tv.belsario.model.controllers.devices.implementations.TestControllerProperties;
import tv.belsario.model.types.devices.DeviceType;

public class TestServiceInstance extends ServiceInstance {

    private final DeviceType mDeviceType;
    private final TestControllerProperties mControllerProperties;

    public TestServiceInstance(DeviceType deviceType, ServiceType serviceType,
                               String friendlyName,
                               String deviceId,
                               String ipAddress,
                               String mapId,
                               TestControllerProperties controllerProperties) {

        // The implicit super() has already run reset(), so fields not set here (IDFA, Wi-Fi,
        // Ethernet MAC, model details) stay UNKNOWN.
        mDeviceType = deviceType;

        mServiceType = serviceType;
        mInternalIP = ipAddress;
        mDeviceMapId = mapId;
        mDeviceID = deviceId;
        // The unique ID reuses deviceId, so the comparison key depends on type, deviceId, name and
        // IP.
        mBelsarioUniqueID = mDeviceID;
        mStorageDeviceMapId = "test_service";
        mFriendlyName = friendlyName;
        mSerialNumber = "test_serial_number";
        mDeviceServiceType = "test_device_service_type";
        mDeviceVersion = "test_device_version";
        mModelName = "test_model_name";
        mModelNumber = "test_model_number";
        mModelDescription = "test_model_description";
        mManufacturer = "test_manufacturer";
        mMACAddress = "test_mac_address";

        mControllerProperties = controllerProperties;

        setOn();
        // Runs after mDeviceMapId = mapId, so the map ID ends up equal to ipAddress.
        setIPAsDeviceMapID();
    }

    @Override
    public DeviceType inferDeviceType() {
        return mDeviceType;
    }

    public TestControllerProperties getControllerProperties() {
        return mControllerProperties;
    }
}
