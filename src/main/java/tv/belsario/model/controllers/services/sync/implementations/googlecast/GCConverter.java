/*
 * Converts media between the Belsario sender's models and the Google Cast SDK's models, in both
 * directions. videoInfoToMediaInfo turns a VideoInfo into the MediaInfo a Cast receiver loads,
 * using the two private helpers to translate each track's numeric type and subtype.
 * mediaStatusToVideoStatus turns the receiver's MediaStatus back into a VideoStatusMessage,
 * reading the guid from the custom data the sender attached. All methods are static and keep no
 * state.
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
 * Helper class to convert between Google Cast models and data models
 * used by Belsario
 */
public class GCConverter {

  private static final String LOG_TAG = "GCConverter";

  /**
   * mediaToLoad, its metadata, its stream info and the DRM value are dereferenced without checks,
   * so none of them may be null here.
   */
  public static MediaInfo videoInfoToMediaInfo(VideoInfo mediaToLoad) {

    // ------------------------------------------------------
    // MediaInfo params
    // ------------------------------------------------------

    // Live stream?
    int streamType = mediaToLoad.getMetadata().isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

    // Protocol
    String gcMimeType;
    ScreenType.Protocol protocol = mediaToLoad.getStreamInfo().getScreenProtocol();
    // Protocols are compared with ==, so a null protocol or any protocol not listed falls through
    // to the MP4 MIME type rather than throwing.
    if (ScreenType.Protocol.HLS == protocol) {
      gcMimeType = "application/x-mpegurl";
    } else if (ScreenType.Protocol.SMOOTH_STREAMING == protocol) {
      gcMimeType = "application/vnd.ms-sstr+xml";
    } else if (ScreenType.Protocol.DASH == protocol) {
      gcMimeType = "application/dash+xml";
    } else {
      gcMimeType = "video/mp4";
    }

    // Metadata
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, mediaToLoad.getMetadata().getTitle());
    metadata.putString(MediaMetadata.KEY_SUBTITLE, mediaToLoad.getMetadata().getSubtitle());
    metadata.addImage(new WebImage(Uri.parse(mediaToLoad.getMetadata().getImageURL()), 0, 0));

    // Custom Data consisting of Belsario-specific metadata
    JSONObject customData = new JSONObject();
    // A JSONException stops the remaining puts, but the partly filled object is still attached to
    // the MediaInfo below.
    try {
      customData.put("vzbVersion", "6.5.6-native_mini_player-rc9");
      customData.put("vzbSenderOS", "android");
      customData.put("guid", mediaToLoad.getGUID());
      customData.put("cuepoints", mediaToLoad.getCuePointsJSONArray());
      JSONObject drmInfo = new JSONObject();
      // The receiver reads DRM type, license URL and custom data under one nested drmInfo object.
      drmInfo.put("drmType", mediaToLoad.getStreamInfo().getDRM().getValue());
      drmInfo.put("drmLicenseURL", mediaToLoad.getStreamInfo().getDrmLicenseURL());
      drmInfo.put("drmCustomData", mediaToLoad.getStreamInfo().getDrmCustomData());
      customData.put("drmInfo", drmInfo);

      // Addition of any custom information sent by developer
      customData.put("customStreamInfo", mediaToLoad.getStreamInfo().getCustomStreamInfo());
      customData.put("customMetadata", mediaToLoad.getMetadata().getCustomMetadata());

    } catch (JSONException e) {
      Logger.w(LOG_TAG, e.getLocalizedMessage());
    }

    // A null track list yields an empty track list. A track whose conversion throws
    // IllegalArgumentException is logged and skipped, so one bad track does not block the others.
    List<MediaTrack> mediaTracks = new ArrayList<>();
    List<VideoTrackInfo> videoTracks = mediaToLoad.getStreamInfo().getTracks();
    if (null != videoTracks) {
      for (VideoTrackInfo videoTrack : videoTracks) {
        try {
          mediaTracks.add(videoTrackTypeToMediaTrackType(videoTrack));
        } catch (IllegalArgumentException e) {
          Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
      }
    }

    // Content ID
    String contentID = mediaToLoad.getStreamInfo().getVideoURL();
    // When content ID is not present
    if (TextUtils.isEmpty(contentID)) {
      Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
      contentID = mediaToLoad.getGUID();
      // when content ID and GUID are not present
      if (TextUtils.isEmpty(contentID)) {
        Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
        contentID = "UNKNOWN";
      }
    }

    MediaInfo mediaInfo = new MediaInfo.Builder(contentID)
        .setStreamType(streamType)
        .setContentType(gcMimeType)
        .setMetadata(metadata)
        .setCustomData(customData)
        .setMediaTracks(mediaTracks)
        .build();

    return mediaInfo;
  }

  /**
   * Copies the track fields one to one and maps type and subtype through the helpers. Any
   * IllegalArgumentException from the builder propagates to videoInfoToMediaInfo, which drops the
   * track.
   */
  private static MediaTrack videoTrackTypeToMediaTrackType(VideoTrackInfo videoTrack) throws IllegalArgumentException {
    return new MediaTrack.Builder(videoTrack.getId(), getMediaTrackType(videoTrack))
        .setContentId(videoTrack.getContentId())
        .setContentType(videoTrack.getContentType())
        .setCustomData(videoTrack.getCustomData())
        .setLanguage(videoTrack.getLanguage())
        .setName(videoTrack.getName())
        .setSubtype(getMediaTrackSubtype(videoTrack))
        .build();
  }

  // VideoTrackInfo types use the same numbering as MediaTrack types
  private static int getMediaTrackType(VideoTrackInfo videoTrack) {
    // Any code outside 0 to 3, for example 7, maps to TYPE_UNKNOWN.
    switch (videoTrack.getType()) {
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

  // VideoTrackInfo subtypes use the same numbering as MediaTrack subtypes
  private static int getMediaTrackSubtype(VideoTrackInfo videoTrack) {
    // Any code outside -1 to 5, for example 9, maps to SUBTYPE_UNKNOWN.
    switch (videoTrack.getSubtype()) {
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
   * Returns null when the status, its media info or its content ID is missing. Otherwise it
   * returns a filled message whose content ID becomes the video URL.
   */
  public static VideoStatusMessage mediaStatusToVideoStatus(MediaStatus mediaStatus) {

    VideoStatusMessage videoStatus = new VideoStatusMessage();

    if ((null != mediaStatus)
        && (null != mediaStatus.getMediaInfo())
        && (null != mediaStatus.getMediaInfo().getContentId())) {

      /*
       * The guid is read from the custom data set by the Belsario sender;
       * it stays empty when it is not available
       */
      String guid = "";
      JSONObject customData = mediaStatus.getMediaInfo().getCustomData();
      if (null != customData) {
        try {
          // getString throws when the key is absent or null, so the guid stays "" for media not
          // loaded with Belsario custom data.
          guid = customData.getString("guid");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      videoStatus.setGUID(guid);

      videoStatus.setVideoURL(mediaStatus.getMediaInfo().getContentId());

      // Only the live case is set; for buffered streams the message keeps its own default.
      if (MediaInfo.STREAM_TYPE_LIVE == mediaStatus.getMediaInfo().getStreamType()) {
        videoStatus.setIsLive(true);
      }

      videoStatus.setVideoPosition(mediaStatus.getStreamPosition());
      videoStatus.setVideoDuration(mediaStatus.getMediaInfo().getStreamDuration());

      switch (mediaStatus.getPlayerState()) {
        case MediaStatus.PLAYER_STATE_IDLE:
          // The idle state is split by reason: no reason maps to UNKNOWN, finished maps to
          // FINISHED, and any other reason, such as cancelled or error, maps to INTERRUPTED.
          switch (mediaStatus.getIdleReason()) {
            case MediaStatus.IDLE_REASON_NONE:
              videoStatus.setVideoStatus("UNKNOWN");
              break;
            case MediaStatus.IDLE_REASON_FINISHED:
              videoStatus.setVideoStatus("FINISHED");
              break;
            default:
              videoStatus.setVideoStatus("INTERRUPTED");
          }
          break;

        case MediaStatus.PLAYER_STATE_BUFFERING:
          videoStatus.setVideoStatus("BUFFERING");
          break;

        case MediaStatus.PLAYER_STATE_PAUSED:
          // Cast reports every pause as paused; the message always labels it a user pause.
          videoStatus.setVideoStatus("PAUSED_BY_USER");
          break;

        case MediaStatus.PLAYER_STATE_PLAYING:
          videoStatus.setVideoStatus("PLAYING");
          break;

        // Unknown player states and any state codes not listed share the UNKNOWN label.
        case MediaStatus.PLAYER_STATE_UNKNOWN:
        default:
          videoStatus.setVideoStatus("UNKNOWN");
      }
    } else {
      // Invalid media status received
      return null;
    }

    return videoStatus;
  }
}
