/*
 * Declares the view and controller pair for the app install card; the view is bound to this
 * controller type, which reports whether installation succeeded, the device involved, or an error
 * message.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface AppInstallCardContract {

    interface View extends BaseCardView<Controller> {
    }

    interface Controller extends BaseCardViewController {
        int getInitialInstallStage();
        void installationDidComplete(boolean success, DeviceInstance device);
        void installationDidFailWithError(String errorMessage);
    }
}
