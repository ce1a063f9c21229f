/*
 * Wraps a sync client so that it tracks remote player state and delays reporting a successful
 * connection until the channel is up and the first sync message has arrived. extend registers the
 * state object as a receiver; connect, start and disconnect clear it. Its first-update flag is
 * checked in two places, the channel success callback and onReceive, and whichever runs last
 * reports success.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;

public class SyncStatefulExtension extends BaseSyncClientExtension {
    private SyncMessageState mState;
    /**
     * Ensures connection success is reported at most once per connection attempt; it is reset
     * together with the state.
     */
    private boolean mDidConnectCallback;

    public SyncStatefulExtension(BaseSyncClient baseSyncClient) {
        super(baseSyncClient);
    }

    @Override
    protected void extend() {
        mState = new SyncMessageState();

        mDidConnectCallback = false;

        addReceiver(mState);
    }

    @Override
    public void connect(SyncChannelConfig channelConfig, String alias, boolean reconnect, final IChannelProvider.IChannelStatusCallback connectCallback) {
        // Reset the state every time we attempt a connection
        mState.reset();
        mDidConnectCallback = false;
        // Clearing the inherited pending callback stops a success left over from an earlier
        // attempt from firing for this one.
        mConnectionCallback = null;

        mExtendedClient.connect(channelConfig, alias, reconnect, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // State callback will be a combination of this callback and the state message receipt from the receiver
                if (mState.mReceivedFirstUpdate) {
                    connectCallback.onConnectionSuccess();
                    mDidConnectCallback = true;
                } else {
                    // The channel is up but no message has arrived yet, so the caller's callback
                    // is parked for onReceive to fire on the first message.
                    mConnectionCallback = connectCallback;
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError connectionError) {
                // Failure and disconnection are passed through at once, without waiting for any
                // message.
                connectCallback.onConnectionFailure(connectionError);
            }

            @Override
            public void onDisconnection(BelsarioError disconnectionError) {
                connectCallback.onDisconnection(disconnectionError);
            }
        });
    }

    @Override
    public void start(VideoInfo videoInfo, long position) {
        super.start(videoInfo, position);

        // Clearing after the wrapped start means isVideoPlaying reports false until the next
        // status or hello message arrives.
        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void disconnect() {
        super.disconnect();

        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void onReceive(SyncMessage message) {
        super.onReceive(message);

        // Success fires at most once per attempt: here only when the channel has connected
        // before the first message (the deferred callback is kept until then).
        if (!mDidConnectCallback && mState.mReceivedFirstUpdate) {
            if (null != mConnectionCallback) {
                mConnectionCallback.onConnectionSuccess();
                mDidConnectCallback = true;
                mConnectionCallback = null;
            }
        }
    }

    @Override
    public boolean isVideoPlaying() {
        return mState.mVideoInProgress;
    }

    @Override
    public VideoTrackStatus getTrackStatus() {
        return getState().mClosedCaptions;
    }

    public SyncMessageState getState() {
        return mState;
    }

}
