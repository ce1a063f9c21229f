package tv.belsario.api;

import android.content.Context;

import tv.belsario.utils.ICommandCallback;

/**
 * Implemented by the host app: turns its own video objects into what the SDK plays on a TV, and
 * plays a video on the phone when the SDK does not.
 */
public interface ISmartPlayAdapter {

    /**
     * Finds the app's video object for a GUID (deep link, sender test).
     */
    void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback);

    /**
     * Gives the metadata (title, image, ...) of an app video object.
     */
    void getMetadataFromVideo(Object appVideo, ICommandCallback<VideoMetadata> callback);

    /**
     * Gives the stream to play for an app video object on the given kind of screen.
     */
    void getStreamingInfoFromVideo(Object appVideo, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback);

    /**
     * Plays the video on the phone itself.
     */
    void playOnLocalDevice(Context context, Object appVideo, long startPosition, boolean autoPlay);
}
