/*
 * Reports through the caller's callback whether the app store is the current foreground app on the
 * TV. action queues a GetForegroundAppCommand on the shared WSProcessor and translates its result.
 * A matching app id gives success with true; any other id, or a failed lookup, gives failure.
 */
package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CheckAppStoreInForegroundCommand extends Command {

    /**
     * Compared case-insensitively with the foreground app id.
     */
    private static String mAppStoreId = "com.webos.app.discovery";
    private WSProcessor mWSProcessor;

    public CheckAppStoreInForegroundCommand(WSProcessor wsProcessor) {

        mWSProcessor = wsProcessor;
    }

    @Override
    protected void action(final ICommandCallback commandCallback) {
        GetForegroundAppCommand getForegroundAppCommand = new GetForegroundAppCommand(new ICommandCallback<String>() {

            @Override
            public void onSuccess(String appID) {

                // For example, "COM.WEBOS.APP.DISCOVERY" matches, while null or "NONE" fall to the
                // failure branch.
                if ((null != appID) && (!appID.equalsIgnoreCase("NONE")) && (appID.equalsIgnoreCase(mAppStoreId))) {
                    Logger.d(LOG_TAG, "App store is running");
                    commandCallback.onSuccess(true);
                } else {
                    Logger.d(LOG_TAG, "App store is not running");
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App store is not running"));
                }
            }

            @Override
            public void onFailure(BelsarioError cmdError) {

                // The fallback text is used only for the log; the original error, possibly null,
                // is passed on unchanged.
                String errMsg = "Unknown error";
                if (null != cmdError) {
                    errMsg = cmdError.getLocalizedMessage();
                }
                Logger.e(LOG_TAG, "Failed to verify running state of the app store. Error = " + errMsg);
                commandCallback.onFailure(cmdError);
            }
        });

        mWSProcessor.addCommand(getForegroundAppCommand);
    }
}
