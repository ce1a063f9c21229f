package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between a device selection card and its controller. Both device selection fragments
 * implement View.
 */
public interface DeviceSelectionCardContract {

    interface View extends BaseCardView<DeviceSelectionCardContract.Controller> {

        /**
         * Called whenever the Wifi status on the device has changed.
         */
        void onWifiStatusChanged();

        /**
         * Called whenever allowed devices list is changed in DeviceCache
         */
        void onAllowedDeviceListChanged();

        /**
         * Called whenever the {@link DeviceInstance} status changes. This can be to a state like
         * connecting, connected etc.
         */
        void onDeviceConnectionStatusChanged();

        /**
         * Scroll the device list to a position.
         *
         * @param position position to scroll
         */
        void smoothScrollToListPosition(int position);
    }

    /**
     * Receives the user's choices from the card. The fragments check for a null controller before
     * every call.
     */
    interface Controller extends BaseCardViewController {

        /**
         * Called when the user selects a {@link DeviceInstance}
         *
         * @param deviceInstance selected {@link DeviceInstance}
         */
        void userDidSelectDevice(DeviceInstance deviceInstance);

        /**
         * Called when the user acknowledges troubleshooting view
         */
        void userAcknowledgedTroubleShootingView();

        SmartPlayOptions getSmartPlayOptions();
    }
}
