/*
 * Mutable holder for the selected video track and the tracks on offer, returned by the sync
 * text-track helper and carried inside each VideoStatus.
 */
package tv.belsario.api.session;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.belsario.api.VideoTrackInfo;

/**
 * Describes video track data
 *
 * <ul>
 * <li><b>getCurrentTrack()</b><br> - for getting the currently selected track</li>
 * <li><b>getAvailableTracks()</b><br> - for getting the getAvailableTracks list</li>
 * </ul>
 */
public class VideoTrackStatus {
    private VideoTrackInfo currentTrack;
    /**
     * Starts as an empty list so toString can count it before any setter runs; setAvailableTracks
     * stores the caller's list reference as given.
     */
    private List<VideoTrackInfo> availableTracks = new ArrayList<>();

    public void setCurrentTrack(VideoTrackInfo currentTrack) {
        this.currentTrack = currentTrack;
    }

    @Nullable
    public VideoTrackInfo getCurrentTrack() {
        return currentTrack;
    }

    public void setAvailableTracks(List<VideoTrackInfo> availableTracks) {
        this.availableTracks = availableTracks;
    }

    public List<VideoTrackInfo> getAvailableTracks() {
        return availableTracks;
    }

    @Override
    public String toString() {
        // With no current track it prints Id=-1 and Lang=none, for example "Available=3 Id=-1
        // Lang=none".
        return String.format(Locale.US, "Available=%d Id=%d Lang=%s",
                availableTracks.size(), null != currentTrack ? currentTrack.getId() : -1L,
                null != currentTrack ? currentTrack.getLanguage() : "none");
    }
}
