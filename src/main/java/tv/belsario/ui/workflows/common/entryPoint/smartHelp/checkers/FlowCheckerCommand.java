/*
 * Base class for the smart-help flow checkers: running the command's action just calls
 * shouldProceedWithFlow, which subclasses override.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

public class FlowCheckerCommand<T> extends Command<T> {

    /**
     * Override this method in the child implementation
     */
    public void shouldProceedWithFlow(@NonNull ICommandCallback<T> callback) {
        // The default body calls neither onSuccess nor onFailure on the callback.
        return;
    }

    protected void action(@NonNull ICommandCallback<T> callback) {
        shouldProceedWithFlow(callback);
    }

}
