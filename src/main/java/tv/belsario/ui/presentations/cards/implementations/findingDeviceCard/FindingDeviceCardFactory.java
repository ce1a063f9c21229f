/*
 * Builds the finding-device card from the layout setting read through the inherited config object.
 * Only the OVERLAY layout yields a card, an overlay fragment. Any other layout makes create return
 * null, and cardTag is ignored.
 */
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class FindingDeviceCardFactory extends BaseCardsFactory
{
    public FindingDeviceCardFactory(LayoutsConfig uiLayoutConfig)
    {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String cardTag)
    {
        BaseCardView card = null;

        LayoutsConfig.CardLayout findingDeviceLayout = mUiConfigManager.getFindingDeviceLayout();

        if (LayoutsConfig.CardLayout.OVERLAY == findingDeviceLayout) {
            card = new FindingDeviceCardOverlayFragment();
        }

        return card;
    }
}
