/*
 * Shows and drives the player card for a video playing on a connected screen. start calls show,
 * which either finishes at once when the card should not appear or puts the card on the stack with
 * this manager as its controller. While the state is active, broadcasts fail the state when the
 * screen device goes away and refresh the card on video updates, and a weakly held receiver
 * forwards CurrentVideoModel sync messages on the UI thread. Card buttons map onto
 * CurrentVideoModel calls or the device controller's track selection; stop and the stop button
 * both finish the state.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class PlayerCardManager extends ThreadSafeStateManager implements PlayerCardContract.Controller, SyncMessageEmitter.SyncMessageReceiver {

    // ----------------------------------------------------------------------
    // Constructors and super-class methods
    // ----------------------------------------------------------------------

    public PlayerCardManager(TreeStateManager treeStateManager) {

        super(treeStateManager);

    }

    // ----------------------------------------------------------------------
    // TreeStateManager methods
    // ----------------------------------------------------------------------

    @Override
    protected boolean show() {

        if (!super.show()) {
            return false;
        }

        // When there is no current video or the layout config suppresses the card, the state
        // finishes without showing anything.
        if (!shouldShowPlayerCard()) {
            onFinish();
            return true;
        }

        view = BelsarioUi.getStackManager().showPlayerCard(this);

        return true;
    }

    @Override
    public boolean start() {

        if (!super.start()) {
            return false;
        }

        show();
        return true;
    }

    @Override
    public boolean stop() {

        if (!super.stop()) {
            return false;
        }

        // Any successful stop also finishes the state, so the parent is told it is done.
        onFinish();
        return true;
    }

    // ----------------------------------------------------------------------
    // Model listener methods
    // ----------------------------------------------------------------------

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        // Device model - selected device disconnected
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any change in the selected device's state is checked, but the state fails only
                // once no screen device is connected.
                onDeviceStateChange();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Video Model
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVideoInfoUpdated();
            }
        }, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));


        // The receiver is stored so removeModelListeners can take the same instance off
        // CurrentVideoModel; passing the manager directly is avoided by the weak-reference wrapper
        // below.
        mSyncMessageReceiver = new SyncMessageReceiver(this);

        CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);
    }

    @Override
    protected void removeModelListeners() {
        super.removeModelListeners();

        // Must remove the same object added in addModelListeners, otherwise the model keeps
        // delivering messages to a stale wrapper.
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    // ----------------------------------------------------------------------
    // Model event methods
    // ----------------------------------------------------------------------

    private void onDeviceStateChange() {
        if (CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() == null) {
            onFailure();
        }
    }

    private void onVideoInfoUpdated() {
        if (null != view)
            ((PlayerCardContract.View) view).updateUIForVideo();
    }

    // ----------------------------------------------------------------------
    // SyncMessageReceiver methods
    // ----------------------------------------------------------------------

    private static class SyncMessageReceiver implements SyncMessageEmitter.SyncMessageReceiver {

        // ----------------------------------------------------------------------
        // Member variables
        // ----------------------------------------------------------------------

        private final WeakReference<PlayerCardManager> playerCardManagerWeakReference;

        // ----------------------------------------------------------------------
        // Constructors
        // ----------------------------------------------------------------------
        public SyncMessageReceiver(@NonNull PlayerCardManager playerCardManager) {
            this.playerCardManagerWeakReference = new WeakReference<>(playerCardManager);
        }

        @Override
        public void onReceive(final SyncMessage message) {
            // Delivery is posted to the UI thread, and the reference is read inside the Runnable,
            // so a manager collected in between is skipped.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    PlayerCardManager playerCardManager = playerCardManagerWeakReference.get();
                    if (null != playerCardManager) {
                        playerCardManager.onReceive(message);
                    }
                }
            });
        }
    }

    @Override
    public void onReceive(SyncMessage message) {
        // Incoming status messages are only logged; a null message logs "NULL".
        Logger.v(LOG_TAG, "Status: " + (null != message ? message.getStatus() : "NULL"));
    }

    private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver;


    @Override
    public void onChangedDeviceClick(VideoInfo videoInfo, long currentTime) {
        Logger.d(LOG_TAG, "Change device clicked");
    }

    @Override
    public void onPlayButtonClick() {
        Logger.d(LOG_TAG, "Play button clicked");
        CurrentVideoModel.getInstance().play();
    }

    @Override
    public void onPauseButtonClick() {
        Logger.d(LOG_TAG, "Pause button clicked");
        CurrentVideoModel.getInstance().pause();
    }

    @Override
    public void onStopButtonClick() {
        Logger.d(LOG_TAG, "Stop button clicked");
        // The stop carries the reason "stop_by_user", and the state finishes right after, closing
        // the player flow.
        CurrentVideoModel.getInstance().stop("stop_by_user");
        onFinish();
    }

    @Override
    public void onClosedCaptionsButtonClick(boolean enableCaptions) {
        // Enabling captions is only implemented on devices that support them
        Logger.d(LOG_TAG, "Closed captions button clicked: enable captions = " + enableCaptions);

        // Uses the connected device, not specifically the screen device, to reach its controller.
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        if (null == connectedDevice) {
            Logger.w(LOG_TAG, "Not sending active tracks: connected device = null");
            return;
        }

        DeviceController deviceController = connectedDevice.mDeviceController;

        // Devices without a controller or without caption support return silently, with no log.
        if (null == deviceController || !deviceController.supportsClosedCaptions()) {
            return;
        }

        VideoTrackStatus videoTrackStatus = deviceController.getTrackStatus();

        if (null == videoTrackStatus) {
            Logger.w(LOG_TAG, "Not sending active tracks: VideoTrackStatus = null");
            return;
        }

        List<VideoTrackInfo> videoTracks = deviceController.getTrackStatus().getAvailableTracks();

        // With no current video, no track change is sent in either direction.
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        if (null != currentVideo) {
            if (enableCaptions) {

                // Pick the first track whose language contains "en", if present
                VideoTrackInfo selectedTrack = null;

                // Matching is a lowercase substring test, so for languages ["fr", "en-US"] the
                // second track is chosen ("en-us" contains "en"); if none matches, nothing is sent
                // and captions stay as they were.
                for (VideoTrackInfo track : videoTracks) {
                    if (track.getLanguage().toLowerCase().contains("en")) {
                        selectedTrack = track;
                        break;
                    }
                }

                if (null != selectedTrack) {
                    List<VideoTrackInfo> activeTracks = new ArrayList<>();
                    activeTracks.add(selectedTrack);
                    deviceController.setActiveTracks(currentVideo, activeTracks);
                }
            } else {

                // Disable captions by passing the empty list
                deviceController.setActiveTracks(currentVideo, new ArrayList<>());
            }
        }
    }

    @Override
    public void onSeekVideoPosition(long currentTimeMs) {
        Logger.d(LOG_TAG, "Seeking to: " + currentTimeMs);
        // The position is passed through unchanged in milliseconds.
        CurrentVideoModel.getInstance().seek(currentTimeMs);
    }

    /**
     * Example: a live video whose live config returns "yes" is suppressed, while null, "no" or
     * "YES" all show the card, since only the exact lowercase string "yes" counts.
     */
    private boolean shouldShowPlayerCard() {
        String configKey = "shouldSuppressPlayerCard";

        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        if (null == currentVideo) {
            Logger.d(LOG_TAG, "Current video is null, so not showing the player card");
            return false;
        }

        // The live flag selects which player card configuration set the key is read from.
        boolean isLiveContent = currentVideo.isLive();

        String value = BelsarioUi.getLayoutsConfig()
                .getPlayerCardConfiguration(configKey, isLiveContent);

        if (null != value && value.equals("yes")) {
            return false;
        } else {
            return true;
        }

    }
}
