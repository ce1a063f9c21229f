package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The UI part of the cloud config, read from its JSON object. It is read in two forms:
 * <ul>
 * <li>flat fields at the top level, each with a "has" method that tells whether the field is set;</li>
 * <li>the sections "uiFlowConfig" and "uiCardConfig", whose leaves are {@link UIConfigValue}s with a
 * null value when unset.</li>
 * </ul>
 * Every JSON key is the name of its getter without "get", starting in lower case (for example
 * {"uiFlowConfig": {"castIconFlowConfig": {"enable": true}}}). A missing section reads as empty.
 */
public class UIConfig extends UIConfigSection {

    public UIConfig(@Nullable JSONObject json) {
        super(json);
    }

    // Flat form

    public boolean hasShouldShowFirstTimeUserHelp() { return !json.isNull("shouldShowFirstTimeUserHelp"); }
    public boolean shouldShowFirstTimeUserHelpCard() { return json.optBoolean("shouldShowFirstTimeUserHelp"); }
    public boolean hasShouldShowTroubleshootingCards() { return !json.isNull("shouldShowTroubleshootingCards"); }
    public boolean shouldShowTroubleshootingCards() { return json.optBoolean("shouldShowTroubleshootingCards"); }
    public boolean hasShouldShowDeviceSelectionCardOnDeepLink() { return !json.isNull("shouldShowDeviceSelectionCardOnDeepLink"); }
    public boolean shouldShowDeviceSelectionCardOnDeepLink() { return json.optBoolean("shouldShowDeviceSelectionCardOnDeepLink"); }
    public boolean hasShouldShowDeviceSelectionCardOnSmartNotification() { return !json.isNull("shouldShowDeviceSelectionCardOnSmartNotification"); }
    public boolean shouldShowDeviceSelectionCardOnSmartNotification() { return json.optBoolean("shouldShowDeviceSelectionCardOnSmartNotification"); }
    public boolean hasShouldShowSwitchVideoCard() { return !json.isNull("shouldShowSwitchVideoCard"); }
    public boolean shouldShowSwitchVideoCard() { return json.optBoolean("shouldShowSwitchVideoCard"); }
    public boolean hasShouldPlayOnPhoneOnDisconnect() { return !json.isNull("shouldPlayOnPhoneOnDisconnect"); }
    public boolean shouldPlayOnPhoneOnDisconnect() { return json.optBoolean("shouldPlayOnPhoneOnDisconnect"); }
    public boolean hasShouldPersistSmartPlayAcrossSessions() { return !json.isNull("shouldPersistSmartPlayAcrossSessions"); }
    public boolean shouldPersistSmartPlayAcrossSessions() { return json.optBoolean("shouldPersistSmartPlayAcrossSessions"); }
    public boolean hasShouldRepeatSmartPlayUntilUserSelectsDevice() { return !json.isNull("shouldRepeatSmartPlayUntilUserSelectsDevice"); }
    public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() { return json.optBoolean("shouldRepeatSmartPlayUntilUserSelectsDevice"); }
    public boolean hasShouldSmartPlayInvokePlayOnLocalDevice() { return !json.isNull("shouldSmartPlayInvokePlayOnLocalDevice"); }
    public boolean shouldSmartPlayInvokePlayOnLocalDevice() { return json.optBoolean("shouldSmartPlayInvokePlayOnLocalDevice"); }
    public boolean hasShouldSyncReconnect() { return !json.isNull("shouldSyncReconnect"); }
    public boolean shouldSyncReconnect() { return json.optBoolean("shouldSyncReconnect"); }
    public boolean hasSmartPlayCardFrequency() { return !json.isNull("smartPlayCardFrequency"); }
    public int getSmartPlayCardFrequency() { return json.optInt("smartPlayCardFrequency"); }

    // Sectioned form

    @NonNull public UIFlowConfig getUIFlowConfig() { return new UIFlowConfig(json.optJSONObject("uiFlowConfig")); }
    @NonNull public UICardConfig getUICardConfig() { return new UICardConfig(json.optJSONObject("uiCardConfig")); }

    public static class UIFlowConfig extends UIConfigSection {
        UIFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public CastIconFlowConfig getCastIconFlowConfig() { return new CastIconFlowConfig(json.optJSONObject("castIconFlowConfig")); }
        @NonNull public SmartHelpFlowConfig getSmartHelpFlowConfig() { return new SmartHelpFlowConfig(json.optJSONObject("smartHelpFlowConfig")); }
        @NonNull public CastIntroductionFlowConfig getCastIntroductionFlowConfig() { return new CastIntroductionFlowConfig(json.optJSONObject("castIntroductionFlowConfig")); }
        @NonNull public SmartInstallFlowConfig getSmartInstallFlowConfig() { return new SmartInstallFlowConfig(json.optJSONObject("smartInstallFlowConfig")); }
        @NonNull public SmartPlayFlowConfig getSmartPlayFlowConfig() { return new SmartPlayFlowConfig(json.optJSONObject("smartPlayFlowConfig")); }
        @NonNull public DeepLinkFlowConfig getDeepLinkFlowConfig() { return new DeepLinkFlowConfig(json.optJSONObject("deepLinkFlowConfig")); }
        @NonNull public DisconnectFlowConfig getDisconnectFlowConfig() { return new DisconnectFlowConfig(json.optJSONObject("disconnectFlowConfig")); }
        @NonNull public SwitchVideoFlowConfig getSwitchVideoFlowConfig() { return new SwitchVideoFlowConfig(json.optJSONObject("switchVideoFlowConfig")); }
        @NonNull public SmartNotificationFlowConfig getSmartNotificationFlowConfig() { return new SmartNotificationFlowConfig(json.optJSONObject("smartNotificationFlowConfig")); }
        @NonNull public HelpFlowConfig getHelpFlowConfig() { return new HelpFlowConfig(json.optJSONObject("helpFlowConfig")); }
        @NonNull public MiniCastControllerFlowConfig getMiniCastControllerFlowConfig() { return new MiniCastControllerFlowConfig(json.optJSONObject("miniCastControllerFlowConfig")); }
        @NonNull public AutomaticDeviceSelectionFlowConfig getAutomaticDeviceSelectionFlowConfig() { return new AutomaticDeviceSelectionFlowConfig(json.optJSONObject("automaticDeviceSelectionFlowConfig")); }
        @NonNull public MiniCastBarFlowConfig getMiniCastBarFlowConfig() { return new MiniCastBarFlowConfig(json.optJSONObject("miniCastBarFlowConfig")); }
    }

    public static class CastIconFlowConfig extends UIConfigSection {
        CastIconFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> enable() { return getBoolean("enable"); }
        @NonNull public UIConfigValue<Boolean> fastCast() { return getBoolean("fastCast"); }
        @NonNull public UIConfigValue<Boolean> shouldShowOnNoAvailableDevices() { return getBoolean("shouldShowOnNoAvailableDevices"); }
        @NonNull public UIConfigValue<Boolean> shouldShowHelp() { return getBoolean("shouldShowHelp"); }
        @NonNull public UIConfigValue<Boolean> shouldShowHelpOnAvailableDevices() { return getBoolean("shouldShowHelpOnAvailableDevices"); }
    }

    public static class SmartHelpFlowConfig extends UIConfigSection {
        SmartHelpFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Integer> getMinimumGapInHours() { return getInteger("minimumGapInHours"); }
        @NonNull public UIConfigValue<Boolean> getResetSmartPlay() { return getBoolean("resetSmartPlay"); }
    }

    public static class CastIntroductionFlowConfig extends UIConfigSection {
        CastIntroductionFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> enable() { return getBoolean("enable"); }
        @NonNull public UIConfigValue<Integer> getMinimumGapInDays() { return getInteger("minimumGapInDays"); }
    }

    public static class SmartInstallFlowConfig extends UIConfigSection {
        SmartInstallFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> enable() { return getBoolean("enable"); }
        @NonNull public UIConfigValue<Integer> getMinimumGapInDays() { return getInteger("minimumGapInDays"); }
        @NonNull public UIConfigValue<Boolean> getIncludeUnpairedDevices() { return getBoolean("includeUnpairedDevices"); }
        @NonNull public UIConfigValue<Boolean> getShouldIncludeManualInstallRequiredDevices() { return getBoolean("shouldIncludeManualInstallRequiredDevices"); }
        @NonNull public UIConfigValue<Boolean> getShouldShowManualInstallCardOnConfirmAction() { return getBoolean("shouldShowManualInstallCardOnConfirmAction"); }
    }

    public static class SmartPlayFlowConfig extends UIConfigSection {
        SmartPlayFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> enable() { return getBoolean("enable"); }
        @NonNull public UIConfigValue<Integer> getSmartPlayCardFrequency() { return getInteger("smartPlayCardFrequency"); }
        @NonNull public UIConfigValue<Boolean> persistSmartPlayCountAcrossSessions() { return getBoolean("persistSmartPlayCountAcrossSessions"); }
        @NonNull public UIConfigValue<Boolean> repeatUntilUserSelectsDevice() { return getBoolean("repeatUntilUserSelectsDevice"); }
        @NonNull public UIConfigValue<Boolean> invokePlayOnLocalDevice() { return getBoolean("invokePlayOnLocalDevice"); }
    }

    public static class DeepLinkFlowConfig extends UIConfigSection {
        DeepLinkFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> showDeviceSelection() { return getBoolean("showDeviceSelection"); }
    }

    public static class DisconnectFlowConfig extends UIConfigSection {
        DisconnectFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> playOnPhone() { return getBoolean("playOnPhone"); }
    }

    public static class SwitchVideoFlowConfig extends UIConfigSection {
        SwitchVideoFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> showOnSmartPlay() { return getBoolean("showOnSmartPlay"); }
    }

    public static class SmartNotificationFlowConfig extends UIConfigSection {
        SmartNotificationFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> showDeviceSelection() { return getBoolean("showDeviceSelection"); }
    }

    public static class HelpFlowConfig extends UIConfigSection {
        HelpFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> showFirstTimeOnCastIcon() { return getBoolean("showFirstTimeOnCastIcon"); }
    }

    public static class MiniCastControllerFlowConfig extends UIConfigSection {
        MiniCastControllerFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> enableMiniPlayer() { return getBoolean("enableMiniPlayer"); }
        @NonNull public UIConfigValue<Boolean> enableMiniDeviceSelection() { return getBoolean("enableMiniDeviceSelection"); }
    }

    public static class AutomaticDeviceSelectionFlowConfig extends UIConfigSection {
        AutomaticDeviceSelectionFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Integer> getMinimumWaitTimeInSecondsSinceDiscoveryStarted() { return getInteger("minimumWaitTimeInSecondsSinceDiscoveryStarted"); }
    }

    public static class MiniCastBarFlowConfig extends UIConfigSection {
        MiniCastBarFlowConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> getShowOnlyNonChromeCastDevices() { return getBoolean("showOnlyNonChromeCastDevices"); }
        @NonNull public UIConfigValue<Boolean> getNoDeviceAvailableStateVisibility() { return getBoolean("noDeviceAvailableStateVisibility"); }
        @NonNull public UIConfigValue<Boolean> getNotConnectedStateVisibility() { return getBoolean("notConnectedStateVisibility"); }
        @NonNull public UIConfigValue<Boolean> getConnectedStateVisibility() { return getBoolean("connectedStateVisibility"); }
        @NonNull public UIConfigValue<Boolean> getConnectingStateVisibility() { return getBoolean("connectingStateVisibility"); }
        @NonNull public UIConfigValue<Boolean> getPlayingStateVisibility() { return getBoolean("playingStateVisibility"); }
    }

    public static class UICardConfig extends UIConfigSection {
        UICardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public CastIntroductionCardConfig getCastIntroductionCardConfig() { return new CastIntroductionCardConfig(json.optJSONObject("castIntroductionCardConfig")); }
        @NonNull public SmartInstallCardConfig getSmartInstallCardConfig() { return new SmartInstallCardConfig(json.optJSONObject("smartInstallCardConfig")); }
        @NonNull public CastIconCardConfig getCastIconCardConfig() { return new CastIconCardConfig(json.optJSONObject("castIconCardConfig")); }
        @NonNull public FindingCardConfig getFindingCardConfig() { return new FindingCardConfig(json.optJSONObject("findingCardConfig")); }
        @NonNull public SmartPlayCardConfig getSmartPlayCardConfig() { return new SmartPlayCardConfig(json.optJSONObject("smartPlayCardConfig")); }
        @NonNull public DeviceStatusCardConfig getDeviceStatusCardConfig() { return new DeviceStatusCardConfig(json.optJSONObject("deviceStatusCardConfig")); }
        @NonNull public PairingCardConfig getPairingCardConfig() { return new PairingCardConfig(json.optJSONObject("pairingCardConfig")); }
        @NonNull public PlayerCardConfig getPlayerCardConfig() { return new PlayerCardConfig(json.optJSONObject("playerCardConfig")); }
        @NonNull public ManualAppInstallCardConfig getManualAppInstallCardConfig() { return new ManualAppInstallCardConfig(json.optJSONObject("manualAppInstallCardConfig")); }
        @NonNull public AppInstallCardConfig getAppInstallCardConfig() { return new AppInstallCardConfig(json.optJSONObject("appInstallCardConfig")); }
        @NonNull public MiniCastControllerCardConfig getMiniCastControllerCardConfig() { return new MiniCastControllerCardConfig(json.optJSONObject("miniCastControllerCardConfig")); }
        @NonNull public MiniCastBarCardConfig getMiniCastBarCardConfig() { return new MiniCastBarCardConfig(json.optJSONObject("miniCastBarCardConfig")); }
    }

    public static class CastIntroductionCardConfig extends UIConfigSection {
        CastIntroductionCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
        @NonNull public UIConfigValue<String> getTitle() { return getString("title"); }
        @NonNull public UIConfigValue<String> getSubtitle() { return getString("subtitle"); }
        @NonNull public UIConfigValue<String> getConfirmActionLabel() { return getString("confirmActionLabel"); }
    }

    public static class SmartInstallCardConfig extends UIConfigSection {
        SmartInstallCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
        @NonNull public UIConfigValue<String> getTitle() { return getString("title"); }
        @NonNull public UIConfigValue<String> getSubtitle() { return getString("subtitle"); }
        @NonNull public UIConfigValue<String> getConfirmActionLabel() { return getString("confirmActionLabel"); }
        @NonNull public UIConfigValue<String> getManualTitle() { return getString("manualTitle"); }
        @NonNull public UIConfigValue<String> getManualSubtitle() { return getString("manualSubtitle"); }
        @NonNull public UIConfigValue<String> getManualConfirmActionLabel() { return getString("manualConfirmActionLabel"); }
    }

    public static class CastIconCardConfig extends UIConfigSection {
        CastIconCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
        @NonNull public UIConfigValue<String> getTextLine() { return getString("textLine"); }
        @NonNull public UIConfigValue<String> getTitle() { return getString("title"); }
        @NonNull public UIConfigValue<String> getNoDevicesTitle() { return getString("noDevicesTitle"); }
        @NonNull public UIConfigValue<String> getNoDevicesSubTitle() { return getString("noDevicesSubTitle"); }
        @NonNull public UIConfigValue<String> getHelpTitle() { return getString("helpTitle"); }
        @NonNull public UIConfigValue<String> getHelpURL() { return getString("helpURL"); }
    }

    public static class FindingCardConfig extends UIConfigSection {
        FindingCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
        @NonNull public UIConfigValue<String> getCardFindingDeviceTitle() { return getString("cardFindingDeviceTitle"); }
        @NonNull public UIConfigValue<String> getCardFindingDeviceSubtitle() { return getString("cardFindingDeviceSubtitle"); }
        @NonNull public UIConfigValue<String> getCardFindingDeviceConfirmActionLabel() { return getString("cardFindingDeviceConfirmActionLabel"); }
        @NonNull public UIConfigValue<String> getSingleDevice() { return getString("singleDevice"); }
        @NonNull public UIConfigValue<String> getMultipleDevice() { return getString("multipleDevice"); }
    }

    public static class SmartPlayCardConfig extends UIConfigSection {
        SmartPlayCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
        @NonNull public UIConfigValue<String> getTitle() { return getString("title"); }
        @NonNull public UIConfigValue<String> getSubTitle() { return getString("subTitle"); }
        @NonNull public UIConfigValue<String> getNotificationTitle() { return getString("notificationTitle"); }
        @NonNull public UIConfigValue<String> getNotificationSubTitle() { return getString("notificationSubTitle"); }
    }

    public static class DeviceStatusCardConfig extends UIConfigSection {
        DeviceStatusCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getSelectedText() { return getString("selectedText"); }
        @NonNull public UIConfigValue<String> getPoweringOnText() { return getString("poweringOnText"); }
        @NonNull public UIConfigValue<String> getPairingText() { return getString("pairingText"); }
        @NonNull public UIConfigValue<String> getInstallingText() { return getString("installingText"); }
        @NonNull public UIConfigValue<String> getLaunchingText() { return getString("launchingText"); }
        @NonNull public UIConfigValue<String> getConnectingText() { return getString("connectingText"); }
        @NonNull public UIConfigValue<String> getConnectedText() { return getString("connectedText"); }
        @NonNull public UIConfigValue<String> getNotConnectedText() { return getString("notConnectedText"); }
        @NonNull public UIConfigValue<String> getCancelButtonText() { return getString("cancelButtonText"); }
        @NonNull public UIConfigValue<String> getnDisconnectButtonText() { return getString("disconnectButtonText"); }
    }

    public static class PairingCardConfig extends UIConfigSection {
        PairingCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getLayoutType() { return getString("layoutType"); }
    }

    public static class PlayerCardConfig extends UIConfigSection {
        PlayerCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getCardPlayerLayout() { return getString("cardPlayerLayout"); }
    }

    public static class ManualAppInstallCardConfig extends UIConfigSection {
        ManualAppInstallCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getTitle() { return getString("title"); }
        @NonNull public UIConfigValue<String> getConfirmActionLabel() { return getString("confirmActionLabel"); }
    }

    public static class AppInstallCardConfig extends UIConfigSection {
        AppInstallCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getCardAppInstallLayout() { return getString("cardAppInstallLayout"); }
        @NonNull public UIConfigValue<String> getPromptTitle() { return getString("promptTitle"); }
        @NonNull public UIConfigValue<String> getPromptSubtitle() { return getString("promptSubtitle"); }
        @NonNull public UIConfigValue<String> getPromptConfirmActionLabel() { return getString("promptConfirmActionLabel"); }
        @NonNull public UIConfigValue<String> getLaunchAppStoreTitle() { return getString("launchAppStoreTitle"); }
        @NonNull public UIConfigValue<String> getConfirmationTitle() { return getString("confirmationTitle"); }
        @NonNull public UIConfigValue<String> getConfirmationKeypadTitle() { return getString("confirmationKeypadTitle"); }
        @NonNull public UIConfigValue<String> getWaitingTitle() { return getString("waitingTitle"); }
        @NonNull public UIConfigValue<String> getInstallNotStartedText() { return getString("installNotStartedText"); }
        @NonNull public UIConfigValue<String> getRetryActionLabel() { return getString("retryActionLabel"); }
        @NonNull public UIConfigValue<String> getSuccessTitle() { return getString("successTitle"); }
        @NonNull public UIConfigValue<String> getFailureTitle() { return getString("failureTitle"); }
        @NonNull public UIConfigValue<String> getFailureSubTitle() { return getString("failureSubTitle"); }
        @NonNull public UIConfigValue<String> getFailureConfirmActionLabel() { return getString("failureConfirmActionLabel"); }
    }

    public static class MiniCastControllerCardConfig extends UIConfigSection {
        MiniCastControllerCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<Boolean> showProgressBarAtTop() { return getBoolean("showProgressBarAtTop"); }
    }

    public static class MiniCastBarCardConfig extends UIConfigSection {
        MiniCastBarCardConfig(@Nullable JSONObject json) { super(json); }
        @NonNull public UIConfigValue<String> getNoDeviceAvailableTitle() { return getString("noDeviceAvailableTitle"); }
        @NonNull public UIConfigValue<String> getNoDeviceAvailableSubTitle() { return getString("noDeviceAvailableSubTitle"); }
        @NonNull public UIConfigValue<String> getNotConnectedTitle() { return getString("notConnectedTitle"); }
        @NonNull public UIConfigValue<String> getNotConnectedSubTitle() { return getString("notConnectedSubTitle"); }
        @NonNull public UIConfigValue<String> getConnectedTitle() { return getString("connectedTitle"); }
        @NonNull public UIConfigValue<String> getConnectedSubTitle() { return getString("connectedSubTitle"); }
        @NonNull public UIConfigValue<String> getConnectingTitle() { return getString("connectingTitle"); }
        @NonNull public UIConfigValue<String> getConnectingSubTitle() { return getString("connectingSubTitle"); }
        @NonNull public UIConfigValue<String> getPlayingTitle() { return getString("playingTitle"); }
        @NonNull public UIConfigValue<String> getPlayingSubTitle() { return getString("playingSubTitle"); }
        @NonNull public UIConfigValue<Boolean> disablePlayPauseButtonForLiveContent() { return getBoolean("disablePlayPauseButtonForLiveContent"); }
        @NonNull public UIConfigValue<Boolean> showProgressBarAtTop() { return getBoolean("showProgressBarAtTop"); }
        @NonNull public UIConfigValue<String> getPlayActionButtonTypeForLiveContent() { return getString("playActionButtonTypeForLiveContent"); }
    }
}
