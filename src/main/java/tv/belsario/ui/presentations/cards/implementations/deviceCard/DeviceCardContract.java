/*
 * Declares the connected device card's view, which is told when the device state changes, and its
 * controller, which is told when the user presses disconnect.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface DeviceCardContract {

    interface View extends BaseCardView<Controller> {

        void onDeviceStateChanged();

    }

    interface Controller extends BaseCardViewController {
        void userDidPressDisconnect();
    }
}
