/*
 * Turns a sync message from the screen into a public VideoStatus, using the previous status to
 * fill gaps. Only VideoStatusMessage instances are converted; any other message gives null, which
 * VideoClient skips. The raw playback string is first mapped to a player state, and the idle state
 * blanks all metadata, positions and durations. During an ad, a missing stream position or
 * duration is carried over from the last status, so the reported stream progress does not drop to
 * zero while the ad plays.
 */
package tv.belsario.api.session;

import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncTextTrackStatusHelper;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;

class VideoStatusHelper {

    static VideoStatus toVideoStatus(SyncMessage syncMessage, VideoStatus lastVideoStatus) {
        if (syncMessage instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) syncMessage;
            int playerState = toPlayerStatus(((VideoStatusMessage)syncMessage).getVideoStatus());
            // Idle, which also covers any unrecognized status string, yields empty strings instead
            // of the message's values.
            String guid = (VideoStatus.PLAYER_STATE_IDLE != playerState) ? videoStatusMessage.getGUID() : "";
            String title = (VideoStatus.PLAYER_STATE_IDLE != playerState) ? videoStatusMessage.getTitle() : "";
            String subTitle = (VideoStatus.PLAYER_STATE_IDLE != playerState) ? videoStatusMessage.getSubTitle() : "";
            String imageUrl = (VideoStatus.PLAYER_STATE_IDLE != playerState) ? videoStatusMessage.getImageURL() : "";
            boolean isLive = (VideoStatus.PLAYER_STATE_IDLE != playerState) && videoStatusMessage.isLive();
            // An ad is flagged only for "PAUSED_BY_AD"; because toPlayerStatus matches
            // case-sensitively, a lowercase "paused_by_ad" maps to idle first and so never counts
            // as an ad.
            boolean isAdPlaying = (VideoStatus.PLAYER_STATE_IDLE != playerState) && "PAUSED_BY_AD".equalsIgnoreCase(((VideoStatusMessage)syncMessage).getVideoStatus());
            long adPosition = (isAdPlaying) ? videoStatusMessage.getAdPosition() : 0;
            long adDuration = (isAdPlaying) ? videoStatusMessage.getAdDuration() : 0;
            // Live streams always report zero position and duration here, whatever the message
            // carries.
            long streamPosition = (VideoStatus.PLAYER_STATE_IDLE != playerState) && !isLive ? videoStatusMessage.getVideoPosition() : 0;
            long streamDuration = (VideoStatus.PLAYER_STATE_IDLE != playerState) && !isLive ? videoStatusMessage.getVideoDuration() : 0;
            // Example: an ad message with video position 0, after a last status at 42000 ms, keeps
            // 42000 ms as the stream position.
            if (isAdPlaying && streamPosition <= 0) {
                streamPosition = lastVideoStatus.getStreamPosition();
            }
            if (isAdPlaying && streamDuration <= 0) {
                streamDuration = lastVideoStatus.getStreamDuration();
            }

            // Clamping runs after the carry-over, so a negative value such as -1 always ends up as
            // 0.
            streamPosition = (streamPosition < 0) ? 0 : streamPosition;
            streamDuration = (streamDuration < 0) ? 0 : streamDuration;

            VideoTrackStatus videoTrackStatus = SyncTextTrackStatusHelper.toVideoTrackStatus(videoStatusMessage.getClosedCaptions());

            return new VideoStatus(guid, title, subTitle, imageUrl, streamPosition,
                    streamDuration, adPosition, adDuration, isLive, playerState, isAdPlaying, videoTrackStatus);
        }

        return null;
    }

    /**
     * Unlisted strings fall to the default and become idle; PAUSED_BY_USER and PAUSED_BY_AD both
     * map to paused, and INTERRUPTED maps to stopped.
     */
    private static @VideoStatus.PlayerState int toPlayerStatus(String playbackStatus) {
        switch (playbackStatus) {
            case "STARTED":
                return VideoStatus.PLAYER_STATE_STARTED;
            case "LOADING":
                return VideoStatus.PLAYER_STATE_LOADING;
            case "PAUSED_BY_USER":
            case "PAUSED_BY_AD":
                return VideoStatus.PLAYER_STATE_PAUSED;
            case "BUFFERING":
                return VideoStatus.PLAYER_STATE_BUFFERING;
            case "PLAYING":
                return VideoStatus.PLAYER_STATE_PLAYING;
            case "INTERRUPTED":
                return VideoStatus.PLAYER_STATE_STOPPED;
            case "STOPPED_ON_DISCONNECT":
                return VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT;
            case "FINISHED":
                return VideoStatus.PLAYER_STATE_ENDED;
            case "ERROR":
                return VideoStatus.PLAYER_STATE_ERROR;
            default:
                return VideoStatus.PLAYER_STATE_IDLE;
        }
    }
}
