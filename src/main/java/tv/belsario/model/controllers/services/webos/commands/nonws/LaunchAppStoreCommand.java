/*
 * Queues a LaunchAppStoreWSCommand, built with the given WebOS app id, on the shared WSProcessor.
 * The caller's callback is handed straight to that command, so its outcome reaches the caller with
 * no translation here.
 */
package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppStoreWSCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

public class LaunchAppStoreCommand extends Command {

    private WSProcessor mWSProcessor;
    private String mWebOSAppID;

    public LaunchAppStoreCommand(WSProcessor wsProcessor, String webOSAppID) {

        mWSProcessor = wsProcessor;
        mWebOSAppID = webOSAppID;
    }

    @Override
    protected void action(final ICommandCallback commandCallback) {

        LaunchAppStoreWSCommand launchAppStoreCommand = new LaunchAppStoreWSCommand(mWebOSAppID, commandCallback);
        mWSProcessor.addCommand(launchAppStoreCommand);
    }
}
