package tv.belsario.api;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.api.analytics.BelsarioAnalyticsManager;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.auth.DefaultAuthzAdapter;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.core.sendertester.SenderTestManager;
import tv.belsario.diagnostics.DiagnosticsManager;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.homeos.HomeDiscoveryAndroidImpl;
import tv.belsario.homeos.HomeFlowsAndroidImpl;
import tv.belsario.homeos.discovery.HomeDevice;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlows;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.versionCompat.CompatibilityUpdater;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceIpProvider;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ads.MobileCacheAdvertisingIdClient;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

/**
 * Entry point of the Belsario SDK.
 * BelsarioContext.getInstance() returns the singleton instance.
 */
public class BelsarioContext {

    private static final String LOG_TAG = BelsarioContext.class.getSimpleName();

    private static BelsarioContext sInstance;

    private Context mContext;

    private CastIconProxy mCastIconProxy;

    private BelsarioSessionManager mBelsarioSessionManager;
    private BelsarioAnalyticsManager mBelsarioAnalyticsManager;
    
    private HomeFlows mHomeFlows;
    private HomeDiscovery mHomeDiscovery;

    private ISDKInitCallback initCallback;

    /**
     * A set, so adding the same listener twice still notifies it once per change.
     */
    private CopyOnWriteArraySet<ICommandCallback<Boolean>> mConfigFetchListeners;

    private boolean mIsSDKInitialized = false;
    private boolean mIsSDKStarted = false;
    private boolean mIsInTestMode = false;
    private boolean mShouldUseCloudConfigForAllowedDevicesFilter = false;

    /**
     * -1 until wifi connects; reset to -1 on disconnect.
     */
    public long mWifiInitTime = -1;
    /**
     * -1 until a config fetch succeeds; reset to -1 on fetch failure.
     */
    public long mSDKActiveTime = -1;

    private SenderTestManager mSenderTestManager;

    private ISmartPlayAdapter mSmartPlayAdapter = null;

    private boolean mIsAuthenticationRequired = false;
    private IAuthenticationAdapter mAuthenticationAdapter = null;
    private IAuthorizationAdapter mAuthorizationAdapter = null;

    private MetadataCallback mSmartPlayMetadataCallback;

    @StyleRes
    private int mTheme;


    private BelsarioContext() {
        mConfigFetchListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Returns the singleton instance
     *
     */
    public static BelsarioContext getInstance() {
        // Created on the first call; every later call returns the same instance.
        if (null == sInstance) {
            sInstance = new BelsarioContext();
            Logger.d(LOG_TAG, "New instance of Remote Control created");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    @VisibleForTesting
    public void setApplicationContext(Application application) {
        mContext = application;
    }

    /**
     * Performs initialization for the app for full usage of Belsario features.
     *
     * @param application The Application instance of the app
     */
    public void init(@NonNull Application application) {
        // Repeated calls are ignored; the flag is set only at the end of init, so an early return
        // for a TV device or a null Application leaves init callable again.
        if (mIsSDKInitialized) {
            Log.e("VZBSDK", "Duplicate init: Belsario SDK is already initialized!");
            return;
        }

        boolean isCompatible = verifyDeviceIsCompatible(application);
        if (!isCompatible) {
            return;
        }

        boolean areParamsValid = verifyInitParams(application);
        if (!areParamsValid) {
            return;
        }

        setInitLogLevel();

        // Stored only after validation; start and notifySdkModeChanged use this context, so init
        // must run before start.
        mContext = application.getApplicationContext();

        mCastIconProxy = new CastIconProxy(application);

        // Init session manager
        mBelsarioSessionManager = new BelsarioSessionManager(application);

        // Init Analytics
        mBelsarioAnalyticsManager = new BelsarioAnalyticsManager(application);

        // Init basic Home OS Functionality
        mHomeFlows = new HomeFlowsAndroidImpl();
        mHomeDiscovery = new HomeDiscoveryAndroidImpl(application);

        // Init Metrics
        MetricsAdapter.init(application);

        // Init App State Monitor
        Logger.i(LOG_TAG, "Initializing AppStateMonitor");
        AppStateMonitor.getInstance().init(application);

        // Init discovery
        Logger.i(LOG_TAG, "Initializing DiscoveryManager");
        // Discovery and Environment are initialized before the network callback is registered in
        // registerWifiConnectivityReceiver at the end of init.
        DiscoveryManager.getInstance().start(application);

        Logger.i(LOG_TAG, "Initializing Environment");
        // Both factory settings are applied before Environment.init is called.
        NetworkHandlerFactory.setLocalReachabilityIPProvider(new DeviceIpProvider());
        NetworkHandlerFactory.setApplicationContext(application.getApplicationContext());
        Environment.init(application);

        // Perform update check and fetch advertising ID
        CompatibilityUpdater.performUpdateCheck();
        fetchAndCacheAdId();

        // Register wifi connectivity callback
        registerWifiConnectivityReceiver();

        mIsSDKInitialized = true;
    }

    /**
     * Starts the Belsario SDK with the specified config and app session handling.
     * @param appId Belsario-provided ID for the app
     * @param smartPlayAdapter The Belsario SmartPlay Adapter
     * @param options SDK options
     * @param callback application-provided callback
     */
    public void start(@NonNull String appId,
                      @NonNull ISmartPlayAdapter smartPlayAdapter,
                      @NonNull BelsarioOptions options, @NonNull ISDKInitCallback callback) {
        // Stored before validation and consumed by the first config fetch result in fetchConfig.
        this.initCallback = callback;
        start(appId, smartPlayAdapter, options);
    }

    /**
     * Starts the Belsario SDK with the specified config and app session handling.
     * @param appId Belsario-provided ID for the app
     * @param smartPlayAdapter The Belsario SmartPlay Adapter
     * @param options SDK options
     */
    public void start(@NonNull String appId,
                      @NonNull ISmartPlayAdapter smartPlayAdapter,
                      @NonNull BelsarioOptions options) {

        boolean areParamsValid = verifyStartParams(appId, smartPlayAdapter, options);
        if (!areParamsValid) {
            return;
        }

        // Store the SmartPlayAdapter
        mSmartPlayAdapter = smartPlayAdapter;

        // Auth adapters given in the options, as the setters take them
        if (null != options.getAuthenticationAdapter()) {
            if (null != options.getAuthorizationAdapter()) {
                setAuthenticationAndAuthorizationAdapters(options.getAuthenticationAdapter(), options.getAuthorizationAdapter());
            } else {
                setAuthenticationAdapter(options.getAuthenticationAdapter());
            }
        }

        boolean isProduction = options.isProduction();

        URLMode configURLMode = isProduction ? URLMode.PRODUCTION : URLMode.STAGING;
        Logger.i(LOG_TAG, "Initializing ConfigManager (appId = " + appId + ", isProduction = " + isProduction + ")");
        // Passes mContext from init; before init it is null. Production chooses the production URL
        // mode, otherwise staging.
        ConfigManager.getInstance().initWithoutFetch(mContext, appId, false, false, configURLMode);

        if (null != options.getLayoutsConfig()) {
            BelsarioUi.updateConfig(options.getLayoutsConfig());
        }

        AppSessionModel.getInstance().setCustomAttributes(options.getCustomMetricsAttributes());

        // Init device model
        CurrentDeviceModelFactory.getInstance();

        // Init diagnostics
        new DiagnosticsManager();

        // Start based on connectivity
        mIsSDKStarted = true;
        if (Environment.isConnectedToLocalNetwork()) {
            startOnWifiConnected(Environment.getNetworkInfo());
        } else {
            stopOnWifiDisconnected();
        }
    }

    public void stop() {
        // With the flag cleared, later wifi connects still reach DiscoveryManager but fetchConfig
        // ignores them; the network callback stays registered.
        mIsSDKStarted = false;
        mSmartPlayAdapter = null;

        if (null != mSenderTestManager) {
            mSenderTestManager.stop();
            mSenderTestManager = null;
        }

        // Clean up resources
        stopOnWifiDisconnected();
        // Runs after the disconnect path so listeners are notified before the config is reset.
        ConfigManager.getInstance().resetConfig();
    }


    /**
     * The SDK is not supported on TV devices.
     */
    private boolean verifyDeviceIsCompatible(Context context) {
        // Only a television UI mode is rejected; a null context or missing UiModeManager counts as
        // compatible.
        if (null != context) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (null != uiModeManager) {
                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    String unsupportedSDKError = "API USAGE ERROR - SDK is not supported on this platform.";
                    Log.e("VZBSDK", unsupportedSDKError);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean verifyInitParams(Application application) {
        if (null == application) {
            String initNulAppError = "API USAGE ERROR - Init API cannot be called with a null Application reference.";
            Log.e("VZBSDK", initNulAppError);
            return false;
        }

        return true;
    }

    private boolean verifyStartParams(String appId,
                                      ISmartPlayAdapter smartPlayAdapter,
                                      BelsarioOptions options) {
        // TextUtils.isEmpty rejects both null and empty app IDs.
        if (TextUtils.isEmpty(appId)) {
            String initNulAppIdErrorMessage = "API USAGE ERROR - Init API cannot be called with an empty app Id.";
            Log.e("VZBSDK", initNulAppIdErrorMessage);
            return false;
        }

        if (null == smartPlayAdapter) {
            String initNulSmartPlayErrorMessage = "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.";
            Log.e("VZBSDK", initNulSmartPlayErrorMessage);
            return false;
        }

        if (null == options) {
            String initNulOptionsErrorMessage = "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.";
            Log.e("VZBSDK", initNulOptionsErrorMessage);
            return false;
        }

        return true;
    }

    private void fetchAndCacheAdId() {
        MobileCacheAdvertisingIdClient mobileCacheAdvertisingIdClient = MobileCacheAdvertisingIdClient.getInstance();
        mobileCacheAdvertisingIdClient.fetchAndCacheAdId();
        mobileCacheAdvertisingIdClient.listenForAppStateChanges();
    }


    // ================================================================================
    // UI Layouts Controls
    // ================================================================================

    /**
     * Disables the walk through screens which are shown for the first ever time the
     * instructions for use the SDK via mini card or full screen are shown to the user.
     */
    public void disableFirstTimeHelpCard() {
        BelsarioStorage.setShowWalkThrough(false);
    }

    /**
     * Set the UI configuration options that the SDK will use to style screens and set flow
     * behaviors.
     *
     * @param uiConfig the UI layout options
     */
    public void setUiConfig(@NonNull LayoutsConfig uiConfig) {
        // A null config is ignored and the current layout config is kept.
        if (null != uiConfig) {
            BelsarioUi.updateConfig(uiConfig);
        }
    }


    // ================================================================================
    // Home OS
    // ================================================================================

    /**
     * Get this SDK's implementation of our Home OS flows.
     */
    @NonNull
    public HomeFlows getHomeFlows() {
        // Assigned in init.
        return mHomeFlows;
    }


    // ================================================================================
    // Authentication and Authorization
    // ================================================================================

    /**
     * An optional authentication adapter that can be set with the SDK.
     * It is set together with a DefaultAuthzAdapter as the authorization adapter.
     *
     * @param authnAdapter
     */
    public void setAuthenticationAdapter(IAuthenticationAdapter authnAdapter) {
        // Pairs the given authentication adapter with a new DefaultAuthzAdapter, replacing any
        // authorization adapter set earlier.
        this.setAuthenticationAndAuthorizationAdapters(authnAdapter, new DefaultAuthzAdapter());
    }

    /**
     * Optional authentication and authorization adapters that can be set with the SDK.
     * Setting them marks user authentication as required.
     *
     * @param authnAdapter
     * @param authzAdapter
     */
    public void setAuthenticationAndAuthorizationAdapters(IAuthenticationAdapter authnAdapter, IAuthorizationAdapter authzAdapter) {
        // Set to true even when null adapters are passed; nothing in this class sets it back to
        // false.
        mIsAuthenticationRequired = true;
        mAuthenticationAdapter = authnAdapter;
        mAuthorizationAdapter = authzAdapter;
    }

    /**
     * Get the AuthenticationAdapter
     */
    public IAuthenticationAdapter getAuthenticationAdapter() {
        return mAuthenticationAdapter;
    }

    /**
     * Get the AuthorizationAdapter
     */
    public IAuthorizationAdapter getAuthorizationAdapter() {
        return mAuthorizationAdapter;
    }

    /**
     * Returns true if user Authentication is required
     */
    public boolean isAuthenticationRequired() {
        return mIsAuthenticationRequired;
    }

    /**
     * Notifies SDK that user authentication is completed.
     * On success, the entry point workflow is resumed for the given Activity.
     *
     * @param context
     * @param authStatus
     */
    public void onUserAuthCompleted (Context context, boolean authStatus) {
        Logger.d(LOG_TAG, "OnUserAuthCompleted");

        // A false status does nothing; on success the flow resumes only when the context is an
        // Activity.
        if (authStatus) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                epm.postAuth(activity);
            }
        }
    }


    // ================================================================================
    // Assistive Media Controls - SmartHelp and SmartPlay
    // ================================================================================

    /**
     * Launches Belsario's SmartHelp flow for page content.
     * @param context The application context.
     * @return true if SmartHelp was invoked, false otherwise.
     */
    public boolean smartHelp (@NonNull Context context) {
        // Checks run in order: adapter, SDK mode, context; each failure returns false without
        // launching UI.
        if (null == mSmartPlayAdapter) {
            Logger.e(LOG_TAG, "VZBSDK: SMARTHELP - Belsario SDK was not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            return false;
        }

        if (!isSDKActive()) {
            Logger.w(LOG_TAG, "SMARTHELP invoked while SDK was inactive");
            return false;
        }

        if (null == context) {
            Logger.e(LOG_TAG, "VZBSDK: SMARTHELP - context cannot be null.");
            return false;
        }

        // If the Smart Play flow is in progress, Smart Help is disabled
        UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();
        // Smart Help is refused while the last created entry point is started, paused or stopped.
        EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();
        if (null != entryPointManager) {
            boolean isSPActive = entryPointManager.isStateStartedOrPausedOrStopped();
            if (isSPActive) {
                Logger.i(LOG_TAG, "SMARTHELP invoked while SMART_PLAY from Notification is in progress");
                return false;
            }
        }

        // If the context is an Activity, launch the SmartHelp UI
        if (context instanceof Activity) {
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.smartHelp((Activity) context);
        }

        return true;
    }

    /**
     * Launches Belsario's device selection modal for page content.
     * @param context The application context.
     */
    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public void onCastIconClicked(Context context) {
        if (context instanceof Activity) {
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.castIcon((Activity) context);
        }
    }

    /**
     * Gets Belsario's Smart Play adapter, if set.  Could be null.
     */
    @Nullable
    public ISmartPlayAdapter getSmartPlayAdapter() {
        return mSmartPlayAdapter;
    }

    /**
     * Automatically plays video.
     * <p>
     * The app can assign a smart play button and call this API on click to play
     * the video. Returns false if the video cannot be smart played.
     *
     * @param context
     * @param appVideoObject the app specific video object.
     * @param requestedStartPosition is where the video should start. Pass 0 if no resume.
     */
    public boolean smartPlay(@NonNull Context context,
                             @NonNull Object appVideoObject,
                             @NonNull long requestedStartPosition) {

        // Unlike the request variants, this one does not check isSDKActive.
        if (null == mSmartPlayAdapter) {
            // App-logged error to help with debugging
            Logger.e(LOG_TAG, "VZBSDK: SMARTPLAY - Belsario SDK was not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            return false;
        }

        SmartPlayOptions smartPlayOptions = new SmartPlayOptions();

        // The local-device precheck is skipped when the UI config says smart play should invoke
        // play on the local device.
        if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()) {

            SmartPlayChecker smChecker = new SmartPlayChecker();
            smChecker.setSmartPlayOptions(smartPlayOptions);
            DeviceInstance preCheckTargetDevice = smChecker.precheckTargetDevice();

            // False here means the caller should play on the phone itself; the mobile view has
            // already been reported.
            if (preCheckTargetDevice == DeviceInstance.getLocalDevice()) {
                // report view mobile
                MetricsAdapter.newMobileView(appVideoObject, smartPlayOptions, true);
                Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
                return false;
            }
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);

        // Kept in a field so the singleton holds a strong reference to the latest metadata
        // callback; each smartPlay call replaces it, and the callback itself only holds weak
        // references.
        mSmartPlayMetadataCallback = new MetadataCallback(
                context, appVideoObject, videoInfo, requestedStartPosition,
                mSmartPlayAdapter, smartPlayOptions, null);
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);

        // True means the metadata fetch was started, not that playback began.
        return true;
    }

    /**
     * Smart plays the request with default SmartPlayOptions.
     */
    public void smartPlay(@NonNull Context context,
                          @NonNull BelsarioRequest request) {
        Logger.v(LOG_TAG, "SmartPlay API called with nil smartPlayOptions, creating default options");

        SmartPlayOptions smartPlayOptions = new SmartPlayOptions();
        smartPlay(context, request, smartPlayOptions);
    }

    /**
     * Smart plays the request with the given SmartPlayOptions, falling back to
     * playing on the phone when that is not possible.
     */
    public void smartPlay(@NonNull Context context,
                          @NonNull BelsarioRequest request,
                          @NonNull SmartPlayOptions smartPlayOptions) {

        if (null == mSmartPlayAdapter) {
            // App-logged error to help with debugging
            Log.e(LOG_TAG, "VZBSDK: SMARTPLAY - Belsario SDK was not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            // Status 0 is used only when no adapter was set; the inactive and local-device paths
            // below use 1.
            playVideoOnPhone(context, request, new BelsarioStatus(0));
            return;
        }

        // Checked after the adapter so a missing adapter is reported with its own status.
        if (!isSDKActive()) {
            Logger.d(LOG_TAG, "VZBSDK: SMARTPLAY - invoked while SDK was inactive");
            playVideoOnPhone(context, request, new BelsarioStatus(1));
            return;
        }

        SmartPlayChecker smChecker = new SmartPlayChecker();
        smChecker.setSmartPlayOptions(smartPlayOptions);
        DeviceInstance preCheckTargetDevice = smChecker.precheckTargetDevice();

        if (preCheckTargetDevice == DeviceInstance.getLocalDevice()) {
            // report view mobile
            MetricsAdapter.newMobileView(request.getAppVideo(), smartPlayOptions, true);
            // switch to autoplay on mobile
            Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
            playVideoOnPhone(context, request, new BelsarioStatus(1));
            return;
        }


        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(request.getAppVideo());

        mSmartPlayMetadataCallback = new MetadataCallback(
                context, request.getAppVideo(), videoInfo, request.getStartPosition(),
                mSmartPlayAdapter, smartPlayOptions, request);
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);
    }

    /**
     * FailoverUtil to play a video on phone using the PlayOnPhone callback.
     * This is normally called using the PlayOnPhone callback passed by the
     * mobile app when calling one of the SmartPlay methods.
     */
    private void playVideoOnPhone (@NonNull Context context,
                                   @NonNull BelsarioRequest request,
                                   @NonNull BelsarioStatus status) {
        // The request's callback takes priority; without it the adapter plays with autoplay on,
        // and with neither nothing happens.
        if (null != request.getCallback()) {
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in request");
            request.getCallback().doPlayOnPhone(status);
        } else if (null != mSmartPlayAdapter) {
            playVideoOnPhone(context,
                    request.getAppVideo(),
                    request.getStartPosition(),
                    true);
        }
    }

    /**
     * FailoverUtil to play a video on phone using the smart play adapter.
     */
    private void playVideoOnPhone (@NonNull Context context,
                                   @NonNull Object appVideoObject,
                                   long requestedStartPosition,
                                   boolean shouldAutoPlay) {
        if (null != mSmartPlayAdapter) {
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in smartPlayAdapter");
            mSmartPlayAdapter.playOnLocalDevice(context, appVideoObject, requestedStartPosition, shouldAutoPlay);
        }
    }

    /**
     * Play a video on phone using either the smart play request of the current workflow
     * or the smartPlayAdapter.
     *
     * @param appVideoObject       - app specific video object
     * @param requestedStartPosition - the video position
     * @param autoPlay             - true if host app should autoplay video, false otherwise
     * @param status               - BelsarioStatus indicating whether playback on phone failed
     */
    public void playVideoOnPhone(@NonNull Context context,
                                 @NonNull Object appVideoObject,
                                 long requestedStartPosition,
                                 boolean autoPlay,
                                 @NonNull BelsarioStatus status) {
        // A smart play request saved in the current workflow state overrides the passed arguments,
        // so its callback is used instead of the adapter.
        UIWorkflowState uiWorkflowState = BelsarioUi.getWorkflowManager().getLastWorkflowState();
        if (uiWorkflowState != null && uiWorkflowState.getSmartPlayRequest() != null) {
            BelsarioRequest request = uiWorkflowState.getSmartPlayRequest();
            if (null != request) {
                playVideoOnPhone(context, request, status);
            }
        } else {
            playVideoOnPhone(context, appVideoObject, requestedStartPosition, autoPlay);
        }
    }

    /**
     * Holds the host's objects as weak references so a pending metadata fetch does not keep the
     * Activity, video object or request alive; startPosition and the smart play options (which
     * smartPlay(context, request) makes itself, so nothing else holds them) are kept directly.
     */
    private static class MetadataCallback implements ICommandCallback<VideoMetadata> {

        @NonNull WeakReference<Context> contextWeakReference;
        @NonNull WeakReference<Object> appVideoWeakReference;
        @NonNull WeakReference<VideoInfo> videoInfoWeakReference;
        long startPosition;
        @NonNull WeakReference<ISmartPlayAdapter> smartPlayAdapterWeakReference;
        @NonNull SmartPlayOptions smartPlayOptions;
        @NonNull WeakReference<BelsarioRequest> requestWeakReference;

        MetadataCallback (@NonNull Context context,
                          @NonNull Object appVideo,
                          @NonNull VideoInfo videoInfo,
                          long startPosition,
                          @NonNull ISmartPlayAdapter smartPlayAdapter,
                          @NonNull SmartPlayOptions options,
                          @NonNull BelsarioRequest request) {
            this.contextWeakReference = new WeakReference<>(context);
            this.appVideoWeakReference = new WeakReference<>(appVideo);
            this.videoInfoWeakReference = new WeakReference<>(videoInfo);
            this.startPosition = startPosition;
            this.smartPlayAdapterWeakReference = new WeakReference<>(smartPlayAdapter);
            this.smartPlayOptions = options;
            this.requestWeakReference = new WeakReference<>(request);
        }

        public void onSuccess(VideoMetadata videoMetadata) {
            Context context = contextWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            BelsarioRequest request = requestWeakReference.get();
            SmartPlayOptions options = smartPlayOptions;

            // If the context or VideoInfo has been collected, the result is dropped and no flow is
            // started or recorded.
            if ((null != context) && (null != videoInfo)) {
                videoInfo.setMetadata(videoMetadata);

                // Save requested video info for SmartPlay
                CurrentVideoModel.getInstance().setRequestedVideo(videoInfo, startPosition);

                // Only launch if context is an Activity currently
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;

                    EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                    epm.smartPlay(activity, request, options);
                }
            }
        }

        /**
         * Failover prefers the request's own callback with status 3; otherwise the adapter plays
         * locally with autoplay on, and only when every weak reference is still alive, else
         * nothing happens.
         */
        public void onFailure(BelsarioError error) {
            Context context = contextWeakReference.get();
            Object video = appVideoWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            ISmartPlayAdapter smartPlayAdapter = smartPlayAdapterWeakReference.get();
            BelsarioRequest request = requestWeakReference.get();

            // Failover to play on phone
            if (null != request && null != request.getCallback()) {
                request.getCallback().doPlayOnPhone(new BelsarioStatus(3));
            } else if ((null != context) &&
                    (null != video) &&
                    (null != videoInfo) && (null != smartPlayAdapter)) {
                Logger.d(LOG_TAG, String.format("Got error while trying to fetch metadata for %s. Failing over to playing on phone.", videoInfo));
                smartPlayAdapter.playOnLocalDevice(context, video, startPosition, true);
            }
        }
    }


    // ================================================================================
    // Home OS Device Discovery
    // ================================================================================

    @Nullable
    public HomeDiscovery getHomeDiscovery() {

        // Only warns; the discovery object created in init is still returned, and it is null
        // before init.
        if (!mIsSDKStarted) {
            Logger.w(LOG_TAG, "VZBSDK: getHomeDiscovery - SDK initialized but not started yet.");
        }

        return mHomeDiscovery;
    }


    // ================================================================================
    // Session Management
    // ================================================================================

    @Nullable
    public BelsarioSessionManager getSessionManager() {
        return mBelsarioSessionManager;
    }


    public enum BelsarioSDKMode {
        ACTIVE,
        INACTIVE,
        WAITING_FOR_WIFI
    }

    /**
     * SDK current mode of operation
     *
     */
    private BelsarioSDKMode mSDKMode = BelsarioSDKMode.INACTIVE;

    /**
     * SDK mode of operation
     *
     * @param mode
     */
    public void setSDKMode(BelsarioSDKMode mode) {
        // Overrides the mode set by network and config events until the next such event.
        mSDKMode = mode;
    }

    /**
     * Is SDK Active
     *
     * @return isActive
     */
    public boolean isSDKActive() {
        return mSDKMode == BelsarioSDKMode.ACTIVE;
    }

    /**
     * Register a network change callback to receive wifi connectivity updates.
     */
    private void registerWifiConnectivityReceiver() {
        Environment.addNetworkChangeCallback(mNetworkChangeCallback);
    }

    /**
     * Network change callback
     */
    private INetworkManager.NetworkChangeCallback mNetworkChangeCallback = new INetworkManager.NetworkChangeCallback() {

        @Override
        public void onNetworkInfoChange(@NonNull NetworkInfo networkInfo) {

            Logger.d(LOG_TAG, "NetworkInfo Changed: " + networkInfo);

            // Called on every network info change, so each connected change restarts discovery and
            // fetches config again.
            if (networkInfo.isConnectedToLocalNetwork()) {
                startOnWifiConnected(networkInfo);
            } else {
                stopOnWifiDisconnected();
            }
        }
    };

    /**
     * Do the following operations when WiFi is connected:
     * 1. Notify the DiscoveryManager
     * 2. Fetch the config
     *
     * @param networkInfo network status
     */
    private void startOnWifiConnected(NetworkInfo networkInfo) {

        // Reset to -1 on disconnect; -1 means no current local network connection.
        mWifiInitTime = System.currentTimeMillis();

        Logger.i(LOG_TAG, "onWifiConnected network=" + networkInfo);

        Logger.i(LOG_TAG, "onWifiConnected to DiscoveryManager");
        DiscoveryManager.getInstance().onWifiConnected();

        fetchConfig();
    }

    /**
     * Do the following when WiFi is disconnected:
     * 1. Clear the DiscoveryManager
     * 2. Disable metrics
     * 3. Notify listeners
     */
    private void stopOnWifiDisconnected() {

        mWifiInitTime = -1;

        Logger.d(LOG_TAG, "Uninit on wifi disconnected");

        // The persisted result of the last config fetch decides the mode: WAITING_FOR_WIFI after a
        // success, INACTIVE otherwise. Both make isSDKActive false.
        if (BelsarioStorage.getPrevConfigStatus()) {
            mSDKMode = BelsarioSDKMode.WAITING_FOR_WIFI;
        } else {
            mSDKMode = BelsarioSDKMode.INACTIVE;
        }

        Logger.d(LOG_TAG, "Clearing device manager ...");
        DiscoveryManager.getInstance().onWifiDisconnected();

        Logger.d(LOG_TAG, "Disabling metrics ...");
        MetricsAdapter.disable();

        // Notify sdk mode change
        notifySdkModeChanged(false);
    }

    /**
     * Do the following when wifi is connected:
     * 1. Fetch the configuration for the sdk.
     * 2. Update the active/inactive state of the sdk
     * 3. Get latest IPv6 address
     */
    private void fetchConfig() {
        if (!mIsSDKStarted) {
            // Not yet started...
            Logger.i(LOG_TAG, "Ignore config fetch as the sdk not yet started");
            return;
        }

        Logger.d(LOG_TAG, "Fetching config ...");

        // Fetch config on wifi connect
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {

            public void onSuccess(SDKMode sdkMode) {

                // Fetch time is measured from the latest wifi connect, e.g. connected at 1000 ms
                // and fetched at 1250 ms logs 250 ms.
                mSDKActiveTime = System.currentTimeMillis();

                // Calculate the time to get config
                long fetchConfigTimeInMS = mSDKActiveTime - mWifiInitTime;
                Logger.d(LOG_TAG, "Successfully fetched config in time (ms) = " + fetchConfigTimeInMS);

                // Move sdk active status
                mSDKMode = BelsarioSDKMode.ACTIVE;

                // Store current status in storage
                BelsarioStorage.setPrevConfigStatus(true);

                Logger.i(LOG_TAG, "STARTING MetricsAdapter ...");
                MetricsAdapter.enable();

                Logger.i(LOG_TAG, "Config fetched to DiscoveryManager");
                DiscoveryManager.getInstance().onConfigFetchSuccess();

                // The previous sender test is stopped before a new one may start, so repeated
                // fetches never leave two running; it is cleared even when test mode is now off.
                if (null != mSenderTestManager) {
                    mSenderTestManager.stop();
                    mSenderTestManager = null;
                }

                // Start sender test if needed
                if (ConfigManager.getInstance().isInTestMode()) {
                    mSenderTestManager = new SenderTestManager();
                    mSenderTestManager.start();
                }

                // Notify sdk mode change
                notifySdkModeChanged(true);

                // The start callback fires once, on the first fetch result, then is cleared so
                // later fetches triggered by network changes do not call it again.
                if(null != initCallback) {
                    initCallback.onSuccess();
                    initCallback = null;
                }
            }

            public void onFailure(BelsarioError error) {

                Logger.w(LOG_TAG, "FAILED FETCHING config!");

                mSDKMode = BelsarioSDKMode.INACTIVE;
                mSDKActiveTime = -1;
                // Recording failure makes the next wifi loss go to INACTIVE instead of
                // WAITING_FOR_WIFI.
                BelsarioStorage.setPrevConfigStatus(false);

                Logger.d(LOG_TAG, "Clearing device manager ...");
                DiscoveryManager.getInstance().onConfigFetchFailure();

                // Notify sdk mode change
                notifySdkModeChanged(false);

                if(null != initCallback) {
                    initCallback.onFailure(new BelsarioError("GENERIC_ERROR", "FAILED FETCHING config!"));
                    initCallback = null;
                }
            }
        });

        // Just in case IPv6 has changed (we need to keep this updated for later)
        ConfigManager.getInstance().fetchIPv6Address();
    }

    /**
     * Add config fetch listener
     *
     * @param listener
     */
    public void addConfigFetchListener(ICommandCallback<Boolean> listener) {
        mConfigFetchListeners.add(listener);
    }

    /**
     * Remove config fetch listener
     *
     * @param listener
     */
    public void removeConfigFetchLister(ICommandCallback<Boolean> listener) {
        mConfigFetchListeners.remove(listener);
    }

    /**
     * Notify on sdk mode changed
     *
     * @param isEnabled is SDK enabled
     */
    private void notifySdkModeChanged(boolean isEnabled) {

        if (isEnabled) {
            Logger.i(LOG_TAG, "BELSARIO SDK ENABLED. Notifying all listeners.");

            // Notify all listeners
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onSuccess(true);
            }
        } else {
            Logger.w(LOG_TAG, "BELSARIO SDK DISABLED. Notifying all listeners.");

            // Notify all listeners
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onFailure(BelsarioError.newError("GENERIC_ERROR", "SDK Mode disabled"));
            }
        }

        // Broadcast result to other app components
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("tv.belsario.action.SDK_MODE_CHANGED"));
    }

    // ================================================================================
    // Analytics Tracking and Controls
    // ================================================================================

    /**
     * Set SDK options for analytics purpose.
     *
     * @param customMetricsAttributes custom metrics attributes
     */
    public void setCustomMetricsAttributes(JSONObject customMetricsAttributes) {
        AppSessionModel.getInstance().setCustomAttributes(customMetricsAttributes);
    }

    /**
     * Add additional attributes which will be reported on every custom event emitted
     *
     * @param customEventAttributes custom event attributes
     */
    public void addCustomEventAttributes(JSONObject customEventAttributes) {
        AppSessionModel.getInstance().addCustomAttributes(customEventAttributes);
    }

    // ================================================================================
    // Analytics Tracking and Controls
    // ================================================================================

    /**
     * Get the Belsario Analytics Manager.
     *
     * @return BelsarioAnalyticsManager for use in Android apps
     */
    public BelsarioAnalyticsManager getAnalyticsManager() {
        return mBelsarioAnalyticsManager;
    }


    // ================================================================================
    // Belsario Cast Icon Management
    // ================================================================================

    /**
     * Get the Belsario proxy to add with Cast Icon.
     *
     * @return CastIconProxy proxy to be added with Cast Icon view.
     */
    @Deprecated
    public CastIconProxy getCastIconProxy() {
        return mCastIconProxy;
    }


    // ================================================================================
    // SDK Logging Controls
    // ================================================================================

    /**
     * Set the log level at the time of Belsario.init.
     * If not VERBOSE level, then disable logging.
     */
    private void setInitLogLevel() {
        // Any level other than VERBOSE becomes NONE at init, so enableLogging called before init
        // is overridden; call it after init, or set VERBOSE beforehand to keep verbose output.
        if (Logger.getLogLevel() != Logger.TYPE.VERBOSE) {
            disableLogging();
        }
    }

    /**
     * Disable all logging from the SDK.
     *
     * NOTE: Logging can still be enabled using enableLogging.  This is for
     * folks who wants to completely hide the logging.
     */
    public void disableLogging() {
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    /**
     * Enable Belsario logging at INFO level.
     *
     * NOTE: Logging can still be disabled using disableLogging.
     */
    public void enableLogging() {
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    /**
     * Enable Belsario verbose logging.
     *
     * NOTE: Verbose logging increases the noise from your apps.  Only use for debugging.
     * NOTE: Verbose logging can still be disabled using disableLogging.
     */
    public void enableVerboseLogging() {
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }


    public void setContext(Context c) {
        mContext = c;
    }

    public void enableUiTesting() { mIsInTestMode = true; }

    public void disableUiTesting() { mIsInTestMode = false; }

    public boolean isInTestMode() { return mIsInTestMode; }

    public void shouldUseCloudConfigForAllowedDevicesFilter(boolean shouldUseCloudConfigForAllowedDevicesFilter) {
        mShouldUseCloudConfigForAllowedDevicesFilter = shouldUseCloudConfigForAllowedDevicesFilter;
    }

    public boolean shouldUseCloudConfigForAllowedDevicesFilter() { return mShouldUseCloudConfigForAllowedDevicesFilter; }

    public void setTheme(@StyleRes int theme) {
        mTheme = theme;
    }

    /**
     * Package-private; returns 0 until setTheme is called.
     */
    @StyleRes int getTheme() {
        return mTheme;
    }


    public void enableTestDevices(String... deviceIds) {
        TestScanner.getInstance().enableDevices(deviceIds);
    }

    public boolean isAppInstallRequired(HomeDevice device) {
        // Devices are matched by ID, ignoring case, against the allowed device list; a null
        // device, null ID or no match gives false.
        if ((null != device) && (null != device.getDeviceId())) {
            for (DeviceInstance deviceInstance : DeviceCache.getInstance().getAllowedDeviceList()) {
                if (deviceInstance.mBelsarioUniqueDeviceID.equalsIgnoreCase(device.getDeviceId())) {
                    return deviceInstance.mDeviceController.requiresAppInstall();
                }
            }
        } else {
            Log.w(LOG_TAG, "VZBSDK: installRequired - passed null homedevice object");
            return false;
        }
        return false;
    }

    public void isAppInstalled(HomeDevice device, String appId, String appName,
                               ICommandCallback<Boolean> callback) {
        if ((null != device) && (null != device.getDeviceId())) {
            for (DeviceInstance deviceInstance : DeviceCache.getInstance().getAllowedDeviceList()) {
                if (deviceInstance.mBelsarioUniqueDeviceID.equalsIgnoreCase(device.getDeviceId())) {
                    deviceInstance.mDeviceController.isAppInstalled(appId, appName, callback);
                    return;
                }
            }
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "homedevice not found in allowed device list"));
        } else {
            Log.w(LOG_TAG, "VZBSDK: installRequired - homedevice object is null");
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "homedevice object is null"));
        }
    }


}
