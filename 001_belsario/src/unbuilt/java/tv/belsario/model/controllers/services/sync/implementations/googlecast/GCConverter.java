/*
 * Translates between the app's video model and the Cast library's media types, in both directions.
 * videoInfoToMediaInfo reads a VideoInfo step by step into a stream type, content type, metadata,
 * a JSON custom data block, a track list and a content id, then builds a MediaInfo; each track
 * goes through videoTrackTypeToMediaTrackType, which uses the two numeric mappers.
 * mediaStatusToVideoStatus goes the other way, turning a MediaStatus into a VideoStatusMessage
 * with a status string. All methods are static and keep no state.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Converts between Belsario video info or status and Google Cast MediaInfo or MediaStatus.
 */
public class GCConverter {

    private static final String LOG_TAG = "GCConverter";

    public static MediaInfo videoInfoToMediaInfo(VideoInfo videoInfo) {

        /*
         * a. Stream type
         */
        int gcStreamType = MediaInfo.STREAM_TYPE_BUFFERED;
        // The stream type chosen here is what mediaStatusToVideoStatus later checks to set isLive.
        if (videoInfo.getMetadata().isLive()) {
            gcStreamType = MediaInfo.STREAM_TYPE_LIVE;
        }

        /*
         * b. Stream protocol
         */
        String gcContentType = "video/mp4";

        // Protocols are compared by reference; any protocol other than HLS, SMOOTH_STREAMING or
        // DASH, including null, keeps the video/mp4 default.
        ScreenType.Protocol protocol = videoInfo.getStreamInfo().getScreenProtocol();
        if (ScreenType.Protocol.HLS == protocol) {
            gcContentType = "application/x-mpegurl";
        } else if (ScreenType.Protocol.SMOOTH_STREAMING == protocol) {
            gcContentType = "application/vnd.ms-sstr+xml";
        } else if (ScreenType.Protocol.DASH == protocol) {
            gcContentType = "application/dash+xml";
        }

        /*
         * c. Metadata
         */
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        // standard media metadata in CC, fire TV, iOS
        // title = MediaMetadata.KEY_TITLE, subtitle = KEY_SUBTITLE

        metadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getMetadata().getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getMetadata().getSubtitle());
        // The image is given width and height 0; only its URL is carried.
        metadata.addImage(new WebImage(Uri.parse(videoInfo.getMetadata().getImageURL()), 0, 0));

        /*
         * d. CustomData
         */
        JSONObject customData = new JSONObject();

        // All custom data keys share one try block, so the first JSONException skips every later
        // key, yet the partly filled object is still attached to the MediaInfo.
        try {
            customData.put("vzbVersion", "6.4.2-mva-rc13");
            customData.put("vzbSenderOS", "android");
            // mediaStatusToVideoStatus reads this same guid key from a status's media custom data.
            customData.put("guid", videoInfo.getGUID());
            customData.put("cuepoints", videoInfo.getCuePointsJSONArray());

            JSONObject drmInfo = new JSONObject();
            drmInfo.put("drmType", videoInfo.getStreamInfo().getDRM().getValue());
            drmInfo.put("drmLicenseURL", videoInfo.getStreamInfo().getDrmLicenseURL());
            drmInfo.put("drmCustomData", videoInfo.getStreamInfo().getDrmCustomData());
            customData.put("drmInfo", drmInfo);

            customData.put("customStreamInfo", videoInfo.getStreamInfo().getCustomStreamInfo());
            customData.put("customMetadata", videoInfo.getMetadata().getCustomMetadata());

        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        /**
         * e. Tracks
         */
        List<MediaTrack> mediaTrackList = new ArrayList<>();
        List<VideoTrackInfo> videoTrackInfoList = videoInfo.getStreamInfo().getTracks();
        // A null track list leaves the list empty; a track whose builder throws
        // IllegalArgumentException is logged and dropped while the others are kept, so one bad
        // track does not stop the MediaInfo from being built.
        if(null != videoTrackInfoList) {
            for(VideoTrackInfo trackInfo : videoTrackInfoList) {
                try {
                    mediaTrackList.add((videoTrackTypeToMediaTrackType(trackInfo)));
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }

        /**
         * f. ContentID
         */
        String contentID = videoInfo.getStreamInfo().getVideoURL();
        // The content id falls back from the video URL to the GUID and then to the literal
        // UNKNOWN; for example an empty URL and a null GUID give UNKNOWN, because
        // TextUtils.isEmpty treats null and empty alike.
        if (TextUtils.isEmpty(contentID)) {
            // Fallback to GUID if the url is empty
            Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
            contentID = videoInfo.getGUID();
            if (TextUtils.isEmpty(contentID)) {
                // If both are empty fallback to "UNKNOWN"
                Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
                contentID = "UNKNOWN";
            }
        }

        /*
         * g. Build the media info object
         */
        MediaInfo mediaInfo = new MediaInfo.Builder(contentID)
                .setStreamType(gcStreamType)
                .setContentType(gcContentType)
                .setMetadata(metadata)
                .setCustomData(customData)
                .setMediaTracks(mediaTrackList)
                .build();

        return mediaInfo;

    }

    /*
     * This method constructs a GC Media track from given Video track
     */
    private static MediaTrack videoTrackTypeToMediaTrackType(VideoTrackInfo videoTrackInfo) throws IllegalArgumentException {

        // Type and subtype pass through the mappers below, so out-of-range values are replaced
        // before the builder sees them; the other fields are copied as given, and any
        // IllegalArgumentException is left to the caller's loop to catch.
        return new MediaTrack.Builder(videoTrackInfo.getId(), getMediaTrackType(videoTrackInfo))
                .setContentId(videoTrackInfo.getContentId())
                .setContentType(videoTrackInfo.getContentType())
                .setCustomData(videoTrackInfo.getCustomData())
                .setLanguage(videoTrackInfo.getLanguage())
                .setName(videoTrackInfo.getName())
                .setSubtype(getMediaTrackSubtype(videoTrackInfo))
                .build();
    }

    // Track type values are passed through unchanged; anything else maps to 0
    private static int getMediaTrackType(VideoTrackInfo videoTrackInfo) {
        // For example a type of 7 returns 0, the same as a type of 0, so the two cannot be told
        // apart afterwards.
        switch (videoTrackInfo.getType()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    // Track subtype values are passed through unchanged; anything else maps to -1
    private static int getMediaTrackSubtype(VideoTrackInfo videoTrackInfo) {
        // For example a subtype of 9 returns -1, as does -1 itself.
        switch (videoTrackInfo.getSubtype()) {
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Converter where input follows
     * Google Cast's representation of a media status Output follows Belsario's
     * representation of a video status
     *
     * @param mediaStatus Google Cast media status
     * @return the video status, or null if there is no media with a content id
     */
    public static VideoStatusMessage mediaStatusToVideoStatus(MediaStatus mediaStatus) {
        // The message is created up front but returned only when the status, its media info and
        // its content id are all non-null; otherwise the result is null, so callers must check for
        // it.
        VideoStatusMessage videoStatus = new VideoStatusMessage();

        if (null != mediaStatus && null != mediaStatus.getMediaInfo() && null != mediaStatus.getMediaInfo().getContentId()) {
            // The guid stays empty when there is no custom data or when getString throws because
            // the key is missing; that exception is printed, not logged.
            String guid = "";
            try {
                JSONObject mediaCustomData = mediaStatus.getMediaInfo().getCustomData();
                if (null != mediaCustomData) {
                    guid = mediaCustomData.getString("guid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            videoStatus.setGUID(guid);
            videoStatus.setVideoURL(mediaStatus.getMediaInfo().getContentId());

            // isLive is only ever set to true here; a non-live stream leaves the message's own
            // default untouched.
            if (MediaInfo.STREAM_TYPE_LIVE == mediaStatus.getMediaInfo().getStreamType()) {
                videoStatus.setIsLive(true);
            }

            // Position comes from the status and duration from the media info, both passed through
            // unchanged.
            videoStatus.setVideoPosition(mediaStatus.getStreamPosition());
            videoStatus.setVideoDuration(mediaStatus.getMediaInfo().getStreamDuration());

            switch (mediaStatus.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // An idle player is split by idle reason: no reason maps to UNKNOWN, finished
                    // to FINISHED, and every other reason, such as canceled or error, to
                    // INTERRUPTED.
                    switch (mediaStatus.getIdleReason()) {
                        case MediaStatus.IDLE_REASON_NONE:
                            videoStatus.setVideoStatus("UNKNOWN");
                            break;
                        case MediaStatus.IDLE_REASON_FINISHED:
                            videoStatus.setVideoStatus("FINISHED");
                            break;
                        default:
                            videoStatus.setVideoStatus("INTERRUPTED");
                            break;
                    }
                    break;

                case MediaStatus.PLAYER_STATE_BUFFERING:
                    videoStatus.setVideoStatus("BUFFERING");
                    break;

                case MediaStatus.PLAYER_STATE_PAUSED:
                    // Every pause is reported as PAUSED_BY_USER, whatever caused it.
                    videoStatus.setVideoStatus("PAUSED_BY_USER");
                    break;

                case MediaStatus.PLAYER_STATE_PLAYING:
                    videoStatus.setVideoStatus("PLAYING");
                    break;

                default:
                    // Any other player state, including an unknown one, is reported as UNKNOWN,
                    // the same as an idle player with no reason.
                    videoStatus.setVideoStatus("UNKNOWN");
            }

            return videoStatus;
        }
        return null;
    }
}
