package tv.belsario.diagnostics;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * WaitForDiagnosticsCommand
 */
class WaitForDiagnosticsCommand extends Command<Boolean> {

    // Does nothing; the caller relies on the command's timeout to continue.
    protected void action(final ICommandCallback<Boolean> callback) {
    }
}
