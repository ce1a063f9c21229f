/*
 * Supplies fixed built-in values for the UI config getters it overrides: feature flags for the
 * cast icon, smart help, cast introduction, smart install, smart play and mini cast bar flows,
 * time gaps, card layouts, and English text templates for the cards. Every getter returns a
 * constant, with no fields and no computation, so calls may come in any order and any number of
 * times. Text values carry angle-bracket tokens such as <app_name> and <screen_device_type>, which
 * stay literal here. EnrichedTextUiConfigSource is the class that passes such text through an
 * enricher. The only public constructor registers no fallback source.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

/**
 * Default ui configuration source standard ui widgets behavior
 */
public final class DefaultUiConfigSource extends AbstractUiConfigSource {

  /**
   * This is the public way to build the source, and it chains to the private constructor with a
   * null fallback. As a result, outside callers cannot attach a fallback to this source.
   */
  public DefaultUiConfigSource() {
    this(null);
  }

  /**
   * @param fallback config source used to fallback to when current source misses a config
   */
  private DefaultUiConfigSource(@Nullable final UiConfigSource fallback) {
    // Passes the fallback straight to the superclass, because this class keeps no fields of its
    // own.
    super(fallback);
  }

  // Cast Icon Widget Config
  @Override public boolean getFlowCastIconEnable() { return true; }
  @Override public boolean getFlowCastIconFastCast() { return true; }
  @Override public boolean getFlowCastIconShouldShowOnNoAvailableDevices() { return true; }
  @Override public boolean getFlowCastIconShouldShowHelp() { return true; }
  /**
   * This is the only cast icon flag that defaults to false, so by default help is not shown when
   * devices are available.
   */
  @Override public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() { return false; }

  // Smart Help Flow Settings
  @Override public int getFlowSmartHelpMinimumGapInHours() { return 2 /* hrs */; }
  /**
   * The smart help gap above is counted in hours (2), while the cast introduction and smart
   * install gaps below are counted in days. Putting them in one unit gives 2 hours against 60
   * days, which is 1440 hours, so comparing the raw numbers across units would be off by a factor
   * of 24.
   */
  @Override public boolean getFlowSmartHelpResetSmartPlay() { return true; }

  // Cast Introduction Setings
  @Override public boolean getFlowCastIntroductionEnable() { return true; }
  /**
   * Sixty days, counted in days like the smart install gap, not in hours.
   */
  @Override public int getFlowCastIntroductionMinimumGapInDays() {
    return 60 /* days */;
  }

  // Smart App Install Settings
  @Override public boolean getFlowSmartInstallEnable() { return true; }
  /**
   * Thirty days, which is half the cast introduction gap and uses the same day unit.
   */
  @Override public int getFlowSmartInstallMinimumGapInDays() {
    return 30 /* days */;
  }
  @Override public boolean getFlowSmartInstallIncludeUnpairedDevices() { return true; }
  @Override public boolean getFlowSmartInstallShouldIncludeManualInstallRequiredDevices() { return true; }
  /**
   * Showing the manual install card on confirm is off by default, while both device-inclusion
   * flags above are on.
   */
  @Override public boolean getFlowSmartInstallShouldShowManualInstallCardOnConfirmAction() { return false; }

  // Smart Play Configurations
  @Override public boolean getFlowSmartPlayEnable() { return false; }
  /**
   * Smart play is disabled by default, and its frequency defaults to zero.
   */
  @Override public int getFlowSmartPlayFrequency() { return 0x00; }
  @Override public boolean getFlowSmartPlayPersistAcrossSessions() { return true; }
  @Override public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() { return false; }
  @Override public boolean getFlowSmartPlayInvokePlayOnLocalDevice() { return false; }

  @Override public boolean getFlowDeepLinkShowDeviceSelection() { return true; }
  @Override public boolean getFlowDisconnectPlayOnPhone() { return true; }
  @Override public boolean getFlowMiniCastControllerEnableMiniPlayer() {
    // The miniplayer is enabled by default
    return true;
  }
  @Override public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
    // The mini device switching panel is enabled by default
    return true;
  }

  /**
   * This flag and the smart notification device selection flag default to false, in line with
   * smart play being disabled above.
   */
  @Override public boolean getFlowSwitchVideoShowOnSmartPlay() { return false; }
  @Override public boolean getFlowSmartNotificationShowDeviceSelection() {
    return false;
  }
  @Override public boolean getFlowHelpShowFirstTimeOnCastIcon() { return false; }

  /**
   * Whether the mini cast bar should consider only non-Chromecast devices
   */
  @Override public boolean getFlowMiniCastBarShowOnlyNonChromeCastDevices() {
    // By default, the ideal MiniCastBar behavior is to consider Chromecast devices
    return false;
  }

  /**
   * Of the five mini cast bar visibility flags, only the no-device state is hidden by default; the
   * not connected, connected, connecting and playing states all return true.
   */
  @Override public boolean getFlowMiniCastBarNoDeviceAvailableVisibility() {
    // Disabled by default
    return false;
  }

  @Override public boolean getFlowMiniCastBarNotConnectedVisibility() {
    // Visible by default
    return true;
  }

  @Override public boolean getFlowMiniCastBarConnectedVisibility() {
    return true;
  }

  @Override public boolean getFlowMiniCastBarConnectingVisibility() {
    // Visible by default
    return true;
  }

  @Override public boolean getFlowMiniCastBarPlayingVisibility() {
    // Visible by default
    return true;
  }

  // Cast Introduction Card Config
  @Override
  @NonNull public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
    // The CardLayout getters here return LayoutsConfig.CardLayout constants, OVERLAY or
    // INTERSTITIAL, which the compiler checks. The pairing, app install and player layouts further
    // down are raw strings instead.
    return LayoutsConfig.CardLayout.OVERLAY;
  }

  @Override
  @NonNull public String getCardCastIntroductionTitle() {
      return "Cast To TV";
  }

  @Override
  @NonNull public String getCardCastIntroductionSubtitle(){
    // Declared as String, while EnrichedTextUiConfigSource declares this getter as CharSequence,
    // which a String satisfies. The <icon_cast> and <app_name> tokens stay unresolved in this
    // class.
    return "Use <icon_cast> icon to cast videos from <app_name> app to nearby streaming devices and smart TVs.";
  }

  @Override
  @NonNull public String getCardCastIntroductionConfirmActionLabel() {
      return "Cast Now";
  }

  @Override
  @NonNull
  public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
    return LayoutsConfig.CardLayout.OVERLAY;
  }

  @Override
  @NonNull
  public String getCardSmartInstallTitle() {
    return "Detected <screen_device_type>";
  }

  @Override
  @NonNull
  public String getCardSmartInstallSubtitle() {
    // The quotes around <screen_friendly_name> are part of the template text, so they remain after
    // any token substitution.
    return "Do you want to automatically install the <app_name> app on '<screen_friendly_name>'?";
  }

  @Override
  @NonNull
  public String getCardSmartInstallConfirmActionLabel() {
    return "Install App";
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualTitle() {
    return "Quick <app_name> App Setup on <screen_device_type>";
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualSubtitle() {
    // Contains <app_name> twice, so any substitution applied to this template has to cover both
    // occurrences.
    return "Use the TV remote to install the <app_name> app by navigating to the App Store, searching for <app_name>, and selecting 'Install' or 'Download'.";
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualConfirmActionLabel() {
    return "OK!";
  }

  // Cast Icon Card Config
  @Override
  @NonNull public LayoutsConfig.CardLayout getCardCastIconLayout() {
    // The cast icon card is the only CardLayout getter here that defaults to INTERSTITIAL instead
    // of OVERLAY.
    return LayoutsConfig.CardLayout.INTERSTITIAL;
  }

  @Override
  @NonNull public String getCardCastIconTextLine() {
    // Same text as the title getter below, but the two are separate getters and can be changed
    // independently.
    return "Connect To";
  }
  @Override
  @NonNull public String getCardCastIconTitle() {
    return "Connect To";
  }
  @Override
  @NonNull public String getCardCastIconNoDevicesTitle() {
    return "No Devices Found";
  }
  @Override
  @NonNull
  public String getCardCastIconNoDevicesSubTitle() {
    return "";
  }

  @Override
  @NonNull public String getCardCastIconHelpTitle() {
    return "Need Help?";
  }

  @Override
  @NonNull public String getCardCastIconHelpURL() {
    return "https://static.example/remote/cards/cast-icon-card/casting_help.png";
  }

  @Override
  @NonNull
  public LayoutsConfig.CardLayout getFindingDeviceLayout() {
    return LayoutsConfig.CardLayout.OVERLAY;
  }

  // Smart Play Selection Alert Card Config
  @Override
  @NonNull
  public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
    return LayoutsConfig.CardLayout.OVERLAY;
  }

  @Override
  @NonNull public String getCardSmartPlayTitle() {
    return "Select a Device";
  }

  @NonNull
  @Override
  public String getCardSmartPlaySubTitle() {
    // <remote_device_screen_type> is a separate token from the <screen_device_type> used in the
    // install templates.
    return "Cast to TV or play on <remote_device_screen_type>";
  }

  @Override
  @NonNull public String getCardSmartPlayNotificationTitle() {
    return "Select a Device";
  }

  @Override
  @NonNull
  public String getCardSmartPlayNotificationSubtitle() {
    // Same template as the smart play card subtitle above, kept as a separate getter for the
    // notification.
    return "Cast to TV or play on <remote_device_screen_type>";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusSelectedText() {
    // The device status texts below carry no tokens, and EnrichedTextUiConfigSource does not
    // override any of them.
    return "Selected";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusPoweringOnText() {
    return "Powering On";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusPairingText() {
    return "Pairing With";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusInstallingText() { return "Installing App On"; }

  @Override
  @NonNull
  public String getCardLDeviceStatusLaunchingText() {
    return "Launching App On";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusConnectingText() {
    return "Connecting To";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusConnectedText() {
    return "Connected To";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusNotConnectedText() {
    return "Not Connected";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusCancelButtonText() {
    return "Cancel";
  }

  @Override
  @NonNull
  public String getCardDeviceStatusDisconnectButtonText() {
    return "Disconnect";
  }

  @Override
  @NonNull
  public String getPairingCardLayout() {
    // A raw string rather than a CardLayout constant, so the compiler does not check its spelling.
    return "fixed";
  }

  // Cast Install Card Config
  @Override
  @NonNull
  public String getCardAppInstallLayout() {
    // Also a raw layout string, so it is not checked against any enum.
    return "interstitial_v1";
  }

  // Smart Install Prompt Card Config
  @Override
  @NonNull
  public String getCardAppInstallPromptTitle() {
    return "You can cast videos from this mobile app directly to your <screen_device_type>";
  }

  @Override
  @NonNull
  public String getCardAppInstallPromptSubTitle() {
    return "Tap below to automatically install the <app_name> app on your <screen_device_type> to start casting";
  }

  @Override
  @NonNull
  public String getCardAppInstallPromptConfirmActionLabel() {
    return "Yes, Install App";
  }

  // Smart Install Launch App Store Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallLaunchAppStoreTitle() {
    return "Launching the app install screen on your <screen_device_type>";
  }

  // Smart Install Confirmation Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallConfirmationTitle() {
    return "For your security, press 'Select' on your <screen_device_type> remote to confirm <app_name> app install";
  }

  // Smart Install Confirmation Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallConfirmationKeypadTitle() {
    return "Use the keypad below to confirm <app_name> app install on your <screen_device_type>";
  }

  // Smart Install Waiting Alert Card Config
  @Override
  public String getCardAppInstallWaitingTitle() {
    return "Waiting for app install to complete on your <screen_device_type>";
  }

  @Override
  public String getCardAppInstallWaitingInstallNotStartedText() {
    // EnrichedTextUiConfigSource does not override this getter or the retry label below, so it
    // does not enrich this <screen_device_type> token.
    return "App install not started on <screen_device_type>?";
  }

  @Override
  public String getCardAppInstallWaitingRetryActionLabel() {
    return "Retry";
  }

  // Smart Install Success Alert Card Config
  @Override
  public String getCardAppInstallSuccessTitle() {
    return "<app_name> app successfully installed on your <screen_device_type>";
  }

  // Smart Install Failure Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallFailureTitle() {
    // Has no tokens, and unlike the failure subtitle it is not overridden in
    // EnrichedTextUiConfigSource.
    return "Could not complete automatic app install.";
  }

  @Override
  @NonNull
  public String getCardAppInstallFailureSubTitle() {
    return "Please try again or install <app_name> manually with the <screen_device_type> remote.";
  }

  @Override
  @NonNull
  public String getCardAppInstallFailureConfirmationActionLabel() {
    return "OK";
  }

  // Manual Smart Install Alert Card Config
  @Override
  @NonNull
  public String getCardManualAppInstallTitle() {
    return "Install the <app_name> app from the app store on your <screen_device_type> to start casting.";
  }

  @Override
  @NonNull
  public String getCardManualAppInstallConfirmActionLabel() {
    return "Ok, Got It!";
  }

  // Player Card Config
  @NonNull
  @Override
  public String getCardPlayerLayout() {
    // Another raw layout string, alongside the pairing and app install layouts.
    return "default_interstitial";
  }

  @Override
  public boolean getCardMiniPlayerShowProgressBarAtTop() {
    // Separate from showProgressBarAtTopMiniCastBar further down; each getter returns its own
    // value.
    return true;
  }

  // MiniCastBar Card Config
  @Override
  @NonNull
  public String getCardMiniCastBarNoDevicesAvailableTitle() {
    return "";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNoDevicesAvailableSubTitle() {
    return "";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNotConnectedTitle() {
    return "<screen_friendly_name> device discovered.";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNotConnectedSubTitle() {
    return "Start Casting Now!";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectedTitle() {
    return "Why wait? Start casting!!!";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectedSubTitle() {
    return "Casting to <screen_friendly_name>";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectingTitle() {
    return "Grab your popcorns.";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectingSubTitle() {
    return "Casting in progress";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarPlayingTitle() {
    return "";
  }

  @Override
  @NonNull
  public String getCardMiniCastBarPlayingSubTitle() {
      return "Casting to <screen_friendly_name>";
  }

  @Override
  public boolean disablePlayPauseButtonForLiveContentMiniCastBar() {
    return true;
  }

  @Override
  public boolean showProgressBarAtTopMiniCastBar() {
    return true;
  }

  @Override
  @NonNull
  public String getPlayActionButtonTypeForLiveContent() {
    return "stop";
  }

  @Override
  public boolean shouldSyncReconnect() {
    return true;
  }

  @NonNull
  @Override
  public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
    // Returns an enum constant, so only values that LayoutsConfig.ChromecastSyncType declares can
    // be returned.
    return LayoutsConfig.ChromecastSyncType.HYBRID;
  }
}
