/*
 * Sync client that takes connection and message handling from DefaultSyncClient but sends playback
 * commands straight to the GoogleCastFacade singleton. Unlike GCDefaultClient, start, stop, play,
 * pause and seek skip the superclass, so the inherited handling never sees them. Connect runs the
 * superclass connect and then registers this object as the Cast status listener; disconnect
 * unregisters it after the superclass disconnect. Status updates are only logged and are not
 * turned into sync messages. Exit requests are logged and otherwise ignored.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Logger;

public class GCSyncHybridClient extends DefaultSyncClient implements RemoteMediaPlayer.OnStatusUpdatedListener {
	private static final String LOG_TAG = "GCSyncHybridClient";

	public GCSyncHybridClient() {
	}

	@Override
	public void connect(SyncChannelConfig channel, String varient, boolean uiTest, IChannelProvider.IChannelStatusCallback callback) {
		Logger.v(LOG_TAG, "In connect for GCSyncClient");
		
		// The superclass connects first; only after that is this object registered for Cast status
		// updates.
		super.connect(channel, varient, uiTest, callback);
		GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);
	}

	@Override
	public void disconnect() {
		super.disconnect();
		GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);
		log();
	}
	
	@Override
	public void start(VideoInfo video, long start) {
		// No superclass call here, so the DefaultSyncClient start path is bypassed and only the
		// Cast load runs.
		Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

		MediaInfo gcMediaInfo = GCConverter.videoInfoToMediaInfo(video);
		GoogleCastFacade.getInstance().load(gcMediaInfo, start);
	}

	@Override
	public void stop(VideoInfo video, String reason) {
		Logger.v(LOG_TAG, String.format("Sent stop message"));

		GoogleCastFacade.getInstance().stop();
	}

	@Override
	public void play(VideoInfo video) {
		Logger.v(LOG_TAG, String.format("Sent play message"));

		GoogleCastFacade.getInstance().play();
	}

	@Override
	public void pause(VideoInfo video) {
		Logger.v(LOG_TAG, String.format("Sent pause message"));

		GoogleCastFacade.getInstance().pause();
	}

	@Override
	public void seek(VideoInfo videoInfo, long position) {
		Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

		GoogleCastFacade.getInstance().seek(position);
	}

	@Override
	public void exit(String reason) {
		// The superclass exit is not called, so an exit request has no effect beyond this log
		// line.
		Logger.d(LOG_TAG, "EXIT called with reason ignored, reason:" + reason);
	}
	
	@Override
	public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfos) {
		// A null list is logged and dropped.
		if (null == videoTrackInfos) {
			Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
			return;
		}

		// Track ids are copied in list order into the array the facade expects; an empty list
		// sends an empty array.
		long[] activeTrackIds = new long[videoTrackInfos.size()];
		for (int i = 0; i < videoTrackInfos.size(); i++) {
			activeTrackIds[i] = videoTrackInfos.get(i).getId();
		}

		Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(activeTrackIds)));

		GoogleCastFacade.getInstance().setActiveTracks(activeTrackIds);
	}
	
	@Override
	public void onStatusUpdated() {
		// The status is only logged, and "null" is printed when the facade has none; nothing is
		// forwarded to onReceive.
		Logger.v(LOG_TAG, "onStatusUpdated = " + (null != GoogleCastFacade.getInstance().getMediaStatus() ? GoogleCastFacade.getInstance().getMediaStatus().toString() : "null"));
	}	
	
}
