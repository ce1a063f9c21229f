/*
 * Wraps an existing DeviceController so that a subclass can change selected behaviour while every
 * other call still reaches the wrapped controller. The constructor hands the wrapped controller's
 * device instance to the superclass, stores the wrapped controller, then runs the extend() hook.
 * Each overridden method delegates to the wrapped controller, returning its result or passing the
 * caller's callback through unchanged. Pairing, app-install, launch, playback and sync calls first
 * log a verbose line tagged with the runtime subclass name. Track, captions, volume, event and
 * cast calls delegate silently. The wrapper holds no state of its own beyond the reference to the
 * wrapped controller.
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
 * Subclasses override only the methods they need to change; anything they leave alone falls
 * through to the delegating overrides below.
 */
public class DeviceClientExtension extends DeviceController {

    /**
     * The tag is fixed, so log lines from every subclass share it; which subclass logged is
     * carried in the message through getClass().getSimpleName().
     */
    private static final String LOG_TAG = "DeviceClientExtension";

    /**
     * The wrapped controller that receives every delegated call; it is public only so tests can
     * reach it and is otherwise meant to be protected. It is set once in the constructor, before
     * extend() runs.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public DeviceController mExtendedDeviceClient;

    public DeviceClientExtension(DeviceController deviceClient) {
        // Java requires the super call to come first, so the wrapper's inherited device instance
        // is the same object the wrapped controller holds; a null deviceClient throws
        // NullPointerException here before anything is stored.
        super(deviceClient.mDeviceInstance);
        mExtendedDeviceClient = deviceClient;
        // extend() runs inside the base constructor, so a subclass override can already use
        // mExtendedDeviceClient but runs before the subclass's own field initializers and
        // constructor body.
        extend();
    }
    
    /**
     * Does nothing by default; it is a hook for subclasses to hook into the wrapped controller at
     * construction time.
     */
    protected void extend() {
        
    }

    @Override
    public boolean requiresPairing() {
        // The message names the concrete wrapper class, so a subclass named Foo logs "Foo:
        // requiresPairing" before the answer comes from the wrapped controller.
        Logger.v(LOG_TAG, String.format("%s: requiresPairing", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        Logger.v(LOG_TAG, String.format("%s: getNumberOfPairingDigits", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getNumberOfPairingDigits();
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: checkPairing", this.getClass().getSimpleName()));
        mExtendedDeviceClient.checkPairing(callback);
    }

    @Override
    public void confirmPairing(String pinCode, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: confirmPairing", this.getClass().getSimpleName()));
        mExtendedDeviceClient.confirmPairing(pinCode, callback);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        Logger.v(LOG_TAG, String.format("%s: getResponsivenessCheckLevel", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getResponsivenessCheckLevel();
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAppRunning", this.getClass().getSimpleName()));
        mExtendedDeviceClient.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAnyAppRunning", this.getClass().getSimpleName()));
        mExtendedDeviceClient.isAnyAppRunning(callback);
    }

    @Override
    public boolean requiresAppInstall() {
        Logger.v(LOG_TAG, String.format("%s: requiresAppInstall", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.requiresAppInstall();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: isAppInstalled", this.getClass().getSimpleName()));
        mExtendedDeviceClient.isAppInstalled(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // Unlike the no-argument overload, this log line includes the appId; a null appId prints
        // as "null".
        Logger.v(LOG_TAG, String.format("%s: isAppInstalled %s", this.getClass().getSimpleName(), appId));
        mExtendedDeviceClient.isAppInstalled(appId, dialName, callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        Logger.v(LOG_TAG, String.format("%s: canLaunchAppStore", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.canLaunchAppStore();
    }

    @Override
    public boolean canConfirmAppInstall() {
        Logger.v(LOG_TAG, String.format("%s: canConfirmAppInstall", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.canConfirmAppInstall();
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: launchAppStore", this.getClass().getSimpleName()));
        mExtendedDeviceClient.launchAppStore(callback);
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: confirmAppInstall", this.getClass().getSimpleName()));
        mExtendedDeviceClient.confirmAppInstall(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: cancelAppInstall", this.getClass().getSimpleName()));
        mExtendedDeviceClient.cancelAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: pollAppInstalled", this.getClass().getSimpleName()));
        mExtendedDeviceClient.pollAppInstalled(callback);
    }

    @Override
    public void launchAndConnect(HashMap<String, String> params, boolean directConnect,
                                 IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: launchAndConnect", this.getClass().getSimpleName()));
        // The same params map and callback references are passed on, so connection results reach
        // the caller's callback straight from the wrapped controller.
        mExtendedDeviceClient.launchAndConnect(params, directConnect, callback);
    }

    @Override
    public void disconnect(boolean stopVideo, String loggingDiagnosticID) {
        // This call logs at debug level with a different message layout from the verbose lines
        // elsewhere, so disconnects show up even when verbose logging is filtered out.
        Logger.d(LOG_TAG, String.format("In disconnect %s", this.getClass().getSimpleName()));
        mExtendedDeviceClient.disconnect(stopVideo, loggingDiagnosticID);
    }

    @Override
    public void start(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: start", this.getClass().getSimpleName()));
        mExtendedDeviceClient.start(videoInfo);
    }

    @Override
    public void start(VideoInfo videoInfo, long startTime) {
        // startTime is a long and fills the %d placeholder, so the logged position is the raw
        // value passed in.
        Logger.v(LOG_TAG, String.format("%s: start with position: %d", this.getClass().getSimpleName(), startTime));
        mExtendedDeviceClient.start(videoInfo, startTime);
    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {
        // The reason is logged as given and forwarded unchanged to the wrapped controller.
        Logger.v(LOG_TAG, String.format("%s: stop with reason: %s", this.getClass().getSimpleName(), reason));
        mExtendedDeviceClient.stop(videoInfo, reason);
    }

    @Override
    public void play(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: play", this.getClass().getSimpleName()));
        mExtendedDeviceClient.play(videoInfo);
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        Logger.v(LOG_TAG, String.format("%s: pause", this.getClass().getSimpleName()));
        mExtendedDeviceClient.pause(videoInfo);
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        // The log line leaves out the seek position; only the wrapped controller sees it.
        Logger.v(LOG_TAG, String.format("%s: seek", this.getClass().getSimpleName()));
        mExtendedDeviceClient.seek(videoInfo, position);
    }

    @Override
    public boolean isVideoPlaying() {
        Logger.v(LOG_TAG, String.format("%s: isVideoPlaying", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.isVideoPlaying();
    }

    @Override
    public boolean supportsClosedCaptions() {
        // From here through the volume methods, calls delegate without logging.
        return mExtendedDeviceClient.supportsClosedCaptions();
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks) {
        mExtendedDeviceClient.setActiveTracks(videoInfo, tracks);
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
    public void setMute(boolean isMuted) {
        mExtendedDeviceClient.setMute(isMuted);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener listener) {
        // Listeners are registered on the wrapped controller, so volume updates reach them from
        // there.
        mExtendedDeviceClient.addVolumeStatusListener(listener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener listener) {
        // Removal is forwarded to the same wrapped controller that holds the registration made
        // through addVolumeStatusListener.
        mExtendedDeviceClient.removeVolumeStatusListener(listener);
    }

    @Override
    public void launchApplet(String appletId, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: launchApplet", this.getClass().getSimpleName()));
        mExtendedDeviceClient.launchApplet(appletId, callback);
    }

    @Override
    public BaseSyncClient getSyncVideoClient() {
        Logger.v(LOG_TAG, String.format("%s: getSyncVideoClient", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getSyncVideoClient();
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean directConnect,
                             IAppConnectionController.IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: launchApp", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.launchApp(params, directConnect, callback);
    }

    @Override
    public void connectToSync(SyncChannelConfig channel, boolean directConnect, IChannelProvider.IChannelStatusCallback callback) {
        Logger.v(LOG_TAG, String.format("%s: connectToSync", this.getClass().getSimpleName()));
        mExtendedDeviceClient.connectToSync(channel, directConnect, callback);
    }

    @Override
    public void unLaunchApp(String reason) {
        Logger.v(LOG_TAG, String.format("%s: unLaunchApp", this.getClass().getSimpleName()));
        mExtendedDeviceClient.unLaunchApp(reason);
    }

    @Override
    public void disconnectFromSync() {
        Logger.v(LOG_TAG, String.format("%s: disconnectFromSync", this.getClass().getSimpleName()));
        mExtendedDeviceClient.disconnectFromSync();
    }

    @Override
    public void sendKey(KeyCode key, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("%s: sendKey with key = %s", this.getClass().getSimpleName(), key));
        // The key is formatted with %s, so the log shows KeyCode's string form.
        mExtendedDeviceClient.sendKey(key, callback);
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject eventData) {
        // The androidx @NonNull annotations are checked only by tooling, so null arguments are
        // passed straight through to the wrapped controller.
        mExtendedDeviceClient.sendEventWithName(eventName, eventData);
    }

    /**
     * Reads the wrapped controller's field directly; because the constructor passed that same
     * object to super, it starts out identical to the wrapper's inherited mDeviceInstance.
     */
    public DeviceInstance getDeviceInstance() {
        return mExtendedDeviceClient.mDeviceInstance;
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getSyncChannelConfig();
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig(String appId) {
   // The appId is not logged here, unlike isAppInstalled; it is only passed on.
   Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig with appId", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getSyncChannelConfig(appId);
    }

    @Override
    public String getChannelAlias() {
        Logger.v(LOG_TAG, String.format("%s: getChannelAlias", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getChannelAlias();
    }

    @Override
    public String getAppID() {
        Logger.v(LOG_TAG, String.format("%s: getAppID", this.getClass().getSimpleName()));
        return mExtendedDeviceClient.getAppID();
    }

    @Override
    public boolean isGoogleCastController() {
        // The wrapper reports whatever the wrapped controller reports, so Google Cast checks treat
        // the wrapper like the controller it wraps.
        return mExtendedDeviceClient.isGoogleCastController();
    }

    @Override
    public String toString() {
        // Returns the wrapped controller's text, so logs that print this object show the inner
        // controller rather than the wrapper class.
        return mExtendedDeviceClient.toString();
    }

}
