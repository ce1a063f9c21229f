package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text (captions) track of the video on the TV: {"trackId", "languageCode"} on the wire.
 */
public class SyncTextTrack {

    private final long mTrackId;
    private final String mLanguageCode;

    public SyncTextTrack(long trackId, String languageCode) {
        mTrackId = trackId;
        mLanguageCode = languageCode;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("trackId", mTrackId).put("languageCode", mLanguageCode);
    }

    static SyncTextTrack fromJSON(JSONObject json) {
        return new SyncTextTrack(json.optLong("trackId"), json.optString("languageCode"));
    }
}
