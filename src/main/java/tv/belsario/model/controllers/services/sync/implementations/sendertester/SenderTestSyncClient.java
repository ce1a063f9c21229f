/*
 * Answers a sender tester GetVideoInfo request by building a SenderTestGetVideoInfoMessage of type
 * "rsp" and sending it through the inherited send. An error takes priority and carries the request
 * id; otherwise the video's title, GUID, live flag, image, metadata and stream details are copied
 * in.
 */
package tv.belsario.model.controllers.services.sync.implementations.sendertester;

import java.util.ArrayList;

import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * DefaultSyncClient for the sender tester that sends GetVideoInfo responses
 */
public class SenderTestSyncClient extends DefaultSyncClient {
    private static final String LOG_TAG = "SenderTestSyncClient";

    /**
     * With an error, only the error and requestID are set. With a video, the GUID is the video's
     * own rather than requestID. If both are null, the message goes out with only its type.
     */
    public void sendGetVideoInfo(String requestID, VideoInfo videoInfo, BelsarioError error) {
        SenderTestGetVideoInfoMessage msg = new SenderTestGetVideoInfoMessage();
        msg.setType("rsp");

        if (null != error) {
            msg.error = error;
            msg.setGUID(requestID);
        } else if (null != videoInfo) {
            msg.setTitle(videoInfo.getTitle());
            msg.setGUID(videoInfo.getGUID());
            msg.setIsLive(videoInfo.isLive());

            msg.setImageURL(videoInfo.getImageURL());

            // set video metadata
            VideoMetadata videoMetadata = videoInfo.getMetadata();
            // Metadata and stream sections are filled only when present; a missing one leaves
            // those message fields unset.
            if (null != videoMetadata) {
                msg.setVideoDescription(videoMetadata.getDescription());
                // The cue points are copied into a new list, so the message does not share the
                // metadata's list.
                msg.setCuepoints(new ArrayList<>(videoMetadata.getCuePoints()));
                msg.setCustomMetadata(videoMetadata.getCustomMetadata());
            }

            // set the stream metadata
            VideoStreamInfo videoStreamInfo = videoInfo.getStreamInfo();
            if (null != videoStreamInfo) {
                msg.setVideoURL(videoStreamInfo.getVideoURL());
                // The protocol and DRM values are sent through getValue rather than as the objects
                // themselves.
                msg.setProtocolType(videoStreamInfo.getScreenProtocol().getValue());
                msg.setDrmType(videoStreamInfo.getDRM().getValue());
                msg.setDrmLicenseURL(videoStreamInfo.getDrmLicenseURL());
                msg.setDrmCustomData(videoStreamInfo.getDrmCustomData());
                msg.setCustomStreamInfo(videoStreamInfo.getCustomStreamInfo());
            }
        }

        // The message is always sent, whichever branch filled it.
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent GetVideoInfo message %s", getClass().getSimpleName(), msg));
    }
}
