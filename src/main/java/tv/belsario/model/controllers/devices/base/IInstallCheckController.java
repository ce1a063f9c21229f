package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Checks whether an application has to be installed on the device and whether it is installed
 */
public interface IInstallCheckController
{
    boolean requiresAppInstall();

    void isAppInstalled(ICommandCallback<Boolean> callback);
    /**
     * Checks a given app by its app ID and DIAL name. The result comes back through the callback.
     */
    void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback);

}
