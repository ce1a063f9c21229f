package tv.belsario.sync.message;

/**
 * Playback state of the video on the TV, and the controls the receiver allows.
 */
public interface ISyncVideoStatus {

    String getVideoStatus();

    String getGUID();

    long getVideoDuration();

    long getVideoPosition();

    int getVolumeLevel();

    SyncTextTrackStatus getClosedCaptions();

    boolean mayPlayPause();

    boolean maySeekForward();

    boolean maySeekBackward();

    boolean mayShowCaptions();

    boolean mayAdjustVolume();
}
