/*
 * Runs the TV playback flow as a parent state: start launches FinalizeVideoForTVManager, and once
 * that child finishes the parent starts PlayVideoOnTVManager. A finished PlayOnPhoneManager child
 * ends this parent with that child passed along, and any other case ends it plainly.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class PlayOnTVManager extends ParentStateManager {

    // ----------------------------------------------------------------------
    // Constructor and super-class methods
    // ----------------------------------------------------------------------

    public PlayOnTVManager(TreeStateManager treeStateManager) {
        super(treeStateManager);
    }

    // ----------------------------------------------------------------------
    // TreeStateManager methods
    // ----------------------------------------------------------------------

    @Override
    public boolean start() {

        if (!super.start()) {
            return false;
        }

        // The finalize step runs first so the switch-video decision is settled before playback
        // starts.
        startChild(FinalizeVideoForTVManager.class);
        return true;

    }

    // ----------------------------------------------------------------------
    // ParentStateManager Methods
    // ----------------------------------------------------------------------

    @Override
    protected boolean onChildFinished(TreeStateManager childFinished) {
        if (childFinished instanceof PlayOnPhoneManager) {
            // This is coming from the PlayOnPhone child
            onFinish(childFinished);
        } else if (childStateManager instanceof FinalizeVideoForTVManager) {
            // This test reads the childStateManager field rather than the childFinished argument,
            // so the currently held child selects this branch.
            startChild(PlayVideoOnTVManager.class);
        } else {
            onFinish();
        }
        // The event is always reported as handled.
        return true;
    }
}
