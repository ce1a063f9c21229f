package tv.belsario.ui.workflows.v1.entryPoint;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.workflows.common.deviceSelection.AppLaunchAndConnectManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.ui.workflows.v2.EntryPointManagerV2;

/**
 * Entry points of the CLASSIC workflow. They run as in V2, except that no device card is shown:
 * a selected device that is not connected yet is launched and connected by
 * AppLaunchAndConnectManager, and post device selection follows when there is a video.
 */
public class EntryPointManagerV1 extends EntryPointManagerV2 {

    public EntryPointManagerV1() {
        super();
    }

    @Override
    protected void startChild(Class child) {
        if (DeviceCardManager.class == child
                && CurrentDeviceModel.DeviceState.SCREEN_CONNECTED != CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()) {
            child = AppLaunchAndConnectManager.class;
        }
        super.startChild(child);
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextStateManager) {
        if (childStateManager instanceof AppLaunchAndConnectManager && !(nextStateManager instanceof StopStateManager)) {
            if (null != CurrentVideoModel.getInstance().getRequestedVideo() || null != CurrentVideoModel.getInstance().getCurrentVideo()) {
                startChild(PostDeviceSelectionManager.class);
            } else {
                // Stop self
                onFinish();
            }
            return true;
        }

        return super.onChildFinished(nextStateManager);
    }
}
