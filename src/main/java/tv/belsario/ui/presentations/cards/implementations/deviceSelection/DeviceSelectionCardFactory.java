/*
 * Chooses which device-selection card to build from the current video session and the layout
 * config. With no requested video it builds a cast-button card; with one it builds a smart-play
 * card. A layout setting then picks the full or the overlay form of each.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;
import tv.belsario.utils.Logger;

public class DeviceSelectionCardFactory extends BaseCardsFactory {

    public DeviceSelectionCardFactory(LayoutsConfig uiConfigManager) {
        super(uiConfigManager);
    }

    @Override
    public BaseCardView create(String cardId) {
        BaseCardView cardFragment;
        if (CurrentVideoModel.getInstance().getRequestedVideo() == null) {
            // Only OVERLAY gives the overlay cast card. Every other layout value, including null,
            // falls to the full fragment.
            if (mUiConfigManager.getCardCastIconLayout() == LayoutsConfig.CardLayout.OVERLAY) {
                Logger.i("DeviceSelectionCard","CastButtonDeviceSelectionCardOverlayFragment");
                cardFragment = new CastButtonDeviceSelectionCardOverlayFragment();
            } else {
                Logger.i("DeviceSelectionCard","CastButtonDeviceSelectionCardFragment");
                cardFragment = new CastButtonDeviceSelectionCardFragment();
            }
        } else {
            // The test is the other way round here: only INTERSTITIAL gives the full smart-play
            // card, so any other value, including null, yields the overlay form.
            if (mUiConfigManager.getCardSmartPlayLayout() == LayoutsConfig.CardLayout.INTERSTITIAL) {
                Logger.i("DeviceSelectionCard","SmartPlayDeviceSelectionCardFragment");
                cardFragment = new SmartPlayDeviceSelectionCardFragment();
            } else {
                Logger.i("DeviceSelectionCard","SmartPlayDeviceSelectionCardOverlayFragment");
                cardFragment = new SmartPlayDeviceSelectionCardOverlayFragment();
            }
        }
        return cardFragment;
    }
}
