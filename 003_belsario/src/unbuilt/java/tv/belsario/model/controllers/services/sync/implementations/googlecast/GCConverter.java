/*
 * Translates between the app's own video model and Google Cast media objects, in both directions.
 * videoInfoToMediaInfo builds the MediaInfo handed to a Cast receiver from five parts: stream
 * type, MIME type, title metadata, a JSON custom-data block and the converted tracks. The private
 * helpers map each VideoTrackInfo's numeric type and subtype codes onto Cast constants.
 * mediaStatusToVideoStatus goes the other way, turning a receiver's MediaStatus into a
 * VideoStatusMessage and reading back the "guid" key that the outgoing custom data wrote. Every
 * method is static and no state is kept between calls.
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

public class GCConverter {

    private static final String LOG_TAG = "GCConverter";

    /**
     * Builds a complete MediaInfo even when parts of the input are missing: JSON errors and bad
     * tracks are logged and skipped rather than thrown. The content ID falls back through several
     * values so the builder always gets a non-empty string.
     */
    public static MediaInfo videoInfoToMediaInfo(VideoInfo videoInfo) {
        // Anything not flagged live in the metadata is sent as a buffered (on-demand) stream.
        int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        if (videoInfo.getMetadata().isLive()) {
            streamType = MediaInfo.STREAM_TYPE_LIVE;
        }
        // The MIME type follows the screen protocol; for example, HLS gives
        // "application/x-mpegurl". Any protocol not listed here, including a plain progressive
        // one, keeps the "video/mp4" default.
        String contentType = "video/mp4";
        ScreenType.Protocol protocol = videoInfo.getStreamInfo().getScreenProtocol();
        if (ScreenType.Protocol.HLS == protocol) {
            contentType = "application/x-mpegurl";
        } else if (ScreenType.Protocol.SMOOTH_STREAMING == protocol) {
            contentType = "application/vnd.ms-sstr+xml";
        } else if (ScreenType.Protocol.DASH == protocol) {
            contentType = "application/dash+xml";
        }

        MediaMetadata movieMetadata =
                new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getMetadata().getTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getMetadata().getSubtitle());
        // The image is added with zero width and height, so the receiver gets only the URL and no
        // size hint.
        movieMetadata.addImage(new WebImage(Uri.parse(videoInfo.getMetadata().getImageURL()), 0, 0));

        // The custom data carries the GUID, cue points, DRM settings and custom stream and
        // metadata blocks. The receiver needs them to play protected or annotated content, and
        // mediaStatusToVideoStatus later reads the "guid" entry back.
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("vzbVersion", "6.4.6-rc1");
            appInfo.put("vzbSenderOS", "android");
            appInfo.put("guid", videoInfo.getGUID());
            appInfo.put("cuepoints", videoInfo.getCuePointsJSONArray());
            JSONObject drmInfo = new JSONObject();
            drmInfo.put("drmType", videoInfo.getStreamInfo().getDRM().getValue());
            drmInfo.put("drmLicenseURL", videoInfo.getStreamInfo().getDrmLicenseURL());
            drmInfo.put("drmCustomData", videoInfo.getStreamInfo().getDrmCustomData());
            appInfo.put("drmInfo", drmInfo);
            appInfo.put("customStreamInfo", videoInfo.getStreamInfo().getCustomStreamInfo());
            appInfo.put("customMetadata", videoInfo.getMetadata().getCustomMetadata());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        // A null track list from the stream info yields an empty track list rather than an error.
        List<MediaTrack> mediaTracks = new ArrayList<>();
        List<VideoTrackInfo> videoTrackInfoList = videoInfo.getStreamInfo().getTracks();
        if (null != videoTrackInfoList) {
            for (VideoTrackInfo videoTrackInfo : videoTrackInfoList) {
                try {
                    MediaTrack mediaTrack = videoTrackTypeToMediaTrackType(videoTrackInfo);
                    mediaTracks.add(mediaTrack);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }

        // The content ID falls back from the video URL to the GUID, then to the literal "UNKNOWN".
        // For example, an empty URL with GUID "abc" gives "abc", and both empty gives "UNKNOWN".
        String contentID = videoInfo.getStreamInfo().getVideoURL();
        if (TextUtils.isEmpty(contentID)) {
            Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
            contentID = videoInfo.getGUID();
            if (TextUtils.isEmpty(contentID)) {
                Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
                contentID = "UNKNOWN";
            }
        }

        MediaInfo mediaInfo = new MediaInfo.Builder(contentID)
                .setStreamType(streamType)
                .setContentType(contentType)
                .setMetadata(movieMetadata)
                .setCustomData(appInfo)
                .setMediaTracks(mediaTracks)
                .build();
        return mediaInfo;
    }


    /**
     * Copies each VideoTrackInfo field onto a Cast MediaTrack, translating type and subtype
     * through the two mappers below. A builder failure surfaces as IllegalArgumentException for
     * the caller to catch per track.
     */
    private static MediaTrack videoTrackTypeToMediaTrackType(VideoTrackInfo videoTrackInfo) throws IllegalArgumentException {
        MediaTrack mediaTrack = new MediaTrack.Builder(
                videoTrackInfo.getId(), getMediaTrackType(videoTrackInfo)
        )
                .setContentId(videoTrackInfo.getContentId())
                .setContentType(videoTrackInfo.getContentType())
                .setCustomData(videoTrackInfo.getCustomData())
                .setLanguage(videoTrackInfo.getLanguage())
                .setName(videoTrackInfo.getName())
                .setSubtype(getMediaTrackSubtype(videoTrackInfo))
                .build();
        return mediaTrack;
    }

    /**
     * Maps the track's integer type code to a Cast track type: 1 gives text, 2 audio, 3 video.
     * Both 0 and any unlisted value give TYPE_UNKNOWN.
     */
    private static int getMediaTrackType(VideoTrackInfo videoTrackInfo) {
        switch (videoTrackInfo.getType()) {
            case 0:
                return MediaTrack.TYPE_UNKNOWN;
            case 1:
                return MediaTrack.TYPE_TEXT;
            case 2:
                return MediaTrack.TYPE_AUDIO;
            case 3:
                return MediaTrack.TYPE_VIDEO;
            default:
                return MediaTrack.TYPE_UNKNOWN;
        }
    }

    /**
     * Maps the track's integer subtype code to a Cast text-track subtype: -1 unknown, 0 none, 1
     * subtitles, 2 captions, 3 descriptions, 4 chapters, 5 metadata. Any other value falls back to
     * SUBTYPE_UNKNOWN.
     */
    private static int getMediaTrackSubtype(VideoTrackInfo videoTrackInfo) {
        switch (videoTrackInfo.getSubtype()) {
            case -1:
                return MediaTrack.SUBTYPE_UNKNOWN;
            case 0:
                return MediaTrack.SUBTYPE_NONE;
            case 1:
                return MediaTrack.SUBTYPE_SUBTITLES;
            case 2:
                return MediaTrack.SUBTYPE_CAPTIONS;
            case 3:
                return MediaTrack.SUBTYPE_DESCRIPTIONS;
            case 4:
                return MediaTrack.SUBTYPE_CHAPTERS;
            case 5:
                return MediaTrack.SUBTYPE_METADATA;
            default:
                return MediaTrack.SUBTYPE_UNKNOWN;
        }
    }

    /**
     * Returns null when there is no status, no media info or no content ID. Otherwise the result
     * always carries a video URL and a position, duration and status string.
     */
    public static VideoStatusMessage mediaStatusToVideoStatus(MediaStatus mediaStatus) {
        VideoStatusMessage videoStatusMsg = new VideoStatusMessage();
        if (null == mediaStatus || null == mediaStatus.getMediaInfo() || null == mediaStatus.getMediaInfo().getContentId()) {
            return null;
        }
        // The GUID stays empty when the custom data is absent, and also when it lacks a "guid"
        // key: getString then throws, and the exception is only printed.
        String guid = "";
        try {
            JSONObject customData = mediaStatus.getMediaInfo().getCustomData();
            if (null != customData) {
                guid = customData.getString("guid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        videoStatusMsg.setGUID(guid);
        videoStatusMsg.setVideoURL(mediaStatus.getMediaInfo().getContentId());
        // The live flag is only ever set to true here; non-live streams leave it at the message's
        // default.
        if (MediaInfo.STREAM_TYPE_LIVE == mediaStatus.getMediaInfo().getStreamType()) {
            videoStatusMsg.setIsLive(true);
        }
        videoStatusMsg.setVideoPosition(mediaStatus.getStreamPosition());
        videoStatusMsg.setVideoDuration(mediaStatus.getMediaInfo().getStreamDuration());
        // Cast player states map onto the app's status strings. Paused is reported as
        // "PAUSED_BY_USER", and any unrecognised state becomes "UNKNOWN".
        switch (mediaStatus.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // For an idle player the idle reason picks the status: no reason gives "UNKNOWN"
                // and finished gives "FINISHED".
                switch (mediaStatus.getIdleReason()) {
                    case MediaStatus.IDLE_REASON_NONE:
                        videoStatusMsg.setVideoStatus("UNKNOWN");
                        break;
                    case MediaStatus.IDLE_REASON_FINISHED:
                        videoStatusMsg.setVideoStatus("FINISHED");
                        break;
                    // Every other idle reason, such as cancelled, error or interrupted, is
                    // reported as "INTERRUPTED".
                    default:
                        videoStatusMsg.setVideoStatus("INTERRUPTED");
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                videoStatusMsg.setVideoStatus("PLAYING");
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                videoStatusMsg.setVideoStatus("PAUSED_BY_USER");
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                videoStatusMsg.setVideoStatus("BUFFERING");
                break;
            default:
                videoStatusMsg.setVideoStatus("UNKNOWN");
                break;
        }

       return videoStatusMsg;
    }
}
