package tv.belsario.api;

import org.json.JSONObject;

/**
 * A track of a stream (text, audio or video), numbered as Google Cast's MediaTrack: type
 * 0 unknown, 1 text, 2 audio, 3 video; subtype -1 unknown, 0 none, 1 subtitles, 2 captions,
 * 3 descriptions, 4 chapters, 5 metadata. Built with VideoTrackInfo.Builder.
 */
public class VideoTrackInfo {

    private final long id;
    private final int type;
    private int subtype = -1;
    private String name = "";
    private String language = "";
    private String contentId = "";
    private String contentType = "";
    private JSONObject customData = new JSONObject();

    private VideoTrackInfo(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {

        private final VideoTrackInfo track;

        public Builder(long id, int type) {
            track = new VideoTrackInfo(id, type);
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            track.contentType = contentType;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            track.customData = customData;
            return this;
        }

        public VideoTrackInfo build() {
            return track;
        }
    }
}
