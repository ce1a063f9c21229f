/*
 * Drives the v1 player card from video status sync messages, where each status either updates the
 * card's view or ends the card state. Messages are dropped unless the view exists and its Fragment
 * is resumed. FINISHED ends the state normally, while INTERRUPTED or FAILED, of the video or of an
 * ad during PAUSED_BY_AD, fail it, and unlisted statuses change nothing. Choosing another device
 * also asks a new v1 entry-point manager to switch devices.
 */
package tv.belsario.ui.workflows.v1.playVideoOnTV;

import androidx.fragment.app.Fragment;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.utils.Logger;

public class PlayerCardManagerV1 extends PlayerCardManager {

    /**
     * Last status message accepted while the view was resumed.
     */
    private VideoStatusMessage mSyncPlaybackStatus;

    public PlayerCardManagerV1(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {

        // Sync messages are only handled while the card's view is resumed
        if (view == null || !((Fragment)view).isResumed()) {
            Logger.v(LOG_TAG, "IGNORING sync status update, view is null");
            return;
        }

        if (syncMessage instanceof VideoStatusMessage) {
            mSyncPlaybackStatus = (VideoStatusMessage)syncMessage;

            // The view is cast to Fragment above, so any view given to this card must be a
            // Fragment.
            Logger.v(LOG_TAG, "onSyncStatusUpdate: " + syncMessage.toString());

            // A switch on a String compares with equals; the video status selects which view
            // update runs.
            switch(mSyncPlaybackStatus.getVideoStatus()) {
                // Position and duration come straight from the message for the progress display.
                case "PLAYING":{
                    ((PlayerCardContract.View) view).updatePlayingStatus(mSyncPlaybackStatus.getVideoPosition(), mSyncPlaybackStatus.getVideoDuration());
                    break;
                }
                // Loading, buffering and unknown statuses all share the loading indicator.
                case "LOADING":
                case "BUFFERING":
                case "UNKNOWN": {
                    ((PlayerCardContract.View) view).showLoadingStatus();
                    break;
                }
                case "PAUSED_BY_AD":{
                    // During an ad, the ad status decides: INTERRUPTED or FAILED fail the card,
                    // and any other ad status shows ad progress.
                    switch (mSyncPlaybackStatus.getAdStatus()) {
                        case "INTERRUPTED":
                        case "FAILED":{
                            Logger.d(LOG_TAG, "INTERRUPTED VIA PAUSED_BY_AD");
                            onFailure();
                            break;
                        }
                        default:{
                            ((PlayerCardContract.View) view).updateAdStatus(mSyncPlaybackStatus.getAdPosition(), mSyncPlaybackStatus.getAdDuration());
                            break;
                        }
                    }
                    // This outer break is needed; without it control would fall through into the
                    // PAUSED_BY_USER case.
                    break;
                }
                case "PAUSED_BY_USER": {
                    ((PlayerCardContract.View) view).showPausedStatus();
                    break;
                }
                // A finished video ends the card as a success, unlike INTERRUPTED and FAILED
                // below, which fail it.
                case "FINISHED": {
                    Logger.d(LOG_TAG, String.format("%s VIA VIDEO STATUS UPDATE", mSyncPlaybackStatus));
                    onFinish();
                    break;
                }
                case "INTERRUPTED":
                case "FAILED": {
                    Logger.d(LOG_TAG, String.format("%s VIA VIDEO STATUS UPDATE", mSyncPlaybackStatus));
                    onFailure();
                    break;
                }
                // Any other video status leaves the view unchanged.
                default:{
                    break;
                }
            }
        }
    }

    @Override
    public void onChangedDeviceClick(VideoInfo currentVideo, long currentPosition) {
        super.onChangedDeviceClick(currentVideo, currentPosition);

        // After the base handling, a fresh v1 entry-point manager starts device switching with a
        // null argument.
        EntryPointManagerV1 entryPointManagerV1 = new EntryPointManagerV1();
        entryPointManagerV1.switchDevice(null);
    }
}
