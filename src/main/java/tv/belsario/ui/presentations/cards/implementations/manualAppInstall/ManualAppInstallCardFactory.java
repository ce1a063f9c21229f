/*
 * Builds the manual app install card. create always returns a new ManualAppInstallCardFragment,
 * ignoring cardTag and the layout config passed to the base factory.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class ManualAppInstallCardFactory extends BaseCardsFactory {

    public ManualAppInstallCardFactory(final LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String cardTag)
    {
        return new ManualAppInstallCardFragment();
    }
}
