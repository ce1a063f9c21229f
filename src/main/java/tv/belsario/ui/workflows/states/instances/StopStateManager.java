/*
 * Finishes the moment it starts; passed as the next state, its type tells
 * ParentStateManager.onChildFinished to finish upward instead of continuing.
 */
package tv.belsario.ui.workflows.states.instances;

import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class StopStateManager extends ThreadSafeStateManager {

    public StopStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {

        if (!super.start()) {
            return false;
        }

        onFinish();
        return true;

    }
}
