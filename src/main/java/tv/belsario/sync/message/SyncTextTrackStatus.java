package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captions state of the video on the TV: the tracks it offers and the one shown (null when
 * captions are off).
 */
public class SyncTextTrackStatus {

    private SyncTextTrack mCurrentTextTrack;
    private final List<SyncTextTrack> mAvailableTracks = new ArrayList<>();

    public SyncTextTrack getCurrentTextTrack() {
        return mCurrentTextTrack;
    }

    public void setCurrentTextTrack(SyncTextTrack currentTextTrack) {
        mCurrentTextTrack = currentTextTrack;
    }

    public List<SyncTextTrack> getAvailableTracks() {
        return mAvailableTracks;
    }

    public boolean areTracksAvailable() {
        return !mAvailableTracks.isEmpty();
    }

    JSONObject toJSON() throws JSONException {
        JSONArray available = new JSONArray();
        for (SyncTextTrack track : mAvailableTracks) {
            available.put(track.toJSON());
        }
        return new JSONObject()
                .put("currentTrack", (null != mCurrentTextTrack) ? mCurrentTextTrack.toJSON() : null)
                .put("availableTracks", available);
    }

    static SyncTextTrackStatus fromJSON(JSONObject json) {
        SyncTextTrackStatus status = new SyncTextTrackStatus();
        JSONObject current = json.optJSONObject("currentTrack");
        if (null != current) {
            status.mCurrentTextTrack = SyncTextTrack.fromJSON(current);
        }
        JSONArray available = json.optJSONArray("availableTracks");
        for (int i = 0; null != available && i < available.length(); i++) {
            JSONObject track = available.optJSONObject(i);
            if (null != track) {
                status.mAvailableTracks.add(SyncTextTrack.fromJSON(track));
            }
        }
        return status;
    }
}
