/*
 * Xbox One controller variant that answers false instead of failing when no DIAL controller can be
 * created. It also ignores the app ID and DIAL name passed to the three-argument install check.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;

public class XboxOneControllerV2 extends XboxOneController {

    public XboxOneControllerV2(DeviceInstance deviceInstance) {
        super(deviceInstance);
    }

    @VisibleForTesting
    XboxOneControllerV2(DeviceInstance deviceInstance, ConfigManager configManager, DIALController dialController) {
        super(deviceInstance, configManager, dialController);
    }

    // When the DIAL controller could not be created, the app is treated
    // as neither installed nor running.
    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        // getDialController retries the lazy creation first, so a DIAL service found since
        // construction is then used through the parent's logic.
        if (null == getDialController()) {
            callback.onSuccess(false);
        } else {
            super.isAppRunning(callback);
        }
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        if (null == getDialController()) {
            callback.onSuccess(false);
        } else {
            super.isAppInstalled(callback);
        }
    }

    @Override
    public void isAppInstalled(String appID, String dialName, ICommandCallback<Boolean> callback) {
        // Unlike the parent, the given dialName is not applied, so the DIAL app name set when the
        // controller was created stays in use.
        isAppInstalled(callback);
    }
}
