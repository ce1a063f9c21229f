package tv.belsario.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host app tells about a video (ISmartPlayAdapter.getMetadataFromVideo). Strings are
 * never null ("" when unset) and the custom metadata is never null. Cue points are kept in
 * milliseconds.
 */
public class VideoMetadata {

    private String guid = "";
    private String title = "";
    private String subtitle = "";
    private String imageURL = "";
    private String description = "";
    private boolean live = false;
    private boolean authenticationRequired = false;
    private JSONObject customMetadata = new JSONObject();
    private List<Long> cuePoints = new ArrayList<>();

    public VideoMetadata() {
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = null != guid ? guid : "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = null != title ? title : "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = null != subtitle ? subtitle : "";
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = null != imageURL ? imageURL : "";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = null != description ? description : "";
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    public JSONObject getCustomMetadata() {
        return customMetadata;
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        this.customMetadata = null != customMetadata ? customMetadata : new JSONObject();
    }

    /**
     * @return the cue points in milliseconds
     */
    public List<Long> getCuePoints() {
        return cuePoints;
    }

    public void setCuePointsInSeconds(List<Long> cuePointsInSeconds) {
        cuePoints = new ArrayList<>();
        if (null != cuePointsInSeconds) {
            for (Long cuePoint : cuePointsInSeconds) {
                cuePoints.add(cuePoint * 1000);
            }
        }
    }

    public void setCuePointsInMilliseconds(List<Long> cuePointsInMilliseconds) {
        cuePoints = null != cuePointsInMilliseconds ? new ArrayList<>(cuePointsInMilliseconds) : new ArrayList<Long>();
    }

    /**
     * @return the cue points in milliseconds as a JSON array
     */
    public JSONArray getCuePointsJSONArray() {
        return new JSONArray(cuePoints);
    }

    public VideoMetadata copy() {
        VideoMetadata copy = new VideoMetadata();
        copy.guid = guid;
        copy.title = title;
        copy.subtitle = subtitle;
        copy.imageURL = imageURL;
        copy.description = description;
        copy.live = live;
        copy.authenticationRequired = authenticationRequired;
        try {
            copy.customMetadata = new JSONObject(customMetadata.toString());
        } catch (JSONException e) {
            copy.customMetadata = new JSONObject();
        }
        copy.cuePoints = new ArrayList<>(cuePoints);
        return copy;
    }
}
