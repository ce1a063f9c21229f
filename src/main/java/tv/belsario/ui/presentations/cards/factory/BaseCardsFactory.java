/*
 * Base for card factories: holds the layout config given at construction and an optional config
 * source, and returns null from create so that subclasses supply the actual card construction.
 */
package tv.belsario.ui.presentations.cards.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.source.UiConfigSource;
import tv.belsario.ui.presentations.cards.base.BaseCardView;

public class BaseCardsFactory {

    protected LayoutsConfig mUiLayoutConfig;

    protected UiConfigSource mUiConfigManager;

    /**
     * Private, so subclasses must pass a layout config to the public constructor.
     */
    private BaseCardsFactory() {
    }

    public BaseCardsFactory(LayoutsConfig uiLayoutConfig) {
        mUiLayoutConfig = uiLayoutConfig;
    }

    public void setConfigManager(@NonNull UiConfigSource uiConfigManager) {
        mUiConfigManager = uiConfigManager;
    }

    @Nullable
    public BaseCardView create(String layoutClassName) {
        return null;
    }
}
