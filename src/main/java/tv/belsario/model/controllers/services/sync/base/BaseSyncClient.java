/*
 * Base for the mobile side's link to the TV app. It keeps the chosen channel config and alias, a
 * connection status and the time of the last received message, and it declares the sender API
 * (start, stop, play, seek, tracks, events). In this class each sender method only logs;
 * subclasses provide getSyncChannel. Incoming messages arrive through onReceive, which logs them
 * and passes them to emit from SyncMessageEmitter. Call connect before relying on
 * getSyncChannelConfig or getSyncChannelAlias, which until then stay null and empty.
 */
package tv.belsario.model.controllers.services.sync.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * The base class for mobile app connection to TV app (sender)
 */
public abstract class BaseSyncClient extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {
	/**
	 * This is an instance field with a fixed value, so subclasses log under the same tag; log and
	 * logOnReceive put the concrete class name into the text instead.
	 */
	protected final String LOG_TAG = "BaseSyncClient";

	protected String mSyncChannelAlias = "";

	private SyncChannelConfig mSyncChannelConfig = null;

	public enum SyncConnectionStatus {
		CONNECTING,
		CONNECTED,
		NOT_CONNECTED
	}
	/**
	 * Starts as NOT_CONNECTED and is never changed in this class; subclasses can update it, and
	 * log reads it through getConnectionStatus.
	 */
	protected SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

	// ---------------------------------------------------------------------------------------------
	// Stop Video reasons
	// ---------------------------------------------------------------------------------------------

	@Retention(RetentionPolicy.SOURCE)
	@StringDef({STOP_VIDEO_REASON_BY_USER, STOP_VIDEO_REASON_IMPLICIT})
	public @interface StopVideoReason {

	}

	public static final String STOP_VIDEO_REASON_BY_USER = "stop_by_user";
	public static final String STOP_VIDEO_REASON_IMPLICIT = "stop_implicit";

	// ////////////////////////////////////////////////////
	//
	// Public APIs
	//
	// ///////////////////////////////////////////////////

	/**
	 * Set up a connection to send messages (synchronization) on the specified channel
	 */
	public void connect(SyncChannelConfig syncChannelConfig,
						String syncChannelAlias,
						boolean isConnected,
						IChannelProvider.IChannelStatusCallback channelConnectionCallback) {
		Logger.d(LOG_TAG, String.format("Connect to channel = %s alias = %s", syncChannelConfig, syncChannelAlias));

		// A null config is reported through the callback when one is given, then the method
		// returns before any field is touched, so a previous alias and config stay in place.
		if (syncChannelConfig == null) {
			if (null != channelConnectionCallback) {
				channelConnectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
			}
			return;
		}

		// Only the alias and config are stored here; the connection status and mConnectionCallback
		// are left for subclasses to set.
		mSyncChannelAlias = syncChannelAlias;
		mSyncChannelConfig = syncChannelConfig;
	}

	/**
	 * Disconnect synchronization and remove listeners
	 */
	public void disconnect() {
		Logger.d(LOG_TAG, "DISCONNECT called");
	}

	public SyncConnectionStatus getConnectionStatus() {
		return mConnectionStatus;
	}

	/**
	 * Send the specified message to the receiver
	 */
	public void send(SyncMessage syncMessage, ICommandCallback<Boolean> commandCallback) {
		Logger.d(LOG_TAG, String.format("SEND called %s", syncMessage));
	}

	/**
	 * Send a launch applet request to the receiver
	 */
	public void launchApplet(String channelAppletID) {
		Logger.d(LOG_TAG, String.format("LAUNCH_APPLET called %s", channelAppletID));
	}

	/**
	 * Send a start video request to the receiver
	 */
	public void start(VideoInfo videoInfo, long positionMillis) {
		Logger.d(LOG_TAG, String.format("START called %s at position %d", videoInfo, positionMillis));
	}

	/**
	 * Send a stop video request to the receiver
	 */
	public void stop(VideoInfo videoInfo, @StopVideoReason String stopVideoReason) {
		Logger.d(LOG_TAG, String.format("STOP called %s with reason %s", videoInfo, stopVideoReason));
	}

	/**
	 * Send the specified status message to the receiver
	 */
	public void play(VideoInfo videoInfo) {
		Logger.d(LOG_TAG, String.format("START called %s", videoInfo));
	}

	/**
	 * Send the specified status message to the receiver
	 */
	public void pause(VideoInfo videoInfo) {
		Logger.d(LOG_TAG, String.format("PAUSE called %s", videoInfo));
	}

	/**
	 * Send the specified status message to the receiver
	 */
	public void seek(VideoInfo videoInfo, long positionMillis) {
		Logger.d(LOG_TAG, String.format("SEEK called %s to position %d", videoInfo, positionMillis));
	}

	public boolean isVideoPlaying() {
		// Returns false unless a subclass overrides it.
		return false;
	}

	/**
	 * Send the specified status message to the receiver
	 */
	public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks) {
		Logger.d(LOG_TAG, "SET ACTIVE TRACKS called");
	}

	/**
	 * Get the current track status
	 */
	public VideoTrackStatus getTrackStatus() {
		Logger.v(LOG_TAG, "GET TRACK STATUS called");

		// A new default VideoTrackStatus is built on every call, so callers never share one
		// object.
		return new VideoTrackStatus();
	}

	/**
	 * Send an exit message to the receiver
	 */
	public void exit(String deviceDisconnectReason) {
		Logger.d(LOG_TAG, "EXIT called - reason: " + deviceDisconnectReason);
	}

	/**
	 * Send a hello message to the receiver
	 */
	public void hello(String senderType) {
		Logger.d(LOG_TAG, "HELLO called");
	}

	/**
	 * Send a BELSARIO_EVENT message to the receiver
	 */
	public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject eventData) {
		Logger.d(LOG_TAG, "SEND EVENT called with name=" + eventName + " and data=" + eventData);
	}

	public static final String SCREEN_APP_CONNECTION_FAILURE = "SCREEN_APP_CONNECTION_FAILURE";
	public static final String SCREEN_APP_UNLAUNCHED = "SCREEN_APP_UNLAUNCHED";
	public static final String SCREEN_APP_DISCONNECTED = "SCREEN_APP_DISCONNECTED";
	public static final String USER_INVOKED_DISCONNECT = "USER_INVOKED_DISCONNECT";
	public static final String WIFI_CHANGED = "WIFI_CHANGED";
	public static final String UNKNOWN_REASON = "UNKNOWN_REASON";

	@StringDef({SCREEN_APP_DISCONNECTED, SCREEN_APP_CONNECTION_FAILURE, SCREEN_APP_UNLAUNCHED, USER_INVOKED_DISCONNECT, WIFI_CHANGED, UNKNOWN_REASON})
	@Retention(RetentionPolicy.SOURCE)
	public @interface DeviceDisconnectionReason {

	}

	// ///////////////////////////////////////////
	//
	// Internals
	//
	// //////////////////////////////////////////

	public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
		return mConnectionCallback;
	}

	/**
	 * Exposed by getConnectionCallback. It stays null until a subclass assigns it, because connect
	 * does not store the callback it receives.
	 */
	protected IChannelProvider.IChannelStatusCallback mConnectionCallback = null;

	public SyncChannelConfig getSyncChannelConfig() {
		return mSyncChannelConfig;
	}

	public String getSyncChannelAlias() {
		return mSyncChannelAlias;
	}

	@Nullable
	public abstract BaseChannel getSyncChannel();

	public String getSyncChannelId() {
		BaseChannel syncChannel = getSyncChannel();
		// Returns an empty string rather than null when the subclass has no channel yet, so
		// callers can log or compare it without a null check.
		if (syncChannel != null) {
			return syncChannel.getChannelID();
		}

		return "";
	}

	// ///////////////////////////////////////////
	//
	// Monitor
	//
	// //////////////////////////////////////////

	private Date mLastMessageReceiveTime = null;

	public void setTimeSinceLastMessage(Date receiveTime) {
		// Passing null resets getTimeSinceLastMessage to -1.
		mLastMessageReceiveTime = receiveTime;
	}

	public long getTimeSinceLastMessage() {
		if (null != mLastMessageReceiveTime) {
			// Elapsed milliseconds since the stored receive time: a message stored 2500 ms ago
			// gives 2500. Before any time is set the result is -1. The value rests on the system
			// clock, so a clock change can skew it or make it negative.
			Date now = new Date();
			return now.getTime() - mLastMessageReceiveTime.getTime();
		}

		return -1;
	}


	// ///////////////////////////////////////////
	//
	// onReceive Handling
	//
	// //////////////////////////////////////////

	@Override
	public void onReceive(SyncMessage syncMessage) {
        // Bridge the onReceive callback to the emit function
        logOnReceive(syncMessage);
		// Logging comes before emit, so the log line appears before emit hands the message on.
		emit(syncMessage);
	}

    private void logOnReceive(SyncMessage syncMessage) {
        // %-32s left-aligns the class name in a column at least 32 characters wide so message text
        // lines up across subclasses. The name first goes through StringUtils.subString with the
        // same width.
        String mes = String.format("%-32s %s",
                StringUtils.subString(this.getClass().getSimpleName(), 32),
                syncMessage.toString());
        Logger.v(LOG_TAG, String.format("[EMIT] %s", mes));
    }

	// ///////////////////////////////////////////
	//
	// Logging
	//
	// //////////////////////////////////////////

	protected void log() {
		String syncChannelAlias = mSyncChannelAlias;
		// The channel id falls back to an empty string before connect has stored a config.
		String channelId = mSyncChannelConfig != null ? mSyncChannelConfig.getChannelId() : "";
		String deviceConnectionStatus = getConnectionStatus().toString();

		// Fixed-width columns of 32, 20, 32 and 16 characters keep each client on one aligned
		// line. Each value first goes through StringUtils.subString with its column width.
		String mes = String.format("%-32s %-20s %-32s %-16s",
				StringUtils.subString(this.getClass().getSimpleName(), 32),
				StringUtils.subString(syncChannelAlias, 20),
				StringUtils.subString(channelId, 32),
				StringUtils.subString(deviceConnectionStatus, 16));

		Logger.d(LOG_TAG, mes);
	}

}
