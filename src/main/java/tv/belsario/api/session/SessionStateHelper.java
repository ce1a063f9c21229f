/*
 * Collapses the selected device's detailed connection state into one of the public SessionState
 * values that the session manager reports.
 */
package tv.belsario.api.session;

import tv.belsario.model.session.device.CurrentDeviceModel;

class SessionStateHelper {

    static int toSessionState(CurrentDeviceModel.DeviceState deviceState) {
        switch (deviceState) {
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_POWER_ON_STARTED:
            // Each step from selection through app launch counts as connecting; DISCONNECTED,
            // PHONE_CONNECTED and any other state give NOT_CONNECTED.
            case SCREEN_SELECTED:
                return SessionState.CONNECTING;
            case SCREEN_CONNECTED:
                return SessionState.CONNECTED;
            case DISCONNECTED:
            case PHONE_CONNECTED:
            default:
                return SessionState.NOT_CONNECTED;
        }
    }
}
