/*
 * Supplies fixed built-in values for the UI settings it overrides: on/off flags for the cast,
 * smart help, smart install and smart play flows, minimum gaps between prompts, card layouts and
 * display strings. None of the overrides calls super or reads outside state, so each returns the
 * same constant on every call. Strings keep tokens in angle brackets, such as <app_name> and
 * <screen_device_type>, as literal text, and nothing here substitutes them. The only public way in
 * is the no-argument constructor, which gives the base class a null fallback.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

/**
 * A source of configuration for the Belsario UI.
 */
public final class DefaultUiConfigSource extends AbstractUiConfigSource
{
    /**
     * Chains to the private constructor with null, so a source made here never has a fallback
     * behind it. The one-argument constructor is private and called only from here, so null is the
     * only fallback this class is ever given.
     */
    public DefaultUiConfigSource() {
        this(null);
    }

    private DefaultUiConfigSource(@Nullable UiConfigSource fallback) {
        super(fallback);
    }

    /**
     * Of the five cast icon flags, only the one for showing help when devices are available is
     * false.
     */
    @Override
    public boolean getFlowCastIconEnable()
    {
        return true;
    }

    @Override
    public boolean getFlowCastIconFastCast()
    {
        return true;
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices()
    {
        return true;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp()
    {
        return true;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices()
    {
        return false;
    }

    /**
     * The smart help gap is counted in hours, as its name says, while the cast introduction and
     * smart install gaps below are counted in days; a change here must keep the unit each name
     * gives.
     */
    @Override
    public int getFlowSmartHelpMinimumGapInHours()
    {
        return 2;
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay()
    {
        return true;
    }

    @Override
    public boolean getFlowCastIntroductionEnable()
    {
        return true;
    }

    /**
     * Set to 60, twice the 30 used for the smart install gap, so the introduction card has the
     * longer minimum spacing of the two.
     */
    @Override
    public int getFlowCastIntroductionMinimumGapInDays()
    {
        return 60;
    }

    @Override
    public boolean getFlowSmartInstallEnable()
    {
        return true;
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays()
    {
        return 30;
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices()
    {
        return true;
    }

    /**
     * Smart play is off by default. Neither LegacyCloudUiConfigSource nor LocalApiUiConfigSource
     * overrides this enable flag, although both override the frequency and the other smart play
     * settings.
     */
    @Override
    public boolean getFlowSmartPlayEnable()
    {
        return false;
    }

    /**
     * Zero by default. LegacyCloudUiConfigSource replaces it only when its cloud config has a
     * frequency, while LocalApiUiConfigSource always returns its own value.
     */
    @Override
    public int getFlowSmartPlayFrequency()
    {
        return 0;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions()
    {
        return true;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice()
    {
        return false;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice()
    {
        return false;
    }

    /**
     * This flag and the disconnect, switch video, smart notification and first-time help flags
     * below are also overridden by LegacyCloudUiConfigSource and LocalApiUiConfigSource; the mini
     * controller flags between them are not.
     */
    @Override
    public boolean getFlowDeepLinkShowDeviceSelection()
    {
        return true;
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone()
    {
        return true;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer()
    {
        return true;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection()
    {
        return true;
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay()
    {
        return false;
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection()
    {
        return false;
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon()
    {
        return false;
    }

    /**
     * Card layouts use the LayoutsConfig.CardLayout enum: the cast introduction, smart install,
     * finding device and smart play cards use OVERLAY, and only the cast icon card uses
     * INTERSTITIAL.
     */
    @Override
    public @NonNull LayoutsConfig.CardLayout getCardCastIntroductionLayout()
    {
        return LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    public @NonNull String getCardCastIntroductionTitle()
    {
        return "Cast To TV";
    }

    @Override
    public @NonNull String getCardCastIntroductionSubtitle()
    {
        // The only default string that contains <icon_cast>. It is returned as a String here,
        // although EnrichedTextUiConfigSource returns the same getter as a CharSequence.
        return "Use <icon_cast> icon to cast videos from <app_name> app to nearby streaming devices and smart TVs.";
    }

    @Override
    public @NonNull String getCardCastIntroductionConfirmActionLabel()
    {
        return "Cast Now";
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        return LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    public @NonNull String getCardSmartInstallTitle()
    {
        return "Detected <screen_device_type>";
    }

    @Override
    public @NonNull String getCardSmartInstallSubtitle()
    {
        return "Do you want to automatically install the <app_name> app on '<screen_friendly_name>'?";
    }

    @Override
    public @NonNull String getCardSmartInstallConfirmActionLabel()
    {
        return "Install App";
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getCardCastIconLayout()
    {
        return LayoutsConfig.CardLayout.INTERSTITIAL;
    }

    /**
     * The text line and the title carry the same words, but they stay separate getters, and
     * EnrichedTextUiConfigSource enriches each one on its own.
     */
    @Override
    public @NonNull String getCardCastIconTextLine()
    {
        return "Connect To";
    }

    @Override
    public @NonNull String getCardCastIconTitle()
    {
        return "Connect To";
    }

    @Override
    public @NonNull String getCardCastIconNoDevicesTitle()
    {
        return "No Devices Found";
    }

    @Override
    public @NonNull String getCardCastIconNoDevicesSubTitle()
    {
        return "";
    }

    @Override
    public @NonNull String getCardCastIconHelpTitle() {
        return "Need Help?";
    }

    /**
     * Unlike the other card strings, this value is a full address to an image rather than display
     * text with tokens.
     */
    @Override
    public @NonNull String getCardCastIconHelpURL() {
        return "https://static.example/remote/cards/cast-icon-card/casting_help.png";
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getFindingDeviceLayout() {
        return LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        return LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    public @NonNull String getCardSmartPlayTitle() {
        return "Select a Device";
    }

    /**
     * Uses the <remote_device_screen_type> token, which appears only in this subtitle and the
     * smart play notification subtitle below, which repeats the same text.
     */
    @Override
    public @NonNull String getCardSmartPlaySubTitle() {
        return "Cast to TV or play on <remote_device_screen_type>";
    }

    @Override
    public @NonNull String getCardSmartPlayNotificationTitle() {
        return "Select a Device";
    }

    @Override
    public @NonNull String getCardSmartPlayNotificationSubtitle() {
        return "Cast to TV or play on <remote_device_screen_type>";
    }

    /**
     * The device status texts carry no tokens, and EnrichedTextUiConfigSource overrides none of
     * them.
     */
    @Override
    public @NonNull String getCardDeviceStatusSelectedText() {
        return "Selected";
    }

    @Override
    public @NonNull String getCardDeviceStatusPoweringOnText() {
        return "Powering On";
    }

    @Override
    public @NonNull String getCardDeviceStatusPairingText() {
        return "Pairing With";
    }

    @Override
    public @NonNull String getCardDeviceStatusInstallingText() {
        return "Installing App On";
    }

    @Override
    public @NonNull String getCardLDeviceStatusLaunchingText() {
        return "Launching App On";
    }

    @Override
    public @NonNull String getCardDeviceStatusConnectingText() {
        return "Connecting To";
    }

    @Override
    public @NonNull String getCardDeviceStatusConnectedText() {
        return "Connected To";
    }

    @Override
    public @NonNull String getCardDeviceStatusNotConnectedText() {
        return "Not Connected";
    }

    @Override
    public @NonNull String getCardDeviceStatusCancelButtonText() {
        return "Cancel";
    }

    @Override
    public @NonNull String getCardDeviceStatusDisconnectButtonText() {
        return "Disconnect";
    }

    /**
     * The pairing, app install and player layouts are plain strings rather than CardLayout values,
     * so a mistyped layout name here is not caught at compile time.
     */
    @Override
    public @NonNull String getPairingCardLayout() {
        return "fixed";
    }

    @Override
    public @NonNull String getCardAppInstallLayout() {
        return "interstitial_v1";
    }

    @Override
    public @NonNull String getCardAppInstallPromptTitle() {
        return "You can cast videos from this mobile app directly to your <screen_device_type>";
    }

    @Override
    public @NonNull String getCardAppInstallPromptSubTitle() {
        return "Tap below to automatically install the <app_name> app on your <screen_device_type> to start casting";
    }

    @Override
    public @NonNull String getCardAppInstallPromptConfirmActionLabel() {
        return "Yes, Install App";
    }

    @Override
    public @NonNull String getCardAppInstallLaunchAppStoreTitle() {
        return "Launching the app install screen on your <screen_device_type>";
    }

    @Override
    public @NonNull String getCardAppInstallConfirmationTitle() {
        return "For your security, press 'Select' on your <screen_device_type> remote to confirm <app_name> app install";
    }

    @Override
    public @NonNull String getCardAppInstallConfirmationKeypadTitle() {
        return "Use the keypad below to confirm <app_name> app install on your <screen_device_type>";
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        return "Waiting for app install to complete on your <screen_device_type>";
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        return "App install not started on <screen_device_type>?";
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        return "Retry";
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        return "<app_name> app successfully installed on your <screen_device_type>";
    }

    @Override
    public @NonNull String getCardAppInstallFailureTitle() {
        return "Could not complete automatic app install.";
    }

    @Override
    public @NonNull String getCardAppInstallFailureSubTitle() {
        return "Please try again or install <app_name> manually with the <screen_device_type> remote.";
    }

    @Override
    public @NonNull String getCardAppInstallFailureConfirmationActionLabel() {
        return "OK";
    }

    @Override
    public @NonNull String getCardManualAppInstallTitle() {
        return "Install the <app_name> app from the app store on your <screen_device_type> to start casting.";
    }

    @Override
    public @NonNull String getCardManualAppInstallConfirmActionLabel() {
        return "Ok, Got It!";
    }

    @Override
    public @NonNull String getCardPlayerLayout() {
        return "default_interstitial";
    }

    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        return true;
    }

    /**
     * Reconnect sync is on by default, and both the cloud source and the local API source override
     * it.
     */
    @Override
    public boolean shouldSyncReconnect() {
        return true;
    }

    /**
     * Only this class and LocalApiUiConfigSource override the Chromecast sync type;
     * LegacyCloudUiConfigSource leaves it to the base class.
     */
    @Override
    public @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        return LayoutsConfig.ChromecastSyncType.HYBRID;
    }
}
