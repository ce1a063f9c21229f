package tv.belsario.ui.workflows.states.types;

import java.util.Locale;

//
// This parent class has one peer child in time
//
public abstract class TreeStateManager extends ViewStateManager {

    protected TreeStateManager parentStateManager;
    protected TreeStateManager childStateManager;

    /**
     * Static counter. Each root gets a new id and every descendant copies it, so log lines from
     * one tree share the same number.
     */
    private static int globalTraversalID = 0;
    private int depth;
    private int traversalID;

    public TreeStateManager(TreeStateManager parentStateManager) {
        super();
        this.parentStateManager = parentStateManager;

        if (null == this.parentStateManager) {
            // The root has depth 1, and each child is one deeper than its parent.
            this.depth = 1;
            // Increment global ID
            this.traversalID = ++globalTraversalID;
        } else {
            this.depth = this.parentStateManager.depth+1;
            // Set to same traversal as parent
            this.traversalID = this.parentStateManager.traversalID;

        }
    }

    @Override
    public String getStateNameString() {
        // Indents by 3 spaces per level, so depth 2 gives a 6-space field and nesting shows in the
        // logs.
        return String.format(Locale.US, "[%d] %s %s", traversalID, String.format("%"+(3*depth)+"s", " "), super.getStateNameString());
    }

    public boolean start(TreeStateManager nextState) {
        if (beforeStart()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean start() {
        return start(null);
    }

    public boolean resume(TreeStateManager nextState) {
        if (beforeResume()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        return resume(null);
    }

    @Override
    public boolean stop() {
        if (null != childStateManager) {
            // The child is stopped before this state, so the bottom of the tree stops first.
            childStateManager.stop();
        }
        return beforeStop();
    }

    public TreeStateManager getRoot() {
        if (null == parentStateManager) {
            return this;
        } else {
            return parentStateManager.getRoot();
        }
    }

    //
    // Override with care!  There is an expectation that if you acquired a
    // child AND the child is in a non terminal state, it will be stopped when the parent
    // is stopped
    //
    public boolean onFinish(TreeStateManager nextState) {

        if (beforeOnFinish()) {

            // The child reference is dropped before the parent resumes. nextState is forwarded so
            // the parent can choose to continue or stop.
            childStateManager = null;
            if (null != parentStateManager) {
                parentStateManager.resume(nextState);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onFinish() {
        return onFinish(null);
    }

    @Override
    public boolean onFailure() {

        if (beforeOnFailure()) {
            childStateManager = null;
            // Failed.  Up the tree we go!
            if (null != parentStateManager) {
                // Resumes the parent with no next state. A ParentStateManager sees this child
                // FAILED and fails in turn.
                parentStateManager.resume();
            }
            return true;
        }

        return false;
    }

    public TreeStateManager getChildStateManager() {
        return childStateManager;
    }

}
