package tv.belsario.model.controllers.services.sync.extensions.filter;

import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.message.SyncMessage;

/**
 * Drops or rewrites incoming status messages that would contradict a command just sent to the
 * player, for that filter's short window.
 */
public class SyncFilterExtension extends BaseSyncClientExtension {

	private SyncFilter mSyncFilter;

	public SyncFilterExtension(BaseSyncClient baseSyncClient) {
		super(baseSyncClient);
	}

	// ------------------------------------------------------------------
	// BaseSyncClientExtension Interface
	// ------------------------------------------------------------------

	@Override
	protected void extend() {
		super.extend();
		// mSyncFilter stays null until extend() runs, and every hook below dereferences it.
		mSyncFilter = new SyncFilter();
	}

	@Override
	protected boolean beforeStart(VideoInfo videoInfo, long startPosition){
		// Start command has been sent to external player.
		// Clean up the existing filters for this video
		mSyncFilter.disableFilters(videoInfo);
		return true;
	}

	@Override
	protected boolean beforePlay(VideoInfo videoInfo) {
		// Play command has been sent to external player.
		// Block messages reporting that the player is paused.
		mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PLAY_FILTER, videoInfo);
		return true;
	}

	@Override
	protected boolean beforePause(VideoInfo videoInfo) {
		// Pause command has sent to the external player.
		// Block messages reporting that the player is playing.
		mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PAUSE_FILTER, videoInfo);
		return true;
	}
	
	@Override
	protected boolean beforeStop(VideoInfo videoInfo, String reason) {
		// Stop command has been sent to external player.
		// Block status messages for this video while the stop filter is active.
		mSyncFilter.enableFilter(SyncFilter.SyncFilterType.STOP_FILTER, videoInfo);
		return true;
	}

	@Override
	protected boolean beforeSeek(VideoInfo videoInfo, long seekLocation) {
			// The seek location becomes the filter target. A seek to 0 therefore drops nothing
			// during the window.
			mSyncFilter.enableFilter(SyncFilter.SyncFilterType.SEEK_FILTER, videoInfo, seekLocation);
		return true;
	}

	@Override
	protected boolean beforeOnReceive(SyncMessage message) {
		// Drop messages that an active filter blocks.
		return !mSyncFilter.shouldFilter(message);
	}

	// ------------------------------------------------------------------
	// Sender Interface
	// ------------------------------------------------------------------

	@Override
	public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTrackIds) {
		// A null or empty track list counts as turning captions off.
		if (null != activeTrackIds && !activeTrackIds.isEmpty()) {
			mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_ON_FILTER, videoInfo);
		} else {
			mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_OFF_FILTER, videoInfo);
		}

		// The filter is enabled before forwarding, so a status that answers this command is
		// already covered.
		super.setActiveTracks(videoInfo, activeTrackIds);
	}

	// ----------------------------------------------------
	// Controller Interface
	// -----------------------------------------------------
	
	@Override
	public void disconnect() {
		// Filters are cleared before disconnecting, so none carry over to the next connection.
		mSyncFilter.disableFilters();
		super.disconnect();
	}
}
