/*
 * Declares the getters a UI configuration provider implements. They cover boolean switches and
 * integer gaps, counts and waits for the casting flows, then the layouts and display texts for
 * each card, and finally mini-player and sync settings. No method takes arguments, so each value
 * comes entirely from the implementation, and callers simply read it when they build a screen or
 * choose a step. Most object-returning getters are marked @NonNull, which obliges implementations
 * to return a value rather than null. The interface fixes no call order and no shared state, and
 * leaves it to the implementation whether a value can change between calls.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;

import tv.belsario.api.LayoutsConfig;

public interface UiConfigSource {

    /**
     * No default is declared for these switches; each call returns whatever the implementation
     * holds, so a flow that must act on one consistent value should read it once.
     */
    boolean getFlowCastIconEnable();
    boolean getFlowCastIconFastCast();
    boolean getFlowCastIconShouldShowOnNoAvailableDevices();
    boolean getFlowCastIconShouldShowHelp();
    boolean getFlowCastIconShouldShowHelpOnAvailableDevices();

    boolean getFlowCastIntroductionEnable();
    /**
     * The gap, frequency and wait ints carry their unit only in the getter name, and the interface
     * sets no range, so zero or negative values are not ruled out here.
     */
    int getFlowCastIntroductionMinimumGapInDays();
    boolean getFlowSmartInstallEnable();
    int getFlowSmartInstallMinimumGapInDays();
    boolean getFlowSmartInstallIncludeUnpairedDevices();
    boolean getFlowSmartPlayEnable();
    int getFlowSmartPlayFrequency();
    boolean getFlowSmartPlayPersistAcrossSessions();
    boolean getFlowSmartPlayInvokePlayOnLocalDevice();
    boolean getFlowSmartPlayRepeatUntilUserSelectsDevice();
    int getFlowSmartHelpMinimumGapInHours();
    boolean getFlowSmartHelpResetSmartPlay();
    boolean getFlowDeepLinkShowDeviceSelection();
    boolean getFlowDisconnectPlayOnPhone();
    boolean getFlowMiniCastControllerEnableMiniPlayer();
    boolean getFlowMiniCastControllerEnableMiniDeviceSelection();
    boolean getFlowSwitchVideoShowOnSmartPlay();
    boolean getFlowSmartNotificationShowDeviceSelection();
    boolean getFlowHelpShowFirstTimeOnCastIcon();


    int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();

    @NonNull
    LayoutsConfig.CardLayout getCardCastIntroductionLayout();

    @NonNull
    String getCardCastIntroductionTitle();

    /**
     * Returns CharSequence rather than String, so an implementation can hand back spanned text,
     * for example text carrying ImageSpans, which a plain String would drop.
     */
    @NonNull
    CharSequence getCardCastIntroductionSubtitle();

    @NonNull
    String getCardCastIntroductionConfirmActionLabel();

    @NonNull
    LayoutsConfig.CardLayout getCardSmartInstallLayout();

    @NonNull
    String getCardSmartInstallTitle();

    @NonNull
    CharSequence getCardSmartInstallSubtitle();

    @NonNull
    String getCardSmartInstallConfirmActionLabel();

    @NonNull
    LayoutsConfig.CardLayout getCardCastIconLayout();

    @NonNull
    String getCardCastIconTextLine();

    @NonNull
    String getCardCastIconTitle();

    @NonNull
    String getCardCastIconNoDevicesTitle();

    @NonNull
    String getCardCastIconNoDevicesSubTitle();

    @NonNull
    String getCardCastIconHelpTitle();

    @NonNull
    String getCardCastIconHelpURL();

    @NonNull
    LayoutsConfig.CardLayout getFindingDeviceLayout();

    @NonNull
    String getCardFindingDeviceTitle();

    @NonNull
    String getCardFindingDeviceSubtitle();

    @NonNull
    String getCardFindingDeviceConfirmActionLabel();

    @NonNull
    String getCardFindingTextSingleDevice();

    @NonNull
    String getCardFindingTextMultipleDevice();

    @NonNull
    LayoutsConfig.CardLayout getCardSmartPlayLayout();

    @NonNull
    String getCardSmartPlayTitle();

    @NonNull
    String getCardSmartPlaySubTitle();

    @NonNull
    String getCardSmartPlayNotificationTitle();

    @NonNull
    String getCardSmartPlayNotificationSubtitle();

    @NonNull
    String getCardDeviceStatusSelectedText();

    @NonNull
    String getCardDeviceStatusPoweringOnText();

    @NonNull
    String getCardDeviceStatusPairingText();

    @NonNull
    String getCardDeviceStatusInstallingText();

    @NonNull
    String getCardLDeviceStatusLaunchingText();

    @NonNull
    String getCardDeviceStatusConnectingText();

    @NonNull
    String getCardDeviceStatusConnectedText();

    @NonNull
    String getCardDeviceStatusNotConnectedText();

    @NonNull
    String getCardDeviceStatusCancelButtonText();

    @NonNull
    String getCardDeviceStatusDisconnectButtonText();

    /**
     * Returns the layout as a plain String, unlike the getters typed LayoutsConfig.CardLayout, so
     * no type limits which values it can take.
     */
    @NonNull
    String getPairingCardLayout();

    @NonNull
    String getCardAppInstallLayout();

    @NonNull
    String getCardAppInstallPromptTitle();

    @NonNull
    String getCardAppInstallPromptSubTitle();

    @NonNull
    String getCardAppInstallPromptConfirmActionLabel();

    @NonNull
    String getCardAppInstallLaunchAppStoreTitle();

    @NonNull
    String getCardAppInstallConfirmationTitle();

    @NonNull
    String getCardAppInstallConfirmationKeypadTitle();

    String getCardAppInstallWaitingTitle();

    String getCardAppInstallWaitingInstallNotStartedText();

    String getCardAppInstallWaitingRetryActionLabel();

    String getCardAppInstallSuccessTitle();

    @NonNull
    String getCardAppInstallFailureTitle();

    @NonNull
    String getCardAppInstallFailureSubTitle();

    @NonNull
    String getCardAppInstallFailureConfirmationActionLabel();

    @NonNull
    String getCardManualAppInstallTitle();

    @NonNull
    String getCardManualAppInstallConfirmActionLabel();

    @NonNull
    String getCardPlayerLayout();

    boolean getCardMiniPlayerShowProgressBarAtTop();

    boolean shouldSyncReconnect();

    @NonNull
    LayoutsConfig.ChromecastSyncType getChromecastSyncType();

}
