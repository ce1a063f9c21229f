/*
 * Connects this controller to a Google Cast receiver app and keeps its session, through the shared
 * GoogleCastFacade. launchApp first makes sure the facade is connected to Google Play Services,
 * connecting and registering mCastListener if needed. It then joins or launches the receiver app;
 * on success it stores the session ID, registers the remote media player, selects the media route
 * and reports to the stored connection callback. A failure at any stage runs teardown and reports
 * failure to that callback once, then clears it. Volume calls pass straight to the facade, and
 * volume changes seen by the cast listener go out to the registered volume listeners.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.HashMap;
import java.util.Locale;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.controllers.devices.base.VolumeStatusListenerDelegate;
import tv.belsario.model.controllers.services.googlecast.GCJoinAppCommand;
import tv.belsario.model.controllers.services.googlecast.GCLaunchAppCommand;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastController extends DeviceController {

    private static final String LOG_TAG = GoogleCastController.class.getSimpleName();

    /**
     * Receiver application ID taken from this device type's config, or empty if there is no
     * config; it is compared with the running application ID to choose between join and launch.
     */
    private String mAppStoreID;
    /**
     * True only when the SONY_ANDROID_TV config exists and its app type is "full"; this flag is
     * passed to the launch command, not to the join command.
     */
    private boolean mIsAndroidReceiverCompatible = false;
    /**
     * Set when a receiver session is established and cleared by teardown or by the cast listener's
     * disconnect; isAppRunning depends on it.
     */
    private boolean mAppStarted;
    /**
     * When true, connectToGoogleCastReceiver joins instead of launching, even if the running
     * application ID does not match.
     */
    private boolean mIsReconnecting;
    /**
     * Null until a receiver session is established and reset to null by every teardown;
     * getSyncChannelConfigData sends it lower-cased.
     */
    private String mSessionID;

    /**
     * Callback held from launchApp until a failure or a disconnection reports to it and clears it;
     * a successful connection does not clear it, so a later disconnection can still be reported.
     */
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    private CastDevice mCastDevice;

    @NonNull
    private final VolumeStatusListenerDelegate mVolumeStatusListenerDelegate;

    /**
     * Supplies the CastDevice used to connect and the RouteInfo selected after a session starts.
     */
    private GoogleCastServiceInstance googleCastServiceInstance;

    public GoogleCastController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Requires the device instance to have a GOOGLECAST service that is a
        // GoogleCastServiceInstance; if it is missing, the next line throws a
        // NullPointerException.
        googleCastServiceInstance = (GoogleCastServiceInstance) mDeviceInstance.mServices.get(ServiceType.GOOGLECAST);
        mCastDevice = googleCastServiceInstance.mCastDevice;
        mAppStarted = false;
        mSessionID = null;
        mShouldLaunchAppOnConnection = false;
        mVolumeStatusListenerDelegate = new VolumeStatusListenerDelegate();
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, String.format(Locale.US,
                "isAppRunning: GoogleCastApiConnected = %s, appStarted = %s",
                GoogleCastFacade.getInstance().isConnected(),
                mAppStarted));

        // Both checks are needed, because mAppStarted stays true if the facade drops its
        // connection without the cast listener firing.
        if (GoogleCastFacade.getInstance().isConnected() && mAppStarted) {
            if (null != callback) {
                callback.onSuccess(true);
            }
            return;
        }

        if (null != callback) {
            callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
        }
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        isAppRunning(callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // Always reports the app as installed, and assumes the callback is non-null.
        callback.onSuccess(true);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // Only the custom Google Cast channel setting selects the Cast channel; any other setting
        // uses a PubNub channel keyed by "session_id", which getSyncChannelConfigData fills in.
        LayoutsConfig.ChromecastSyncType strategy = UiConfigManager.getInstance().getChromecastSyncType();
        if (LayoutsConfig.ChromecastSyncType.GOOGLECAST_CUSTOM_CHANNEL == strategy) {
            return SyncChannelConfigFactory.createGoogleCastChannelConfig();
        } else {
            return SyncChannelConfigFactory.createPubnubChannelConfig("session_id");
        }
    }

    @Override
    protected HashMap<String, String> getSyncChannelConfigData(String appId) {
        HashMap<String, String> syncChannelData = super.getSyncChannelConfigData(appId);
        // A null session becomes an empty string; for example, a session "AB12CD" is sent as
        // "ab12cd".
        syncChannelData.put("session_id", (mSessionID == null) ? "" : mSessionID.toLowerCase());
        syncChannelData.put("device_type", DeviceType.CHROMECAST.mConfigName);
        return syncChannelData;
    }

    @Override
    public boolean launchApp(HashMap<String, String> appContext, boolean reconnect,
            IAppConnectionController.IAppConnectionCallback callback) {

        // Every call resets the launch state, so values left over from an earlier attempt cannot
        // affect this one.
        mConnectionCallback = callback;
        mShouldLaunchAppOnConnection = false;
        mIsReconnecting = reconnect;
        mAppStoreID = "";
        mIsAndroidReceiverCompatible = false;
        ScreenDeviceConfig deviceConfig = mDeviceInstance.getDeviceType().getDeviceConfig();
        if (deviceConfig != null) {
            mAppStoreID = deviceConfig.mAppStoreId;
            // Compatibility is read from the SONY_ANDROID_TV config whatever this device's own
            // type is.
            ScreenDeviceConfig androidTvConfig = DeviceType.SONY_ANDROID_TV.getDeviceConfig();
            mIsAndroidReceiverCompatible = null != androidTvConfig && "full".equals(androidTvConfig.mAppType);
        }

        boolean googleCastApiConnected = GoogleCastFacade.getInstance().isConnected();

        if (googleCastApiConnected) {
            // Already connected to Google Play Services
            Logger.w(LOG_TAG, "launchApp() - already connected to Google Play Services");
            connectToGoogleCastReceiver();
        } else {
            // Not connected to Google Play Services
            Logger.w(LOG_TAG, "launchApp() - not connected to Google Play Services, connecting");
            // The connect callback in connectToGooglePlayServices reads this flag to continue into
            // connectToGoogleCastReceiver.
            mShouldLaunchAppOnConnection = true;
            connectToGooglePlayServices();
        }

        // Always returns true; the real outcome arrives through the callback.
        return true;
    }


    private void connectToGoogleCastReceiver() {

        boolean appRunning = false;

        // With reconnect false, a running ID equal to mAppStoreID gives a join; an empty ID or a
        // different one gives a launch.
        String currentReceiverId = GoogleCastFacade.getInstance().getRunningApplicationId();
        if (!TextUtils.isEmpty(currentReceiverId)) {
            appRunning = currentReceiverId.equals(mAppStoreID);
        }

        if (mIsReconnecting || appRunning) {
            // Reconnect
            joinGoogleCastReceiver();
        } else {
            // Launch
            launchGoogleCastReceiver();
        }
    }

    private void launchGoogleCastReceiver() {
        Logger.d(LOG_TAG, "Launching app with appStoreID = " + mAppStoreID);
        // The launch and the join both end in onGoogleCastReceiverConnected or
        // onGoogleCastConnectionFailed.
        GCLaunchAppCommand cmd = new GCLaunchAppCommand(mAppStoreID, mIsAndroidReceiverCompatible);
        cmd.execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String sessionID) {
                Logger.d(LOG_TAG, "Launch Google Cast Application succeeded! sessionID = " + sessionID);
                onGoogleCastReceiverConnected(sessionID);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Launch Google Cast Application failed! error = " + error.getLocalizedMessage());
                onGoogleCastConnectionFailed(error);
            }
        });
    }

    private void joinGoogleCastReceiver() {
        Logger.d(LOG_TAG, "Joining app with appStoreID = " + mAppStoreID);
        GCJoinAppCommand cmd = new GCJoinAppCommand(mAppStoreID);
        cmd.execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String sessionID) {
                Logger.d(LOG_TAG, "Joining Google Cast Application succeeded! sessionID = " + sessionID);
                onGoogleCastReceiverConnected(sessionID);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Joining Google Cast Application failed! error = " + error.getLocalizedMessage());
                onGoogleCastConnectionFailed(error);
            }
        });
    }

    /**
     * The session ID is stored both here and in the facade before the media player is registered
     * and the route is selected.
     */
    private void onGoogleCastReceiverConnected(String sessionID) {
        Logger.d(LOG_TAG, "onGoogleCastReceiverConnected: sessionId = " + sessionID);
        mAppStarted = true;
        mSessionID = sessionID;
        GoogleCastFacade.getInstance().setSessionID(sessionID);
        GoogleCastFacade.getInstance().registerRemoteMediaPlayer();
        selectMediaRoute();
        if (null != mConnectionCallback) {
            mConnectionCallback.onConnectionSuccess();
        }
    }

    @Override
    public void unLaunchApp(String message) {
        Logger.v(LOG_TAG, "Teardown from unLaunchApp");
        teardown();
        // The media route is unselected only for a user-invoked disconnect; for any other message
        // the route stays selected after teardown.
        if (null != message && message.equals("USER_INVOKED_DISCONNECT")) {
            Logger.w(LOG_TAG, "Invoking unselect media route");
            unselectMediaRoute();
        }
    }

    /**
     * leaveApplication and disconnect run only while the facade client is connected or connecting.
     * An exception from leaveApplication is logged so that disconnect still runs. The listener and
     * client are removed whenever a client exists, and the session ID is cleared in every case.
     */
    private void teardown() {
        Logger.v(LOG_TAG, "teardown");
        if (null != GoogleCastFacade.getInstance().getGoogleApiClient()) {
            if (GoogleCastFacade.getInstance().isConnected() ||
                    GoogleCastFacade.getInstance().isConnecting()) {
                try {
                    Cast.CastApi.leaveApplication(GoogleCastFacade.getInstance().getGoogleApiClient());
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getMessage());
                }
                GoogleCastFacade.getInstance().disconnect();
                mAppStarted = false;
            }
            GoogleCastFacade.getInstance().unregisterCastListener(mCastListener);
            GoogleCastFacade.getInstance().clearGoogleAPIClient();
        }
        mSessionID = null;
    }

    private void selectMediaRoute() {
        // The MediaRouter selection is posted to the UI thread, and any exception is only logged,
        // so a failure to select the route does not affect the success callback that has already
        // run.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(BelsarioContext.getInstance().getApplicationContext());
                try {
                    MediaRouter.RouteInfo routeInfo = googleCastServiceInstance.mRouteInfo;
                    // A device discovered without route info connects without selecting a route.
                    if ( null != routeInfo ) {
                        mediaRouter.selectRoute(routeInfo);
                    }
                } catch ( Exception e ) {
                    Logger.w(LOG_TAG, "Caught exception while selecting route - " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void unselectMediaRoute() {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(BelsarioContext.getInstance().getApplicationContext());
                try {
                    // Unselects whatever route is current, giving the disconnected reason.
                    mediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                } catch ( Exception e ) {
                    Logger.w(LOG_TAG, "Caught exception while unselecting route - " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Set only by launchApp and reset at the start of each launch, so a connect started elsewhere
     * does not trigger a receiver launch.
     */
    private boolean mShouldLaunchAppOnConnection;

    private void connectToGooglePlayServices() {
        Context context = BelsarioContext.getInstance().getApplicationContext();
        // The listener is registered before connecting so that disconnect and volume events from
        // this connection reach the controller; teardown unregisters it.
        GoogleCastFacade.getInstance().registerCastListener(mCastListener);
        GoogleCastFacade.getInstance().connect(mCastDevice, context,
                new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isConnected) {
                        Logger.d(LOG_TAG, "Connected to Google Play Services!");
                        if (mShouldLaunchAppOnConnection) {
                            connectToGoogleCastReceiver();
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.d(LOG_TAG, "Failed to connect to Google Play Services: error = " + error.getLocalizedMessage());
                        onGoogleCastConnectionFailed(error);
                    }
                });
    }

    /**
     * Teardown runs before reporting so that the callback sees a disconnected facade. The callback
     * is then nulled so that a later disconnection event cannot report a second time.
     */
    private void onGoogleCastConnectionFailed(BelsarioError error) {
        Logger.d(LOG_TAG, "onGoogleCastReceiverFailed");
        teardown();
        if (null != mConnectionCallback) {
            mConnectionCallback.onConnectionFailure(error);
            mConnectionCallback = null;
        }
    }

    @Override
    public float getVolume() {
        // Volume and mute read and write the facade's current stream, so they depend on an active
        // facade connection.
        return GoogleCastFacade.getInstance().getStreamVolume();
    }

    @Override
    public boolean isMute() {
        return GoogleCastFacade.getInstance().isStreamMute();
    }

    @Override
    public void setVolume(float volume) {
        GoogleCastFacade.getInstance().setStreamVolume(volume);
    }

    @Override
    public void setMute(boolean mute) {
        GoogleCastFacade.getInstance().muteStreamVolume(mute);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mVolumeStatusListenerDelegate.addListener(volumeStatusListener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mVolumeStatusListenerDelegate.removeListener(volumeStatusListener);
    }

    // Google Cast Callbacks
    private Cast.Listener mCastListener = new Cast.Listener() {
        // An application disconnect marks the app as not running and unselects the route, but
        // leaves the facade connection and session ID in place, unlike teardown.
        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(LOG_TAG, "CastListener Application onApplicationDisconnected: statusCode = " + statusCode);
            mAppStarted = false;

            unselectMediaRoute();

            if (null != mConnectionCallback) {
                mConnectionCallback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Google Cast listener disconnected"));
                mConnectionCallback = null;
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            Logger.d(LOG_TAG, "CastListener onApplicationStatusChanged");
        }

        @Override
        public void onVolumeChanged() {
            Logger.d(LOG_TAG, "CastListener onVolumeChanged");
            // Reads the current volume and mute state from the facade and passes both to every
            // registered volume listener.
            mVolumeStatusListenerDelegate.notify(
                    GoogleCastFacade.getInstance().getStreamVolume(),
                    GoogleCastFacade.getInstance().isStreamMute());
        }
    };
}
