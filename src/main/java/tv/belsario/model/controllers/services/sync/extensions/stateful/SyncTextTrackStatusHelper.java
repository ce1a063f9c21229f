/*
 * Converts the caption part of a sync status into the player's track status model. The public
 * method builds a fresh VideoTrackStatus, copies the current track if one is set, and maps each
 * available track through the private converter, which keeps only the track id and the language
 * code.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.utils.Logger;

/**
 * Helper for converting SyncTextTrackStatus into VideoTrackStatus.
 *
 */
public class SyncTextTrackStatusHelper {
    private static final String LOG_TAG = "SyncTextTrackStatusHelper";

    /**
     * Gets a VideoTrackStatus from a SyncTextTrackStatus. If syncTextTrackStatus is null,
     * returns a default VideoTrackStatus.
     */
    public static VideoTrackStatus toVideoTrackStatus(SyncTextTrackStatus syncTextTrackStatus) {
        VideoTrackStatus videoTrackStatus = new VideoTrackStatus();

        // A null input yields an empty status instead of null, so callers can store the result
        // directly.
        if (null == syncTextTrackStatus) {
            Logger.w(LOG_TAG, "Warning: Trying to create VideoTrackStatus with a null SyncTextTrackStatus!");
            return videoTrackStatus;
        }

        // Current track is left unset when none is selected
        if (null != syncTextTrackStatus.getCurrentTextTrack()) {
            VideoTrackInfo videoTrackInfo = syncTextTrackToVideoTrackInfo(syncTextTrackStatus.getCurrentTextTrack());
            videoTrackStatus.setCurrentTrack(videoTrackInfo);
        }

        List<VideoTrackInfo> availableTracks = new ArrayList<>();
        for (SyncTextTrack syncTextTrack : syncTextTrackStatus.getAvailableTracks()) {
            VideoTrackInfo videoTrackInfo = syncTextTrackToVideoTrackInfo(syncTextTrack);
            availableTracks.add(videoTrackInfo);
        }
        videoTrackStatus.setAvailableTracks(availableTracks);

        return videoTrackStatus;
    }

    private static VideoTrackInfo syncTextTrackToVideoTrackInfo(SyncTextTrack syncTextTrack) {
        // The second builder argument is always 0 here; only the id and the language code come
        // from the sync track.
        VideoTrackInfo videoTrackInfo = new VideoTrackInfo.Builder(syncTextTrack.getTrackId(), 0)
                .setLanguage(syncTextTrack.getLanguageCode())
                .build();

        return videoTrackInfo;
    }
}
