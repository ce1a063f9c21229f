package tv.belsario.ui.presentations.views;

import tv.belsario.sync.message.VideoStatusMessage;

/**
 * Interface for video widgets that react to video status updates
 */
public interface VideoControlWidget {
    /**
     * Called with each new playback status. VideoControlSeekBarV3 ignores null.
     */
    void updateStatus(VideoStatusMessage videoStatusMessage);

}
