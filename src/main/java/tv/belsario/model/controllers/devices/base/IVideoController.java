package tv.belsario.model.controllers.devices.base;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.messages.AdStatus;
import tv.belsario.model.controllers.services.sync.messages.CardStatus;
import tv.belsario.model.controllers.services.sync.messages.VideoStatus;

/**
 * Video controller provides base video commands to control "any" video client
 */

public interface IVideoController {

	void start(VideoInfo videoInfo);
	/**
	 * Same as start(videoInfo) but begins playback at position; this interface does not fix the
	 * unit.
	 */
	void start(VideoInfo videoInfo, long position);
	void stop(VideoInfo videoInfo, String uuid);
	void play(VideoInfo videoInfo);
	void pause(VideoInfo videoInfo);
	void seek(VideoInfo videoInfo, long position);

	boolean isVideoPlaying();

	/**
	 * The delegate's responsibility is to relay video status notifications to different clients - like
	 * cross-app link client, etc.
	 */
	interface IVideoStatusUpdateListener {

		/**
		 * The video, ad and card status arrive together, so a listener can relay all three in one
		 * update.
		 */
		public void onVideoStatusUpdate(VideoInfo videoInfo, VideoStatus videoStatus, AdStatus adStatus, CardStatus cardStatus);

		/**
		 * joinInfo is untyped, so the caller and the listener must agree on its shape.
		 */
		public void onJoinVideoInfo(VideoInfo videoInfo, Object joinInfo);

	}

}
