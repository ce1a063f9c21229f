/*
 * Declares launching an applet by ID and looking up a channel ID per media app ID.
 */
package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Extension to VGA functionality
 */

public interface IVGAController {

    void launchApplet(String appID, ICommandCallback<Boolean> callback);
    String getChannelID(String mediaAppID);

}
