package tv.belsario.sync.channel.implementations.pubnub;

import com.google.gson.JsonParser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.util.Collections;

import java.util.concurrent.TimeUnit;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sync channel over PubNub: subscribes to the channel id with the config's keys and publishes the
 * wire form of each SyncMessage to it. The config's origin ([scheme://]host[:port]), when set,
 * replaces PubNub's own; only an explicit "http://" turns PubNub's default TLS off.
 */
public class PubNubChannel extends BaseChannel {

    private static final String LOG_TAG = "PubNubChannel";

    private final SyncChannelConfig mConfig;
    private volatile PubNub mPubNub;
    private volatile boolean mConnected;
    private volatile IChannelProvider.IChannelStatusCallback mCallback;

    public PubNubChannel(SyncChannelConfig config) {
        super(config.getChannelId());
        mConfig = config;
    }

    @Override
    public void connect(final IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        // A connect on a connected channel starts it afresh
        disconnect();
        mCallback = callback;

        final PubNub pubNub;
        try {
            PNConfiguration pnConfiguration = new PNConfiguration(new UserId(mSenderID));
            pnConfiguration.setPublishKey(mConfig.getPublishKey());
            pnConfiguration.setSubscribeKey(mConfig.getSubscribeKey());
            String origin = mConfig.getOrigin();
            if (null != origin && !origin.isEmpty()) {
                if (origin.startsWith("http://")) {
                    pnConfiguration.setSecure(false);
                }
                pnConfiguration.setOrigin(origin.replaceFirst("^https?://", ""));
            }
            pubNub = new PubNub(pnConfiguration);
        } catch (PubNubException e) {
            Logger.e(LOG_TAG, "Can't set up PubNub: " + e.getMessage());
            report(BelsarioError.newError("GENERIC_ERROR", "PubNub setup failed: " + e.getMessage()));
            return;
        }
        mPubNub = pubNub;

        pubNub.addListener(new SubscribeCallback.BaseSubscribeCallback() {
            @Override
            public void status(PubNub source, PNStatus status) {
                if (source != mPubNub) {
                    return;
                }
                PNStatusCategory category = status.getCategory();
                Logger.d(LOG_TAG, String.format("Channel %s status %s", getChannelID(), category));
                if (PNStatusCategory.PNConnectedCategory == category) {
                    mConnected = true;
                    report(null);
                } else if (status.isError() || PNStatusCategory.PNUnexpectedDisconnectCategory == category) {
                    report(BelsarioError.newError("GENERIC_ERROR", "PubNub " + category));
                }
            }

            @Override
            public void message(PubNub source, PNMessageResult message) {
                if (source == mPubNub) {
                    onWireMessage(message.getMessage().toString());
                }
            }
        });
        pubNub.subscribe().channels(Collections.singletonList(getChannelID())).execute();
    }

    /**
     * Tells the connect callback, once and on the UI thread: connected (null error), failed to
     * connect, or disconnected after being connected.
     */
    private void report(final BelsarioError error) {
        final IChannelProvider.IChannelStatusCallback callback = mCallback;
        if (null == callback) {
            return;
        }
        final boolean wasConnected = mConnected;
        if (null != error) {
            mCallback = null;
            mConnected = false;
        }
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (null == error) {
                    callback.onConnectionSuccess();
                } else if (wasConnected) {
                    callback.onDisconnection(error);
                } else {
                    callback.onConnectionFailure(error);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        super.disconnect();
        PubNub pubNub = mPubNub;
        mPubNub = null;
        mConnected = false;
        mCallback = null;
        if (null != pubNub) {
            pubNub.unsubscribeAll();
            // destroy() cancels calls in flight: a message sent just before (the exit) leaves first
            AsyncManager.scheduleTask(pubNub::destroy, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public void send(SyncMessage syncMessage, final ICommandCallback<Boolean> callback) {
        super.send(syncMessage, callback);
        final PubNub pubNub = mPubNub;
        if (null == pubNub) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Channel " + getChannelID() + " is not connected"));
            }
            return;
        }
        pubNub.publish()
                .channel(getChannelID())
                .message(JsonParser.parseString(toWire(syncMessage).toString()))
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, final PNStatus status) {
                        if (null == callback) {
                            return;
                        }
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (status.isError()) {
                                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "PubNub publish failed: " + status.getCategory()));
                                } else {
                                    callback.onSuccess(true);
                                }
                            }
                        });
                    }
                });
    }
}
