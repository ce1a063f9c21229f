/*
 * Builds the key code sender for a device. A null device gets null, a Roku device gets a Roku
 * wrapper around a plain sender, and any other device gets the plain sender.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class KeycodeSenderFactory {

    static public KeycodeSender getInstance(DeviceInstance deviceInstance) {
        KeycodeSender sender = null;

        if (null == deviceInstance) {
            return sender;
        }

        KeycodeSender defaultSender = new KeycodeSender();
        defaultSender.deviceInstance = deviceInstance;

        DeviceType deviceType = deviceInstance.getDeviceType();
        switch (deviceType) {
            case ROKU:
                boolean useRokuUIKeycodeSender = true;
                // The flag is fixed true, so Roku devices return here; were it false, control
                // would fall through to the default case and get the plain sender.
                if (useRokuUIKeycodeSender) {
                    RokuUIKeycodeSender rokuSender = new RokuUIKeycodeSender();
                    rokuSender.sender = defaultSender;
                    return rokuSender;
                }
            default:
                sender = defaultSender;
        }

        return sender;
    }
}
