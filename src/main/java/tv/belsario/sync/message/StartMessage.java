package tv.belsario.sync.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "start" message: the video to play on the TV and the position to start at.
 */
public class StartMessage extends SyncMessage {

    public StartMessage(long positionMillis) {
        this("start");
        put("videoPosition", positionMillis);
    }

    protected StartMessage(String name) {
        super(name);
    }

    public String getGUID() {
        return mData.optString("guid");
    }

    public void setGUID(String guid) {
        put("guid", guid);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setVideoURL(String videoURL) {
        put("videoURL", videoURL);
    }

    public void setIsLive(boolean isLive) {
        put("isLive", isLive);
    }

    public void setImageURL(String imageURL) {
        put("imageURL", imageURL);
    }

    public void setVideoDescription(String videoDescription) {
        put("videoDescription", videoDescription);
    }

    public void setCuepoints(List<?> cuepoints) {
        put("cuepoints", new JSONArray(cuepoints));
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        put("customMetadata", customMetadata);
    }

    public void setProtocolType(String protocolType) {
        put("protocolType", protocolType);
    }

    public void setDrmType(String drmType) {
        put("drmType", drmType);
    }

    public void setDrmLicenseURL(String drmLicenseURL) {
        put("drmLicenseURL", drmLicenseURL);
    }

    public void setDrmCustomData(String drmCustomData) {
        put("drmCustomData", drmCustomData);
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        put("customStreamInfo", customStreamInfo);
    }
}
