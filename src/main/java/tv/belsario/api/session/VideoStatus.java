package tv.belsario.api.session;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Describes the different playback states of Video being casted
 * <p>
  * <ul>
  * <li><b>getTitle()</b><br> - for getting the currently playing video title</li>
  * <li><b>getSubTitle()</b><br> - for getting the currently playing video subTitle</li>
  * <li><b>getImageUrl()</b><br> - for getting the video thumbnail image URL</li>
  * <li><b>getStreamPosition()</b><br> - for getting the currently playing video's stream position (in milliseconds)</li>
  * <li><b>getStreamDuration()</b><br>  - for getting the currently playing video's stream duration (in milliseconds)</li>
  * <li><b>getAdPosition()</b><br>  - for getting the currently playing ad position (in milliseconds)</li>
  * <li><b>getAdDuration()</b><br> - for getting the currently playing ad duration (in milliseconds)</li>
  * <li><b>isStreamLive()</b><br> - for getting whether currently playing stream is live or pre-recorded</li>
  * <li><b>isAdPlaying()</b><br> - for getting whether ad is being played</li>
  * <li><b>getPlayerState()</b><br> - for getting the current video playback state</li>
  * <li><b>getVideoTrackStatus()</b><br> - for getting info about the video track status</li>
  * <li><b>toString()</b><br> - to get String representation of the receiver</li>
  * </ul>
 */
public class VideoStatus {

    /**
     * To signify IDLE state of the player
     */
    public static final int PLAYER_STATE_IDLE = 0;
    /**
     * To signify STARTED state of the player
     */
    public static final int PLAYER_STATE_STARTED = 1;
    /**
     * To signify PLAYING state of the player
     */
    public static final int PLAYER_STATE_PLAYING = 2;
    /**
     * To signify PAUSED state of the player
     */
    public static final int PLAYER_STATE_PAUSED = 3;
    /**
     * To signify BUFFERING state of the player
     */
    public static final int PLAYER_STATE_BUFFERING = 4;
    /**
     * To signify LOADING state of the player
     */
    public static final int PLAYER_STATE_LOADING = 5;
    /**
     * To signify ERROR state of the player
     */
    public static final int PLAYER_STATE_ERROR = 6;
    /**
     * To signify STOPPED state of the player
     */
    public static final int PLAYER_STATE_STOPPED = 7;
    /**
     * To signify ENDED state of the player
     */
    public static final int PLAYER_STATE_ENDED = 8;
    /**
     * To signify that playback has been stopped due to disconnect event on sender side
     */
    public static final int PLAYER_STATE_STOPPED_ON_DISCONNECT = 9;

    /**
     * These are lint-only checks. The package constructor can still store any int, and toString
     * prints unknown values as "Idle".
     */
    @IntDef(value = {PLAYER_STATE_IDLE, PLAYER_STATE_STARTED, PLAYER_STATE_PLAYING,
            PLAYER_STATE_PAUSED, PLAYER_STATE_BUFFERING, PLAYER_STATE_LOADING,
            PLAYER_STATE_ERROR, PLAYER_STATE_STOPPED, PLAYER_STATE_ENDED,
            PLAYER_STATE_STOPPED_ON_DISCONNECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlayerState {
    }

    /**
     * No setters exist, so fields are set only by the package-private constructors.
     */
    private String mGuid;
    private String mTitle;
    private String mSubTitle;
    private String mImageUrl;
    private long mStreamPosition;
    private long mStreamDuration;
    private long mAdPosition;
    private long mAdDuration;
    private boolean mIsStreamLive;
    private int mPlayerState;
    private boolean mIsAdPlaying;
    private VideoTrackStatus mVideoTrackStatus;

    /**
     * Default idle status with empty strings, zero times, not live and no ad. mVideoTrackStatus
     * stays null here. getVideoTrackStatus then returns null, and toString prints "null" for it.
     */
    VideoStatus() {
        mGuid = "";
        mTitle = "";
        mSubTitle = "";
        mImageUrl = "";
        mStreamDuration = 0;
        mStreamPosition = 0;
        mAdPosition = 0;
        mAdDuration = 0;
        mIsStreamLive = false;
        mPlayerState = PLAYER_STATE_IDLE;
        mIsAdPlaying = false;
    }

    /**
     * Stores its arguments as given. VideoStatusHelper blanks the fields for idle states and
     * clamps negative stream times before calling it.
     */
    VideoStatus(String guid, String title, String subTitle, String imageUrl,
                long streamPosition, long streamDuration, long adPosition, long adDuration,
                boolean isStreamLive, int playerState, boolean isAdPlaying, VideoTrackStatus videoTrackStatus) {
        mGuid = guid;
        mTitle = title;
        mSubTitle = subTitle;
        mImageUrl = imageUrl;
        mStreamPosition = streamPosition;
        mStreamDuration = streamDuration;
        mAdPosition = adPosition;
        mAdDuration = adDuration;
        mIsStreamLive = isStreamLive;
        mPlayerState = playerState;
        mIsAdPlaying = isAdPlaying;
        mVideoTrackStatus = videoTrackStatus;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public long getAdPosition() {
        return mAdPosition;
    }

    public long getAdDuration() {
        return mAdDuration;
    }

    public boolean isStreamLive() {
        return mIsStreamLive;
    }

    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }


    /**
     * The annotation placed before the return type marks the returned int as a PlayerState for
     * lint.
     */
    public
    @PlayerState
    int getPlayerState() {
        return mPlayerState;
    }

    public VideoTrackStatus getVideoTrackStatus() {
        return mVideoTrackStatus;
    }

    /**
     * Used only by toString. Unknown values read as "Idle", the same as PLAYER_STATE_IDLE.
     */
    private String getPlayerStateString() {
        switch(mPlayerState) {
            case PLAYER_STATE_ERROR:
                return "Error";
            case PLAYER_STATE_BUFFERING:
                return "Buffering";
            case PLAYER_STATE_ENDED:
                return "Ended";
            case PLAYER_STATE_IDLE:
                return "Idle";
            case PLAYER_STATE_LOADING:
                return "Loading";
            case PLAYER_STATE_PAUSED:
                return "Paused";
            case PLAYER_STATE_PLAYING:
                return "Playing";
            case PLAYER_STATE_STARTED:
                return "Started";
            case PLAYER_STATE_STOPPED:
                return "Stopped";
            case PLAYER_STATE_STOPPED_ON_DISCONNECT:
                return "Stopped_On_Disconnect";
            default:
                return "Idle";
        }
    }

    @Override
    public String toString() {
        // Prints nine rows with labels left-justified to 20 characters, e.g. "Stream position
        // : 5000". Locale.US keeps digit formatting the same on every device locale. Title,
        // subtitle and image URL are not printed. Booleans print as true or false.
        return String.format(Locale.US, "%-20s: %s\n%-20s: %d\n%-20s: %d\n%-20s: %d\n%-20s: %d\n%-20s: %s\n%-20s: %s\n%-20s: %s\n%-20s: %s",
                "Guid", mGuid,
                "Stream position", mStreamPosition,
                "Stream duration", mStreamDuration,
                "Ad position", mAdPosition,
                "Ad duration", mAdDuration,
                "Is live stream", mIsStreamLive,
                "Player state", getPlayerStateString(),
                "Is ad playing", mIsAdPlaying,
                "Video track status", mVideoTrackStatus);
    }
}
