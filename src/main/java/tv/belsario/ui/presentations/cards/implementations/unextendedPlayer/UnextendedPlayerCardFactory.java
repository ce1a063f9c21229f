/*
 * Creates the unextended player card, returning a new fragment every time regardless of the
 * requested class name or the configuration passed to the base factory.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class UnextendedPlayerCardFactory extends BaseCardsFactory {

    /**
     * Constructor
     *
     * @param config config
     */
    public UnextendedPlayerCardFactory(LayoutsConfig config) {
        super(config);
    }

    @Override
    public BaseCardView create(String className) {
        return new UnextendedPlayerCardFragment();
    }
}
