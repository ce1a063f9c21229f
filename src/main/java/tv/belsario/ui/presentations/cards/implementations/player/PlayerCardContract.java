/*
 * Defines the two sides of the player card. The View is implemented by card fragments to redraw
 * the video details and playback state. The Controller receives the user's play, pause, stop,
 * seek, captions and device-change actions. State reaches a View either through the deprecated
 * per-state methods or as one VideoStatusMessage through updateStatus.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface PlayerCardContract {

    interface View extends BaseCardView<Controller> {

        void updateUIForVideo();

        @Deprecated
        void updatePlayingStatus(long position, long duration);

        @Deprecated
        void updateAdStatus(long position, long duration);

        @Deprecated
        void showPausedStatus();

        @Deprecated
        void showLoadingStatus();

        void updateStatus(VideoStatusMessage videoStatusMessage);
    }

    interface Controller extends BaseCardViewController {

        void onChangedDeviceClick(VideoInfo videoInfo, long pos);

        void onPlayButtonClick();

        void onPauseButtonClick();

        void onSeekVideoPosition(long pos);

        void onStopButtonClick();

        void onClosedCaptionsButtonClick(boolean enableCaptions);
    }
}
