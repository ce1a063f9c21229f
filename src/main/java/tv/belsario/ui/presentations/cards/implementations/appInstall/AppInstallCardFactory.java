/*
 * Chooses which app install card view to build from the app install layout name in the UI config,
 * returning either the V2 styleable fragment or the default styleable fragment.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class AppInstallCardFactory extends BaseCardsFactory {

    private static final String LAYOUT_INTERSTITIAL_VERSION1 = "interstitial_v1";
    private static final String LAYOUT_INTERSTITIAL_VERSION2 = "interstitial_v2";

    public AppInstallCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        BaseCardView appInstallCardFragment = null;

        String appInstallLayout = UiConfigManager.getInstance().getCardAppInstallLayout();

        // Only the exact string interstitial_v2 selects the V2 fragment; interstitial_v1, null or
        // any other value falls through to the default, so this never returns null, and className
        // is not consulted.
        if(LAYOUT_INTERSTITIAL_VERSION2.equals(appInstallLayout))
            appInstallCardFragment = new StyleableAppInstallCardFragmentV2();
        else
            appInstallCardFragment = new StyleableAppInstallCardFragment();
        return appInstallCardFragment;
    }
}
