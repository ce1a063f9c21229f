package tv.belsario.model.controllers.services.sync.extensions.filter;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Holds at most one filter per video GUID, so a new filter for a video replaces the one before it.
 * Filters time out on their own and are pruned lazily, not by a timer.
 */
public class SyncFilter {

	private static final String LOG_TAG = "SyncFilter";
	
	/**
	 * The STOP window is 4000 ms; every other filter type uses the 2000 ms value below. Both are
	 * compared against elapsed milliseconds.
	 */
	private static final long SYNC_STOP_FILTER_TIME = 4000;
	private static final long SYNC_DEFAULT_FILTER_TIME = 2000; 
	/**
	 * 30000 ms, the tolerance around a seek target.
	 */
	private static final int THIRTY_SECS = 30 * 1000;

	// ------------------------------------------------------------------
	// Enums
	// ------------------------------------------------------------------

	public enum SyncFilterType {
		CC_OFF_FILTER,
		CC_ON_FILTER,
		/**
		 * A NO_FILTER entry never drops or changes a message, and isExpired() never reports it
		 * expired.
		 */
		NO_FILTER,
		SEEK_FILTER,
		STOP_FILTER,
		PAUSE_FILTER,
		PLAY_FILTER
	}

	// ------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------

	private Map<String, SyncFilterEntry> mFilters = new ConcurrentHashMap<String, SyncFilterEntry>();

	// ------------------------------------------------------------------
	// Constructor(s)
	// ------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public SyncFilter() {
		disableFilters();
	}

	// ------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------

	/**
	 * Checks to see if a sync message should be filtered.
	 * Closed caption filters modify the message instead of filtering it.
	 * @param syncMessage the received message
	 * @return true if the message should be dropped
	 */
	public boolean shouldFilter(SyncMessage syncMessage) {
		if (!(syncMessage instanceof VideoStatusMessage))
			return false;

		VideoStatusMessage videoStatusMessage = (VideoStatusMessage) syncMessage;

		String guid = videoStatusMessage.getGUID();
		// Messages with no GUID match no filter. The check also keeps a null key out of
		// ConcurrentHashMap.get, which throws on null.
		SyncFilterEntry entry = TextUtils.isEmpty(guid) ? null : mFilters.get(guid);

		if (null == entry)
			return false;

		if (entry.mFilterType == SyncFilterType.NO_FILTER)
			return false;

		// Filter expired, nuke it
		if (entry.isExpired()) {
			mFilters.remove(guid);
			return false;
		}

		// Look for STOP events
		if (entry.mFilterType == SyncFilterType.STOP_FILTER) {
			Logger.w(LOG_TAG, "FILTERING for STOP!");
			Logger.w(LOG_TAG, String.format("Message = %s", syncMessage.toString()));
			Logger.w(LOG_TAG, this.toString());
			return true;
		}
		
		// Filter Play and Pause events
		else if (entry.mFilterType == SyncFilterType.PAUSE_FILTER
				&& "PLAYING".equals(videoStatusMessage.getVideoStatus()))
		{
			Logger.w(LOG_TAG, "FILTERING for PAUSE!");
			Logger.w(LOG_TAG, String.format("Message = %s", syncMessage.toString()));
			Logger.w(LOG_TAG, this.toString());
			return true;
		}
		else if (entry.mFilterType == SyncFilterType.PLAY_FILTER
				&& "PAUSED_BY_USER".equals(videoStatusMessage.getVideoStatus()))
		{
			Logger.w(LOG_TAG, "FILTERING for PLAY!");
			Logger.w(LOG_TAG, String.format("Message = %s", syncMessage.toString()));
			Logger.w(LOG_TAG, this.toString());
			return true;
		} 
		else if (entry.mFilterType == SyncFilterType.SEEK_FILTER && 
				("PLAYING".equals(videoStatusMessage.getVideoStatus()) ||
				 "BUFFERING".equals(videoStatusMessage.getVideoStatus()) ||
				 "LOADING".equals(videoStatusMessage.getVideoStatus()) ||
				 "PAUSED_BY_USER".equals(videoStatusMessage.getVideoStatus())))
		{
			// A target of 0 turns the position check off, so nothing is dropped. Otherwise only
			// positions more than 30 s from the target are dropped. For example, with a target of
			// 120000, positions below 90000 or above 150000 are dropped.
			if (0 != entry.mTargetPosition && (entry.mTargetPosition + THIRTY_SECS < videoStatusMessage.getVideoPosition() || 
											   entry.mTargetPosition - THIRTY_SECS > videoStatusMessage.getVideoPosition()))
			{
				Logger.w(LOG_TAG, "FILTERING for SEEK!");
				Logger.w(LOG_TAG, "Message = " + syncMessage.toString());
				Logger.w(LOG_TAG, this.toString());
				return true;
			}
		}
		// Look for text track events
		else if (entry.mFilterType == SyncFilterType.CC_OFF_FILTER && null != videoStatusMessage.getClosedCaptions() && null != videoStatusMessage.getClosedCaptions().getCurrentTextTrack()) {
			// The message is still delivered, but its current track is cleared so it reports
			// captions off.
			videoStatusMessage.getClosedCaptions().setCurrentTextTrack(null);
			Logger.w(LOG_TAG, "MODIFYING for CC OFF!");
			Logger.w(LOG_TAG, "Message = " + videoStatusMessage);
		}
		else if (entry.mFilterType == SyncFilterType.CC_ON_FILTER && null != videoStatusMessage.getClosedCaptions() && null == videoStatusMessage.getClosedCaptions().getCurrentTextTrack()) {
			// A placeholder track makes the message report captions on. Only its presence matters
			// here.
			SyncTextTrack syncTextTrack = new SyncTextTrack(1,  "fake");
			videoStatusMessage.getClosedCaptions().setCurrentTextTrack(syncTextTrack);
			Logger.w(LOG_TAG, "MODIFYING for CC ON!");
			Logger.w(LOG_TAG, "Message = " + syncMessage);
		}

		// Closed caption filters and statuses a filter does not block both fall through and keep
		// the message.
		return false;
	}

	/**
	 * Enable a filter for the given video
	 * @param filterType the kind of filter
	 * @param videoInfo the associated video info
	 */
	public void enableFilter(SyncFilter.SyncFilterType filterType, VideoInfo videoInfo) {
		// A target position of 0 disables the seek position check.
		enableFilter(filterType, videoInfo, 0);
	}

    /**
     * Enable a filter for the given video
     * @param filterType the kind of filter
     * @param videoInfo the associated video info
     * @param targetPosition the expected position, used by the seek filter
     */
    public void enableFilter(SyncFilter.SyncFilterType filterType, VideoInfo videoInfo, long targetPosition) {
        // Expired entries are otherwise removed only when shouldFilter looks them up.
        cleanFilters();
        SyncFilterEntry entry = new SyncFilterEntry();
        entry.mFilteredVideoInfo = videoInfo;
        entry.mFilterType = filterType;
        entry.mFilterStartTime = new Date();
        entry.mTargetPosition = targetPosition;
        String videoID = getFilterKey(videoInfo);
        // With a null videoInfo or an empty GUID, no filter is stored and the call only logs.
        if (!TextUtils.isEmpty(videoID)) {
            // Replaces any earlier filter for this GUID. For example, PAUSE right after PLAY
            // leaves only PAUSE active.
            mFilters.put(videoID, entry);
        }
        Logger.v(LOG_TAG, "Enable filter");
        Logger.v(LOG_TAG, this.toString());
    }

	/**
	 * Disable filters for this video playback session if they exist
	 * @param videoInfo the associated video info
	 */
	public void disableFilters(VideoInfo videoInfo)
	{
		String videoID = getFilterKey(videoInfo); 
		if (!TextUtils.isEmpty(videoID)) {
			mFilters.remove(videoID);
			Logger.v(LOG_TAG, String.format("Disable filters for %s", videoInfo));
		} else {
			Logger.w(LOG_TAG, String.format("Trying to disable filters for a null video"));
		}
		Logger.v(LOG_TAG, this.toString());
	}

	/**
	 * Disable all filters
	 */
	public void disableFilters() {
		mFilters.clear();
		Logger.v(LOG_TAG, "Disable filters");
		Logger.v(LOG_TAG, this.toString());
	}

	// ------------------------------------------------------------------
	// Private Methods
	// ------------------------------------------------------------------

	/**
	 * Removes expired filters
	 */
	private void cleanFilters() {
		// ConcurrentHashMap iterators are weakly consistent and support remove(), so concurrent
		// puts do not throw here.
		Iterator<Map.Entry<String, SyncFilterEntry>> iterator = mFilters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, SyncFilterEntry> entry = iterator.next();
			SyncFilterEntry syncFilterEntry = entry.getValue();
			if (syncFilterEntry.isExpired())
				iterator.remove();
		}
		Logger.v(LOG_TAG, "Clean filters");
		Logger.v(LOG_TAG, this.toString());
	}

	private String getFilterKey(VideoInfo videoInfo) {
		if (null == videoInfo || TextUtils.isEmpty(videoInfo.getGUID())) {
			return "";
		} else {
			return videoInfo.getGUID();
		}
	}
	
	// ------------------------------------------------------------------
	// Object Overrides
	// ------------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("------------------------------------\n");
		builder.append("Sync HB Filter\n");
		builder.append("------------------------------------\n");

		for (Map.Entry<String, SyncFilterEntry> entry : mFilters.entrySet()) {
			builder.append(String.format("FilteredVideoInfo       = %s\n", entry.getValue().mFilteredVideoInfo));
			builder.append(String.format("FilterType              = %s\n", entry.getValue().mFilterType));
			// getTimeLeft() returns elapsed milliseconds, not remaining time.
			builder.append(String.format("FilterTimeLeft          = %d\n", entry.getValue().getTimeLeft()));
			builder.append(String.format("TargetPosition          = %d\n", entry.getValue().mTargetPosition));
			builder.append("------------------------------------\n");
		}

		return builder.toString();
	}

	// ------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------

	// This class defines a filter. This is used to control the external
	// player when a command is sent from the client.
	static class SyncFilterEntry {

		public SyncFilterEntry() {
		}

		// The video the filter applies to.
		private VideoInfo mFilteredVideoInfo;

		// The reason for the filtering.
		private SyncFilterType mFilterType;

		// The start time of the filter. Used to determine if the filter has expired.
		private Date mFilterStartTime = new Date();

		private long mTargetPosition;

		// Time elapsed since the filter started, in milliseconds
		public long getTimeLeft() {
			return new Date().getTime() - mFilterStartTime.getTime();
		}

		/**
		 * STOP expires after more than 4000 ms. SEEK, CC_ON, CC_OFF, PLAY and PAUSE expire after
		 * more than 2000 ms. NO_FILTER and a null type never expire.
		 */
		public boolean isExpired() {
			// Expired stop command
			if (getTimeLeft() > SYNC_STOP_FILTER_TIME && this.mFilterType == SyncFilterType.STOP_FILTER) { return true; }
			// Expired seek command
			if (getTimeLeft() > SYNC_DEFAULT_FILTER_TIME && this.mFilterType == SyncFilterType.SEEK_FILTER) { return true; }
			if (getTimeLeft() > SYNC_DEFAULT_FILTER_TIME && (this.mFilterType == SyncFilterType.CC_ON_FILTER || this.mFilterType == SyncFilterType.CC_OFF_FILTER)) { return true; }
			if (getTimeLeft() > SYNC_DEFAULT_FILTER_TIME && (this.mFilterType == SyncFilterType.PLAY_FILTER || this.mFilterType == SyncFilterType.PAUSE_FILTER)) { return true; }
			// Default fallthrough
			return false;
		}
	}

}
