package tv.belsario.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * The look and feel configurations for Cast card layouts and Cast dialog
 */
public class LayoutsConfig {

    private static final String LOG_TAG = "LayoutsConfig";

    // Type of Layouts supported
    public enum LayoutType {
        CLASSIC,
        FUTURA
    }

    @Deprecated
    public enum ChromecastSyncType {
        DEFAULT,
        GOOGLECAST,
        HYBRID,
        GOOGLECAST_CUSTOM_CHANNEL;

        @NonNull
        public static ChromecastSyncType ofType(@Nullable String checkValue) throws IllegalArgumentException {

            if ("googleDefault".equalsIgnoreCase(checkValue)) {
                return GOOGLECAST;
            }
            if ("pubnub".equalsIgnoreCase(checkValue)) {
                return DEFAULT;
            }
            if ("googleCustom".equalsIgnoreCase(checkValue)) {
                return GOOGLECAST_CUSTOM_CHANNEL;
            }
            if ("googleHybrid".equalsIgnoreCase(checkValue)) {
                return HYBRID;
            }
            throw new IllegalArgumentException("Unknown type: " + checkValue);
        }
    }

    /**
     * These fields have no initializers. Each constructor fills them through setLayoutType.
     */
    private WorkflowType mWorkflowType;

    private boolean mShouldShowFirstTimeUserHelpCard;
    private boolean mShouldShowTroubleshootingCards;
    private boolean mShouldShowDeviceSelectionCardOnDeepLink;
    private boolean mShouldShowDeviceSelectionCardOnSmartNotification;
    private boolean mShouldShowSwitchVideoCard;
    private boolean mShouldPlayOnPhoneOnDisconnect;
    private int mSmartPlayCardFrequency;
    private boolean mShouldPersistSmartPlayAcrossSessions;
    private boolean mShouldRepeatSmartPlayUntilUserSelectsDevice;
    private boolean mShouldSmartPlayInvokePlayOnLocalDevice;
    private boolean mShouldSmartPlayPhoneOptionDisplayModelInfo;
    private boolean mForceTabletLandscapeOrientation;
    private boolean mShouldSyncReconnect;
    private ChromecastSyncType mChromecastSyncType;
    private FireTVChannelType mFireTVChannelType;
    private JSONObject mPlayerCardConfiguration;

    // Type of Layouts used for Card Rendering
    public enum CardType {
        CLASSIC,
        STYLEABLE,
        OVERLAY
    }

    // Type of Layout used for rendering PlayerCard
    public enum CardLayout {
        INTERSTITIAL, OVERLAY;

        @NonNull
        public static CardLayout ofType(@Nullable String v) throws IllegalArgumentException {
            if ("interstitial".equalsIgnoreCase(v)) {
                return INTERSTITIAL;
            }
            if ("overlay".equalsIgnoreCase(v)) {
                return OVERLAY;
            }
            throw new IllegalArgumentException("Unknown type: " + v);
        }
    }

    public enum WorkflowType {
        CLASSIC, CHROMECAST
    }

    private CardType mFirstTimeHelpCardType;
    private CardType mAppInstallCardType;
    private CardType mManualAppInstallCardType;
    private CardType mPairingCardType;
    private CardType mSwitchVideoCardType;
    private CardType mDeviceSelectionCardType;
    private CardType mPlayerCardType;

    @Deprecated
    public enum FireTVChannelType {
        DEVICE_IP, DEVICE_ID
    }

    /**
     * Constructor which constructs the default configuration of layout for the given {@link LayoutType}.
     * The below is mapping between layout-type and configuration set.
     * <p>{@link LayoutType#CLASSIC CLASSIC} -> {@link #getDefaultLayoutForBelsarioClassic() getDefaultLayoutForBelsarioClassic}</p>
     * <p>{@link LayoutType#FUTURA FUTURA} -> {@link #getDefaultLayoutForBelsarioFutura() getDefaultLayoutForBelsarioFutura}</p>
     *
     * @param layoutType Type of layout for which config needs to be set.
     */
    public LayoutsConfig(LayoutType layoutType) {
        // With a null type setLayoutType sets nothing, so every field keeps its Java default. That
        // includes a null player card configuration, which makes getPlayerCardConfiguration throw
        // NullPointerException.
        setLayoutType(layoutType);
    }

    public LayoutsConfig() {
        // Same result as passing FUTURA.
        setDefaultLayoutType();
    }


    /**
     * Get Default Layout Configuration for Belsario Classic
     */
    public static LayoutsConfig getDefaultLayoutForBelsarioClassic() {
        return new LayoutsConfig(LayoutType.CLASSIC);
    }

    /**
     * Get Default Layout Configuration for Belsario Futura
     */
    public static LayoutsConfig getDefaultLayoutForBelsarioFutura() {
        return new LayoutsConfig(LayoutType.FUTURA);
    }

    /**
     * Set Default Layout. This will set Layout Type to FUTURA.
     */
    public void setDefaultLayoutType() {
        // Like setLayoutType, this overwrites every workflow and card setting, including values
        // set earlier through setters.
        setLayoutType(LayoutType.FUTURA);
    }

    /**
     * Set layout for the given {@link LayoutType}
     *
     * @param layoutType Layout Type whose configuration needs to be set
     */
    public void setLayoutType(LayoutType layoutType) {
        // Each type sets both the workflow flags and the card types. Apply the type first and
        // individual setters after, since a later call here replaces all of them. A type matching
        // neither branch changes nothing.
        if (LayoutType.CLASSIC == layoutType) {
            setWorkflowConfigForClassicLayout();
            setCardsConfigForClassicLayout();
        }
        if (LayoutType.FUTURA == layoutType) {
            setWorkflowConfigForFuturaLayout();
            setCardsConfigForFuturaLayout();
        }
    }

    /**
     * Set look and feel configurations for Belsario Classic
     */
    private void setWorkflowConfigForClassicLayout() {
        mWorkflowType = WorkflowType.CLASSIC;
        mShouldShowFirstTimeUserHelpCard = true;
        mShouldShowTroubleshootingCards = true;
        mShouldShowDeviceSelectionCardOnDeepLink = true;
        mShouldShowDeviceSelectionCardOnSmartNotification = true;
        mShouldShowSwitchVideoCard = true;
        mShouldPlayOnPhoneOnDisconnect = true;
        // Classic stores a smart play card frequency of 3, while Futura stores 0.
        mSmartPlayCardFrequency = 3;
        mShouldPersistSmartPlayAcrossSessions = false;
        mShouldRepeatSmartPlayUntilUserSelectsDevice = true;
        mShouldSmartPlayInvokePlayOnLocalDevice = false;
        mShouldSyncReconnect = true;
        mShouldSmartPlayPhoneOptionDisplayModelInfo = false;
        mForceTabletLandscapeOrientation = false;
        mChromecastSyncType = ChromecastSyncType.HYBRID;
        mFireTVChannelType = FireTVChannelType.DEVICE_IP;
        try {

            // The double-brace initializer builds an anonymous JSONObject subclass, and put
            // declares JSONException, hence the try. If it throws, the field keeps its earlier
            // value, which is null on first construction.
            mPlayerCardConfiguration= new JSONObject() {{
                put("firstPlayerCard", new JSONObject() {{
                    put("default", "extended");
                }});
                // In org.json, put with a null value removes the key, so for Classic
                // getPlayerCardConfiguration("secondPlayerCard", ...) returns null. Classic also
                // has no "shouldSuppressPlayerCard", which returns null the same way.
                put("secondPlayerCard", null);
                put("shouldShowPlayerCardForNewVideo", new JSONObject(){{
                    put("default", "yes");
                }});
            }};
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Set look and feel configurations for Belsario Futura
     */
    private void setWorkflowConfigForFuturaLayout() {
        mWorkflowType = WorkflowType.CHROMECAST;
        mShouldShowFirstTimeUserHelpCard = false;
        mShouldShowTroubleshootingCards = false;
        mShouldShowDeviceSelectionCardOnDeepLink = true;
        mShouldShowDeviceSelectionCardOnSmartNotification = true;
        mShouldShowSwitchVideoCard = false;
        mShouldPlayOnPhoneOnDisconnect = true;
        // Futura differs from Classic in its workflow type, hidden help, troubleshooting and
        // switch video cards, and smart play that persists across sessions and does not repeat.
        mSmartPlayCardFrequency = 0;
        mShouldPersistSmartPlayAcrossSessions = true;
        mShouldRepeatSmartPlayUntilUserSelectsDevice = false;
        mShouldSmartPlayInvokePlayOnLocalDevice = false;
        mShouldSyncReconnect = true;
        mShouldSmartPlayPhoneOptionDisplayModelInfo = false;
        mForceTabletLandscapeOrientation = false;
        mChromecastSyncType = ChromecastSyncType.HYBRID;
        mFireTVChannelType = FireTVChannelType.DEVICE_IP;
        try {
            // Futura defines both player cards and adds "shouldSuppressPlayerCard". Every entry
            // has only a "default", so live and vod get the same value until replaced through
            // setPlayerCardConfiguration.
            mPlayerCardConfiguration = new JSONObject() {{
                put("firstPlayerCard", new JSONObject() {{
                    put("default", "extended");
                }});
                put("secondPlayerCard", new JSONObject() {{
                    put("default", "unextended");
                }});
                put("shouldShowPlayerCardForNewVideo", new JSONObject() {{
                    put("default", "yes");
                }});
                put("shouldSuppressPlayerCard", new JSONObject(){{
                    put("default", "no");
                }});
            }};
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }


    /**
     * Get Workflow Type
     *
     * @return {@link WorkflowType WorkflowType}
     */
    public WorkflowType getWorkflowType() {
        return mWorkflowType;
    }

    /**
     * Set Workflow Type
     *
     * @param classic {@link WorkflowType WorkflowType} to use
     */
    public void setWorkflowType(WorkflowType classic) {
        this.mWorkflowType = classic;
    }

    public boolean shouldShowFirstTimeUserHelpCard() {
        return mShouldShowFirstTimeUserHelpCard;
    }

    /**
     * Flag to determine whether the first time help card should be shown to user.
     *
     * @param show Show help card if true, otherwise don't show
     */
    public void setShouldShowFirstTimeUserHelpCard(boolean show) {
        mShouldShowFirstTimeUserHelpCard = show;
    }

    public boolean shouldShowTroubleshootingCards() {
        return mShouldShowTroubleshootingCards;
    }

    /**
     * Flag to determine whether troubleshooting cards should be shown to user.
     *
     * @param show Troubleshooting card will be shown if true otherwise hidden
     */
    public void setShouldShowTroubleshootingCards(boolean show) {
        mShouldShowTroubleshootingCards = show;
    }

    public boolean shouldShowDeviceSelectionCardOnDeepLink() {
        return mShouldShowDeviceSelectionCardOnDeepLink;
    }

    /**
     * Flag to determine whether the device selection card should be shown for deep linking.
     *
     * @param show Show device selection card if true otherwise don't show
     */
    public void setShouldShowDeviceSelectionCardOnDeepLink(boolean show) {
        mShouldShowDeviceSelectionCardOnDeepLink = show;
    }

    public boolean shouldShowDeviceSelectionCardOnSmartNotification() {
        return mShouldShowDeviceSelectionCardOnSmartNotification;
    }

    /**
     * Flag to determine whether the device selection card should be shown for smart notification.
     *
     * @param show Show device selection card if true otherwise don't show
     */
    public void setShouldShowDeviceSelectionCardOnSmartNotification(boolean show) {
        mShouldShowDeviceSelectionCardOnSmartNotification = show;
    }

    public boolean shouldShowSwitchVideoCard() {
        return mShouldShowSwitchVideoCard;
    }

    /**
     * Flag to determine whether the switch video card should be shown.
     *
     * @param show Show SwitchVideo card if true otherwise don't show
     */
    public void setShouldShowSwitchVideoCard(boolean show) {
        mShouldShowSwitchVideoCard = show;
    }

    public boolean shouldPlayOnPhoneOnDisconnect() {
        return mShouldPlayOnPhoneOnDisconnect;
    }

    /**
     * Flag to determine what phone should do after disconnection with TV; whether mobile should continue playing same content or
     * only pause.
     */
    public void setShouldPlayOnPhoneOnDisconnect(boolean shouldPlay) {
        // Both built-in layouts set this to true.
        mShouldPlayOnPhoneOnDisconnect = shouldPlay;
    }

    public int getSmartPlayCardFrequency() {
        return mSmartPlayCardFrequency;
    }

    /**
     * Set how many times smart notification will be shown
     *
     * @param frequency Count for how many times smart notification should be shown.
     */
    public void setSmartPlayCardFrequency(int frequency) {
        // Stored without checks, so zero or negative values are kept as given.
        mSmartPlayCardFrequency = frequency;
    }

    public boolean shouldPersistSmartPlayAcrossSessions() {
        return mShouldPersistSmartPlayAcrossSessions;
    }

    public void setShouldPersistSmartPlayAcrossSessions(boolean shouldPersist) {
        mShouldPersistSmartPlayAcrossSessions = shouldPersist;
    }

    public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() {
        return mShouldRepeatSmartPlayUntilUserSelectsDevice;
    }

    public void setShouldRepeatSmartPlayUntilUserSelectsDevice(boolean shouldRepeat) {
        mShouldRepeatSmartPlayUntilUserSelectsDevice = shouldRepeat;
    }

    public boolean shouldSmartPlayInvokePlayOnLocalDevice() {
        return mShouldSmartPlayInvokePlayOnLocalDevice;
    }

    public void setShouldSmartPlayInvokePlayOnLocalDevice(boolean shouldSmartPlayInvokePlayOnLocalDevice) {
        this.mShouldSmartPlayInvokePlayOnLocalDevice = shouldSmartPlayInvokePlayOnLocalDevice;
    }

    public void setForceTabletLandscapeOrientation(boolean forceLandscape) {
        mForceTabletLandscapeOrientation = forceLandscape;
    }

    public boolean shouldForceTabletLandscapeOrientation() {
        return mForceTabletLandscapeOrientation;
    }

    public boolean shouldSmartPlayPhoneOptionDisplayModelInfo() {
        return mShouldSmartPlayPhoneOptionDisplayModelInfo;
    }

    public void setShouldSmartPlayPhoneOptionDisplayModelInfo(boolean shouldPhoneOptionDisplayModelInfo) {
        mShouldSmartPlayPhoneOptionDisplayModelInfo = shouldPhoneOptionDisplayModelInfo;
    }

    /**
     * Set whether sync should reconnect
     */
    public void setShouldSyncReconnect(boolean shouldReconnect) {
        mShouldSyncReconnect = shouldReconnect;
    }

    public boolean shouldSyncReconnect() {
        return mShouldSyncReconnect;
    }

    @Deprecated
    public ChromecastSyncType getChromecastSyncType() {
        return mChromecastSyncType;
    }

    @Deprecated
    public void setChromecastSyncType(ChromecastSyncType chromecastSyncType) {
        this.mChromecastSyncType = chromecastSyncType;
    }

    @Deprecated
    public FireTVChannelType getFireTVChannelType() {
        return mFireTVChannelType;
    }

    @Deprecated
    public void setFireTVChannelType(FireTVChannelType fireTVChannelType) {
        this.mFireTVChannelType = fireTVChannelType;
    }

    /**
     * Gets the player card configuration value for the given key, preferring the
     * "live" or "vod" entry over the "default" one.
     */
    public String getPlayerCardConfiguration(String key, boolean isCurrentVideoLive) {
        // Returns null when the key is absent or its value is not a JSON object. Otherwise "live"
        // or "vod" wins over "default". For example, {"default":"extended","live":"unextended"}
        // gives "unextended" for live and "extended" for vod. With neither key present, optString
        // returns an empty string.
        JSONObject configJSONObject = mPlayerCardConfiguration.optJSONObject(key);
        if(null == configJSONObject) {
            return null;
        }
        String liveOrVod = isCurrentVideoLive ? "live" : "vod";
        if(configJSONObject.has(liveOrVod)) {
            // has() is checked first because optString returns an empty string for a missing key
            // instead of falling back to "default".
            return configJSONObject.optString(liveOrVod);
        }
        return configJSONObject.optString("default");
    }

    /**
     * Set PlayerCard Configurations
     */
    public void setPlayerCardConfiguration(JSONObject configJSONObject) {
        // The given object itself is kept, so later changes by the caller show up in lookups. A
        // null here makes getPlayerCardConfiguration throw NullPointerException.
        mPlayerCardConfiguration = configJSONObject;
    }

    /**
     * Set cards layout configuration for Belsario Classic
     */
    private void setCardsConfigForClassicLayout() {
        mFirstTimeHelpCardType = CardType.CLASSIC;
        mAppInstallCardType = CardType.CLASSIC;
        mManualAppInstallCardType = CardType.CLASSIC;
        mPairingCardType = CardType.CLASSIC;
        mSwitchVideoCardType = CardType.CLASSIC;
        mDeviceSelectionCardType = CardType.CLASSIC;
        // Classic renders every card with the CLASSIC layout.
        mPlayerCardType = CardType.CLASSIC;
    }

    /**
     * Set cards layout configuration for Belsario Futura
     */
    private void setCardsConfigForFuturaLayout() {
        mFirstTimeHelpCardType = CardType.STYLEABLE;
        mAppInstallCardType = CardType.STYLEABLE;
        mManualAppInstallCardType = CardType.STYLEABLE;
        mPairingCardType = CardType.STYLEABLE;
        mSwitchVideoCardType = CardType.STYLEABLE;
        // Futura renders device selection as OVERLAY and every other card as STYLEABLE.
        mDeviceSelectionCardType = CardType.OVERLAY;
        mPlayerCardType = CardType.STYLEABLE;
    }

    public CardType getFirstTimeHelpCardType() {
        return mFirstTimeHelpCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param firstTimeHelpCardType Cards {@link CardType layout type}
     */
    public void setFirstTimeHelpCardType(CardType firstTimeHelpCardType) {
        this.mFirstTimeHelpCardType = firstTimeHelpCardType;
    }

    public CardType getAppInstallCardType() {
        return mAppInstallCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param appInstallCardType Cards {@link CardType layout type}
     */
    public void setAppInstallCardType(CardType appInstallCardType) {
        this.mAppInstallCardType = appInstallCardType;
    }

    public CardType getManualAppInstallCardType() {
        return mManualAppInstallCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param manualAppInstallCardType Cards {@link CardType layout type}
     */
    public void setManualAppInstallCardType(CardType manualAppInstallCardType) {
        this.mManualAppInstallCardType = manualAppInstallCardType;
    }

    public CardType getPairingCardType() {
        return mPairingCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param pairingCardType Cards {@link CardType layout type}
     */
    public void setPairingCardType(CardType pairingCardType) {
        this.mPairingCardType = pairingCardType;
    }

    public CardType getSwitchVideoCardType() {
        return mSwitchVideoCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param switchVideoCardType Cards {@link CardType layout type}
     */
    public void setSwitchVideoCardType(CardType switchVideoCardType) {
        this.mSwitchVideoCardType = switchVideoCardType;
    }

    public CardType getDeviceSelectionCardType() {
        return mDeviceSelectionCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param deviceSelectionCardType Cards {@link CardType layout type}
     */
    public void setDeviceSelectionCardType(CardType deviceSelectionCardType) {
        this.mDeviceSelectionCardType = deviceSelectionCardType;
    }

    public CardType getPlayerCardType() {
        return mPlayerCardType;
    }

    /**
     * Sets the layout type used to render this card.
     *
     * @param playerCardType Cards {@link CardType layout type}
     */
    public void setPlayerCardType(CardType playerCardType) {
        this.mPlayerCardType = playerCardType;
    }
}
