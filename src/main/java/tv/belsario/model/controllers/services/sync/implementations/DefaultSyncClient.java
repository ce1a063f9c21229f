/*
 * Implements the sync client over a generic BaseChannel that SyncChannelFactory builds from a
 * SyncChannelConfig. connect has to run before messages can reach a channel: it creates or reuses
 * the channel, registers this client as its receiver, and moves the connection status through
 * CONNECTING to CONNECTED or NOT_CONNECTED as the channel reports back. Each of start, stop, play,
 * pause, seek, exit, hello, launchApplet and sendEventWithName first calls the base class, then
 * builds the matching message and routes it through send. send forwards to the channel only when
 * one is held. Incoming messages refresh a last-message timestamp, which connect resets.
 */
package tv.belsario.model.controllers.services.sync.implementations;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.ClosedCaptionsMessage;
import tv.belsario.sync.message.ExitMessage;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.LaunchAppletMessage;
import tv.belsario.sync.message.PauseMessage;
import tv.belsario.sync.message.PlayMessage;
import tv.belsario.sync.message.SeekMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.StopMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DefaultSyncClient extends BaseSyncClient {

    private static final String LOG_TAG = "DefaultSyncClient";

    /**
     * The channel that every outgoing message goes through. disconnect keeps this reference, so a
     * later connect to the same channel ID reuses the same object.
     */
    private BaseChannel mSyncChannel;

    /**
     * Starts as NOT_CONNECTED. It is updated by connect, by the channel's callbacks and by
     * disconnect, and getConnectionStatus reports it.
     */
    private SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

    public DefaultSyncClient() {
        super();
    }

    // Used by tests
    @VisibleForTesting
    DefaultSyncClient(BaseChannel syncChannel) {
        // Injecting a channel here lets a test drive connect: it reuses this channel when the
        // config's channel ID matches, or otherwise disconnects and replaces it.
        this();
        this.mSyncChannel = syncChannel;
    }

    @Override
    public void connect(final SyncChannelConfig channelProvider, String channelAlias, boolean isFromCache, final IChannelProvider.IChannelStatusCallback callback) {
        super.connect(channelProvider, channelAlias, isFromCache, callback);

        // The caller's callback is kept in a field because the channel callbacks below relay every
        // outcome to it.
        mConnectionCallback = callback;

        if (null != mSyncChannel) {
            // A held channel is kept only when its ID matches the config. A different ID
            // disconnects the old channel and builds a new one, along with the new alias.
            if (!mSyncChannel.getChannelID().equals(channelProvider.getChannelId())) {
                mSyncChannel.disconnect();
                mSyncChannel = null;
                mSyncChannel = SyncChannelFactory.create(channelProvider);
                mSyncChannelAlias = channelAlias;
            }
        } else {
           // With no channel held yet, one is created from the config and the alias is recorded.
           mSyncChannel = SyncChannelFactory.create(channelProvider);
           mSyncChannelAlias = channelAlias;
        }

        // Clears the last-message time so that a timestamp from an earlier session does not carry
        // over; onReceive sets it again.
        setTimeSinceLastMessage(null);

        // Registration happens on every connect, including when the existing channel is reused.
        mSyncChannel.addReceiver(this);
        mConnectionStatus = SyncConnectionStatus.CONNECTING;

        // The status stays CONNECTING until one of these callbacks fires. Each callback updates
        // the status and logs it before notifying the caller, so the caller already sees the new
        // state.
        mSyncChannel.connect(
                new IChannelProvider.IChannelStatusCallback() {

                    @Override
                    public void onConnectionSuccess() {
                        mConnectionStatus = SyncConnectionStatus.CONNECTED;
                        log();

                        mConnectionCallback.onConnectionSuccess();
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError error) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();

                        mConnectionCallback.onConnectionFailure(error);
                    }

                    @Override
                    public void onDisconnection(BelsarioError disconError) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();

                        mConnectionCallback.onDisconnection(disconError);
                    }
                }
        );
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The status becomes NOT_CONNECTED even when no channel was ever created.
        if (null != mSyncChannel) {
            mSyncChannel.disconnect();
        }
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        log();
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public void send(SyncMessage msg, ICommandCallback callback) {
        // The base class sees every message first. Without a channel the message goes no further
        // and the callback is not invoked here.
        super.send(msg, callback);
        if (null != mSyncChannel) {
            mSyncChannel.send(msg, callback);
        }
    }

    @Override
    public void launchApplet(final String appletID) {
        super.launchApplet(appletID);

        // A null callback means launching the applet gives no delivery result.
        LaunchAppletMessage msg = new LaunchAppletMessage(appletID);
        send(msg, null);
    }

    @Override
    public void start(VideoInfo videoInfo, long position) {
        super.start(videoInfo, position);

        // The START message carries everything the remote side needs to play the video on its own:
        // identity, URL, live flag, artwork, description, cue points, protocol, DRM and the custom
        // blocks. The start position is passed in as well.
        StartMessage msg = new StartMessage(position);
        msg.setTitle(videoInfo.getTitle());
        msg.setGUID(videoInfo.getGUID());
        msg.setVideoURL(videoInfo.getStreamInfo().getVideoURL());
        msg.setIsLive(videoInfo.isLive());
        msg.setImageURL(videoInfo.getImageURL());
        msg.setVideoDescription(videoInfo.getMetadata().getDescription());
        // The cue points are copied into a new list so the message holds its own list object.
        msg.setCuepoints(new ArrayList<>(videoInfo.getMetadata().getCuePoints()));
        msg.setCustomMetadata(videoInfo.getMetadata().getCustomMetadata());

        VideoStreamInfo streamInfo = videoInfo.getStreamInfo();
        // The protocol and DRM enums travel as their raw values rather than as enum objects.
        msg.setProtocolType(streamInfo.getScreenProtocol().getValue());
        msg.setDrmType(streamInfo.getDRM().getValue());
        msg.setDrmLicenseURL(streamInfo.getDrmLicenseURL());
        msg.setDrmCustomData(streamInfo.getDrmCustomData());
        msg.setCustomStreamInfo(streamInfo.getCustomStreamInfo());

        // Sent with no callback, so a failed delivery is not reported to the caller.
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent START_VIDEO message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {
        super.stop(videoInfo, reason);

        // The stop reason travels as the message parameter exactly as given.
        StopMessage msg = new StopMessage();
        msg.setParam(reason);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent STOP message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void play(VideoInfo videoInfo) {
        super.play(videoInfo);

        PlayMessage msg = new PlayMessage();
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent PLAY message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        super.pause(videoInfo);

        PauseMessage msg = new PauseMessage();
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent PAUSE message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        super.seek(videoInfo, position);

        // The target position is passed to SeekMessage unchanged.
        SeekMessage msg = new SeekMessage(position);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent SEEK message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfoList) {
        // Unlike the other commands, this does not call the base class. A null list is logged and
        // ignored.
        if (null == videoTrackInfoList) {
            Logger.w(LOG_TAG, "Trying to set active tracks with null list!");
            return;
        }
        String activeTracksStrList = "";
        // Only the first track's ID is sent; for example, tracks with IDs 4 and 7 send "4". An
        // empty list sends an empty string.
        if (!videoTrackInfoList.isEmpty()) {
            activeTracksStrList = String.valueOf(videoTrackInfoList.get(0).getId());
        }
        ClosedCaptionsMessage msg = new ClosedCaptionsMessage(activeTracksStrList);
        send(msg, null);
        Logger.v(LOG_TAG, String.format("[%s] Sent CLOSED CAPTIONS message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void exit(String reason) {
        super.exit(reason);
        ExitMessage msg = new ExitMessage();
        // A non-empty reason is sent in lower case, so "USER" becomes "user". A null or empty
        // reason leaves the parameter unset.
        if (!TextUtils.isEmpty(reason)) {
            msg.setParam(reason.toLowerCase());
        }
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EXIT message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void hello(String caller) {
        super.hello(caller);

        HelloMessage msg = new HelloMessage();
        // The caller string becomes the HELLO message's type field.
        msg.setType(caller);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent HELLO message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject eventData) {
        super.sendEventWithName(eventName, eventData);
        SyncMessageEvent msg = new SyncMessageEvent();
        msg.setEventName(eventName);
        msg.setEventData(eventData);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EVENT message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void onReceive(SyncMessage msg) {
        super.onReceive(msg);
        // Any received message stamps the current time as the last-message time.
        setTimeSinceLastMessage(new Date());
    }

    @Override
    public BaseChannel getSyncChannel() {
        return mSyncChannel;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void setSyncChannel(BaseChannel syncChannel) {
        // Replaces the channel directly, without disconnecting the old one or registering this
        // client as a receiver.
        mSyncChannel = syncChannel;
    }
}
