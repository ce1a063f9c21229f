package tv.belsario.diagnostics;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Wrap the Init command and:
 * 1. See if diagnostics was recently run.  If so ... it's ok
 * 2. If it hasn't been run, run it before the SDKInitCommand.
 * 3. If the Wait timeout expires, just run
 */
class SDKInitWrapperDiagnosticsCommand extends Command<Boolean> {

    // Logging
    private static final String LOG_TAG = SDKInitWrapperDiagnosticsCommand.class.getSimpleName();

    // Regular Commands
    private CheckLastDiagnosticsTimeCommand checkCommand;
    private WaitForDiagnosticsCommand waitForDiagnosticsCommand;
    private SDKInitDiagnosticsCommand initDiagnosticCommand;

    // Async Callbacks
    private WaitForDiagnosticsCommandCallback waitForDiagnosticsCommandCallback;


    /**
     * Runs init diagnostics only if CheckLastDiagnosticsTimeCommand reports true. Otherwise it
     * reports its result straight to the caller.
     */
    protected void action(final ICommandCallback<Boolean> callback) {

        // Check if diagnostics was recently run, and if not, then
        // run it.
        checkCommand = new CheckLastDiagnosticsTimeCommand();
        checkCommand.execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {

                Logger.v(LOG_TAG, "CheckLastDiagnosticsTimeCommand onSuccess");

                // A false status means diagnostics are not needed, so the caller is answered at
                // once and SDKInitDiagnosticsCommand never runs.
                if (status != true) {
                    Logger.w(LOG_TAG, "CheckLastDiagnosticsTimeCommand returned FALSE (not running diagnostics)");
                    callback.onSuccess(status);
                } else {
                    // Wait for a little time to see if the diagnostics command
                    // gets executed.  Or at the worst, if it times out, we just
                    // do the SDK INIT anyway
                    executeWaitCommand(callback);
                }

            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.i(LOG_TAG, "CheckLastDiagnosticsTimeCommand onFailure " + error.toString());
                callback.onFailure(error);
            }
        });

    }


    void executeWaitCommand(ICommandCallback<Boolean> callback) {

        waitForDiagnosticsCommand = new WaitForDiagnosticsCommand();
        // WaitForDiagnosticsCommand never calls back by itself, so this timeout is what ends the
        // wait.
        waitForDiagnosticsCommand.setTimeout(15000);

        waitForDiagnosticsCommandCallback = new WaitForDiagnosticsCommandCallback();
        // The caller's callback is passed through so that SDKInitDiagnosticsCommand, not this
        // wrapper, delivers the final result.
        waitForDiagnosticsCommandCallback.callback = callback;

        waitForDiagnosticsCommand.execute(waitForDiagnosticsCommandCallback);
    }

    /**
     * Callback for the WaitForDiagnostics Command
     */
    private class WaitForDiagnosticsCommandCallback implements ICommandCallback<Boolean> {

        ICommandCallback<Boolean> callback;

        @Override
        public void onSuccess(Boolean status) {

            Logger.i(LOG_TAG, "WaitForDiagnosticsCommand onSuccess");
            // Execute the SDK init diagnostics command
            initDiagnosticCommand = new SDKInitDiagnosticsCommand();
            initDiagnosticCommand.execute(callback);
        }

        @Override
        public void onFailure(BelsarioError error) {

            // Failure is handled the same as success, so init diagnostics still run.
            Logger.i(LOG_TAG, "WaitForDiagnosticsCommand onFailure (that is ok) " + error.toString());
            // Execute the SDK init diagnostics command
            initDiagnosticCommand = new SDKInitDiagnosticsCommand();
            initDiagnosticCommand.execute(callback);
        }
    }


}
