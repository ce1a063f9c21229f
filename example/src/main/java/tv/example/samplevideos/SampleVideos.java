package tv.example.samplevideos;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The host app's catalogue of a few sample videos, and its adapter for the SDK.
 */
public class SampleVideos implements ISmartPlayAdapter {

    public static class Video {
        public final String guid;
        public final String title;
        public final String url;

        Video(String guid, String title, String url) {
            this.guid = guid;
            this.title = title;
            this.url = url;
        }
    }

    public static final List<Video> VIDEOS = Arrays.asList(
            new Video("sample-1", "Big River", "http://videos.example/sample-1.m3u8"),
            new Video("sample-2", "Mountain Trail", "http://videos.example/sample-2.m3u8"),
            new Video("sample-3", "City Lights", "http://videos.example/sample-3.m3u8"));

    /** The last video the app played on the phone itself, or null, and the position it played from. */
    public Video playedOnPhone;
    public long playedOnPhoneFrom;

    @Override
    public void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback) {
        for (Video video : VIDEOS) {
            if (video.guid.equals(guid)) {
                callback.onSuccess(video);
                return;
            }
        }
        callback.onFailure(BelsarioError.newError("No video " + guid));
    }

    @Override
    public void getMetadataFromVideo(Object appVideo, ICommandCallback<VideoMetadata> callback) {
        Video video = (Video) appVideo;
        VideoMetadata metadata = new VideoMetadata();
        metadata.setGUID(video.guid);
        metadata.setTitle(video.title);
        callback.onSuccess(metadata);
    }

    @Override
    public void getStreamingInfoFromVideo(Object appVideo, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback) {
        Video video = (Video) appVideo;
        VideoStreamInfo streamInfo = new VideoStreamInfo();
        streamInfo.setGUID(video.guid);
        streamInfo.setVideoURL(video.url);
        callback.onSuccess(streamInfo);
    }

    @Override
    public void playOnLocalDevice(Context context, Object appVideo, long startPosition, boolean autoPlay) {
        playedOnPhone = (Video) appVideo;
        playedOnPhoneFrom = startPosition;
        Log.i("SampleVideos", "Playing " + playedOnPhone.title + " on the phone from " + startPosition);
    }
}
