/*
 * Forwards a key code to the controller of the assigned device; when the device or its controller
 * is null, nothing is sent and the callback is never invoked.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import androidx.annotation.Nullable;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;

public class KeycodeSender {

    public DeviceInstance deviceInstance;

    public void sendKeycode(KeyCode keyCode, @Nullable ICommandCallback<Boolean> callback) {
        if ((null != deviceInstance) &&
                (null != deviceInstance.mDeviceController)) {
           deviceInstance.mDeviceController.sendKey(keyCode, callback);
        }
    }
}
