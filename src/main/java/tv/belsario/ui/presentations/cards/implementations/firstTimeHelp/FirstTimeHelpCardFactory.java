/*
 * Chooses the first-time help card from the configured card type. STYLEABLE gives the styleable
 * fragment; any other value, including null, falls back to the classic one, so create never
 * returns null.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class FirstTimeHelpCardFactory extends BaseCardsFactory {

    public FirstTimeHelpCardFactory(final LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String cardTag)
    {

        LayoutsConfig.CardType cardType = mUiLayoutConfig.getFirstTimeHelpCardType();

        if( LayoutsConfig.CardType.STYLEABLE.equals(cardType) ) {
            return new StyleableFirstTimeHelpCardFragment();
        }
        return new ClassicFirstTimeHelpCardFragment();
    }
}
