package tv.belsario.model.controllers.devices.factory;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * This class is responsible for creating an instance of the DeviceController from a DeviceInstance,
 * using the test factory when the context is in test mode.
 */
public class ControllerFactory {

    /**
     * Test mode is read from the shared context on every call. The real factory returns null for
     * rejected devices; the test factory skips those checks.
     */
    public static DeviceController create(DeviceInstance deviceInstance) {
        if (BelsarioContext.getInstance().isInTestMode()) {
            return TestControllerFactory.create(deviceInstance);
        } else {
            return RealControllerFactory.create(deviceInstance);
        }
    }
}
