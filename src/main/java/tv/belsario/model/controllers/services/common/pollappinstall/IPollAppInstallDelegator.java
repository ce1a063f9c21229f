package tv.belsario.model.controllers.services.common.pollappinstall;

import tv.belsario.utils.ICommandCallback;

/**
 * A service controller that can tell whether its application is installed, so that
 * PollAppInstallDelegate can poll it
 */
public interface IPollAppInstallDelegator {

    void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback);

    String getAppID();
}
