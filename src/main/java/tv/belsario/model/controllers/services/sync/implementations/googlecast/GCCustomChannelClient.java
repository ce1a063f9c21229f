/*
 * Extends the Google Cast client with a second, custom sync channel built from the
 * SyncChannelConfig, which carries app-level messages such as HELLO and named events. postConnect
 * creates that channel once and registers this client as its receiver. It then mirrors the
 * channel's connection outcome into the inherited connection status before relaying it to the
 * caller's callback, if there is one. send gives each message to the parent first and then to the
 * custom channel. disconnect drops the channel so that the next postConnect builds a fresh one;
 * media status updates are only logged.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GCCustomChannelClient extends GCDefaultClient {

    private final static String LOG_TAG = "GCCustomChannelClient";

    /**
     * A separate field from any channel in the parent class. It is null until postConnect and
     * again after disconnect.
     */
    private BaseChannel mSyncChannel;

    public GCCustomChannelClient() {
        super();
    }

    @Override
    protected void postConnect(
            SyncChannelConfig channelProvider,
            final String channelAlias,
            boolean isFromCache,
            final IChannelProvider.IChannelStatusCallback callback) {
        // A held channel is reused whatever the config says. A new one is created only after
        // disconnect has cleared the field.
        if (null == mSyncChannel) {
            mSyncChannel = SyncChannelFactory.create(channelProvider);
            mSyncChannelAlias = channelAlias;
        }

        // The client registers itself on every postConnect, even when the channel is reused. The
        // status stays CONNECTING until a callback arrives.
        mSyncChannel.addReceiver(this);
        mConnectionStatus = SyncConnectionStatus.CONNECTING;

        mSyncChannel.connect(
                new IChannelProvider.IChannelStatusCallback() {
                    @Override
                    public void onConnectionSuccess() {
                        mConnectionStatus = SyncConnectionStatus.CONNECTED;
                        log();
                        // The caller's callback may be null; every outcome still updates the
                        // status and logs it.
                        if (null != callback) {
                            callback.onConnectionSuccess();
                        }
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError connError) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();
                        if (null != callback) {
                            callback.onConnectionFailure(connError);
                        }
                    }

                    @Override
                    public void onDisconnection(BelsarioError disconError) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();
                        if (null != callback) {
                            callback.onDisconnection(disconError);
                        }
                    }
                }
        );
    }

    @Override
    public void disconnect() {
        // The parent disconnects first. Clearing the field afterwards forces postConnect to build
        // a new channel from whatever config it receives next.
        super.disconnect();
        if (null != mSyncChannel) {
            mSyncChannel.disconnect();
            mSyncChannel = null;
        }
    }

    @Override
    public void send(SyncMessage msg, ICommandCallback callback) {
        // Each message reaches the parent's handling first and then the custom channel, if one
        // exists.
        super.send(msg, callback);
        if (null != mSyncChannel) {
            mSyncChannel.send(msg, callback);
        }
    }

    @Override
    public void hello(String caller) {
        // Unlike the other commands, HELLO skips the parent's hello. It goes through send with a
        // callback that only logs whether delivery succeeded or failed.
        final HelloMessage msg = new HelloMessage();
        msg.setType(caller);
        send(msg, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.d(LOG_TAG, String.format("[%s] Successfully sent HELLO message %s",
                        getClass().getSimpleName(), msg));
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, String.format("[%s] Failed to send HELLO message %s",
                        getClass().getSimpleName(), msg));
            }
        });
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject eventData) {
        // Event messages are sent without a callback, so their delivery result is not reported.
        super.sendEventWithName(eventName, eventData);
        SyncMessageEvent msg = new SyncMessageEvent();
        msg.setEventName(eventName);
        msg.setEventData(eventData);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EVENT message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void onStatusUpdated() {
        // The status is read from the shared GoogleCastFacade instance and only logged; nothing is
        // converted or forwarded.
        MediaStatus mediaStatus = GoogleCastFacade.getInstance().getMediaStatus();
        Logger.v(LOG_TAG, "Got media status = "+mediaStatus);
    }

    @Override
    public BaseChannel getSyncChannel() {
        return mSyncChannel;
    }
}
