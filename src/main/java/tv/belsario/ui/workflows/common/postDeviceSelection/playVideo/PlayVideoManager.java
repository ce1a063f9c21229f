package tv.belsario.ui.workflows.common.postDeviceSelection.playVideo;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayOnTVManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * PlayVideoManager plays the requested video on the phone or on the TV,
 * depending on the selected device state.
 */
public class PlayVideoManager extends ParentStateManager {

    public PlayVideoManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // Check if device state is phone connected or screen connected or disconnected
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // Any other state starts no child and does not finish, so the workflow stays in this
        // manager.
        switch (deviceState) {
            case PHONE_CONNECTED:
                startChild(PlayOnPhoneManager.class);
                break;
            case SCREEN_CONNECTED:
                startChild(PlayOnTVManager.class);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        // A child that names PlayOnPhoneManager as the next state restarts playback on the phone.
        // Every other outcome, including a null next state, finishes this manager.
        if (null != nextState && nextState instanceof PlayOnPhoneManager) {
            startChild(PlayOnPhoneManager.class);
            return true;
        }
        onFinish();
        return true;
    }
}
