/*
 * Resolves each UI behaviour setting by asking the cloud UIConfig first and falling back to the
 * LayoutsConfig currently installed in BelsarioUi. Every getter fetches the cloud config afresh
 * through getUIConfig, so nothing is cached here and a cloud update takes effect on the next call.
 * If fetching fails, getUIConfig yields null and the app value is used. The Chromecast sync type
 * follows the same pattern but reads the Chromecast device config instead of UIConfig.
 */
package tv.belsario.ui;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * For each setting, the cloud UI config wins only when it explicitly carries that field. Otherwise
 * the value comes from the app's LayoutsConfig held by BelsarioUi.
 */
public class LayoutsConfigWrapper {
    private static final String LOG_TAG = "LayoutsConfigWrapper";

    private static LayoutsConfigWrapper sInstance;
    private static final Object mLock = new Object();

    /**
     * Lazily creates the single shared instance, and the second null check inside the lock stops
     * two threads that both saw null from each creating one.
     */
    public static LayoutsConfigWrapper getInstance() {
        if (null == sInstance) {
            synchronized (mLock) {
                if (null == sInstance) {
                    sInstance = new LayoutsConfigWrapper();
                }
            }
        }
        return sInstance;
    }

    /**
     * A ConfigDBException is logged as a warning and swallowed, returning null so that callers
     * fall back to the app config instead of failing.
     */
    private UIConfig getUIConfig() {
        UIConfig uiConfig = null;
        try {
            uiConfig = ConfigManager.getInstance().getUIConfig();
        } catch (ConfigDBException e) {
            Logger.w(LOG_TAG, "UI cloud config not available");
        }
        return uiConfig;
    }

    public boolean shouldShowFirstTimeUserHelpCard() {
        // Each getter calls getUIConfig up to three times, one ConfigManager lookup per call. The
        // has-check separates an absent field from an explicit false, so a cloud false still
        // overrides an app true.
        if (null != getUIConfig() &&
                getUIConfig().hasShouldShowFirstTimeUserHelp()) {
            return getUIConfig().shouldShowFirstTimeUserHelpCard();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldShowFirstTimeUserHelpCard();
        }
    }

    public boolean shouldShowTroubleshootingCards() {
        if (null != getUIConfig() &&
                getUIConfig().hasShouldShowTroubleshootingCards()) {
            return getUIConfig().shouldShowTroubleshootingCards();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldShowTroubleshootingCards();
        }
    }

    /**
     * Deep-link and smart-notification device selection are resolved independently, so a cloud
     * value for one leaves the other on the app setting.
     */
    public boolean shouldShowDeviceSelectionCardOnDeepLink() {
        if (null != getUIConfig() &&
                getUIConfig().hasShouldShowDeviceSelectionCardOnDeepLink()) {
            return getUIConfig().shouldShowDeviceSelectionCardOnDeepLink();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldShowDeviceSelectionCardOnDeepLink();
        }
    }

    public boolean shouldShowDeviceSelectionCardOnSmartNotification() {
        if (null != getUIConfig() &&
                getUIConfig().hasShouldShowDeviceSelectionCardOnSmartNotification()) {
            return getUIConfig().shouldShowDeviceSelectionCardOnSmartNotification();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldShowDeviceSelectionCardOnSmartNotification();
        }
    }

    public boolean shouldShowSwitchVideoCard() {
        if (null != getUIConfig() &&
                getUIConfig().hasShouldShowSwitchVideoCard()) {
            return getUIConfig().shouldShowSwitchVideoCard();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldShowSwitchVideoCard();
        }    }

    public boolean shouldPlayOnPhoneOnDisconnect() {
        if (null != getUIConfig() && getUIConfig().hasShouldPlayOnPhoneOnDisconnect()) {
            return getUIConfig().shouldPlayOnPhoneOnDisconnect();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldPlayOnPhoneOnDisconnect();
        }
    }

    /**
     * The count comes from cloud config only when the config carries the field; otherwise the
     * app's LayoutsConfig value is returned unchanged, with no range check here.
     */
    public int getSmartPlayCardFrequency() {
        if (null != getUIConfig() && getUIConfig().hasSmartPlayCardFrequency()) {
            return getUIConfig().getSmartPlayCardFrequency();
        } else {
            return BelsarioUi.getLayoutsConfig().getSmartPlayCardFrequency();
        }
    }

    public boolean shouldPersistSmartPlayAcrossSessions() {
        if (null != getUIConfig() && getUIConfig().hasShouldPersistSmartPlayAcrossSessions()) {
            return getUIConfig().shouldPersistSmartPlayAcrossSessions();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldPersistSmartPlayAcrossSessions();
        }
    }

    public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() {
        if (null != getUIConfig() && getUIConfig().hasShouldRepeatSmartPlayUntilUserSelectsDevice()) {
            return getUIConfig().shouldRepeatSmartPlayUntilUserSelectsDevice();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldRepeatSmartPlayUntilUserSelectsDevice();
        }
    }

    public boolean shouldSmartPlayInvokePlayOnLocalDevice() {
        if (null != getUIConfig() && getUIConfig().hasShouldSmartPlayInvokePlayOnLocalDevice()) {
            return getUIConfig().shouldSmartPlayInvokePlayOnLocalDevice();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldSmartPlayInvokePlayOnLocalDevice();
        }
    }

    /**
     * As with the other settings, a cloud false here is final, and the app's LayoutsConfig is
     * consulted only when the field is absent or the cloud config is unavailable.
     */
    public boolean shouldSyncReconnect() {
        if (null != getUIConfig() && getUIConfig().hasShouldSyncReconnect()) {
            return getUIConfig().shouldSyncReconnect();
        } else {
            return BelsarioUi.getLayoutsConfig().shouldSyncReconnect();
        }
    }

    /**
     * A missing Chromecast device config, a config with no sync method, or a method string that
     * ofType rejects with IllegalArgumentException all end at the app's LayoutsConfig sync type,
     * and a rejection is logged as an error.
     */
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // Looks up the Chromecast DeviceType by its config name to reach the device-specific
        // config, which may carry a sync method.
        DeviceType deviceType = DeviceType.getDeviceType(DeviceType.CHROMECAST.mConfigName);
        ScreenDeviceConfig deviceConfig = deviceType.getDeviceConfig();
        if (null != deviceConfig && deviceConfig.hasSyncMethod()) {
            try {
                return LayoutsConfig.ChromecastSyncType.ofType(deviceConfig.getSyncMethod());
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, "getChromecastSyncType(): " + e);
            }
        }

        return BelsarioUi.getLayoutsConfig().getChromecastSyncType();
    }
}
