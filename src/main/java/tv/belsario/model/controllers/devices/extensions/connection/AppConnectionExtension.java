/*
 * Tracks one launch-and-connect attempt made of two halves, launching the app and connecting the
 * sync channel, and forwards results to the caller's callback. The caller gets at most one success
 * or failure, and at most one disconnection. launchAndConnect only resets the per-attempt state
 * and stores the callback; subclasses start the real work and report back through the on... hooks,
 * which set the two flags or deliver the outcome. A lost app tears down sync, a lost sync
 * unlaunches the app, and an explicit disconnect stops video, closes sync, then unlaunches.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppConnectionExtension extends DeviceClientExtension {
    private static final String LOG_TAG = "AppConnectionExtension";

    /**
     * Set true by the two success hooks and cleared only by launchAndConnect; subclasses read both
     * to decide when the whole connection is up.
     */
    protected boolean mIsAppLaunched;
    protected boolean mIsSyncConnected;
    protected boolean mIsReconnect;

    // Is the app extension for VTV?
    protected boolean mIsVTVExtension;

    /**
     * One flag guards both success and failure, so once either is delivered the other is dropped
     * for the rest of the attempt.
     */
    protected boolean mSuccessOrFailureCallbackCalled;
    /**
     * Kept apart from the success/failure flag, so a disconnection can still be reported after a
     * success has been delivered.
     */
    protected boolean mDisconnectCallbackCalled;

    /**
     * Stored per attempt; while it is null every hook below takes its warning branch and delivers
     * nothing.
     */
    protected IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    public AppConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    public void setIsVTVExtension(boolean mIsVTVExtension) {
        this.mIsVTVExtension = mIsVTVExtension;
    }

    @Override
    public void launchAndConnect(HashMap<String, String> launchParams,
                                 boolean isReconnect,
                                 IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        // Clearing every flag lets a new attempt, including a reconnect, deliver callbacks again;
        // subclasses call this first and then start the launch and sync themselves.
        mIsAppLaunched = false;
        mIsSyncConnected = false;
        mIsReconnect = isReconnect;
        mSuccessOrFailureCallbackCalled = false;
        mDisconnectCallbackCalled = false;
        mConnectionCallback = appConnectionCallback;
    }

    @Override
    public void disconnect(boolean stopVideo, String message) {
        Logger.d(LOG_TAG, "Before stop video");

        // Stop the video first, before the sync channel is closed and the app is unlaunched
        super.disconnect(stopVideo, message);

        Logger.d(LOG_TAG, "After stop video");

        // Sync is closed before the app is unlaunched, with the same message passed on.
        disconnectFromSync();

        unLaunchApp(message);
    }

    public void onAppLaunchSuccess() {
        mIsAppLaunched = true;
    }

    public void onSyncConnectionSuccess() {
        mIsSyncConnected = true;
    }

    /**
     * Called once both the app launch and the sync connection have succeeded
     */
    public void onAppAndSyncConnectionSuccess() {

        BaseSyncClient syncClient = getSyncVideoClient();
        // The channel id is only used in log lines; it is an empty string when there is no sync
        // client.
        String channelId = (null != syncClient) ? syncClient.getSyncChannelId() : "";
        Logger.d(LOG_TAG, "*** ON SUCCESS callback " + channelId);

        // The else branch also runs when no callback is stored, so the warning does not always
        // mean a duplicate.
        if (null != mConnectionCallback && !mSuccessOrFailureCallbackCalled) {
            Logger.d(LOG_TAG, "*** EXECUTING SUCCESS callback " + channelId);

            mSuccessOrFailureCallbackCalled = true;
            mConnectionCallback.onConnectionSuccess();
        } else {
            Logger.w(LOG_TAG, "DUPLICATE SUCCESS callback ignored! " + channelId);
        }
    }

    public void onAppLaunchDisconnection(BelsarioError error) {
        // Device disconnected
        if (null != mConnectionCallback && !mDisconnectCallbackCalled) {
            mDisconnectCallbackCalled = true;

            // When the app side drops, the sync side is closed before the caller is told,
            // mirroring onSyncDisconnection, which unlaunches the app instead.
            disconnectFromSync();

            mConnectionCallback.onDisconnection(error);
        } else {
            Logger.w(LOG_TAG, "DUPLICATE DISCONNECTION callback ignored!");
        }
    }

    public void onSyncDisconnection(BelsarioError error) {

        // Device disconnected
        if (null != mConnectionCallback && !mDisconnectCallbackCalled) {
            mDisconnectCallbackCalled = true;

            unLaunchApp("SCREEN_APP_DISCONNECTED");

            mConnectionCallback.onDisconnection(error);
        } else {
            Logger.w(LOG_TAG, "DUPLICATE DISCONNECTION callback ignored!");
        }
    }

    /**
     * Called when launching the app fails
     * @param error
     */
    public void onAppLaunchFailure(BelsarioError error) {
        // The error argument is not passed on; the caller receives the generic error built in
        // onAppOrSyncConnectionFailure.
        onAppOrSyncConnectionFailure();
    }

    public void onSyncConnectionFailure(BelsarioError error) {
        onAppOrSyncConnectionFailure();
    }

    public void onAppOrSyncConnectionFailure() {
        if (null != mConnectionCallback && !mSuccessOrFailureCallbackCalled) {
            mSuccessOrFailureCallbackCalled = true;

            // The caller is told before the app is unlaunched, and only for the first outcome of
            // the attempt.
            mConnectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "LaunchAndConnect connection failure!"));

            unLaunchApp("SCREEN_APP_CONNECTION_FAILURE");
        } else {
            Logger.w(LOG_TAG, "DUPLICATE FAILURE callback ignored!");
        }
    }

}
