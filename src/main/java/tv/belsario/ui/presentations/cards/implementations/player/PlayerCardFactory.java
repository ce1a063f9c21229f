package tv.belsario.ui.presentations.cards.implementations.player;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;
import tv.belsario.utils.Logger;

public class PlayerCardFactory extends BaseCardsFactory {

    private static final String LOG_TAG = "PlayerCardFactory";
    private static final String LAYOUT_DEFAULT_INTERSTITIAL = "default_interstitial";
    private static final String LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL = "full_portrait_image_interstitial";

    public PlayerCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    /**
     * cardType is ignored. The CLASSIC player card type gives the classic card; otherwise the
     * configured player layout chooses. Only "full_portrait_image_interstitial" gives the V3 card.
     * Any other value, including null, gives V2, because equals is called on the constant.
     */
    @Override
    public BaseCardView create(String cardType) {
        Logger.d(LOG_TAG,"create invoked with layout config = " + UiConfigManager.getInstance().getCardPlayerLayout());
        if (LayoutsConfig.CardType.CLASSIC.equals(mUiLayoutConfig.getPlayerCardType())) {
            Logger.d(LOG_TAG, "return classic player card");
            return new PlayerCardFragment();
        } else if (LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL.equals(UiConfigManager.getInstance().getCardPlayerLayout())) {
            Logger.d(LOG_TAG, "return V3 player card");
            return new PlayerCardFragmentV3();
        } else {
            Logger.d(LOG_TAG, "return V2 player card");
            return new PlayerCardFragmentV2();
        }
    }
}
