/*
 * Read-only contract for customizable UI settings. It covers the flow switches, gaps and counts
 * that steer the workflows, and the layouts and text for the cards those workflows show. Every
 * member is a no-argument getter, so an implementation decides where each value comes from and
 * callers only read it. Getters marked @NonNull promise a value; the few without that mark may
 * return null.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;

import tv.belsario.api.LayoutsConfig;

/**
 * Class that represents any configuration parameter that is custom
 * and can come from a source (file or server)
 */
public interface UiConfigSource {

    // *********************************************************************************************
    // Flow Related Config Parameters
    // *********************************************************************************************

    int getFlowSmartHelpMinimumGapInHours();
    /**
     * This gap is counted in hours, unlike the day-based gaps of the cast introduction and smart
     * install flows; the interface sets no range for any of these ints.
     */
    boolean getFlowSmartHelpResetSmartPlay();

    /**
     * These cast icon switches are separate booleans, so showing help in general and showing it
     * when devices are available are configured independently.
     */
    boolean getFlowCastIconEnable();
    boolean getFlowCastIconFastCast();
    boolean getFlowCastIconShouldShowOnNoAvailableDevices();
    boolean getFlowCastIconShouldShowHelp();
    boolean getFlowCastIconShouldShowHelpOnAvailableDevices();
    boolean getFlowCastIntroductionEnable();
    int getFlowCastIntroductionMinimumGapInDays();

    /**
     * The smart install gap is counted in days, and three flags choose which devices and cards the
     * flow includes.
     */
    boolean getFlowSmartInstallEnable();
    int getFlowSmartInstallMinimumGapInDays();
    boolean getFlowSmartInstallIncludeUnpairedDevices();
    boolean getFlowSmartInstallShouldIncludeManualInstallRequiredDevices();
    boolean getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction();

    /**
     * The frequency is an int with no unit or range fixed here; the other SmartPlay flags are
     * independent booleans.
     */
    boolean getFlowSmartPlayEnable();
    int getFlowSmartPlayFrequency();
    boolean getFlowSmartPlayPersistAcrossSessions();
    boolean getFlowSmartPlayRepeatUntilUserSelectsDevice();
    boolean getFlowSmartPlayInvokePlayOnLocalDevice();

    boolean getFlowDeepLinkShowDeviceSelection();

    boolean getFlowDisconnectPlayOnPhone();

    boolean getFlowMiniCastControllerEnableMiniPlayer();
    boolean getFlowMiniCastControllerEnableMiniDeviceSelection();

    boolean getFlowSwitchVideoShowOnSmartPlay();

    boolean getFlowSmartNotificationShowDeviceSelection();

    boolean getFlowHelpShowFirstTimeOnCastIcon();

    /**
     * The wait is given in whole seconds, counted from when discovery started.
     */
    int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();

    /**
     * There is one visibility flag per mini cast bar state, matching the title and subtitle pairs
     * further down.
     */
    boolean getFlowMiniCastBarShowOnlyNonChromeCastDevices();
    boolean getFlowMiniCastBarNoDeviceAvailableVisibility();
    boolean getFlowMiniCastBarNotConnectedVisibility();
    boolean getFlowMiniCastBarConnectedVisibility();
    boolean getFlowMiniCastBarConnectingVisibility();
    boolean getFlowMiniCastBarPlayingVisibility();

    // *********************************************************************************************
    // Cards Related Config Parameters
    // *********************************************************************************************

    @NonNull LayoutsConfig.CardLayout getCardCastIntroductionLayout();
    /**
     * These subtitles are CharSequence rather than String, so an implementation can return styled
     * text; a caller that needs a String must convert it.
     */
    @NonNull String getCardCastIntroductionTitle();
    @NonNull CharSequence getCardCastIntroductionSubtitle();
    @NonNull String getCardCastIntroductionConfirmActionLabel();

    @NonNull LayoutsConfig.CardLayout getCardSmartInstallLayout();
    @NonNull String getCardSmartInstallTitle();
    @NonNull CharSequence getCardSmartInstallSubtitle();
    @NonNull String getCardSmartInstallConfirmActionLabel();
    @NonNull String getCardSmartInstallManualTitle();
    @NonNull String getCardSmartInstallManualSubtitle();
    @NonNull String getCardSmartInstallManualConfirmActionLabel();

    /**
     * The help URL is a plain string, and nothing here checks its format.
     */
    @NonNull LayoutsConfig.CardLayout getCardCastIconLayout();
    @NonNull String getCardCastIconTextLine();
    @NonNull String getCardCastIconTitle();
    @NonNull String getCardCastIconNoDevicesTitle();
    @NonNull String getCardCastIconNoDevicesSubTitle();
    @NonNull String getCardCastIconHelpTitle();
    @NonNull String getCardCastIconHelpURL();

    @NonNull LayoutsConfig.CardLayout getFindingDeviceLayout();
    @NonNull String getCardFindingDeviceTitle();
    @NonNull String getCardFindingDeviceSubtitle();
    @NonNull String getCardFindingDeviceConfirmActionLabel();
    /**
     * Separate texts cover finding one device and finding several, so the caller picks one by the
     * device count.
     */
    @NonNull String getCardFindingTextSingleDevice();
    @NonNull String getCardFindingTextMultipleDevice();

    @NonNull LayoutsConfig.CardLayout getCardSmartPlayLayout();
    @NonNull String getCardSmartPlayTitle();
    @NonNull String getCardSmartPlaySubTitle();
    @NonNull String getCardSmartPlayNotificationTitle();
    @NonNull String getCardSmartPlayNotificationSubtitle();

    /**
     * These status texts follow the device connection steps from selected through connected, plus
     * labels for the cancel and disconnect buttons.
     */
    @NonNull String getCardDeviceStatusSelectedText();
    @NonNull String getCardDeviceStatusPoweringOnText();
    @NonNull String getCardDeviceStatusPairingText();
    @NonNull String getCardDeviceStatusInstallingText();
    @NonNull String getCardLDeviceStatusLaunchingText();
    @NonNull String getCardDeviceStatusConnectingText();
    @NonNull String getCardDeviceStatusConnectedText();
    @NonNull String getCardDeviceStatusNotConnectedText();
    @NonNull String getCardDeviceStatusCancelButtonText();
    @NonNull String getCardDeviceStatusDisconnectButtonText();

    /**
     * Unlike the card layouts above, this layout getter and the later ones return a String instead
     * of a LayoutsConfig.CardLayout.
     */
    @NonNull String getPairingCardLayout();

    @NonNull String getCardAppInstallLayout();
    @NonNull String getCardAppInstallPromptTitle();
    @NonNull String getCardAppInstallPromptSubTitle();
    @NonNull String getCardAppInstallPromptConfirmActionLabel();
    @NonNull String getCardAppInstallLaunchAppStoreTitle();

    @NonNull String getCardAppInstallConfirmationTitle();
    @NonNull String getCardAppInstallConfirmationKeypadTitle();

    String getCardAppInstallWaitingTitle();
    String getCardAppInstallWaitingInstallNotStartedText();
    String getCardAppInstallWaitingRetryActionLabel();

    String getCardAppInstallSuccessTitle();

    @NonNull String getCardAppInstallFailureTitle();
    @NonNull String getCardAppInstallFailureSubTitle();
    @NonNull String getCardAppInstallFailureConfirmationActionLabel();

    @NonNull String getCardManualAppInstallTitle();
    @NonNull String getCardManualAppInstallConfirmActionLabel();

    @NonNull String getCardPlayerLayout();

    boolean getCardMiniPlayerShowProgressBarAtTop();
    @NonNull String getCardMiniCastBarNoDevicesAvailableTitle();
    @NonNull String getCardMiniCastBarNoDevicesAvailableSubTitle();
    @NonNull String getCardMiniCastBarNotConnectedTitle();
    @NonNull String getCardMiniCastBarNotConnectedSubTitle();
    @NonNull String getCardMiniCastBarConnectedTitle();
    @NonNull String getCardMiniCastBarConnectedSubTitle();
    @NonNull String getCardMiniCastBarConnectingTitle();
    @NonNull String getCardMiniCastBarConnectingSubTitle();
    @NonNull String getCardMiniCastBarPlayingTitle();
    @NonNull String getCardMiniCastBarPlayingSubTitle();

    /**
     * Two of these three settings apply only to live content, and the button type comes back as a
     * String.
     */
    boolean disablePlayPauseButtonForLiveContentMiniCastBar();
    boolean showProgressBarAtTopMiniCastBar();
    @NonNull String getPlayActionButtonTypeForLiveContent();

    boolean shouldSyncReconnect();

    /**
     * The sync type is an enum from LayoutsConfig and is declared non-null, so a caller can switch
     * on it without a null case.
     */
    @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType();
}
