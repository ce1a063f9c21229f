/*
 * Takes over after a device is selected: plays the requested video on the connected screen if it
 * is not already playing, then shows a player child. start() compares the GUIDs of the requested
 * and current videos. On a mismatch it sends a start command whose StartVideoCommandCallback later
 * launches a child or finishes; on a match it launches the child directly. launchChild chooses the
 * unextended player or the full player card from the layouts config. Video status messages,
 * delivered through a weakly referenced receiver registered in addModelListeners, stop the child
 * when playback ends, fails or is interrupted.
 */
package tv.belsario.ui.workflows.v2;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * PlayVideoOnTVManager class handles the transition from post device selection screens to the video playing screen
 */
public class PlayVideoOnTVManagerV2 extends PlayVideoOnTVManager {

    // Current playing video status
    private VideoStatusMessage mSyncPlaybackStatus;
    /**
     * Kept so removeModelListeners unregisters the same receiver instance that addModelListeners
     * registered.
     */
    private SyncMessageReceiver mSyncMessageReceiver;
    /**
     * Callback for a pending start command; onFinish and onFailure clear it so a late result does
     * not drive a manager that has already ended.
     */
    private StartVideoCommandCallback mStartVideoCommandCallback;

    // ----------------------------------------------------------------------
    //
    // Constructor
    //
    // ----------------------------------------------------------------------

    public PlayVideoOnTVManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // ----------------------------------------------------------------------
    //
    // TreeStateManager Overrides
    //
    // ----------------------------------------------------------------------

    @Override
    public boolean start() {

        // If the superclass start fails, this manager does nothing further.
        if (!super.start())
            return false;

        // Get the current device
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // Without a connected screen device there is nothing to play on, so the manager fails; it
        // still returns true because start has handled the call.
        if (null == device) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }
        // Look for the requested video - start it if it's not the current video
        VideoInfo requestedVideoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        long requestedVideoPosition = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        // A start command is needed when a video is requested and either nothing is playing or
        // another GUID is playing. Example: requested "b" while "a" plays sends a start; requested
        // "a" while "a" plays goes on to launch the child.
        if (null != requestedVideoInfo
            && (null == currentVideoInfo || !currentVideoInfo.getGUID().equals(requestedVideoInfo.getGUID()))) {
            Logger.v(LOG_TAG, String.format("Starting video [\"%s\" %s on %s", requestedVideoInfo.getTitle(), String.valueOf(requestedVideoPosition), device.mFriendlyName));
            mStartVideoCommandCallback = new StartVideoCommandCallback(this);
            // Returns without launching a child; StartVideoCommandCallback continues the flow when
            // the command completes.
            CurrentVideoModel.getInstance().start(mStartVideoCommandCallback);
            return true;
        }

        // With no new video to start but one already playing, the play is reported to the smart
        // play callback and the player child is shown at once.
        if (null != currentVideoInfo) {
            Logger.v(LOG_TAG, String.format("[\"%s\" on %s] Launching child", currentVideoInfo.getTitle(),
                    device.mFriendlyName));
            this.didPlayOnTV();
            launchChild();
            return true;
        } else {
            // Why are we here? ~ Exit now.
            Logger.w(LOG_TAG, "Came to PlayVideoOnTVManager when both requested and current video is null");
            onFinish();
            return true;
        }
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextStateManager) {

        // Only a proposed player card or unextended player keeps this manager running; any other
        // proposal, including null, finishes it.
        if (nextStateManager instanceof PlayerCardManager) {
            startChild(PlayerCardManager.class);
            return true;
        } else if (nextStateManager instanceof UnextendedPlayerManager) {
            startChild(UnextendedPlayerManager.class);
            return true;
        } else {
            onFinish();
            return true;
        }
    }

    private void launchChild() {
        // After video starts, we need to see if we need to show PlayerCard
        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        // A missing current video is treated as not live when the layout config is looked up.
        boolean currentVideoIsLive = ((null != currentVideoInfo) && (currentVideoInfo.isLive()));

        String firstPlayerCardType = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("firstPlayerCard", currentVideoIsLive);

        // Only "unextended", in any case, selects the unextended player; every other value shows
        // the full player card.
        if (firstPlayerCardType.equalsIgnoreCase("unextended")) {
            Logger.v(LOG_TAG, "In launchChild - starting unextended player");
            startChild(UnextendedPlayerManager.class);
        } else {
            Logger.v(LOG_TAG, "In launchChild - starting full player card");
            startChild(PlayerCardManager.class);
        }
    }

    @Override
    public boolean onFinish(TreeStateManager nextStateManager) {

        // Detaches the pending start callback before finishing, so its later result is ignored.
        if(null != mStartVideoCommandCallback) {
            mStartVideoCommandCallback.clear();
        }

        return super.onFinish(nextStateManager);
    }

    @Override
    public boolean onFailure() {

        // Same detach as in onFinish, for the failure path.
        if(null != mStartVideoCommandCallback) {
            mStartVideoCommandCallback.clear();
        }

        return super.onFailure();
    }

    // ----------------------------------------------------------------------
    //
    // Sync Messages
    //
    // ----------------------------------------------------------------------

    @Override
    protected void addModelListeners() {
        super.addModelListeners();
        mSyncMessageReceiver = new SyncMessageReceiver(this);
        // Status messages from the video model reach this manager through the weak receiver.
        CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);
    }

    @Override
    protected void removeModelListeners() {
        super.removeModelListeners();
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    @Override
    public void onReceive(SyncMessage message) {
        // Non-status messages are ignored; the latest status is kept in mSyncPlaybackStatus.
        if(message instanceof VideoStatusMessage) {
            mSyncPlaybackStatus = (VideoStatusMessage) message;
            // Playback counts as ended when the video finished, failed, was interrupted or stopped
            // on disconnect, or when the ad was interrupted.
            if ("FINISHED".equals(mSyncPlaybackStatus.getVideoStatus())
                || "FAILED".equals(mSyncPlaybackStatus.getVideoStatus())
                || "INTERRUPTED".equals(mSyncPlaybackStatus.getVideoStatus())
                || "INTERRUPTED".equals(mSyncPlaybackStatus.getAdStatus())
                || "STOPPED_ON_DISCONNECT".equals(mSyncPlaybackStatus.getVideoStatus())) {
                Logger.v(LOG_TAG, "Video " + (!"PAUSED_BY_AD".equals(mSyncPlaybackStatus.getVideoStatus()) ? mSyncPlaybackStatus.getVideoStatus() : mSyncPlaybackStatus.getAdStatus()));
                // Stops and drops only the child; this manager itself does not finish here.
                if (null != childStateManager) {
                    childStateManager.stop();
                    childStateManager = null;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    //
    // StartVideo Callback
    //
    // ----------------------------------------------------------------------
    private static class StartVideoCommandCallback implements ICommandCallback<Boolean> {

        /**
         * Set to null by clear(); the callbacks read it through the synchronized getter, so they
         * stop acting once the manager ends.
         */
        PlayVideoOnTVManagerV2 playVideoOnTVManager;

        StartVideoCommandCallback(PlayVideoOnTVManagerV2 aPlayVideoOnTVManager) {
            playVideoOnTVManager = aPlayVideoOnTVManager;
        }

        @Override
        public void onSuccess(Boolean aStatus) {
            Logger.v("PlayVideoOnTVManagerV2", "StartVideoCallback onSuccess(" + aStatus + ")");
            PlayVideoOnTVManagerV2 manager = getManager();
            if (null != manager) {

                // Reports the play to the smart play request's callback before choosing what to
                // show.
                manager.didPlayOnTV();

                Logger.v("PlayVideoOnTVManagerV2", "Video successfully started");

                VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
                boolean currentVideoIsLive = ((null != currentVideoInfo) && (currentVideoInfo.isLive()));

                String shouldShowPlayerCardForNewVideo = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("shouldShowPlayerCardForNewVideo", currentVideoIsLive);


                // With "yes" the player child is launched; with any other value all cards are
                // dismissed and the manager finishes without a player card.
                if (shouldShowPlayerCardForNewVideo.equalsIgnoreCase("yes")) {
                    manager.launchChild();
                } else {
                    BelsarioUi.getStackManager().dismissAllCards();
                    manager.onFinish();
                }

                return;
            } else {
                //If manager reference is null then there is nothing to do other than bailing out
                Logger.e("PlayVideoOnTVManagerV2", "Unable to proceed, manager reference is null");
                return;
            }
        }

        @Override
        public void onFailure(BelsarioError aError) {
            Logger.v("PlayVideoOnTVManagerV2", "StartVideoCallback onFailure(" + aError + ")");
            PlayVideoOnTVManagerV2 manager = getManager();
            if (null != manager) {
                Logger.v("PlayVideoOnTVManagerV2", "Video failed to start");
                // A cancelled command only finishes the manager; any other error finishes it with
                // PlayOnPhoneManager proposed as the next step.
                if (aError.getError().equals("COMMAND_CANCELLED")) {
                    Logger.v("PlayVideoOnTVManagerV2","Called StartVideo");
                    BelsarioUi.getStackManager().dismissAllCards();
                    manager.onFinish();
                    return;
                }
                BelsarioUi.getStackManager().dismissAllCards();
                manager.onFinish(new PlayOnPhoneManager(manager));
                return;
            } else {
                //If manager reference is null then there is nothing to do other than bailing out
                Logger.e("PlayVideoOnTVManagerV2", "Unable to proceed, manager reference is null");
                return;
            }
        }

        /**
         * Synchronized with setManager, so a clear() made on one thread is seen by a callback
         * running on another.
         */
        private synchronized PlayVideoOnTVManagerV2 getManager() {
            return playVideoOnTVManager;
        }

        private synchronized void setManager(PlayVideoOnTVManagerV2 aPlayVideoOnTVManager) {
            playVideoOnTVManager = aPlayVideoOnTVManager;
        }

        void clear() {
            setManager(null);
        }

    }

    private void didPlayOnTV() {

        // The request comes from the workflow state of the most recently created entry point
        // manager.
        BelsarioRequest request = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager().getWorkflowState().getSmartPlayRequest();

        // Without a request or its callback there is no one to notify.
        if(null == request || request.getCallback() == null) {
            Logger.v("PlayVideoOnTVManagerV2","In didPlayOnTV -- unexpected requested");
            return;
        }

        // The screen comes from the current session if there is one, otherwise from the connected
        // device; if the session manager is missing or neither exists, no callback is made.
        BelsarioScreen belsarioScreen = null;
        if (null != BelsarioContext.getInstance().getSessionManager()) {
            if (null != BelsarioContext.getInstance().getSessionManager().getCurrentSession()) {
                belsarioScreen = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getBelsarioScreen();
            } else {
                if (null != CurrentDeviceModelFactory.getInstance().getConnectedDevice()) {
                    belsarioScreen = new BelsarioScreen(CurrentDeviceModelFactory.getInstance().getConnectedDevice());
                }
            }
        }

        if (null != belsarioScreen) {
            request.getCallback().didPlayOnTV(belsarioScreen);
        }
    }

    private static class SyncMessageReceiver implements SyncMessageEmitter.SyncMessageReceiver {

        /**
         * Weak reference, so registration with the video model does not keep the manager alive;
         * messages that arrive after it has been collected are dropped.
         */
        private final WeakReference<PlayVideoOnTVManagerV2> playVideoOnTVManagerWeakReference ;

        SyncMessageReceiver(@NonNull PlayVideoOnTVManagerV2 aPlayerCardManager) {
            playVideoOnTVManagerWeakReference = new WeakReference<PlayVideoOnTVManagerV2>(aPlayerCardManager);
        }

        @Override
        public void onReceive(SyncMessage aMessage) {
            PlayVideoOnTVManagerV2 playVideoOnTVManager = playVideoOnTVManagerWeakReference.get();
            if(null != playVideoOnTVManager) {
                playVideoOnTVManager.onReceive(aMessage);
            }
        }
    }
}
