/*
 * Builds the cast introduction card, but only when the configured cast introduction layout is the
 * overlay layout.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class CastIntroductionCardFactory extends BaseCardsFactory {

    public CastIntroductionCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        BaseCardView deviceSelectionCardFragment = null;

        LayoutsConfig.CardLayout cardLayout = mUiConfigManager.getCardCastIntroductionLayout();
        // Any layout other than OVERLAY, including null, leaves the result null, so callers of
        // create must handle a missing card; className is ignored.
        if (LayoutsConfig.CardLayout.OVERLAY == cardLayout) {
            deviceSelectionCardFragment = new CastIntroductionCardOverlayFragment();
        }

        return deviceSelectionCardFragment;
    }
}
