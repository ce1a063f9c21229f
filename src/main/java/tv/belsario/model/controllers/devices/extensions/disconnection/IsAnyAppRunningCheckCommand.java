/*
 * A command that succeeds only if the device controller reports that some app is running. A false
 * answer and a failed query both become the same GENERIC_ERROR failure. The answer is passed
 * through a static nested callback that holds the command's callback by weak reference, so if that
 * callback has already been collected, the result is dropped silently.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class IsAnyAppRunningCheckCommand extends Command<Boolean> {

    private final DeviceController mClient;

    public IsAnyAppRunningCheckCommand(DeviceController client) {
        mClient = client;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Checking if any app is running ...");
        // Each run of the action sends a new query to the controller.
        mClient.isAnyAppRunning(new IsAnyAppRunningCallback(callback));
    }

    /**
     * Static, so the pending query keeps no reference to the enclosing command.
     */
    private static class IsAnyAppRunningCallback implements ICommandCallback<Boolean> {
        private final WeakReference<ICommandCallback<Boolean>> callbackWeakReference;

        IsAnyAppRunningCallback(ICommandCallback<Boolean> callback) {
            callbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onSuccess(Boolean running) {
            Logger.v("IsAnyAppRunningCheckCommand", "App is running = " + running);
            ICommandCallback<Boolean> callback = callbackWeakReference.get();
            if (null != callback) {
                // Only a true answer counts as success; false becomes a failure, so a wrapping
                // check treats "nothing running" like an unreachable device.
                if (running) {
                    callback.onSuccess(running);
                } else {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                }
            }
        }

        @Override
        public void onFailure(BelsarioError belsarioError) {
            ICommandCallback<Boolean> callback = callbackWeakReference.get();
            if (null != callback) {
                // The controller's own error is replaced with the generic "not running" error, so
                // callers cannot tell a failed query from a false answer.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
            }
        }
    }
}
