/*
 * Supplies UI settings (flow switches, numeric gaps, card layouts and card text) by taking the
 * parent class's value and offering it as the default to the matching entry of the UIConfig that
 * ConfigManager returns. Every UI getter follows the same path: read super's value, call
 * getUiConfig, and only when that is non-null consult the cloud entry, either through
 * getValueOrDefault or, for CardLayout values, by parsing the raw type string with
 * CardLayout.ofType. getUiConfig asks ConfigManager again on every call, so nothing is cached, and
 * a ConfigDBException simply leaves the parent's value in place. The Chromecast sync type is the
 * one setting read from ScreenDeviceConfig instead of UIConfig, with its own lookup and error
 * handling. Apart from construction, no call order is required.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.LayoutsConfig.CardLayout;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Each override begins with the parent's answer and uses it as the default for the cloud lookup;
 * any new override should keep that leading super call, because it is the only value left when
 * getUiConfig returns null or a layout string fails to parse.
 */
public class CloudUiConfigSource extends AbstractUiConfigSource {
    /**
     * Tag handed to Logger for the warnings (unparseable layout type, UI config not ready) and the
     * errors (screen device config unavailable, bad sync type) written in this class.
     */
    private static final String LOG_TAG = "CloudUiConfigSource";

    /**
     * Source of both the UIConfig read by getUiConfig and the ScreenDeviceConfig read by
     * getChromecastSyncType; it is queried on every getter call rather than once at construction.
     */
    @NonNull
    private final ConfigManager configManager;

    /**
     * The default source may be null and goes unchanged to the parent constructor; configManager
     * must be non-null, since getUiConfig calls it with no null check and catches only
     * ConfigDBException.
     */
    public CloudUiConfigSource(@Nullable UiConfigSource defaultUiConfigSource,
                               @NonNull ConfigManager configManager) {
        super(defaultUiConfigSource);
        this.configManager = configManager;
    }

    // -------------------------------------------------------------
    // Flow Config
    // -------------------------------------------------------------

    @Override
    public boolean getFlowCastIconEnable() {

        // Worked trace of the pattern every getter here repeats: if the parent returns false and
        // ConfigManager throws ConfigDBException, getUiConfig yields null, the if below is skipped
        // and false is returned unchanged.
        boolean returnValue = super.getFlowCastIconEnable();

        // Fetched per call and never stored in a field, so each call sees whatever
        // ConfigManager.getUIConfig returns at that moment, with no need to rebuild this object.
        UIConfig uiConfig = getUiConfig();
        // A null here comes from the caught ConfigDBException in getUiConfig; in that case the
        // parent's value is the result.
        if (null != uiConfig) {
            // The parent's value is passed as the default of getValueOrDefault, so the cloud entry
            // is the only way this result can differ from the parent's.
            returnValue = uiConfig.getUIFlowConfig().getCastIconFlowConfig().enable().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Fast-cast switch read from the same CastIconFlowConfig as the enable flag above; the
     * parent's boolean is the default handed to fastCast().
     */
    @Override
    public boolean getFlowCastIconFastCast() {

        boolean returnValue = super.getFlowCastIconFastCast();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIconFlowConfig().fastCast().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads shouldShowOnNoAvailableDevices from CastIconFlowConfig; with no UIConfig the parent's
     * flag is returned as is.
     */
    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {

        boolean returnValue = super.getFlowCastIconShouldShowOnNoAvailableDevices();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowOnNoAvailableDevices().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Help flag of the cast icon flow; it is a different entry from
     * getFlowHelpShowFirstTimeOnCastIcon, which reads HelpFlowConfig instead.
     */
    @Override
    public boolean getFlowCastIconShouldShowHelp() {

        boolean returnValue = super.getFlowCastIconShouldShowHelp();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelp().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * shouldShowHelpOnAvailableDevices is a separate cloud entry from shouldShowHelp, so the two
     * help flags can be set independently.
     */
    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {

        boolean returnValue = super.getFlowCastIconShouldShowHelpOnAvailableDevices();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelpOnAvailableDevices().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Integer gap in hours from SmartHelpFlowConfig; for example, a parent value of 24 with no
     * UIConfig returns 24, and no range or sign check is applied to a cloud value.
     */
    @Override
    public int getFlowSmartHelpMinimumGapInHours() {

        int returnValue = super.getFlowSmartHelpMinimumGapInHours();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getMinimumGapInHours().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Boolean from the same SmartHelpFlowConfig as the hour gap above, with the parent's flag as
     * default.
     */
    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {

        boolean returnValue = super.getFlowSmartHelpResetSmartPlay();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getResetSmartPlay().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Enable flag from CastIntroductionFlowConfig; the day gap below reads the same sub-config.
     */
    @Override
    public boolean getFlowCastIntroductionEnable() {

        boolean returnValue = super.getFlowCastIntroductionEnable();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().enable().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * The unit here is days, while the smart help gap above is in hours; both ints pass through
     * without conversion or bounds checks.
     */
    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {

        int returnValue = super.getFlowCastIntroductionMinimumGapInDays();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().getMinimumGapInDays().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Enable flag from SmartInstallFlowConfig; the four getters that follow read the same
     * sub-config.
     */
    @Override
    public boolean getFlowSmartInstallEnable() {

        boolean returnValue = super.getFlowSmartInstallEnable();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().enable().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Day gap for smart install, read through getMinimumGapInDays with the parent's int as
     * default; a negative or zero cloud value is returned as it stands.
     */
    @Override
    public int getFlowSmartInstallMinimumGapInDays() {

        int returnValue = super.getFlowSmartInstallMinimumGapInDays();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getMinimumGapInDays().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads getIncludeUnpairedDevices from SmartInstallFlowConfig, starting from the parent's
     * flag.
     */
    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {

        boolean returnValue = super.getFlowSmartInstallIncludeUnpairedDevices();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getIncludeUnpairedDevices().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads getShouldIncludeManualInstallRequiredDevices; it is an independent flag from the
     * unpaired-devices one above, though both live in SmartInstallFlowConfig.
     */
    @Override
    public boolean getFlowSmartInstallShouldIncludeManualInstallRequiredDevices() {

        boolean returnValue = super.getFlowSmartInstallShouldIncludeManualInstallRequiredDevices();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getShouldIncludeManualInstallRequiredDevices().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads getShouldShowManualInstallCardOnConfirmAction from SmartInstallFlowConfig, with the
     * parent's boolean as default.
     */
    @Override
    public boolean getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction() {

        boolean returnValue = super.getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getShouldShowManualInstallCardOnConfirmAction().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Enable flag from SmartPlayFlowConfig; the four getters that follow read the same sub-config.
     */
    @Override
    public boolean getFlowSmartPlayEnable() {

        boolean returnValue = super.getFlowSmartPlayEnable();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().enable().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * The getter name says frequency, but the entry read is getSmartPlayCardFrequency; the int is
     * returned without any range check.
     */
    @Override
    public int getFlowSmartPlayFrequency() {

        int returnValue = super.getFlowSmartPlayFrequency();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().getSmartPlayCardFrequency().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads persistSmartPlayCountAcrossSessions, starting from the parent's flag.
     */
    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {

        boolean returnValue = super.getFlowSmartPlayPersistAcrossSessions();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().persistSmartPlayCountAcrossSessions().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads repeatUntilUserSelectsDevice from SmartPlayFlowConfig with the parent's flag as
     * default.
     */
    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {

        boolean returnValue = super.getFlowSmartPlayRepeatUntilUserSelectsDevice();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().repeatUntilUserSelectsDevice().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads invokePlayOnLocalDevice from SmartPlayFlowConfig with the parent's flag as default.
     */
    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {

        boolean returnValue = super.getFlowSmartPlayInvokePlayOnLocalDevice();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().invokePlayOnLocalDevice().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Only setting drawn from DeepLinkFlowConfig; the parent's boolean is the default for
     * showDeviceSelection.
     */
    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {

        boolean returnValue = super.getFlowDeepLinkShowDeviceSelection();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getDeepLinkFlowConfig().showDeviceSelection().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Only setting drawn from DisconnectFlowConfig, read through playOnPhone.
     */
    @Override
    public boolean getFlowDisconnectPlayOnPhone() {

        boolean returnValue = super.getFlowDisconnectPlayOnPhone();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getDisconnectFlowConfig().playOnPhone().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Mini player switch from MiniCastControllerFlowConfig; the device-selection switch below
     * comes from the same sub-config.
     */
    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {

        boolean returnValue = super.getFlowMiniCastControllerEnableMiniPlayer();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniPlayer().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads enableMiniDeviceSelection, a separate entry from enableMiniPlayer, so either can be on
     * without the other.
     */
    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {

        boolean returnValue = super.getFlowMiniCastControllerEnableMiniDeviceSelection();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniDeviceSelection().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Only setting drawn from SwitchVideoFlowConfig, read through showOnSmartPlay.
     */
    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {

        boolean returnValue = super.getFlowSwitchVideoShowOnSmartPlay();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSwitchVideoFlowConfig().showOnSmartPlay().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads showDeviceSelection from SmartNotificationFlowConfig; the deep link flow has an entry
     * with the same name in a different sub-config.
     */
    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {

        boolean returnValue = super.getFlowSmartNotificationShowDeviceSelection();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getSmartNotificationFlowConfig().showDeviceSelection().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads HelpFlowConfig, not CastIconFlowConfig, so it does not follow
     * getFlowCastIconShouldShowHelp.
     */
    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {

        boolean returnValue = super.getFlowHelpShowFirstTimeOnCastIcon();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getHelpFlowConfig().showFirstTimeOnCastIcon().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Wait in whole seconds from AutomaticDeviceSelectionFlowConfig; the cloud getter is named
     * getMinimumWaitTimeInSecondsSinceDiscoveryStarted, slightly different from this method's
     * name.
     */
    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {

        int returnValue = super.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getAutomaticDeviceSelectionFlowConfig().getMinimumWaitTimeInSecondsSinceDiscoveryStarted().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * First of six getters reading MiniCastBarFlowConfig; this one is a device filter flag, the
     * five that follow are per-state visibility flags.
     */
    @Override
    public boolean getFlowMiniCastBarShowOnlyNonChromeCastDevices() {

        boolean returnValue = super.getFlowMiniCastBarShowOnlyNonChromeCastDevices();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getShowOnlyNonChromeCastDevices().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Visibility for the no-device-available state, read through
     * getNoDeviceAvailableStateVisibility.
     */
    @Override
    public boolean getFlowMiniCastBarNoDeviceAvailableVisibility() {

        boolean returnValue = super.getFlowMiniCastBarNoDeviceAvailableVisibility();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getNoDeviceAvailableStateVisibility().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Visibility for the not-connected state; each of these state flags is resolved on its own,
     * with no rule tying them together.
     */
    @Override
    public boolean getFlowMiniCastBarNotConnectedVisibility() {

        boolean returnValue = super.getFlowMiniCastBarNotConnectedVisibility();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getNotConnectedStateVisibility().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Visibility for the connected state, with the parent's flag as default.
     */
    @Override
    public boolean getFlowMiniCastBarConnectedVisibility() {

        boolean returnValue = super.getFlowMiniCastBarConnectedVisibility();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getConnectedStateVisibility().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Visibility for the connecting state, with the parent's flag as default.
     */
    @Override
    public boolean getFlowMiniCastBarConnectingVisibility() {

        boolean returnValue = super.getFlowMiniCastBarConnectingVisibility();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getConnectingStateVisibility().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Visibility for the playing state, last of the MiniCastBarFlowConfig flags.
     */
    @Override
    public boolean getFlowMiniCastBarPlayingVisibility() {

        boolean returnValue = super.getFlowMiniCastBarPlayingVisibility();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUIFlowConfig().getMiniCastBarFlowConfig().getPlayingStateVisibility().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    // -------------------------------------------------------------
    // Card Configs
    // -------------------------------------------------------------

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {

        // The parent's layout is kept unless the cloud string below parses into a CardLayout.
        CardLayout returnValue = super.getCardCastIntroductionLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // getValue is used instead of getValueOrDefault because the raw string has to be
            // parsed into a CardLayout; null means the cloud holds nothing to parse.
            String layout = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getLayoutType().getValue();
            // The try covers only the parse, so a failure there cannot replace returnValue with
            // anything but the parent's layout.
            try {
                // A null string skips parsing and leaves the parent layout in place.
                if (null != layout) {
                    // ofType throws IllegalArgumentException for a string it does not accept; an
                    // unrecognized type name therefore lands in the catch below and the parent
                    // layout is returned.
                    returnValue = CardLayout.ofType(layout);
                }
            } catch (IllegalArgumentException e) {
                // The bad cloud value is only logged as a warning and never reaches the caller.
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        // Either the parent's layout or one that ofType accepted.
        return returnValue;
    }

    /**
     * Title text from CastIntroductionCardConfig; an empty string in the cloud is returned like
     * any other value, since nothing here checks length.
     */
    @NonNull
    @Override
    public String getCardCastIntroductionTitle() {

        String returnValue = super.getCardCastIntroductionTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * The CharSequence subtitles here and in smart install are the only getters that convert the
     * parent value before handing it over.
     */
    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {

        CharSequence returnValue = super.getCardCastIntroductionSubtitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // toString turns the parent's CharSequence into a plain String for the default, so any
            // text styling spans on it are not carried into the value getValueOrDefault returns.
            returnValue = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getSubtitle().getValueOrDefault(returnValue.toString());
        }

        return returnValue;
    }

    /**
     * Confirm button label for the cast introduction card, parent value as default.
     */
    @NonNull
    @Override
    public String getCardCastIntroductionConfirmActionLabel() {

        String returnValue = super.getCardCastIntroductionConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Same parse-or-keep rule as getCardCastIntroductionLayout, applied to
     * SmartInstallCardConfig's layout type.
     */
    @NonNull
    @Override
    public CardLayout getCardSmartInstallLayout() {

        CardLayout returnValue = super.getCardSmartInstallLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Null, or a string ofType rejects, both leave the parent's smart install layout.
            String layout = uiConfig.getUICardConfig().getSmartInstallCardConfig().getLayoutType().getValue();
            try {
                if (null != layout) {
                    returnValue = CardLayout.ofType(layout);
                }
            } catch (IllegalArgumentException e) {
                // Warning only; the previous layout stays as the result.
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return returnValue;
    }

    /**
     * Smart install card title from SmartInstallCardConfig, parent's text as default.
     */
    @NonNull
    @Override
    public String getCardSmartInstallTitle() {

        String returnValue = super.getCardSmartInstallTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Converts the parent's subtitle to a String like the cast introduction subtitle; with no
     * UIConfig the original CharSequence is returned untouched.
     */
    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        CharSequence returnValue = super.getCardSmartInstallSubtitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getSubtitle().getValueOrDefault(returnValue.toString());
        }

        return returnValue;
    }

    /**
     * Confirm label for the smart install card, parent value as default.
     */
    @NonNull
    @Override
    public String getCardSmartInstallConfirmActionLabel() {

        String returnValue = super.getCardSmartInstallConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title of the manual variant of the smart install card, a separate entry from getTitle in the
     * same sub-config.
     */
    @NonNull
    @Override
    public String getCardSmartInstallManualTitle() {

        String returnValue = super.getCardSmartInstallManualTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getManualTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle of the manual variant; it is typed String, unlike the CharSequence subtitle of the
     * regular smart install card.
     */
    @NonNull
    @Override
    public String getCardSmartInstallManualSubtitle() {

        String returnValue = super.getCardSmartInstallManualSubtitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getManualSubtitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Confirm label of the manual variant, read through getManualConfirmActionLabel.
     */
    @NonNull
    @Override
    public String getCardSmartInstallManualConfirmActionLabel() {

        String returnValue = super.getCardSmartInstallManualConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getManualConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Parse-or-keep rule again, for CastIconCardConfig's layout type.
     */
    @NonNull
    @Override
    public CardLayout getCardCastIconLayout() {

        CardLayout returnValue = super.getCardCastIconLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Null skips parsing; a value ofType rejects is logged and ignored.
            String layout = uiConfig.getUICardConfig().getCastIconCardConfig().getLayoutType().getValue();
            try {
                if (null != layout) {
                    returnValue = CardLayout.ofType(layout);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return returnValue;
    }

    /**
     * Text line from CastIconCardConfig with the parent's string as default.
     */
    @NonNull
    @Override
    public String getCardCastIconTextLine() {

        String returnValue = super.getCardCastIconTextLine();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getTextLine().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Cast icon card title, parent's string as default.
     */
    @NonNull
    @Override
    public String getCardCastIconTitle() {

        String returnValue = super.getCardCastIconTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title shown for the no-devices case of the cast icon card.
     */
    @NonNull
    @Override
    public String getCardCastIconNoDevicesTitle() {

        String returnValue = super.getCardCastIconNoDevicesTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the no-devices case, read through getNoDevicesSubTitle.
     */
    @NonNull
    @Override
    public String getCardCastIconNoDevicesSubTitle() {

        String returnValue = super.getCardCastIconNoDevicesSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Help title from CastIconCardConfig; the help URL below comes from the same sub-config.
     */
    @NonNull
    @Override
    public String getCardCastIconHelpTitle() {

        String returnValue = super.getCardCastIconHelpTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getHelpTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * The URL is passed through as plain text; nothing here parses or validates its form.
     */
    @NonNull
    @Override
    public String getCardCastIconHelpURL() {
        String returnValue = super.getCardCastIconHelpURL();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getCastIconCardConfig().getHelpURL().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Parse-or-keep rule for FindingCardConfig's layout type; the method name omits the Card
     * prefix used by the other layout getters.
     */
    @NonNull
    @Override
    public CardLayout getFindingDeviceLayout() {

        CardLayout returnValue = super.getFindingDeviceLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Null or an unaccepted type string keeps the parent's finding layout.
            String layout = uiConfig.getUICardConfig().getFindingCardConfig().getLayoutType().getValue();
            try {
                if (null != layout) {
                    returnValue = CardLayout.ofType(layout);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return returnValue;
    }

    /**
     * Reads getCardFindingDeviceTitle from FindingCardConfig, parent's string as default.
     */
    @NonNull
    @Override
    public String getCardFindingDeviceTitle() {

        String returnValue = super.getCardFindingDeviceTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads getCardFindingDeviceSubtitle from the same sub-config.
     */
    @NonNull
    @Override
    public String getCardFindingDeviceSubtitle() {

        String returnValue = super.getCardFindingDeviceSubtitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceSubtitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Confirm action label of the finding card.
     */
    @NonNull
    @Override
    public String getCardFindingDeviceConfirmActionLabel() {

        String returnValue = super.getCardFindingDeviceConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Text for the single-device case, read through getSingleDevice; the multi-device text below
     * is a separate entry.
     */
    @NonNull
    @Override
    public String getCardFindingTextSingleDevice() {

        String returnValue = super.getCardFindingTextSingleDevice();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getFindingCardConfig().getSingleDevice().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Text for the multiple-device case; choosing between this and the single-device text is left
     * to the caller.
     */
    @NonNull
    @Override
    public String getCardFindingTextMultipleDevice() {

        String returnValue = super.getCardFindingTextMultipleDevice();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getFindingCardConfig().getMultipleDevice().getValueOrDefault(returnValue);
        }

        return returnValue;

    }

    /**
     * Parse-or-keep rule for SmartPlayCardConfig's layout type.
     */
    @NonNull
    @Override
    public CardLayout getCardSmartPlayLayout() {

        CardLayout returnValue = super.getCardSmartPlayLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Null or an unaccepted string keeps the parent's smart play layout.
            String layout = uiConfig.getUICardConfig().getSmartPlayCardConfig().getLayoutType().getValue();
            try {
                if (null != layout) {
                    returnValue = CardLayout.ofType(layout);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return returnValue;
    }

    /**
     * Smart play card title with the parent's string as default.
     */
    @NonNull
    @Override
    public String getCardSmartPlayTitle() {
        String returnValue = super.getCardSmartPlayTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartPlayCardConfig().getTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Smart play subtitle, read through getSubTitle.
     */
    @NonNull
    @Override
    public String getCardSmartPlaySubTitle() {

        String returnValue = super.getCardSmartPlaySubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartPlayCardConfig().getSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Notification title from SmartPlayCardConfig, separate from the card title above.
     */
    @NonNull
    @Override
    public String getCardSmartPlayNotificationTitle() {
        String returnValue = super.getCardSmartPlayNotificationTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Notification subtitle, read through getNotificationSubTitle.
     */
    @NonNull
    @Override
    public String getCardSmartPlayNotificationSubtitle() {
        String returnValue = super.getCardSmartPlayNotificationSubtitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * First of ten status strings read from DeviceStatusCardConfig, each with the parent's string
     * as default.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusSelectedText() {
        String returnValue = super.getCardDeviceStatusSelectedText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getSelectedText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Powering-on status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusPoweringOnText() {
        String returnValue = super.getCardDeviceStatusPoweringOnText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPoweringOnText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Pairing status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusPairingText() {
        String returnValue = super.getCardDeviceStatusPairingText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPairingText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Installing status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusInstallingText() {
        String returnValue = super.getCardDeviceStatusInstallingText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getInstallingText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Launching status text; the odd method name stays as it is, while the cloud entry is
     * getLaunchingText.
     */
    @NonNull
    @Override
    public String getCardLDeviceStatusLaunchingText() {
        String returnValue = super.getCardLDeviceStatusLaunchingText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getLaunchingText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Connecting status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusConnectingText() {
        String returnValue = super.getCardDeviceStatusConnectingText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectingText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Connected status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusConnectedText() {
        String returnValue = super.getCardDeviceStatusConnectedText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectedText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Not-connected status text.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusNotConnectedText() {
        String returnValue = super.getCardDeviceStatusNotConnectedText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getNotConnectedText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Cancel button label of the device status card.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusCancelButtonText() {
        String returnValue = super.getCardDeviceStatusCancelButtonText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getCancelButtonText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Disconnect button label, read through getnDisconnectButtonText as named.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusDisconnectButtonText() {
        String returnValue = super.getCardDeviceStatusDisconnectButtonText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getnDisconnectButtonText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Unlike the CardLayout getters, this layout is a raw String taken through getValueOrDefault
     * with no ofType check, so any text the cloud holds reaches the caller.
     */
    @NonNull
    @Override
    public String getPairingCardLayout() {

        String returnValue = super.getPairingCardLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getPairingCardConfig().getLayoutType().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * App install layout, also a raw String with no parsing or validation.
     */
    @NonNull
    @Override
    public String getCardAppInstallLayout() {
        String returnValue = super.getCardAppInstallLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getCardAppInstallLayout().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Prompt title from AppInstallCardConfig; this and the getters down to the failure label all
     * read that sub-config.
     */
    @NonNull
    @Override
    public String getCardAppInstallPromptTitle() {
        String returnValue = super.getCardAppInstallPromptTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Prompt subtitle, read through getPromptSubtitle.
     */
    @NonNull
    @Override
    public String getCardAppInstallPromptSubTitle() {
        String returnValue = super.getCardAppInstallPromptSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptSubtitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Prompt confirm label, parent's string as default.
     */
    @NonNull
    @Override
    public String getCardAppInstallPromptConfirmActionLabel() {
        String returnValue = super.getCardAppInstallPromptConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title for launching the app store step.
     */
    @NonNull
    @Override
    public String getCardAppInstallLaunchAppStoreTitle() {
        String returnValue = super.getCardAppInstallLaunchAppStoreTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getLaunchAppStoreTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Confirmation title, distinct from the keypad variant below.
     */
    @NonNull
    @Override
    public String getCardAppInstallConfirmationTitle() {
        String returnValue = super.getCardAppInstallConfirmationTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Keypad confirmation title, read through getConfirmationKeypadTitle.
     */
    @NonNull
    @Override
    public String getCardAppInstallConfirmationKeypadTitle() {
        String returnValue = super.getCardAppInstallConfirmationKeypadTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationKeypadTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Waiting title from AppInstallCardConfig, parent's string as default.
     */
    @Override
    public String getCardAppInstallWaitingTitle() {
        String returnValue = super.getCardAppInstallWaitingTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getWaitingTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Read through getInstallNotStartedText, which drops the Waiting prefix of this method's name.
     */
    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        String returnValue = super.getCardAppInstallWaitingInstallNotStartedText();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getInstallNotStartedText().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Retry label, read through getRetryActionLabel.
     */
    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        String returnValue = super.getCardAppInstallWaitingRetryActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getRetryActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Success title of the app install card.
     */
    @Override
    public String getCardAppInstallSuccessTitle() {
        String returnValue = super.getCardAppInstallSuccessTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getSuccessTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Failure title of the app install card.
     */
    @NonNull
    @Override
    public String getCardAppInstallFailureTitle() {
        String returnValue = super.getCardAppInstallFailureTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Failure subtitle, read through getFailureSubTitle.
     */
    @NonNull
    @Override
    public String getCardAppInstallFailureSubTitle() {
        String returnValue = super.getCardAppInstallFailureSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Read through getFailureConfirmActionLabel, a shorter name than this method's.
     */
    @NonNull
    @Override
    public String getCardAppInstallFailureConfirmationActionLabel() {
        String returnValue = super.getCardAppInstallFailureConfirmationActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title from ManualAppInstallCardConfig, a different sub-config from the smart install manual
     * title above.
     */
    @NonNull
    @Override
    public String getCardManualAppInstallTitle() {
        String returnValue = super.getCardManualAppInstallTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getManualAppInstallCardConfig().getTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Confirm label from ManualAppInstallCardConfig.
     */
    @NonNull
    @Override
    public String getCardManualAppInstallConfirmActionLabel() {
        String returnValue = super.getCardManualAppInstallConfirmActionLabel();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getManualAppInstallCardConfig().getConfirmActionLabel().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Player layout is a raw String, like the pairing and app install layouts, with no parsing.
     */
    @NonNull
    @Override
    public String getCardPlayerLayout() {

        String returnValue = super.getCardPlayerLayout();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getPlayerCardConfig().getCardPlayerLayout().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads MiniCastControllerCardConfig; showProgressBarAtTopMiniCastBar reads the same-named
     * entry from MiniCastBarCardConfig, so the two can differ.
     */
    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {

        boolean returnValue = super.getCardMiniPlayerShowProgressBarAtTop();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastControllerCardConfig().showProgressBarAtTop().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * First of eight title and subtitle pairs, one pair for each MiniCastBarCardConfig state: no
     * device available, not connected, connected, connecting, playing.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarNoDevicesAvailableTitle() {
        String returnValue = super.getCardMiniCastBarNoDevicesAvailableTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getNoDeviceAvailableTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the no-device-available state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarNoDevicesAvailableSubTitle() {
        String returnValue = super.getCardMiniCastBarNoDevicesAvailableSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getNoDeviceAvailableSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title for the not-connected state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarNotConnectedTitle() {
        String returnValue = super.getCardMiniCastBarNotConnectedTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getNotConnectedTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the not-connected state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarNotConnectedSubTitle() {
        String returnValue = super.getCardMiniCastBarNotConnectedSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getNotConnectedSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title for the connected state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarConnectedTitle() {
        String returnValue = super.getCardMiniCastBarConnectedTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getConnectedTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the connected state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarConnectedSubTitle() {
        String returnValue = super.getCardMiniCastBarConnectedSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getConnectedSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title for the connecting state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarConnectingTitle() {
        String returnValue = super.getCardMiniCastBarConnectingTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getConnectingTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the connecting state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarConnectingSubTitle() {
        String returnValue = super.getCardMiniCastBarConnectingSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getConnectingSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Title for the playing state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarPlayingTitle() {
        String returnValue = super.getCardMiniCastBarPlayingTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getPlayingTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Subtitle for the playing state.
     */
    @NonNull
    @Override
    public String getCardMiniCastBarPlayingSubTitle() {
        String returnValue = super.getCardMiniCastBarPlayingSubTitle();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getPlayingSubTitle().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Boolean from MiniCastBarCardConfig, read through disablePlayPauseButtonForLiveContent with
     * the parent's flag as default.
     */
    @Override
    public boolean disablePlayPauseButtonForLiveContentMiniCastBar() {
        boolean returnValue = super.disablePlayPauseButtonForLiveContentMiniCastBar();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().disablePlayPauseButtonForLiveContent().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Reads MiniCastBarCardConfig's showProgressBarAtTop, not the controller card's entry used by
     * getCardMiniPlayerShowProgressBarAtTop.
     */
    @Override
    public boolean showProgressBarAtTopMiniCastBar() {
        boolean returnValue = super.showProgressBarAtTopMiniCastBar();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().showProgressBarAtTop().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    /**
     * Raw String button type for live content; it is not parsed, so any text the cloud holds is
     * returned.
     */
    @NonNull
    @Override
    public String getPlayActionButtonTypeForLiveContent() {
        String returnValue = super.getPlayActionButtonTypeForLiveContent();

        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            returnValue = uiConfig.getUICardConfig().getMiniCastBarCardConfig().getPlayActionButtonTypeForLiveContent().getValueOrDefault(returnValue);
        }

        return returnValue;
    }

    @Override
    @NonNull
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // The parent's sync type stands unless a screen config is found and its sync method
        // parses.
        LayoutsConfig.ChromecastSyncType returnValue = super.getChromecastSyncType();

        // Stays null if the lookup below throws, which the guard further down relies on.
        ScreenDeviceConfig screenConfig = null;
        try {
            // The lookup key is the mConfigName of DeviceType.CHROMECAST.
            String friendlyDeviceType = DeviceType.CHROMECAST.mConfigName;

            // Unlike getUiConfig, this lookup catches every Exception, including runtime ones, not
            // just ConfigDBException.
            screenConfig = configManager.getScreenDeviceConfig(friendlyDeviceType);
        } catch (Exception e) {
            // Logged as an error; screenConfig remains null, so the parent's sync type is
            // returned.
            Logger.e(LOG_TAG, "Screen Device Config unavailable");
        }

        // getSyncMethod is read only when hasSyncMethod reports true; a config without it keeps
        // the parent value.
        if (null != screenConfig && screenConfig.hasSyncMethod()) {
            try {
                // ofType throws IllegalArgumentException for a sync method string it does not
                // accept.
                returnValue = LayoutsConfig.ChromecastSyncType.ofType(screenConfig.getSyncMethod());
            } catch (IllegalArgumentException e) {
                // The exception text is logged and the parent's sync type is kept.
                Logger.e(LOG_TAG, "getChromecastSyncType(): " + e);
            }
        }
        return returnValue;
    }

    @Nullable
    private UIConfig getUiConfig() {
        // Remains null when the manager throws, which every caller treats as no cloud config.
        UIConfig uiConfig = null;

        try {
            // Called fresh each time; no result is cached in this class.
            uiConfig = configManager.getUIConfig();
        } catch (ConfigDBException e) {
            // Only ConfigDBException is caught here; any other exception from getUIConfig
            // propagates out through the calling getter.
            Logger.w(LOG_TAG, "UI Config not ready");
        }

        // Null or the manager's UIConfig; each caller checks for null before reading any
        // sub-config.
        return uiConfig;
    }
}
