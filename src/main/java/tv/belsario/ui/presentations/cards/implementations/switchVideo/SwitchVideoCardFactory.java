/*
 * Builds the switch-video card, choosing between the styleable and classic variants from the
 * layout configuration given at construction.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class SwitchVideoCardFactory extends BaseCardsFactory {

    /**
     * Constructor
     *
     * @param config config
     */
    public SwitchVideoCardFactory(LayoutsConfig config) {
        super(config);
    }

    @Override
    public BaseCardView create(String className) {
        // Only the STYLEABLE type selects the styleable card; any other value, including null,
        // yields the classic one. The className argument is ignored.
        LayoutsConfig.CardType type = mUiLayoutConfig.getSwitchVideoCardType();
        if (LayoutsConfig.CardType.STYLEABLE.equals(type))
            return new StyleableSwitchVideoCardFragment();
        else
            return new ClassicSwitchVideoCardFragment();
    }
}
