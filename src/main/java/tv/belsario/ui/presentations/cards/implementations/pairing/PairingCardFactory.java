package tv.belsario.ui.presentations.cards.implementations.pairing;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

/**
 * Helper class to create Pairing UI Components
 * based on the UI style specified by the developer.
 */
public class PairingCardFactory extends BaseCardsFactory {

    public PairingCardFactory(LayoutsConfig uiConfigManager) {
        super(uiConfigManager);
    }

    @Override
    public BaseCardView create(String className) {

        // Only "variable", in any letter case, selects its own class; any other value, including
        // null, gives the styleable card.
        String layout = mUiConfigManager.getPairingCardLayout();

        // Variable layout has its own class...
        if ("variable".equalsIgnoreCase(layout)) {
            return new VariablePairingCardFragment ();
        }

        // Any other style, use a common styleable view
        return new StyleablePairingCardFragment();
    }
}
