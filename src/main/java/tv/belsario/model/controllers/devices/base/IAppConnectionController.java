package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.BelsarioError;

/**
 * Launching the receiver app on a device and connecting to it over the sync channel
 */
public interface IAppConnectionController {

    /**
     * Progress of a launch and connect: stage of total (e.g. 1, "launched", 2), then exactly one of
     * success or failure. A disconnection may follow a success.
     */
    interface IAppConnectionCallback {
        void onProgressUpdate(int stage, String action, int total);
        void onConnectionSuccess();
        void onConnectionFailure(BelsarioError error);
        void onDisconnection(BelsarioError error);
    }
}
