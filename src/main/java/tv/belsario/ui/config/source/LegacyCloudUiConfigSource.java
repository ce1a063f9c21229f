/*
 * Lets a cloud UIConfig override ten flow settings. Each override first takes the superclass value
 * and then fetches the config through getUiConfig. The cloud value replaces the first one only
 * when a config is returned and its matching has-check is true. The config is fetched again on
 * every getter call, with no caching, and a ConfigDBException is logged and turned into null, so a
 * store that is not ready leaves the superclass value in place.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.utils.Logger;

/**
 * A source of configuration for the Belsario UI.
 */
public final class LegacyCloudUiConfigSource extends AbstractUiConfigSource
{
    private static final String LOG_TAG = "LegacyCloudUiConfigSource";

    @NonNull
    private final ConfigManager configManager;

    public LegacyCloudUiConfigSource(@Nullable UiConfigSource fallback, @NonNull ConfigManager configManager) {
        super(fallback);
        this.configManager = configManager;
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon()
    {
        // The superclass value is read before the fetch, so a missing config, or a config without
        // this field, still yields an answer.
        boolean show = super.getFlowHelpShowFirstTimeOnCastIcon();
        UIConfig uiConfig = getUiConfig();
        // The has-check separates an absent field from an explicit false. With a superclass value
        // of true, a config that lacks the field leaves true, while a config that has the field
        // set to false returns false.
        if (null != uiConfig && uiConfig.hasShouldShowFirstTimeUserHelp()) {
            show = uiConfig.shouldShowFirstTimeUserHelpCard();
        }
        return show;
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        boolean show = super.getFlowDeepLinkShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldShowDeviceSelectionCardOnDeepLink()) {
            show = uiConfig.shouldShowDeviceSelectionCardOnDeepLink();
        }
        return show;
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        boolean show = super.getFlowSmartNotificationShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldShowDeviceSelectionCardOnSmartNotification()) {
            show = uiConfig.shouldShowDeviceSelectionCardOnSmartNotification();
        }
        return show;
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        boolean show = super.getFlowSwitchVideoShowOnSmartPlay();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldShowSwitchVideoCard()) {
            show = uiConfig.shouldShowSwitchVideoCard();
        }
        return show;
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        boolean playOnPhone = super.getFlowDisconnectPlayOnPhone();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldPlayOnPhoneOnDisconnect()) {
            playOnPhone = uiConfig.shouldPlayOnPhoneOnDisconnect();
        }
        return playOnPhone;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // The integer frequency follows the same pattern. A config that reports 0 still replaces a
        // nonzero superclass value, because only the has-check decides.
        int frequency = super.getFlowSmartPlayFrequency();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasSmartPlayCardFrequency()) {
            frequency = uiConfig.getSmartPlayCardFrequency();
        }
        return frequency;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        boolean persist = super.getFlowSmartPlayPersistAcrossSessions();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldPersistSmartPlayAcrossSessions()) {
            persist = uiConfig.shouldPersistSmartPlayAcrossSessions();
        }
        return persist;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        boolean repeat = super.getFlowSmartPlayRepeatUntilUserSelectsDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldRepeatSmartPlayUntilUserSelectsDevice()) {
            repeat = uiConfig.shouldRepeatSmartPlayUntilUserSelectsDevice();
        }
        return repeat;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        boolean playOnLocalDevice = super.getFlowSmartPlayInvokePlayOnLocalDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldSmartPlayInvokePlayOnLocalDevice()) {
            playOnLocalDevice = uiConfig.shouldSmartPlayInvokePlayOnLocalDevice();
        }
        return playOnLocalDevice;
    }

    @Override
    public boolean shouldSyncReconnect() {
        boolean reconnect = super.shouldSyncReconnect();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig && uiConfig.hasShouldSyncReconnect()) {
            reconnect = uiConfig.shouldSyncReconnect();
        }
        return reconnect;
    }

    /**
     * Returns null instead of throwing when the store reports a ConfigDBException, so callers need
     * only the null check; unchecked exceptions from getUIConfig still propagate. A null returned
     * by the manager itself takes the same path in the callers.
     */
    private @Nullable UIConfig getUiConfig() {
        try
        {
            return configManager.getUIConfig();
        }
        catch (ConfigDBException configDBException)
        {
            // The warning is written once per failed getter call, so reading several settings
            // while the store is not ready logs several times.
            Logger.w(LOG_TAG, "UI Config not ready");
        }

        return null;
    }
}
