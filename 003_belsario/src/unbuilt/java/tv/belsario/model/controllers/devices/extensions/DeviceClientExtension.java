/*
 * Wraps an existing DeviceController and forwards every overridden pairing, app, playback, volume,
 * applet, sync, remote-control and device query to it, logging most calls at verbose level.
 * Subclasses act as decorators. They override extend() to adjust the wrapped client at
 * construction time, and they override single methods to change behaviour while everything else
 * still falls through to the wrapped client. Because the class is itself a DeviceController, one
 * extension can wrap another, so a call passes through each layer in turn until it reaches the
 * innermost client. Methods of DeviceController that are not overridden here run on this object's
 * own state, not on the wrapped client.
 */
package tv.belsario.model.controllers.devices.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Acts as a base type for Decorators that "extend" other Device clients
 * Responsible for delegating to the "extended" Device client
 */

public class DeviceClientExtension extends DeviceController {

    /**
     * A fixed tag for every log line in this class; the concrete subclass is told apart by the
     * class name written into each message instead.
     */
    private final String LOG_TAG = "DeviceClientExtension";

    /**
     * Target of every delegated call. It is public only so tests can reach or replace it; swapping
     * it after construction redirects all later calls but does not change the device instance
     * already handed to super.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public DeviceController mExtendedDeviceClient;

    /**
     * The wrapped client must not be null, since its device instance is read first. extend() runs
     * inside this constructor, so in a subclass it executes before that subclass's own field
     * initializers and constructor body; an override must not rely on fields the subclass sets
     * itself.
     */
    public DeviceClientExtension(DeviceController deviceClient) {
        // Shares the wrapped client's device instance, so the decorator and the client it wraps
        // refer to the same device object.
        super(deviceClient.mDeviceInstance);
        mExtendedDeviceClient = deviceClient;
        // Called only after the field is assigned, so an override of extend() can already use
        // mExtendedDeviceClient.
        extend();
    }

    // --
    // Public Methods
    // --

    /**
     * Allows subclasses to decorate the extended client
     */

    protected void extend() {
        // Derived classes can override. In the base class,
        // no-op to indicate it does not "extend" anything
    }

    // --
    // DeviceControllerBase - Pairing Methods (Delegate)
    // --

    @Override
    public boolean requiresPairing() {
        // getClass().getSimpleName() gives the runtime subclass name, so with stacked extensions
        // each layer logs its own line; for example, an outer and an inner decorator produce two
        // entries for one call.
        Logger.v(LOG_TAG, String.format("%s: requiresPairing", getClass().getSimpleName()));
        return mExtendedDeviceClient.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        Logger.v(LOG_TAG, String.format("%s: getNumberOfPairingDigits", getClass().getSimpleName()));
        return mExtendedDeviceClient.getNumberOfPairingDigits();
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> pairingCallback) {
        Logger.v(LOG_TAG, String.format("%s: checkPairing", getClass().getSimpleName()));
        // Callbacks are handed through unchanged, so the wrapped client alone decides when and on
        // which thread they fire, and this layer never sees the result.
        mExtendedDeviceClient.checkPairing(pairingCallback);
    }

    @Override
    public void confirmPairing(String pinCode, ICommandCallback<Boolean> pairingCallback) {
        Logger.v(LOG_TAG, String.format("%s: confirmPairing", getClass().getSimpleName()));
        mExtendedDeviceClient.confirmPairing(pinCode, pairingCallback);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        Logger.v(LOG_TAG, String.format("%s: getResponsivenessCheckLevel", getClass().getSimpleName()));
        return mExtendedDeviceClient.getResponsivenessCheckLevel();
    }

    // --
    // DeviceControllerBase - App Running Methods (Delegate)
    // --

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAppRunning", getClass().getSimpleName()));
        mExtendedDeviceClient.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAnyAppRunning", getClass().getSimpleName()));
        mExtendedDeviceClient.isAnyAppRunning(callback);
    }

    // --
    // DeviceControllerBase - App Installed Methods (Delegate)
    // --

    @Override
    public boolean requiresAppInstall() {
        Logger.v(LOG_TAG, String.format("%s: requiresAppInstall", getClass().getSimpleName()));
        return mExtendedDeviceClient.requiresAppInstall();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAppInstalled", getClass().getSimpleName()));
        mExtendedDeviceClient.isAppInstalled(callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        Logger.v(LOG_TAG, String.format("%s: canLaunchAppStore", getClass().getSimpleName()));
        return mExtendedDeviceClient.canLaunchAppStore();
    }

    @Override
    public boolean canConfirmAppInstall() {
        Logger.v(LOG_TAG, String.format("%s: canConfirmAppInstall", getClass().getSimpleName()));
        return mExtendedDeviceClient.canConfirmAppInstall();
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: launchAppStore", getClass().getSimpleName()));
        mExtendedDeviceClient.launchAppStore(callback);
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: confirmAppInstall", getClass().getSimpleName()));
        mExtendedDeviceClient.confirmAppInstall(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: cancelAppInstall", getClass().getSimpleName()));
        mExtendedDeviceClient.cancelAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: pollAppInstalled", getClass().getSimpleName()));
        mExtendedDeviceClient.pollAppInstalled(callback);
    }

    // --
    // DeviceControllerBase - App Lifecycle Methods (Delegate)
    // --

    @Override
    public void launchAndConnect(final HashMap<String, String> params,
                                 final boolean connectToSync,
                                 final IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: launchAndConnect", getClass().getSimpleName()));
        mExtendedDeviceClient.launchAndConnect(params, connectToSync, callback);
    }

    @Override
    public void disconnect(boolean stopVideo, String reason) {
        // Unlike the other delegated calls, this one logs at debug level rather than verbose.
        Logger.d(LOG_TAG, String.format("In disconnect %s", getClass().getSimpleName()));
        mExtendedDeviceClient.disconnect(stopVideo, reason);
    }

    // --
    // DeviceControllerBase - Video Playback Methods (Delegate)
    // --

    @Override
    public void start(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: start", getClass().getSimpleName()));
        mExtendedDeviceClient.start(videoInfo);
    }

    @Override
    public void start(VideoInfo videoInfo, long position) {
        Logger.v(LOG_TAG, String.format("%s: start with position: %d", getClass().getSimpleName(), position));
        mExtendedDeviceClient.start(videoInfo, position);
    }

    @Override
    public void stop(VideoInfo videoInfo, String uuid) {
        Logger.v(LOG_TAG, String.format("%s: stop with reason: %s", getClass().getSimpleName(), uuid));
        mExtendedDeviceClient.stop(videoInfo, uuid);
    }

    @Override
    public void play(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: play", getClass().getSimpleName()));
        mExtendedDeviceClient.play(videoInfo);
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: pause", getClass().getSimpleName()));
        mExtendedDeviceClient.pause(videoInfo);
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        Logger.v(LOG_TAG, String.format("%s: seek", getClass().getSimpleName()));
        mExtendedDeviceClient.seek(videoInfo, position);
    }

    @Override
    public boolean isVideoPlaying() {
        Logger.v(LOG_TAG, String.format("%s: isVideoPlaying", getClass().getSimpleName()));
        return mExtendedDeviceClient.isVideoPlaying();
    }

    @Override
    public boolean supportsClosedCaptions() {
        // The caption, track and volume methods forward without logging, so these calls leave no
        // trace at this layer.
        return mExtendedDeviceClient.supportsClosedCaptions();
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
        mExtendedDeviceClient.setActiveTracks(videoInfo, activeTracks);
    }

    @Override
    public VideoTrackStatus getTrackStatus() {
        return mExtendedDeviceClient.getTrackStatus();
    }

    @Override
    public boolean supportsVolumeControl() {
        return mExtendedDeviceClient.supportsVolumeControl();
    }

    @Override
    public float getVolume() {
        return mExtendedDeviceClient.getVolume();
    }

    @Override
    public boolean isMute() {
        return mExtendedDeviceClient.isMute();
    }

    @Override
    public void setVolume(float volume) {
        mExtendedDeviceClient.setVolume(volume);
    }

    @Override
    public void setMute(boolean doMute) {
        mExtendedDeviceClient.setMute(doMute);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener listener) {
        // Listeners are registered on the wrapped client, so volume changes are reported by that
        // client, not by this decorator.
        mExtendedDeviceClient.addVolumeStatusListener(listener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener listener) {
        mExtendedDeviceClient.removeVolumeStatusListener(listener);
    }

    // --
    // DeviceControllerBase - Applet Methods (Delegate)
    // --

    @Override
    public void launchApplet(final String appID,
                             final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: launchApplet", getClass().getSimpleName()));
        mExtendedDeviceClient.launchApplet(appID, callback);
    }

    // --
    // DeviceControllerBase - Sync Management Methods (Delegate)
    // --


    @Override
    public BaseSyncClient getSyncVideoClient() {
        Logger.v(LOG_TAG, String.format("%s: getSyncVideoClient", getClass().getSimpleName()));
        // Returns the wrapped client's sync client as it is, so every layer in a stack hands out
        // the same object.
        return mExtendedDeviceClient.getSyncVideoClient();
    }

    @Override
    public boolean launchApp(HashMap<String, String> params,
                             boolean appInForeground,
                             IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: launchApp", getClass().getSimpleName()));
        // The boolean result comes straight from the wrapped client; this layer adds no condition
        // of its own.
        return mExtendedDeviceClient.launchApp(params, appInForeground, callback);
    }

    @Override
    public void connectToSync(final SyncChannelConfig syncChannel,
                              final boolean launchApp,
                              final IChannelProvider.IChannelStatusCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: connectToSync", getClass().getSimpleName()));
        mExtendedDeviceClient.connectToSync(syncChannel, launchApp, callback);
    }

    @Override
    public void unLaunchApp(final String launchID) {
        Logger.v(LOG_TAG, String.format("%s: unLaunchApp", getClass().getSimpleName()));
        mExtendedDeviceClient.unLaunchApp(launchID);
    }

    @Override
    public void disconnectFromSync() {
        Logger.v(LOG_TAG, String.format("%s: disconnectFromSync", getClass().getSimpleName()));
        mExtendedDeviceClient.disconnectFromSync();
    }

    // --
    // DeviceControllerBase - Remote Control Methods (Delegate)
    // --

    @Override
    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: sendKey with key = %s", getClass().getSimpleName(), keyCode));
        mExtendedDeviceClient.sendKey(keyCode, callback);
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject eventParams) {
        mExtendedDeviceClient.sendEventWithName(eventName, eventParams);
    }

    // --
    // DeviceControllerBase - Device Methods (Delegate)
    // --

    public DeviceInstance getDeviceInstance() {
        // Reads the wrapped client's field directly instead of calling its getDeviceInstance, so
        // any override of that method on the wrapped client is bypassed.
        return mExtendedDeviceClient.mDeviceInstance;
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig", getClass().getSimpleName()));
        return mExtendedDeviceClient.getSyncChannelConfig();
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig(String mediaAppID) {
        Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig with appId", getClass().getSimpleName()));
        return mExtendedDeviceClient.getSyncChannelConfig(mediaAppID);
    }

    @Override
    public String getChannelAlias() {
        Logger.v(LOG_TAG, String.format("%s: getChannelAlias", getClass().getSimpleName()));
        return mExtendedDeviceClient.getChannelAlias();
    }

    @Override
    public String getAppID() {
        Logger.v(LOG_TAG, String.format("%s: getAppID", getClass().getSimpleName()));
        return mExtendedDeviceClient.getAppID();
    }

    @Override
    public boolean isGoogleCastController() {
        // Answers for the wrapped client, so a decorator around a Google Cast controller also
        // reports itself as one.
        return mExtendedDeviceClient.isGoogleCastController();
    }

    @Override
    public String toString() {
        // Printing a decorator gives the same text as printing the wrapped client, so the text
        // does not show that an extension is in place.
        return mExtendedDeviceClient.toString();
    }
}
