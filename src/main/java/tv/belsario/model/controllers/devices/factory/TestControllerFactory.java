/*
 * Builds a TestAppController for any device in test mode and tags it with the controller type the
 * mapper picks. When the device type has a config, the config-aware lookup is used, so a webOS
 * device set to the "full" app type still maps to LG_WEBOS__FULL_APP.
 */
package tv.belsario.model.controllers.devices.factory;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.types.devices.DeviceInstance;

public class TestControllerFactory {

    public static DeviceController create(DeviceInstance deviceInstance) {

        final TestAppController testAppController = new TestAppController(deviceInstance);

        // Get the config for this device
        ScreenDeviceConfig deviceAppConfig = deviceInstance.getDeviceType().getDeviceConfig();
        DeviceControllerType controllerType;
        // With no config the plain lookup is used, which gives the same result the two-argument
        // lookup would reach by falling through.
        if (null != deviceAppConfig) {
            controllerType = DeviceTypeToControllerMapper.get(deviceInstance, deviceAppConfig);
        } else {
            controllerType = DeviceTypeToControllerMapper.get(deviceInstance);
        }
        testAppController.setDeviceControllerType(controllerType);

        return testAppController;
    }
}
