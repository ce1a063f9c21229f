/*
 * Declares the cast introduction card's view, which is handed updated device lists to display, and
 * its controller, which is told which device the user selected.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface CastIntroductionCardContract {

    interface View extends BaseCardView<Controller> {
        void onDeviceListUpdated(List<DeviceInstance> deviceList);
    }

    interface Controller extends BaseCardViewController {
        void onDeviceSelected(DeviceInstance deviceInstance);
    }
}
