package tv.belsario.sync.channel.implementations.googlecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sync channel over a Google Cast custom channel: the channel id is the message namespace, on the
 * receiver session that GoogleCastFacade holds. Messages go as the wire form of SyncMessage.
 */
public class GoogleCastChannel extends BaseChannel implements Cast.MessageReceivedCallback {

    private static final String LOG_TAG = "GoogleCastChannel";

    public GoogleCastChannel(String namespace) {
        super(namespace);
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null == googleApiClient || !googleApiClient.isConnected()) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            return;
        }
        try {
            Cast.CastApi.setMessageReceivedCallbacks(googleApiClient, getChannelID(), this);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Can't open the custom channel: " + e.getMessage());
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Can't open the custom channel " + getChannelID()));
            return;
        }
        callback.onConnectionSuccess();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null != googleApiClient && googleApiClient.isConnected()) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(googleApiClient, getChannelID());
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Can't close the custom channel: " + e.getMessage());
            }
        }
    }

    @Override
    public void send(SyncMessage syncMessage, final ICommandCallback<Boolean> callback) {
        super.send(syncMessage, callback);
        GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null == googleApiClient || !googleApiClient.isConnected()) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            }
            return;
        }
        Cast.CastApi.sendMessage(googleApiClient, getChannelID(), toWire(syncMessage).toString())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (null == callback) {
                            return;
                        }
                        if (status.isSuccess()) {
                            callback.onSuccess(true);
                        } else {
                            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Cast message not sent: " + status.getStatusMessage()));
                        }
                    }
                });
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        onWireMessage(message);
    }
}
