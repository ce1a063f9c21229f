package tv.belsario.ui.workflows.states.types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.utils.Logger;

//
// Has one child who can actually do something
//
public class ParentStateManager extends ThreadSafeStateManager {

    public ParentStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //
    // Workflow up wants to resume, so it's your turn
    //
    @Override
    public boolean resume(TreeStateManager nextState) {
        // Off the main thread, super posts the call and returns false. The posted call runs this
        // whole method again on the main thread.
        if (!super.resume(nextState)) {
            return false;
        }

        //
        // We have no child.  Very bad!
        //
        if (null == childStateManager) {
            Logger.d(LOG_TAG, "Resume called when child is nil!");
            return false;
        }

        // What the parent does depends on the state the child ended in.
        switch (childStateManager.subState) {
            //
            // For robustness, we will start the child if it is idle
            //
            case IDLE: {
                // An idle child is started instead of being treated as an error.
                childStateManager.start();
                break;
            }
            //
            // Child is resumed or stopped.  Nothing to do but log it.
            //
            case RESUMED: {
                Logger.d(LOG_TAG, "Resume called when child is resumed!");
                break;
            }
            case STOPPED: {
                Logger.d(LOG_TAG, "Resume called when child is stopped!");
                break;
            }
            case FAILED: {
                onChildFailed();
                break;
            }
            case FINISHED: {
                // nextState comes from the finishing child. The base handler acts only when it is
                // a StopStateManager.
                onChildFinished(nextState);
                break;
            }

            // STARTED and PAUSED children land here and are ignored.
            default:
                // Huh?  Not a legit state for child to be in when we are being resumed
                break;
        }

        return true;
    }

    //
    // Default to just start the child.
    //
    protected void startChild(Class child) {
        // Pause me
        pause();

        // Start child
        TreeStateManager childInstance = createChildForClass(child);
        // This parent is already paused before the child is built, so the new child runs while the
        // parent waits for its resume.
        if (null != childInstance) {
            childStateManager = childInstance;
            childStateManager.start();
        } else {
            Logger.e(LOG_TAG, "Error starting child");
            onFailure();
        }
    }

    @VisibleForTesting
    @Nullable
    public TreeStateManager createChildForClass(@NonNull Class child) {
        TreeStateManager childInstance = null;
        // The workflow manager may map the requested class to another one. The resolved class must
        // declare a constructor taking one TreeStateManager, which receives this as parent.
        Class resolvedChild = BelsarioUi.getWorkflowManager().getStateForClass(child);

        try {
            Constructor constructor = resolvedChild.getDeclaredConstructor(TreeStateManager.class);
            childInstance = (TreeStateManager) constructor.newInstance(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Any reflection failure is printed and leaves null here.
        return childInstance;
    }

    //
    // Overrideable to be able to catch whether down or up is appropriate
    //
    protected boolean onChildFinished(TreeStateManager nextState) {
        // A stop passed up makes this parent finish with the same stop, so the chain unwinds
        // parent by parent to the root. The false result tells overrides not to go on.
        if (nextState instanceof StopStateManager) {
            onFinish(nextState);
            return false;
        }
        return true;
    }

    protected void onChildFailed() {
        // Remove child from my list
        childStateManager = null;
        // Failure propagates: this state fails and resumes its own parent with no next state.
        onFailure();
    }

}
