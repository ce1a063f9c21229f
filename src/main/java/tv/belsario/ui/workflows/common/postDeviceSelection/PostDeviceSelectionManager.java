package tv.belsario.ui.workflows.common.postDeviceSelection;

import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayVideoManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * PostDeviceSelectionManager is kind of a pass-through workflow.
 * It runs the user authentication Belsario UI workflow and then
 * the play video workflow.
 */
public class PostDeviceSelectionManager extends ParentStateManager {

    public PostDeviceSelectionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager stateManager) {

        if (!super.start(stateManager)) {
            return false;
        }

        // Start userauth child after device is selected
        startChild(UserAuthStateManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {

        if (!super.onChildFinished(nextState)) {
            return false;
        }

        if (childStateManager instanceof UserAuthStateManager) {
            // Start play video manager after auth is done
            startChild(PlayVideoManager.class);
            return true;
        } else if (childStateManager instanceof PlayVideoManager) {
            // This finishes only after playback is done.
            onFinish();
            return true;
        }

        // Other child results are ignored and the manager keeps running.
        return true;
    }
}
