/*
 * Chooses the smart-install card implementation from the configured layout rather than from the
 * requested class name.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

/*
    Smart install cards implementation factory
 */
public class SmartInstallCardFactory extends BaseCardsFactory {

    public SmartInstallCardFactory(LayoutsConfig config) {
        super(config);
    }

    @Override
    public BaseCardView create(String cardFragmentClassName) {

        // Stays null unless the layout is OVERLAY, so callers receive null for any other layout
        // and must handle it.
        BaseCardView cardView = null;

        LayoutsConfig.CardLayout cardLayout = mUiConfigManager.getCardSmartInstallLayout();

        if (LayoutsConfig.CardLayout.OVERLAY == cardLayout) {
            cardView  = new SmartInstallOverlayFragment();
        }

        return cardView;
    }
}
