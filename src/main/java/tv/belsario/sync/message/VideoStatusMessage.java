package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * "videoStatus" message: the receiver's report of the video on the TV (see SyncMessage for the
 * fields). The SDK also builds some itself (Google Cast media status, end of a video).
 */
public class VideoStatusMessage extends SyncMessage implements ISyncVideoInfo, ISyncVideoStatus, ISyncAdStatus {

    /**
     * Parsed once, so changes made to it (the sync filter's) stay with the message.
     */
    private SyncTextTrackStatus mClosedCaptions;

    public VideoStatusMessage() {
        this("videoStatus");
    }

    protected VideoStatusMessage(String name) {
        super(name);
    }

    @Override
    public String getStatus() {
        return getVideoStatus();
    }

    @Override
    public String getGUID() {
        return mData.optString("guid");
    }

    public void setGUID(String guid) {
        put("guid", guid);
    }

    @Override
    public String getVideoStatus() {
        return mData.optString("videoStatus", "UNKNOWN");
    }

    public void setVideoStatus(String videoStatus) {
        put("videoStatus", videoStatus);
    }

    @Override
    public long getVideoPosition() {
        return mData.optLong("videoPosition");
    }

    public void setVideoPosition(long videoPosition) {
        put("videoPosition", videoPosition);
    }

    @Override
    public long getVideoDuration() {
        return mData.optLong("videoDuration");
    }

    public void setVideoDuration(long videoDuration) {
        put("videoDuration", videoDuration);
    }

    public void setVideoURL(String videoURL) {
        put("videoURL", videoURL);
    }

    @Override
    public boolean isLive() {
        return mData.optBoolean("isLive");
    }

    public void setIsLive(boolean isLive) {
        put("isLive", isLive);
    }

    @Override
    public String getTitle() {
        return mData.optString("title");
    }

    public String getSubTitle() {
        return mData.optString("subTitle");
    }

    @Override
    public String getImageURL() {
        return mData.optString("imageURL");
    }

    public void setImageURL(String imageURL) {
        put("imageURL", imageURL);
    }

    @Override
    public String getVideoDescription() {
        return mData.optString("videoDescription");
    }

    @Override
    public int getVolumeLevel() {
        return mData.optInt("volumeLevel");
    }

    @Override
    public SyncTextTrackStatus getClosedCaptions() {
        if (null == mClosedCaptions) {
            JSONObject closedCaptions = mData.optJSONObject("closedCaptions");
            mClosedCaptions = (null != closedCaptions) ? SyncTextTrackStatus.fromJSON(closedCaptions) : new SyncTextTrackStatus();
        }
        return mClosedCaptions;
    }

    @Override
    public boolean mayPlayPause() {
        return mData.optBoolean("mayPlayPause");
    }

    @Override
    public boolean maySeekForward() {
        return mData.optBoolean("maySeekForward");
    }

    @Override
    public boolean maySeekBackward() {
        return mData.optBoolean("maySeekBackward");
    }

    @Override
    public boolean mayShowCaptions() {
        return mData.optBoolean("mayShowCaptions");
    }

    @Override
    public boolean mayAdjustVolume() {
        return mData.optBoolean("mayAdjustVolume");
    }

    @Override
    public boolean hasAd() {
        return mData.optBoolean("hasAd");
    }

    @Override
    public String getAdID() {
        return mData.optString("adID");
    }

    @Override
    public String getAdStatus() {
        return mData.optString("adStatus", "UNKNOWN");
    }

    @Override
    public long getAdDuration() {
        return mData.optLong("adDuration");
    }

    @Override
    public long getAdPosition() {
        return mData.optLong("adPosition");
    }

    @Override
    public long getAdQuartile() {
        return mData.optLong("adQuartile");
    }

    @Override
    public JSONObject toJSON() {
        if (null != mClosedCaptions) {
            try {
                put("closedCaptions", mClosedCaptions.toJSON());
            } catch (JSONException e) {
                Logger.w("VideoStatusMessage", "Can't write closed captions: " + e.getMessage());
            }
        }
        return super.toJSON();
    }
}
