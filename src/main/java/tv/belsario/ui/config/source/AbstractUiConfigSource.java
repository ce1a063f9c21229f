package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

/**
 * Base of every ui config source: each getter answers from the fallback source. A source overrides
 * only the getters it has a value for and asks super for the rest.
 */
public abstract class AbstractUiConfigSource implements UiConfigSource {

  @Nullable private final UiConfigSource fallback;

  /**
   * @param fallback config source used to fallback to when current source misses a config
   */
  public AbstractUiConfigSource(@Nullable final UiConfigSource fallback) {
    this.fallback = fallback;
  }

  /**
   * The source the getters answer from.
   */
  @Nullable
  protected UiConfigSource getFallback() {
    return fallback;
  }

  @Override public int getFlowSmartHelpMinimumGapInHours() { return getFallback().getFlowSmartHelpMinimumGapInHours(); }
  @Override public boolean getFlowSmartHelpResetSmartPlay() { return getFallback().getFlowSmartHelpResetSmartPlay(); }
  @Override public boolean getFlowCastIconEnable() { return getFallback().getFlowCastIconEnable(); }
  @Override public boolean getFlowCastIconFastCast() { return getFallback().getFlowCastIconFastCast(); }
  @Override public boolean getFlowCastIconShouldShowOnNoAvailableDevices() { return getFallback().getFlowCastIconShouldShowOnNoAvailableDevices(); }
  @Override public boolean getFlowCastIconShouldShowHelp() { return getFallback().getFlowCastIconShouldShowHelp(); }
  @Override public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() { return getFallback().getFlowCastIconShouldShowHelpOnAvailableDevices(); }
  @Override public boolean getFlowCastIntroductionEnable() { return getFallback().getFlowCastIntroductionEnable(); }
  @Override public int getFlowCastIntroductionMinimumGapInDays() { return getFallback().getFlowCastIntroductionMinimumGapInDays(); }
  @Override public boolean getFlowSmartInstallEnable() { return getFallback().getFlowSmartInstallEnable(); }
  @Override public int getFlowSmartInstallMinimumGapInDays() { return getFallback().getFlowSmartInstallMinimumGapInDays(); }
  @Override public boolean getFlowSmartInstallIncludeUnpairedDevices() { return getFallback().getFlowSmartInstallIncludeUnpairedDevices(); }
  @Override public boolean getFlowSmartInstallShouldIncludeManualInstallRequiredDevices() { return getFallback().getFlowSmartInstallShouldIncludeManualInstallRequiredDevices(); }
  @Override public boolean getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction() { return getFallback().getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction(); }
  @Override public boolean getFlowSmartPlayEnable() { return getFallback().getFlowSmartPlayEnable(); }
  @Override public int getFlowSmartPlayFrequency() { return getFallback().getFlowSmartPlayFrequency(); }
  @Override public boolean getFlowSmartPlayPersistAcrossSessions() { return getFallback().getFlowSmartPlayPersistAcrossSessions(); }
  @Override public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() { return getFallback().getFlowSmartPlayRepeatUntilUserSelectsDevice(); }
  @Override public boolean getFlowSmartPlayInvokePlayOnLocalDevice() { return getFallback().getFlowSmartPlayInvokePlayOnLocalDevice(); }
  @Override public boolean getFlowDeepLinkShowDeviceSelection() { return getFallback().getFlowDeepLinkShowDeviceSelection(); }
  @Override public boolean getFlowDisconnectPlayOnPhone() { return getFallback().getFlowDisconnectPlayOnPhone(); }
  @Override public boolean getFlowMiniCastControllerEnableMiniPlayer() { return getFallback().getFlowMiniCastControllerEnableMiniPlayer(); }
  @Override public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() { return getFallback().getFlowMiniCastControllerEnableMiniDeviceSelection(); }
  @Override public boolean getFlowSwitchVideoShowOnSmartPlay() { return getFallback().getFlowSwitchVideoShowOnSmartPlay(); }
  @Override public boolean getFlowSmartNotificationShowDeviceSelection() { return getFallback().getFlowSmartNotificationShowDeviceSelection(); }
  @Override public boolean getFlowHelpShowFirstTimeOnCastIcon() { return getFallback().getFlowHelpShowFirstTimeOnCastIcon(); }
  @Override public boolean getFlowMiniCastBarShowOnlyNonChromeCastDevices() { return getFallback().getFlowMiniCastBarShowOnlyNonChromeCastDevices(); }
  @Override public boolean getFlowMiniCastBarNoDeviceAvailableVisibility() { return getFallback().getFlowMiniCastBarNoDeviceAvailableVisibility(); }
  @Override public boolean getFlowMiniCastBarNotConnectedVisibility() { return getFallback().getFlowMiniCastBarNotConnectedVisibility(); }
  @Override public boolean getFlowMiniCastBarConnectedVisibility() { return getFallback().getFlowMiniCastBarConnectedVisibility(); }
  @Override public boolean getFlowMiniCastBarConnectingVisibility() { return getFallback().getFlowMiniCastBarConnectingVisibility(); }
  @Override public boolean getFlowMiniCastBarPlayingVisibility() { return getFallback().getFlowMiniCastBarPlayingVisibility(); }
  @Override @NonNull public LayoutsConfig.CardLayout getCardCastIntroductionLayout() { return getFallback().getCardCastIntroductionLayout(); }
  @Override @NonNull public String getCardCastIntroductionTitle() { return getFallback().getCardCastIntroductionTitle(); }
  @Override @NonNull public CharSequence getCardCastIntroductionSubtitle() { return getFallback().getCardCastIntroductionSubtitle(); }
  @Override @NonNull public String getCardCastIntroductionConfirmActionLabel() { return getFallback().getCardCastIntroductionConfirmActionLabel(); }
  @Override @NonNull public LayoutsConfig.CardLayout getCardSmartInstallLayout() { return getFallback().getCardSmartInstallLayout(); }
  @Override @NonNull public String getCardSmartInstallTitle() { return getFallback().getCardSmartInstallTitle(); }
  @Override @NonNull public CharSequence getCardSmartInstallSubtitle() { return getFallback().getCardSmartInstallSubtitle(); }
  @Override @NonNull public String getCardSmartInstallConfirmActionLabel() { return getFallback().getCardSmartInstallConfirmActionLabel(); }
  @Override @NonNull public String getCardSmartInstallManualTitle() { return getFallback().getCardSmartInstallManualTitle(); }
  @Override @NonNull public String getCardSmartInstallManualSubtitle() { return getFallback().getCardSmartInstallManualSubtitle(); }
  @Override @NonNull public String getCardSmartInstallManualConfirmActionLabel() { return getFallback().getCardSmartInstallManualConfirmActionLabel(); }
  @Override @NonNull public LayoutsConfig.CardLayout getCardCastIconLayout() { return getFallback().getCardCastIconLayout(); }
  @Override @NonNull public String getCardCastIconTextLine() { return getFallback().getCardCastIconTextLine(); }
  @Override @NonNull public String getCardCastIconTitle() { return getFallback().getCardCastIconTitle(); }
  @Override @NonNull public String getCardCastIconNoDevicesTitle() { return getFallback().getCardCastIconNoDevicesTitle(); }
  @Override @NonNull public String getCardCastIconNoDevicesSubTitle() { return getFallback().getCardCastIconNoDevicesSubTitle(); }
  @Override @NonNull public String getCardCastIconHelpTitle() { return getFallback().getCardCastIconHelpTitle(); }
  @Override @NonNull public String getCardCastIconHelpURL() { return getFallback().getCardCastIconHelpURL(); }
  @Override @NonNull public LayoutsConfig.CardLayout getFindingDeviceLayout() { return getFallback().getFindingDeviceLayout(); }
  @Override @NonNull public LayoutsConfig.CardLayout getCardSmartPlayLayout() { return getFallback().getCardSmartPlayLayout(); }
  @Override @NonNull public String getCardSmartPlayTitle() { return getFallback().getCardSmartPlayTitle(); }
  @Override @NonNull public String getCardSmartPlaySubTitle() { return getFallback().getCardSmartPlaySubTitle(); }
  @Override @NonNull public String getCardSmartPlayNotificationTitle() { return getFallback().getCardSmartPlayNotificationTitle(); }
  @Override @NonNull public String getCardSmartPlayNotificationSubtitle() { return getFallback().getCardSmartPlayNotificationSubtitle(); }
  @Override @NonNull public String getCardDeviceStatusSelectedText() { return getFallback().getCardDeviceStatusSelectedText(); }
  @Override @NonNull public String getCardDeviceStatusPoweringOnText() { return getFallback().getCardDeviceStatusPoweringOnText(); }
  @Override @NonNull public String getCardDeviceStatusPairingText() { return getFallback().getCardDeviceStatusPairingText(); }
  @Override @NonNull public String getCardDeviceStatusInstallingText() { return getFallback().getCardDeviceStatusInstallingText(); }
  @Override @NonNull public String getCardLDeviceStatusLaunchingText() { return getFallback().getCardLDeviceStatusLaunchingText(); }
  @Override @NonNull public String getCardDeviceStatusConnectingText() { return getFallback().getCardDeviceStatusConnectingText(); }
  @Override @NonNull public String getCardDeviceStatusConnectedText() { return getFallback().getCardDeviceStatusConnectedText(); }
  @Override @NonNull public String getCardDeviceStatusNotConnectedText() { return getFallback().getCardDeviceStatusNotConnectedText(); }
  @Override @NonNull public String getCardDeviceStatusCancelButtonText() { return getFallback().getCardDeviceStatusCancelButtonText(); }
  @Override @NonNull public String getCardDeviceStatusDisconnectButtonText() { return getFallback().getCardDeviceStatusDisconnectButtonText(); }
  @Override @NonNull public String getPairingCardLayout() { return getFallback().getPairingCardLayout(); }
  @Override @NonNull public String getCardAppInstallLayout() { return getFallback().getCardAppInstallLayout(); }
  @Override @NonNull public String getCardAppInstallPromptTitle() { return getFallback().getCardAppInstallPromptTitle(); }
  @Override @NonNull public String getCardAppInstallPromptSubTitle() { return getFallback().getCardAppInstallPromptSubTitle(); }
  @Override @NonNull public String getCardAppInstallPromptConfirmActionLabel() { return getFallback().getCardAppInstallPromptConfirmActionLabel(); }
  @Override @NonNull public String getCardAppInstallLaunchAppStoreTitle() { return getFallback().getCardAppInstallLaunchAppStoreTitle(); }
  @Override @NonNull public String getCardAppInstallConfirmationTitle() { return getFallback().getCardAppInstallConfirmationTitle(); }
  @Override @NonNull public String getCardAppInstallConfirmationKeypadTitle() { return getFallback().getCardAppInstallConfirmationKeypadTitle(); }
  @Override public String getCardAppInstallWaitingTitle() { return getFallback().getCardAppInstallWaitingTitle(); }
  @Override public String getCardAppInstallWaitingInstallNotStartedText() { return getFallback().getCardAppInstallWaitingInstallNotStartedText(); }
  @Override public String getCardAppInstallWaitingRetryActionLabel() { return getFallback().getCardAppInstallWaitingRetryActionLabel(); }
  @Override public String getCardAppInstallSuccessTitle() { return getFallback().getCardAppInstallSuccessTitle(); }
  @Override @NonNull public String getCardAppInstallFailureTitle() { return getFallback().getCardAppInstallFailureTitle(); }
  @Override @NonNull public String getCardAppInstallFailureSubTitle() { return getFallback().getCardAppInstallFailureSubTitle(); }
  @Override @NonNull public String getCardAppInstallFailureConfirmationActionLabel() { return getFallback().getCardAppInstallFailureConfirmationActionLabel(); }
  @Override @NonNull public String getCardManualAppInstallTitle() { return getFallback().getCardManualAppInstallTitle(); }
  @Override @NonNull public String getCardManualAppInstallConfirmActionLabel() { return getFallback().getCardManualAppInstallConfirmActionLabel(); }
  @Override @NonNull public String getCardPlayerLayout() { return getFallback().getCardPlayerLayout(); }
  @Override public boolean getCardMiniPlayerShowProgressBarAtTop() { return getFallback().getCardMiniPlayerShowProgressBarAtTop(); }
  @Override @NonNull public String getCardMiniCastBarNoDevicesAvailableTitle() { return getFallback().getCardMiniCastBarNoDevicesAvailableTitle(); }
  @Override @NonNull public String getCardMiniCastBarNoDevicesAvailableSubTitle() { return getFallback().getCardMiniCastBarNoDevicesAvailableSubTitle(); }
  @Override @NonNull public String getCardMiniCastBarNotConnectedTitle() { return getFallback().getCardMiniCastBarNotConnectedTitle(); }
  @Override @NonNull public String getCardMiniCastBarNotConnectedSubTitle() { return getFallback().getCardMiniCastBarNotConnectedSubTitle(); }
  @Override @NonNull public String getCardMiniCastBarConnectedTitle() { return getFallback().getCardMiniCastBarConnectedTitle(); }
  @Override @NonNull public String getCardMiniCastBarConnectedSubTitle() { return getFallback().getCardMiniCastBarConnectedSubTitle(); }
  @Override @NonNull public String getCardMiniCastBarConnectingTitle() { return getFallback().getCardMiniCastBarConnectingTitle(); }
  @Override @NonNull public String getCardMiniCastBarConnectingSubTitle() { return getFallback().getCardMiniCastBarConnectingSubTitle(); }
  @Override @NonNull public String getCardMiniCastBarPlayingTitle() { return getFallback().getCardMiniCastBarPlayingTitle(); }
  @Override @NonNull public String getCardMiniCastBarPlayingSubTitle() { return getFallback().getCardMiniCastBarPlayingSubTitle(); }
  @Override public boolean disablePlayPauseButtonForLiveContentMiniCastBar() { return getFallback().disablePlayPauseButtonForLiveContentMiniCastBar(); }
  @Override public boolean showProgressBarAtTopMiniCastBar() { return getFallback().showProgressBarAtTopMiniCastBar(); }
  @Override @NonNull public String getPlayActionButtonTypeForLiveContent() { return getFallback().getPlayActionButtonTypeForLiveContent(); }
  @Override public boolean shouldSyncReconnect() { return getFallback().shouldSyncReconnect(); }
  @Override @NonNull public LayoutsConfig.ChromecastSyncType getChromecastSyncType() { return getFallback().getChromecastSyncType(); }

  // DefaultUiConfigSource has no value for the getters below, so without a fallback they answer
  // their defaults here.
  @Override public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
    return null != getFallback() ? getFallback().getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() : 5 /* seconds */;
  }
  @Override @NonNull public String getCardFindingDeviceTitle() {
    return null != getFallback() ? getFallback().getCardFindingDeviceTitle() : "Finding Devices";
  }
  @Override @NonNull public String getCardFindingDeviceSubtitle() {
    return null != getFallback() ? getFallback().getCardFindingDeviceSubtitle() : "Looking for streaming devices and smart TVs nearby";
  }
  @Override @NonNull public String getCardFindingDeviceConfirmActionLabel() {
    return null != getFallback() ? getFallback().getCardFindingDeviceConfirmActionLabel() : "Play on Phone";
  }
  @Override @NonNull public String getCardFindingTextSingleDevice() {
    return null != getFallback() ? getFallback().getCardFindingTextSingleDevice() : "Device Found";
  }
  @Override @NonNull public String getCardFindingTextMultipleDevice() {
    return null != getFallback() ? getFallback().getCardFindingTextMultipleDevice() : "Devices Found";
  }
}
