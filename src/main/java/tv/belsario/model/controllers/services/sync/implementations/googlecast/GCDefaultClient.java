/*
 * Drives a Google Cast receiver as a sync client. Each playback command (start, stop, play, pause,
 * seek) runs the base class version first and then goes to the shared GoogleCastFacade singleton;
 * start also converts the video with GCConverter first. Connecting runs preConnect and then
 * postConnect, which marks the link CONNECTED without waiting for the receiver and pushes a
 * locally built hello through the normal receive path. Player status changes come back through
 * onStatusUpdated as VideoStatusMessage objects, and onReceive stamps the time of every message.
 * Disconnect removes the status listener again.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Google Cast Sync Client
 */
public class GCDefaultClient extends BaseSyncClient implements RemoteMediaPlayer.OnStatusUpdatedListener {
	private static final String LOG_TAG = "GCDefaultClient";

	public GCDefaultClient() {
	}

	@Override
	public void connect(SyncChannelConfig channel, String varient, boolean uiTest, IChannelProvider.IChannelStatusCallback callback) {
		Logger.v(LOG_TAG, "In connectToChannel for GCSyncClient");
		super.connect(channel, varient, uiTest, callback);
		// preConnect must come first: postConnect reads the callback that preConnect stores, and
		// the status listener must be registered before postConnect asks for status.
		preConnect(channel, varient, uiTest, callback);
		postConnect(channel, varient, uiTest, callback);
	}

	protected void preConnect(SyncChannelConfig channel, String varient, boolean uiTest, IChannelProvider.IChannelStatusCallback callback) {
		// store this callback for later use
		mConnectionCallback = callback;
		// Registering here means the status reply requested at the end of postConnect reaches
		// onStatusUpdated on this object.
		GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);
		// Clears the last-message time; the hello pushed in postConnect sets it again through
		// onReceive.
		setTimeSinceLastMessage(null);
	}
	
	protected void postConnect(SyncChannelConfig channel, String varient, boolean uiTest, IChannelProvider.IChannelStatusCallback callback) {
		// The status is set and success is reported at once, with no handshake with the receiver.
		mConnectionStatus = SyncConnectionStatus.CONNECTED;
		if (null != mConnectionCallback) {
			mConnectionCallback.onConnectionSuccess();
		}
		
		// feed a locally made hello so the client treats the receiver as connected
		HelloMessage helloMessage = new HelloMessage();
		// Fixed ss and senderID values fill the header, because the message is handled by the same
		// onReceive path as incoming messages.
		helloMessage.getHeader().ss = "FAKE";
		helloMessage.getHeader().senderID = "SELF";
		onReceive(helloMessage);
		
		// Asks for the current media status; the answer arrives later through onStatusUpdated.
		GoogleCastFacade.getInstance().requestStatus();
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);
		log();
	}

	@Override
	public boolean isVideoPlaying() {
		return GoogleCastFacade.getInstance().isVideoPlaying();
	}

	@Override
	public void launchApplet(String appletID) {
		super.launchApplet(appletID);
		Logger.w(LOG_TAG, "Launch Applet NOT implemented!");
	}

	@Override
	public void hello(String client) {
		// Only logs and does not call the superclass, so the base hello handling never runs for
		// this client.
		Logger.w(LOG_TAG, "Hello NOT implemented!");
	}

	@Override
	public void exit(String reason) {
		super.exit(reason);
	}

	@Override
	public void start(VideoInfo video, long start) {
		super.start(video, start);

		Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

		MediaInfo gcMediaInfo = GCConverter.videoInfoToMediaInfo(video);
		// The start value is passed unchanged to load as the starting position.
		GoogleCastFacade.getInstance().load(gcMediaInfo, start);
	}

	@Override
	public void stop(VideoInfo video, String reason) {
		super.stop(video, reason);
		Logger.v(LOG_TAG, String.format("Sent stop message"));

		GoogleCastFacade.getInstance().stop();
	}

	@Override
	public void play(VideoInfo video) {
		super.play(video);

		Logger.v(LOG_TAG, String.format("Sent play message"));

		GoogleCastFacade.getInstance().play();
	}

	@Override
	public void pause(VideoInfo video) {
		super.pause(video);

		Logger.v(LOG_TAG, String.format("Sent pause message"));

		GoogleCastFacade.getInstance().pause();
	}

	@Override
	public void seek(VideoInfo videoInfo, long position) {
		super.seek(videoInfo, position);

		Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

		GoogleCastFacade.getInstance().seek(position);
	}

	@Override
	public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfos) {
		// A null list is logged and ignored, so no track change is sent.
		if (null == videoTrackInfos) {
			Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
			return;
		}

		// Ids keep the order of the list, so [trackA(3), trackB(7)] gives [3, 7]. An empty list
		// gives an empty array, which is still sent.
		long[] activeTrackIds = new long[videoTrackInfos.size()];
		for (int i = 0; i < videoTrackInfos.size(); i++) {
			activeTrackIds[i] = videoTrackInfos.get(i).getId();
		}

		Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(activeTrackIds)));

		GoogleCastFacade.getInstance().setActiveTracks(activeTrackIds);
	}

	@Override
	public void onReceive(SyncMessage message) {
		// The base class handles the message first, and only then is the receive time recorded.
		super.onReceive(message);
		setTimeSinceLastMessage(new Date());

	}

	@Override
	public void onStatusUpdated() {
		MediaStatus mediaStatus = GoogleCastFacade.getInstance().getMediaStatus();
		Logger.v(LOG_TAG, String.format(Locale.US, "Got media status = %s", mediaStatus));
		// The converter may return null for a status it cannot map, and then nothing is passed on.
		VideoStatusMessage status = GCConverter.mediaStatusToVideoStatus(mediaStatus);
		if (null != status) {
			onReceive(status);
		}
	}

	@Override
	public BaseChannel getSyncChannel() {
		return null;
	}
}
