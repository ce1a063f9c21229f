/*
 * Pairs the smart-install card's view with a controller that receives the user's yes or no answer
 * and supplies the device the install is for.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/*
 * Contract for the Smart App install card view
 */
public interface SmartInstallCardContract {

    interface View extends BaseCardView<Controller> {

    }

    interface Controller extends BaseCardViewController {

        void userDidYes();

        void userDidNo();

        DeviceInstance getAppInstallDevice();
    }
}
