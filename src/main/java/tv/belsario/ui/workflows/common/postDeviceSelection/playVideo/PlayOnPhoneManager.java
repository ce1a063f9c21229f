/*
 * Plays the requested video on the phone and ends this workflow state. start reads the requested
 * video, start position and no-autoplay flag from CurrentVideoModel, passes them to
 * playVideoOnPhone only when the video has an app video object, then clears the UI stack and calls
 * onFinish whether or not anything played. playVideoOnPhone needs the presenting activity, records
 * a mobile view, sends a status chosen from the selected device state, and afterwards clears the
 * requested and current video.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideo;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import tv.belsario.api.RemoteActivity;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class PlayOnPhoneManager extends ThreadSafeStateManager {

    public PlayOnPhoneManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {

        // A false result means this state already started, so returning here keeps the video from
        // being played twice.
        if (!super.start()) {
            // already started, no-op
            return false;
        }

        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        long requestedStartPosition = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        boolean requestedVideoShouldNotAutoPlay = CurrentVideoModel.getInstance().shouldRequestedVideoNotAutoPlay();

        // Both checks are needed because playVideoOnPhone hands getAppVideoObject() straight to
        // the playback call.
        if (null != requestedVideo && null != requestedVideo.getAppVideoObject()) {
            Logger.d(LOG_TAG, "Playing on phone (done).");
            // The stored flag is negated, so a "should not auto play" value of false becomes
            // shouldAutoplay true.
            playVideoOnPhone(requestedVideo, requestedStartPosition, !requestedVideoShouldNotAutoPlay);
        } else {
            Logger.d(LOG_TAG, "Nothing to play on phone (done).");
        }

        // Done with the requested video, clear the UI stack
        BelsarioUi.getStackManager().clear();

        // Mark Play Video on Phone Workflow as complete
        onFinish();

        return true;
    }

    @VisibleForTesting
    void playVideoOnPhone(VideoInfo videoInfo, long requestedStartPosition, boolean shouldAutoplay) {

        Activity presentingActivity = BelsarioUi.getStackManager().getPresentingActivity();
        // Without an activity nothing plays and the requested video is not cleared, though start
        // still clears the stack and finishes.
        if (null == presentingActivity) {
            Logger.e(LOG_TAG, "Couldn't get the presenting activity to play video on phone");
            return;
        }

        Logger.d(LOG_TAG, "Playing video on phone");

        MetricsAdapter.newMobileView(videoInfo);

        // Contextual status passed along with the playback request
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // This default status is kept for any state other than PHONE_CONNECTED or
        // SCREEN_CONNECTED.
        BelsarioStatus belsarioStatus = new BelsarioStatus();
        if (deviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
            belsarioStatus = new BelsarioStatus(4);
        } else if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            belsarioStatus = new BelsarioStatus(5);
        }

        BelsarioContext.getInstance().playVideoOnPhone(presentingActivity, videoInfo.getAppVideoObject(), requestedStartPosition, shouldAutoplay, belsarioStatus);

        // Only a RemoteActivity is finished after the handoff; other presenting activities stay
        // open.
        if (presentingActivity instanceof RemoteActivity) {
            presentingActivity.finish();
        }

        // Cleanup last played video
        CurrentVideoModel.getInstance().clearRequestedAndCurrentVideo();

    }
}
