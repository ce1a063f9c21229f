/*
 * Runs the TV playback step of the v1 workflow: on start it needs a connected screen device. When
 * the requested video differs by GUID from the current one, it asks the current video model to
 * start it, and opens the player card as a child state once that succeeds. A failed start finishes
 * this state with a PlayOnPhoneManager instead. While listeners are registered, a selected-device
 * broadcast that finds no connected screen fails the state. Video status sync messages that report
 * an ending stop the child card, or finish this state when no child runs, and any child finishing
 * ends this state too.
 */
package tv.belsario.ui.workflows.v1.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PlayVideoOnTVManagerV1 extends PlayVideoOnTVManager {

    /**
     * Latest video status message from the sync channel, set and read only inside onReceive.
     */
    private VideoStatusMessage mSyncPlaybackStatus;

    public PlayVideoOnTVManagerV1(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean start() {

        // If the base start declines, this state reports not started and does nothing more.
        if (!super.start())
            return false;

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // With no connected screen there is nowhere to show the card. The state fails but start
        // still returns true, since false is kept only for the base start refusing.
        if (null == device) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }

        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        long requestedVideoPosition = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();


        // A GUID match means the current video model already holds this video, so no start command
        // is sent and control falls through to open the card. A null current video always sends
        // the start.
        if (null != requestedVideo) {
            // if current video is not same as requested video send messages to start video on
            // screen

            if (null == currentVideo || !currentVideo.getGUID().equals(requestedVideo.getGUID())) {

                Logger.d(LOG_TAG, String.format("[\"%s\" at %d on %s] Sending StartVideo", requestedVideo.getTitle(), requestedVideoPosition, device.mFriendlyName));

                // The start is asynchronous: the player card opens only when the callback reports
                // success. On failure this state finishes, passing a new PlayOnPhoneManager
                // parented to this state.
                CurrentVideoModel.getInstance().start(new ICommandCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        startChild(PlayerCardManager.class);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        onFinish(new PlayOnPhoneManager(PlayVideoOnTVManagerV1.this));
                    }
                });
                // Returns at once; the child is started later from the callback, not here.
                return true;
            }
        }

        currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        // The log prints an empty title when there is no current video, for example when neither a
        // requested nor a current video exists.
        Logger.d(LOG_TAG, String.format("[\"%s\" on %s] Launching Player Card", null == currentVideo ? "" : currentVideo.getTitle(), device.mFriendlyName));
        startChild(PlayerCardManager.class);

        return true;
    }


    /**
     * Finishes this container state once the child state finishes.
     */
    @Override
    protected boolean onChildFinished(TreeStateManager finishedChild) {
        // The finished child is not inspected, so whichever child finishes, this state ends.
        onFinish();
        return true;
    }


    @Override
    protected void addModelListeners(){
        super.addModelListeners();

        // Each broadcast of this action makes the state check the connected screen device again.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChange();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Subscribes this state to the sync messages handled in onReceive. removeModelListeners
        // removes the same receiver, so the two calls must stay paired.
        CurrentVideoModel.getInstance().addReceiver(this);
    }

    @Override
    protected void removeModelListeners() {
        super.removeModelListeners();

        CurrentVideoModel.getInstance().removeReceiver(this);
    }

    private void onDeviceStateChange() {
        // Only losing the screen matters here; any other device state change leaves playback
        // running.
        if (CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() == null) {
            onFailure();
        }
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Base handling runs first, then the ending statuses are checked.
        super.onReceive(syncMessage);
        if (syncMessage instanceof VideoStatusMessage) {
            // Ending statuses are FINISHED, FAILED, INTERRUPTED or STOPPED_ON_DISCONNECT for the
            // video, or INTERRUPTED for the ad.
            mSyncPlaybackStatus = (VideoStatusMessage)syncMessage;

            // When the TV reports a status that the video is finished, we stop
            if ("FINISHED".equals(mSyncPlaybackStatus.getVideoStatus())
                    || "FAILED".equals(mSyncPlaybackStatus.getVideoStatus())
                    || "INTERRUPTED".equals(mSyncPlaybackStatus.getVideoStatus())
                    || "INTERRUPTED".equals(mSyncPlaybackStatus.getAdStatus())
                    || "STOPPED_ON_DISCONNECT".equals(mSyncPlaybackStatus.getVideoStatus())){
                // While an ad holds the video (video status PAUSED_BY_AD), the ad status is logged
                // instead. For example, video PAUSED_BY_AD with ad INTERRUPTED logs "Video
                // INTERRUPTED".
                Logger.v(LOG_TAG, "Video " + (!"PAUSED_BY_AD".equals(mSyncPlaybackStatus.getVideoStatus()) ? mSyncPlaybackStatus.getVideoStatus() : mSyncPlaybackStatus.getAdStatus()));
                // With a running child, only the child is stopped here; without one, this state
                // finishes itself.
                if (null != childStateManager) {
                    childStateManager.stop();
                } else {
                    onFinish();
                }
            }
        }
    }
}
