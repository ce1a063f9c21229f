/*
 * Builds a DeviceCardFragment for every request, whatever class name or layout config is given.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class DeviceCardFactory extends BaseCardsFactory {

    public DeviceCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        return new DeviceCardFragment();
    }
}
