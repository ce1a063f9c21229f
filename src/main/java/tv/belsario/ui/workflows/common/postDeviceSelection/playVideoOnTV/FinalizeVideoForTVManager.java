/*
 * Decides, once a screen device is connected, whether the requested video can go straight on to TV
 * playback or whether the user must first choose between it and the video already on the screen.
 * start runs execute, which reads the connected screen device, the selected device state and the
 * requested and current videos, then fails, finishes, or shows the switch-video card. When the
 * card is shown, the user's choice arrives through the two controller callbacks, each of which
 * adjusts CurrentVideoModel before finishing. While the card is up, current-video broadcasts
 * refresh it.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/*
 * FinalizeVideoForTVManager decides, once a screen device is connected, whether the
 * requested video can go straight to the TV or whether the user should first be asked
 * to switch from the video that is currently on the screen.
 */
public class FinalizeVideoForTVManager extends ThreadSafeStateManager
        implements SwitchVideoCardContract.Controller {

    // ----------------------------------------------------------------------
    // Constructor and super-class methods
    // ----------------------------------------------------------------------

    public FinalizeVideoForTVManager(TreeStateManager treeStateManager) {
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

        shouldPopCardOnHide = false;
        // The card is kept in view so onCurrentVideoInfoUpdated can refresh it, and this manager
        // is passed as the card's controller, so the user's answer comes back through
        // userDidChooseToSwitchVideos or userDidChooseToCancelSwitch.
        view = BelsarioUi.getStackManager().showSwitchVideoCard(this);

        return true;
    }

    @Override
    public boolean start() {

        if (!super.start()) {
            return false;
        }

        // Once the base start succeeds, the result is that of execute, which always returns true;
        // the outcome is reported through onFailure, onFinish or show instead.
        return execute();

    }

    /**
     * Example: a connected screen, requested GUID "a", current GUID "b" and the switch flag on
     * lead to show(), and the state then waits for a card callback instead of finishing.
     */
    private boolean execute() {
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        // Without a connected screen device there is nowhere to play, so the state fails rather
        // than finishes.
        if (null == device) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }

        CurrentDeviceModel.DeviceState state = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        VideoInfo requested = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo current = CurrentVideoModel.getInstance().getCurrentVideo();

        // Any other device state skips every video check below and falls through to onFinish at
        // the end.
        if (state == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {

            // With neither a requested nor a current video there is nothing to play; this is the
            // only video combination that fails.
            if (null == requested && null == current) {
                Logger.d(LOG_TAG, String.format("[%s] Requested == null. Current == null.", device.mFriendlyName));
                onFailure();
                return true;
            }
            else if (null == requested && null != current) {
                // With exactly one of the two videos set there is no conflict to resolve, so the
                // flow simply continues.
                Logger.d(LOG_TAG, String.format("[%s] Requested == null. Current != null.", device.mFriendlyName));
                onFinish();
                return true;
            }
            else if (null != requested && null == current) {
                Logger.d(LOG_TAG, String.format("[%s] Requested != null. Current == null.", device.mFriendlyName));
                onFinish();
                return true;
            }
            else if (null != requested && null != current) {
                    // Matching GUIDs mean the requested video is already the current one, so no
                    // prompt is needed.
                    if (requested.getGUID().equals(current.getGUID())) {
                        Logger.d(LOG_TAG, String.format("[%s] Requested is same as current", device.mFriendlyName));
                        onFinish();
                        return true;
                    } else {
                        // The UI configuration can turn the prompt off, in which case differing
                        // videos also finish without asking the user.
                        boolean mShouldShowSwitchVideoCard = UiConfigManager.getInstance().getFlowSwitchVideoShowOnSmartPlay();

                        if (!mShouldShowSwitchVideoCard) {
                            onFinish();
                            return true;
                        }
                        Logger.d(LOG_TAG, String.format("[%s] Requested is not same as current", device.mFriendlyName));
                        Logger.d(LOG_TAG, "Switch Video");
                        // Here the state does not finish; it stays open until the user answers on
                        // the card.
                        show();
                    }
                return true;
                }
        }
        // Reached only when the device state is not SCREEN_CONNECTED, since all four video
        // combinations above return.
        onFinish();
        return true;
    }

    // ----------------------------------------------------------------------
    // Model listener methods
    // ----------------------------------------------------------------------

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        // Updates arriving before show has set view are ignored by the handler, so only a visible
        // switch card is refreshed.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCurrentVideoInfoUpdated();
            }
        }, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));
    }

    // ----------------------------------------------------------------------
    // Model event methods
    // ----------------------------------------------------------------------

    private void onCurrentVideoInfoUpdated() {
        if (null != view)
            ((SwitchVideoCardContract.View) view).updateUIForVideo();
    }

    // ----------------------------------------------------------------------
    // SwitchVideoCard.Controller methods
    // ----------------------------------------------------------------------

    @Override
    public void userDidChooseToSwitchVideos() {

        // Stop the current video
        CurrentVideoModel.getInstance().stop();

        // Finishing after the stop lets the parent PlayOnTVManager move on to
        // PlayVideoOnTVManager.
        onFinish();
    }

    @Override
    public void userDidChooseToCancelSwitch() {

        // Copying the current video into the requested slot keeps what is already on the screen as
        // the video the next step works with, instead of the new request.
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();

        onFinish();

    }
}
