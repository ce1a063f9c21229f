/*
 * Takes flow settings straight from a LayoutsConfig. Each override returns the matching
 * LayoutsConfig value without calling the superclass or checking whether the value was set, so
 * neither the fallback nor a default is consulted for these eleven settings. Unlike
 * LegacyCloudUiConfigSource, this class also overrides the Chromecast sync type. Settings not
 * overridden here, such as the cast icon flags and all card text, come from the base class.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

/**
 * A source of configuration for the Belsario UI.
 */
public final class LocalApiUiConfigSource extends AbstractUiConfigSource
{
    /**
     * Read on every getter call rather than copied into fields at construction.
     */
    @NonNull
    private final LayoutsConfig layoutsConfig;

    public LocalApiUiConfigSource(@Nullable UiConfigSource fallback, @NonNull LayoutsConfig layoutsConfig) {
        super(fallback);
        this.layoutsConfig = layoutsConfig;
    }

    @Override
    public int getFlowSmartPlayFrequency()
    {
        return layoutsConfig.getSmartPlayCardFrequency();
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions()
    {
        return layoutsConfig.shouldPersistSmartPlayAcrossSessions();
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice()
    {
        return layoutsConfig.shouldRepeatSmartPlayUntilUserSelectsDevice();
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice()
    {
        return layoutsConfig.shouldSmartPlayInvokePlayOnLocalDevice();
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection()
    {
        return layoutsConfig.shouldShowDeviceSelectionCardOnDeepLink();
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone()
    {
        return layoutsConfig.shouldPlayOnPhoneOnDisconnect();
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay()
    {
        return layoutsConfig.shouldShowSwitchVideoCard();
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection()
    {
        return layoutsConfig.shouldShowDeviceSelectionCardOnSmartNotification();
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon()
    {
        return layoutsConfig.shouldShowFirstTimeUserHelpCard();
    }

    @Override
    public boolean shouldSyncReconnect() {
        return layoutsConfig.shouldSyncReconnect();
    }

    @Override
    public @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        return layoutsConfig.getChromecastSyncType();
    }
}
