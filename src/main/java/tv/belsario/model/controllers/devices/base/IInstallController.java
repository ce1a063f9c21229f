package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Gets the application installed on the device through the device's app store
 */
public interface IInstallController
{
    boolean canLaunchAppStore();

    boolean canConfirmAppInstall();

    void launchAppStore(ICommandCallback<Boolean> callback);

    void confirmAppInstall(ICommandCallback<Boolean> callback);

    void cancelAppInstall(ICommandCallback<Boolean> callback);

    /**
     * Answers once the application shows up as installed, or fails when polling gives up.
     */
    void pollAppInstalled(ICommandCallback<Boolean> callback);
}
