package tv.belsario.sync;

import tv.belsario.utils.BelsarioError;

/**
 * Something that connects to a sync channel and reports on the connection.
 */
public interface IChannelProvider {

    interface IChannelStatusCallback {

        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }
}
