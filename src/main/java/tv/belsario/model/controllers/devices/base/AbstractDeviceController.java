/*
 * Gives device controllers a shared base where capability questions are answered from the
 * DeviceControllerType set through setDeviceControllerType. Those questions cover pairing, app
 * install, app store, captions and volume. Video, track, applet and event commands are passed
 * straight to the BaseSyncClient held in mSyncVideoClient. Operations a device may lack, such as
 * pairing checks, install flows, key sending and launchAndConnect, fail through the supplied
 * callback with an ABSTRACT_METHOD_NOT_IMPLEMENTED error until a subclass overrides them. Callers
 * need setDeviceControllerType before the capability getters, and an assigned mSyncVideoClient
 * before any video, track or applet call, because those calls dereference it directly.
 */
package tv.belsario.model.controllers.devices.base;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.implementations.GoogleCastController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public abstract class AbstractDeviceController implements
        IPairingCheckController,
        IPairingController,
        IInstallCheckController,
        IInstallController,
        IVideoController
{

    //---------------------------------------------
    // Member Variables
    //---------------------------------------------
    private final String LOG_TAG = "DeviceController";

    /**
     * Has source retention, so the annotation is discarded at compile time; it groups the four int
     * levels below, running from 0 (no check possible) to 3 (the device itself can be probed).
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceResponsivenessCheck {}
    public static final int CANNOT_CHECK_RESPONSIVENESS = 0;
    public static final int CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING = 1;
    public static final int CAN_CHECK_IF_SOME_APP_IS_RUNNING = 2;
    public static final int CAN_CHECK_IF_DEVICE_IS_RESPONSIVE = 3;

    /**
     * Supplies every capability flag read below; while it is null each of those getters calls
     * Logger.wtf() and answers false, or 0 for the digit count.
     */
    protected DeviceControllerType mDeviceControllerType;
    public DeviceInstance mDeviceInstance;
    /**
     * Target of all video, track, applet and event calls; nothing in this class assigns it, so it
     * must be set before those calls or they throw NullPointerException.
     */
    public BaseSyncClient mSyncVideoClient;
    public String mControlURL;

    //---------------------------------------------
    // Initialization
    //---------------------------------------------

    public AbstractDeviceController(DeviceInstance deviceInstance)
    {
        this.mDeviceInstance = deviceInstance;
    }

    public void setDeviceControllerType(DeviceControllerType deviceControllerType)
    {
        this.mDeviceControllerType = deviceControllerType;
    }

    public BaseSyncClient getSyncVideoClient() {
        return this.mSyncVideoClient;
    }


    //---------------------------------------------
    // Pairing
    //---------------------------------------------

    @Override
    public boolean requiresPairing()
    {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mPairingRequired;
        }
    }

    @Override
    public int getNumberOfPairingDigits()
    {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return 0;
        } else {
            return this.mDeviceControllerType.mPairingDigits;
        }
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback)
    {
        // Fails instead of answering false, so a caller can tell an unsupported check apart from
        // an unpaired device.
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "Check pairing is not implemented"));
    }

    @Override
    public void confirmPairing(String pinCode, ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "Confirm pairing is not implemented"));
    }

    //---------------------------------------------
    // Running app checks
    //---------------------------------------------

    public int getResponsivenessCheckLevel() {
        // The base never claims any check; subclasses override this to return one of the levels 1
        // to 3.
        return CANNOT_CHECK_RESPONSIVENESS;
    }

    /**
     * Both running-app probes are abstract here; DeviceController answers isAnyAppRunning by
     * delegating to isAppRunning.
     */
    abstract public void isAppRunning(ICommandCallback<Boolean> callback);

    abstract public void isAnyAppRunning(ICommandCallback<Boolean> callback);

    //---------------------------------------------
    // App Installation
    //---------------------------------------------

    @Override
    public boolean requiresAppInstall()
    {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mAppInstallRequired;
        }
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "Is app installed check is not implemented"));
    }

    @Override
    public void isAppInstalled(
            String appId,
            String dialName,
            ICommandCallback<Boolean> callback)
    {
        // The appId/dialName overload fails the same way and ignores both arguments.
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "Is app installed check is not implemented"));
    }

    @Override
    public boolean canLaunchAppStore()
    {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mCanLaunchAppStore;
        }
    }

    @Override
    public boolean canConfirmAppInstall()
    {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mCanConfirmAppInstall;
        }
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "launchAppStore() not implemented"));
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "confirmAppInstall() not implemented"));
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "cancelAppInstall() not implemented"));
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback)
    {

        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "pollAppInstalled() not implemented"));
    }

    //---------------------------------------------
    // App connection methods
    //---------------------------------------------

    public void launchAndConnect(HashMap<String, String> params, boolean reconnect,
                                 IAppConnectionController.IAppConnectionCallback callback) {

        // Reports through onConnectionFailure, because this callback type has a
        // connection-specific error path rather than onFailure.
        callback.onConnectionFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "launchAndConnect() not implemented"));
    }

    //---------------------------------------------
    // Sync connect/disconnect methods
    //---------------------------------------------
    /**
     * Stop the app and disconnect
     * if only disconnect, then set shouldStopApp to false
     * if stop and disconnect, then set shouldStopApp to true
     */
    public void disconnect(boolean shouldStopApp, String reason) {

        Logger.d(LOG_TAG, "In Disconnect shouldStopVideo = " + shouldStopApp);
        // Stop the current video before disconnecting
        if (shouldStopApp) {
            Logger.d(LOG_TAG, "Calling stop video");
            // Stopping goes through the CurrentVideoModel singleton, not the sync client, and is
            // requested before the exit below.
            CurrentVideoModel.getInstance().stop();
        }

        // Only the reason USER_INVOKED_DISCONNECT, in any letter case, sends exit on the sync
        // client; any other reason leaves it untouched, and a null reason throws
        // NullPointerException here.
        if (reason.equalsIgnoreCase("USER_INVOKED_DISCONNECT")) {
            mSyncVideoClient.exit(reason);
        }
    }

    //---------------------------------------------
    // Video control methods
    //---------------------------------------------


    @Override
    public void start(VideoInfo video) {
        // Starting without a position delegates with position 0.
        start(video, 0L);
    }

    @Override
    public void start(VideoInfo video, long position) {
        // The channel id is read from the sync client only for this log line; the command itself
        // is sent by start below.
        Logger.d(LOG_TAG, String.format("START_VIDEO: Sending command on channel=%s for video=%s", mSyncVideoClient.getSyncChannelId(), video));
        mSyncVideoClient.start(video, position);
    }

    @Override
    public void stop(VideoInfo video, String reason){
        mSyncVideoClient.stop(video, reason);
    }

    @Override
    public void play(VideoInfo video){
        mSyncVideoClient.play(video);
    }

    @Override
    public void pause(VideoInfo video){
        mSyncVideoClient.pause(video);
    }

    @Override
    public void seek(VideoInfo video, long position){
        mSyncVideoClient.seek(video, position);
    }

    @Override
    public boolean isVideoPlaying() {
        return this.mSyncVideoClient.isVideoPlaying();
    }

    //---------------------------------------------
    // Video input controls
    //---------------------------------------------

    public boolean supportsClosedCaptions() {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mSupportsClosedCaptions;
        }
    }

    /**
     * Call to set up captions/audio track
     */
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks)
    {
        mSyncVideoClient.setActiveTracks(videoInfo, activeTracks);
    }

    public VideoTrackStatus getTrackStatus()
    {
        return mSyncVideoClient.getTrackStatus();
    }

    //---------------------------------------------
    // Volume control methods
    //---------------------------------------------

    public boolean supportsVolumeControl() {
        if (null == this.mDeviceControllerType) {
            Logger.wtf();
            return false;
        } else {
            return this.mDeviceControllerType.mSupportsVolumeControl;
        }
    }

    /**
     * The default volume is 0.0 and the default is not muted; the setters and listener methods
     * below have empty bodies, so devices without volume support ignore those calls.
     */
    public float getVolume() {
        // By default, return 0.0 , i.e no volume
        return 0.0f;
    }

    public boolean isMute() {
        // By default, return false, i.e not muted
        return false;
    }

    public void setVolume(float volumeLevel) {

    }

    public void setMute(boolean mute) {

    }

    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {

    }

    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {

    }


    //---------------------------------------------
    // Receiver Apps control/commands
    //---------------------------------------------
    public void launchApplet(String appId, ICommandCallback<Boolean> callback) {
        mSyncVideoClient.launchApplet(appId);

        // Success is reported as soon as launchApplet returns; no reply from the device is awaited
        // and no result from the sync client is checked.
        callback.onSuccess(true);
    }

    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED",
                "sendKey: invoked on device that doesn't implement it."));
    }

    /**
     * Events are forwarded unchanged; both arguments are marked non-null.
     */
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject payload) {
        mSyncVideoClient.sendEventWithName(eventName, payload);
    }

    /**
     * Checks if the instance is GoogleCastController or not
     */
    public boolean isGoogleCastController() {

        // The type and its client class are checked first; if either is missing, the answer is
        // false.
        if (null == mDeviceControllerType || null == mDeviceControllerType.mClientClass) {
            return false;
        }
        // Uses exact class equality, so a subclass of GoogleCastController stored as mClientClass
        // gives false.
        return mDeviceControllerType.mClientClass.equals(GoogleCastController.class);
    }

    //---------------------------------------------
    // Overrides
    //---------------------------------------------

    @Override
    public String toString()
    {
        // Requires mDeviceInstance and its device type to be non-null; the fields print in the
        // order config name, manufacturer, model name, internal IP, model number and unique id.
        return String.format("[Device TYP:%s MAN:%s MOD:%s IP:%s MOD#:%s ID:%s]",
                mDeviceInstance.getDeviceType().mConfigName,
                mDeviceInstance.mManufacturer,
                mDeviceInstance.mModelName,
                mDeviceInstance.mInternalIP,
                mDeviceInstance.mModelNumber,
                mDeviceInstance.mBelsarioUniqueDeviceID);
    }
}
