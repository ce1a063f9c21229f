package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Workflow: Smart Help
 *
 * Steps:
 * 1. Show the cast introduction
 * 2. Go on to smart install
 */
public class SmartHelpManager extends ParentStateManager {

    public SmartHelpManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState))
            return false;

        boolean shouldPerformSmartHelp = true;

        // show the cast introduction first, then go on to smart install
        startChild(CastIntroductionManager.class);
        return true;
    }

    /**
     * A next state from either child ends smart help with that state. Otherwise the cast
     * introduction is followed by smart install, and smart install ends smart help with no next
     * state.
     */
    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {

        // If the base class rejects the finish, nothing further happens.
        if (!super.onChildFinished(nextState))
            return false;

        if (null != nextState) {
            onFinish(nextState);
            return true;
        }

        if (childStateManager instanceof CastIntroductionManager) {
            startChild(SmartInstallManager.class);
            return true;
        }

        onFinish();
        return true;
    }
}
