/*
 * Keeps the phone-side record of three videos and keeps the current one in step with the connected
 * screen: the video requested from the UI, the one requested through the cast icon, and the one
 * the screen reports as playing. onConnectedDeviceStateChange attaches this object to the selected
 * device's sync video client, and VideoStatusMessages from that client then reach onReceive, which
 * updates or clears the current video and re-emits the message. start fetches stream info for the
 * requested video and runs a StartVideoTransaction. play, pause, seek and setActiveTracks forward
 * to the device controller only when a current video and a device with a controller both exist.
 * Video and device fields are shared between these callbacks and guarded by synchronized blocks on
 * this instance, while fetchVideoInfo fills in missing metadata asynchronously.
 */
package tv.belsario.model.session.video;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.LayoutsConfigWrapper;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 *   The Current Video Model stores information about videos that are playing
 *   or are requested to be played.
 *
 *   This model allows us to synchronize video changes (requests, joins, leaves)
 *   with the state of the connected device.
 *
 */

public class CurrentVideoModel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Resolves to the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Lazily created shared instance. Callers are expected to go through getInstance rather than
     * construct their own.
     */
    private static CurrentVideoModel currentVideoModel;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static CurrentVideoModel getInstance() {
        if (null == currentVideoModel) {
            currentVideoModel = new CurrentVideoModel();
        }

        return currentVideoModel;
    }

    /**
     * The video asked for from the UI, with its start position and an auto-play opt-out. It stays
     * set until it is switched to current or cleared, so it can be re-sent when a new screen
     * connects.
     */
    private VideoInfo requestedVideoInfo;
    private long requestedVideoPosition;
    private boolean requestedVideoShouldNotAutoPlay;

    /**
     * A separate pending request made through the cast icon. switchCastIconVideoToRequestedVideo
     * promotes it into the requested slot.
     */
    private VideoInfo requestedCastIconVideoInfo;
    private long requestedCastIconPosition;

    /**
     * The video the connected screen is playing, or null when nothing plays. The position is the
     * last one reported or set.
     */
    private VideoInfo currentVideoInfo;
    private long currentVideoPosition;

    //
    // Current connected device the video is being played on
    //
    private DeviceInstance connectedDevice;

    //
    // Transactions
    //
    private StartVideoTransaction startVideoTransaction = new StartVideoTransaction(this);


    //------------------------------------------------------------------------
    // Device connected or disconnected event triggers
    //------------------------------------------------------------------------

    public void onConnectedDeviceStateChange() {

        // Both values are read from the device model on every call. Only the two final states,
        // DISCONNECTED and SCREEN_CONNECTED, are acted on below.
        CurrentDeviceModel.DeviceState selectedDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        //
        // Ignore any new intermediate states when connecting
        //
        if (selectedDeviceState == CurrentDeviceModel.DeviceState.DISCONNECTED ||
                selectedDeviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            Logger.d(LOG_TAG,"onConnectedDeviceStateChange");

            // If the already attached device is the selected one, nothing changes. Re-attaching
            // would register this receiver twice and could restart the requested video.
            DeviceInstance currentDevice = getCurrentDevice();
            if (null != currentDevice && currentDevice.equals(selectedDevice)) {
                return;
            }

            // A different device is selected, so state left from the old device is torn down
            // first. onDeviceDisconnected emits STOPPED_ON_DISCONNECT for the old video and clears
            // it before the new device is stored.
            if (null != selectedDevice) {
                if (null != currentDevice) {
                    // Previous state of the current video belonged to another device, so clean up
                    onDeviceDisconnected();
                }

                // The device is re-read through the getter, so the reference used below is the one
                // now stored under the lock.
                setCurrentDevice(selectedDevice);
                currentDevice = getCurrentDevice();

                // From here on, status messages from this device's video client arrive at
                // onReceive.
                currentDevice.mDeviceController.getSyncVideoClient().addReceiver(this);

                // When the screen is already playing, the sync client's state seeds the current
                // video, so a connection made mid-playback knows the GUID and position without
                // waiting for the next message.
                if (currentDevice.mDeviceController.isVideoPlaying()) {
                    Logger.d(LOG_TAG,String.format("[%s] VIP on device", currentDevice.mFriendlyName));

                    // The selected device is playing some video, connect to it...
                    SyncMessageState initialState = ((SyncStatefulExtension)currentDevice.mDeviceController.getSyncVideoClient()).getState();

                    // Ensure we know what is playing on the screen
                    updateCurrentVideo(initialState.mGUID, initialState.mTitle, initialState.mImageURL, initialState.mIsLive, initialState.mVideoPosition);

                } else {
                    Logger.d(LOG_TAG, String.format("[%s] NO VIP on device", currentDevice.mFriendlyName));
                }

                //
                // If there was a video that was requested by the phone app,
                // and that video is not the same as the one currently playing on the screen,
                // start transaction to send that video to the new screen...
                //
                final VideoInfo requestedVideoInfo = getRequestedVideo();
                final VideoInfo currentVideoInfo = getCurrentVideo();

                // Example: requested GUID "a" while the screen plays "b" starts "a" on the new
                // screen. If the screen already plays "a", nothing is sent. With no requested
                // video, nothing happens either.
                if (null != requestedVideoInfo &&
                        (null == currentVideoInfo || !(currentVideoInfo.getGUID().equals(requestedVideoInfo.getGUID())))) {

                    Logger.v(LOG_TAG,String.format("Starting video from model: [\"%s\" %s on %s",
                            requestedVideoInfo.getTitle(), String.valueOf(getRequestedVideoPosition()), selectedDevice.mFriendlyName));

                    // Passing false keeps any transaction already in progress from being
                    // cancelled. start also logs this path as FROM MODEL rather than FROM UI.
                    start(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean outcome) {
                            Logger.v(LOG_TAG, "Start video from model success");
                        }

                        @Override
                        public void onFailure(BelsarioError belsarioError) {
                            Logger.e(LOG_TAG, "Start video from model failure");
                        }
                    }, false);
                }
            } else {
                // We don't have a selected device connected,
                // Clean up the current device for video activities
                onDeviceDisconnected();
            }
        }
    }

    /**
     * Detaches from the stored device, reports the stop and forgets both the current video and the
     * device. Calling it with no stored device does nothing.
     */
    public void onDeviceDisconnected() {

        DeviceInstance device = getCurrentDevice();
        if (null != device) {

            // Removing the receiver first stops further status messages from the old device from
            // changing this model after it has been cleared.
            if (null != device.mDeviceController) {
                device.mDeviceController.getSyncVideoClient().removeReceiver(this);
            }

            final VideoInfo currentVideoInfo = getCurrentVideo();

            // The STOPPED_ON_DISCONNECT status is only emitted when a video was actually current.
            if (null != currentVideoInfo) {
                // Emit a message indicating that the device has been disconnected
                // and video stopped
                VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
                videoStatusMessage.setGUID(currentVideoInfo.getGUID());
                videoStatusMessage.setVideoStatus("STOPPED_ON_DISCONNECT");
                emit(videoStatusMessage);
                // The host plays it on, from the last position the TV reported
                if (LayoutsConfigWrapper.getInstance().shouldPlayOnPhoneOnDisconnect() && null != currentVideoInfo.getAppVideoObject()) {
                    // The position is read here, before clearCurrentVideo below resets it to 0.
                    // Otherwise phone playback would start from the beginning.
                    BelsarioContext.getInstance().playVideoOnPhone(BelsarioContext.getInstance().getApplicationContext(),
                            currentVideoInfo.getAppVideoObject(), getCurrentVideoPosition(), true, new BelsarioStatus());
                }
            }

            // The video is cleared before the device is, and both are cleared only when a device
            // was stored.
            clearCurrentVideo();
            setCurrentDevice(null);
        }
    }

    //------------------------------------------------------------------------
    // Video commands
    //------------------------------------------------------------------------

    public void start(final ICommandCallback<Boolean> callback) {
        // A start from the public entry point cancels any transaction still in progress.
        start(callback, true);
    }

    /**
     * Starts the requested video on the stored device in two asynchronous steps. First it fetches
     * stream info for that device's screen type, then it executes startVideoTransaction. Any
     * precondition failure falls through to a single failure callback at the end.
     */
    private void start(final ICommandCallback<Boolean> callback, boolean cancelPrevTransaction) {

        DeviceInstance connectedDevice = getCurrentDevice();

        if (null != connectedDevice) {

            ScreenType screenType = connectedDevice.getDeviceType().getScreenType();
            final VideoInfo requestedVideoInfo = getRequestedVideo();
            final VideoInfo currentVideoInfo = getCurrentVideo();

            // GUIDs are compared ignoring case here, unlike the case-sensitive check in
            // onConnectedDeviceStateChange. A requested video equal to the current one is treated
            // as an error, not a no-op.
            if (null != requestedVideoInfo && (null == currentVideoInfo || !currentVideoInfo.getGUID().equalsIgnoreCase(requestedVideoInfo.getGUID()))) {

                //
                // Fetch stream information
                //
                final String requestedVideoTitle = requestedVideoInfo.getTitle();
                String currentVideoTitle = "N/A";
                if (null != currentVideoInfo) {
                    currentVideoTitle = currentVideoInfo.getTitle();
                }
                // The cancelPrevTransaction flag doubles as the origin of the call, and it is used
                // only for logging.
                String fromWhere = cancelPrevTransaction ? "FROM UI" : "FROM MODEL";
                Logger.v(LOG_TAG,
                        String.format("Transaction [*]: %s - fetching stream info " +
                                "\n\tRequestedVideo = %s\n\tCurrentVideo = %s",
                                fromWhere, requestedVideoTitle, currentVideoTitle));
                // Nothing below runs on this thread after the request is issued. The callback, if
                // given, is resolved from inside these nested callbacks.
                requestedVideoInfo.fetchStreamInfo(screenType,
                        new ICommandCallback<VideoStreamInfo>() {

                            @Override
                            public void onSuccess(VideoStreamInfo videoStreamInfo) {
                                //
                                // Start the video through a transaction
                                //
                                startVideoTransaction.execute(new ICommandCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean outcome) {
                                        // The current video is re-read after the transaction
                                        // succeeds, because the transaction may have set it.
                                        // STARTED is emitted only when a current video exists by
                                        // then.
                                        final VideoInfo currentVideoInfo = getCurrentVideo();
                                        if (null != currentVideoInfo) {
                                            // ACTION:STARTED Message
                                            VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
                                            videoStatusMessage.setGUID(currentVideoInfo.getGUID());
                                            videoStatusMessage.setIsLive(currentVideoInfo.isLive());
                                            videoStatusMessage.setVideoStatus("STARTED");
                                            emit(videoStatusMessage);
                                        }

                                        if (null != callback ) {
                                            callback.onSuccess(outcome);
                                        }
                                    }

                                    // The transaction's error is passed through to the caller
                                    // unchanged. No status message is emitted on failure.
                                    @Override
                                    public void onFailure(BelsarioError belsarioError) {
                                        //
                                        // Start transaction failed
                                        //
                                        if (null != callback ) {
                                            callback.onFailure(belsarioError);
                                        }
                                    }

                                }, cancelPrevTransaction);
                            }

                            // A stream-info failure never reaches the transaction. The caller
                            // receives the fetch error directly.
                            @Override
                            public void onFailure(BelsarioError belsarioError) {
                                Log.w("VZBSDK","WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." + requestedVideoInfo);
                                Logger.w("VZBSDK","WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." + requestedVideoInfo);
                                if (null != callback ) {
                                    callback.onFailure(belsarioError);
                                }
                            }
                        });

                // This return keeps the asynchronous success path from reaching the immediate
                // failure callback below.
                return;

            } else {
                Logger.e(LOG_TAG,
                        "start: Error - Requesting video\n" + requestedVideoInfo + "\nCurrentVideo " + currentVideoInfo + "\n");
            }
        }
        else {
            Logger.e(LOG_TAG,
                    "start: Error - connectedDevice is null");
        }

        //
        // Execution will come here only for failures
        // Now invoke error callback
        //
        if (null != callback) {
            // Reached synchronously when no device is stored, when no video is requested, or when
            // the requested video is already current.
            callback.onFailure(BelsarioError.newError(""));
        }
    }

    /**
     * Stops with the reason "stop_implicit".
     */
    public boolean stop() {
        return stop("stop_implicit");
    }

    /**
     * Returns true only when there was a current video. In that case INTERRUPTED is emitted and
     * the current video is cleared whether or not a device controller received the stop. It
     * returns false and does nothing when no video is current.
     */
    public boolean stop(String reason) {

        final VideoInfo currentVideoInfo = getCurrentVideo();
        if (null != currentVideoInfo) {
            Logger.d(LOG_TAG,"Calling stop on " + currentVideoInfo);

            DeviceInstance connectedDevice = getCurrentDevice();
            // The device call is skipped without a controller, but local state is still cleared
            // below, so the model can drop a video the screen never hears about.
            if (null != connectedDevice && null != connectedDevice.mDeviceController) {
                connectedDevice.mDeviceController.stop(currentVideoInfo, reason);
            }

            // ACTION:INTERRUPTED Message
            VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
            videoStatusMessage.setGUID(currentVideoInfo.getGUID());
            videoStatusMessage.setVideoStatus("INTERRUPTED");
            emit(videoStatusMessage);

            clearCurrentVideo();

            return true;
        }

        return false;
    }

    /**
     * Fire-and-forget: it does nothing when no video is current or no controller exists, and there
     * is no return value to tell the caller which happened.
     */
    public void play() {

        final VideoInfo currentVideoInfo = getCurrentVideo();
        if (null != currentVideoInfo) {
            DeviceInstance connectedDevice = getCurrentDevice();
            if (null != connectedDevice && null != connectedDevice.mDeviceController) {
                Logger.d(LOG_TAG,"Calling play on " + currentVideoInfo);
                connectedDevice.mDeviceController.play(currentVideoInfo);
            }
        }
    }

    /**
     * Same guards as play. The pause is sent for the current video object, not for the requested
     * one.
     */
    public void pause() {

        final VideoInfo currentVideoInfo = getCurrentVideo();
        if (null != currentVideoInfo) {
            DeviceInstance connectedDevice = getCurrentDevice();
            if (null != connectedDevice && null != connectedDevice.mDeviceController) {
                Logger.d(LOG_TAG,"Calling pause on " + currentVideoInfo);
                connectedDevice.mDeviceController.pause(currentVideoInfo);
            }
        }
    }

    /**
     * The position is forwarded to the controller unchanged. The model's stored position is not
     * updated here and changes only when the device reports back.
     */
    public void seek(long position) {

        final VideoInfo currentVideoInfo = getCurrentVideo();
        if (null != currentVideoInfo) {
            DeviceInstance connectedDevice = getCurrentDevice();
            if (null != connectedDevice && null != connectedDevice.mDeviceController) {
                Logger.d(LOG_TAG,"Calling seek on " + currentVideoInfo + " to " + position);
                connectedDevice.mDeviceController.seek(currentVideoInfo, position);
            }
        }

    }

    /**
     * Guarded like play and pause, so track changes made before the screen reports a video are
     * dropped.
     */
    public void setActiveTracks(List<VideoTrackInfo> tracks) {
        // This can get called even when no video started on the device. So don't create currentvideo
        final VideoInfo currentVideoInfo = getCurrentVideo();
        if (null != currentVideoInfo) {
            DeviceInstance connectedDevice = getCurrentDevice();
            if (null != connectedDevice && null != connectedDevice.mDeviceController) {
                Logger.d(LOG_TAG,"Calling setActiveTracks on " + currentVideoInfo);
                connectedDevice.mDeviceController.setActiveTracks(currentVideoInfo, tracks);
            }
        }
    }

    //------------------------------------------------------------------------
    //  SyncMessageReceiver
    //------------------------------------------------------------------------

    @Override
    public void onReceive(SyncMessage message) {

        Logger.v(LOG_TAG,"Sync message update: " + message.toString());
        // Only VideoStatusMessages are handled. Any other message type is logged and ignored.
        if (message instanceof VideoStatusMessage) {

            VideoStatusMessage vsm = (VideoStatusMessage)message;

            // Check for error conditions and return
            if ("FINISHED".equals(vsm.getVideoStatus()) ||
                    "INTERRUPTED".equals(vsm.getVideoStatus()) ||
                    "INTERRUPTED".equals(vsm.getAdStatus()) ||
                    "STOPPED_ON_DISCONNECT".equals(vsm.getVideoStatus()) ||
                    "FAILED".equals(vsm.getVideoStatus())) {

                // A terminal status for a video other than the current one is swallowed. It is
                // neither emitted nor allowed to clear state, so a late message about an old video
                // cannot wipe the new one.
                final VideoInfo currentVideoInfo = getCurrentVideo();
                if (null != currentVideoInfo && vsm.getGUID().equals(currentVideoInfo.getGUID())) {
                    // ACTION:FINISHED:INTERRRUPTED Message
                    Logger.d(LOG_TAG,"Current video finished/interrupted/failed");

                    // The message is emitted before the video is cleared, so receivers still see
                    // this model's current video while handling it.
                    emit(vsm);
                    clearCurrentVideo();
                }

                return;
            }

            // Hello messages carry the video state as well, so they are
            // only processed if the video is in progress
            if (message instanceof HelloMessage && !((HelloMessage)message).isVideoInProgress()) {
                // Hello messages reaching this point are skipped unless they say a video is in
                // progress, so they can't create a current video from idle state.
                return;
            }

            // Default action, we should have a video info
            updateCurrentVideo(vsm.getGUID(), vsm.getTitle(), vsm.getImageURL(), vsm.isLive(), vsm.getVideoPosition());
            // Emitted after the update, so receivers reading this model see the new GUID and
            // position.
            emit(vsm);
        }
    }

    /**
     * Makes the given GUID the current video. A GUID that differs from the current one replaces
     * the video, while a matching GUID only updates the position.
     */
    public void updateCurrentVideo(String guid, String title, String imageURL, boolean isLive, long position) {

        boolean fetchVideoInfoForGUID = false;
        final VideoInfo currentVideoInfo = getCurrentVideo();

        // Example: current is "a", and a message for "b" arrives. If "b" is also the requested
        // video, its copy becomes current. Otherwise a bare VideoInfo from the message becomes
        // current and its metadata is fetched.
        if (null == currentVideoInfo || !currentVideoInfo.getGUID().equals(guid)) {
            // Setup the current video info from the GUID information, then
            // reuse the requested video's data if it is the same video,
            // otherwise fetch the missing data

            VideoInfo videoInfo = new VideoInfo(guid, title, imageURL, isLive);
            // The bare info is stored first, so the current video already has the new GUID before
            // any replacement or asynchronous fetch below. fetchVideoInfo matches its result
            // against that GUID.
            setCurrentVideoInfo(videoInfo, position);

            VideoInfo requestedVideo = getRequestedVideo();
            // The requested video's fuller data is reused instead of a network fetch, with the
            // reported position kept.
            if (null != requestedVideo && guid.equals(requestedVideo.getGUID())) {
                fetchVideoInfoForGUID = false;
                setCurrentVideoInfo(requestedVideo.copy(), position);
            } else {
                fetchVideoInfoForGUID = true;
            }

            if (fetchVideoInfoForGUID) {
                fetchVideoInfo(guid);
            }

            Logger.d(LOG_TAG, "Updated with new video\n " + debugDescription());

        }

        // Runs for both new and same-GUID videos. It has no -1 check, so whatever position is
        // passed is stored.
        setCurrentVideoInfoPosition(position);
    }

    //------------------------------------------------------------------------
    // Setter methods called on Command's initiated from apps or UI
    //------------------------------------------------------------------------

    /**
     *  This is the setter method that should be called for all the
     *  video requested from UI
     *
     *
     */
    public void setRequestedVideo(VideoInfo videoInfo, long position) {

        // Video, position and the auto-play reset are written together under the lock, so readers
        // never see a new video paired with an old position.
        synchronized (this) {
            this.requestedVideoInfo = videoInfo;
            this.requestedVideoPosition = position;

            // Each new request turns the auto-play opt-out off again. Callers wanting it off must
            // call setRequestedVideoShouldNotAutoPlay after this.
            this.requestedVideoShouldNotAutoPlay = false;
        }

        final VideoInfo requestedVideoInfo = getRequestedVideo();
        // An incomplete request is filled in asynchronously. fetchVideoInfo replaces the requested
        // video only if its GUID still matches when the result arrives.
        if (null != requestedVideoInfo && !requestedVideoInfo.isComplete()) {
            String guid = requestedVideoInfo.getMetadata().getGUID();
            fetchVideoInfo(guid);
        }

        Logger.d(LOG_TAG, "After setRequestedVideo\n" + debugDescription());
    }

    /**
     * Replaces only the video object and leaves the requested position and auto-play flag as they
     * are.
     */
    private void setRequestedVideoInfo(VideoInfo requestedVideoInfo) {
        synchronized (this) {
            this.requestedVideoInfo = requestedVideoInfo;
        }
    }

    public synchronized VideoInfo getRequestedVideo() {
        return this.requestedVideoInfo;
    }

    public synchronized long getRequestedVideoPosition() { return requestedVideoPosition; }

    /**
     * Read by code that starts the requested video. setRequestedVideo and the switch and clear
     * methods all reset it to false.
     */
    public void setRequestedVideoShouldNotAutoPlay(boolean dontAutoPlay) {
        this.requestedVideoShouldNotAutoPlay = dontAutoPlay;
    }
    public boolean shouldRequestedVideoNotAutoPlay() {
        return this.requestedVideoShouldNotAutoPlay;
    }

    /**
     * Holds the cast-icon request apart from the UI request until
     * switchCastIconVideoToRequestedVideo promotes it.
     */
    public void setRequestedCastIconVideo(VideoInfo requestedVideo, long position) {
        synchronized (this) {
            this.requestedCastIconVideoInfo = requestedVideo;
            this.requestedCastIconPosition = position;
        }

        Logger.d(LOG_TAG, "After setRequestedCastIconVideo\n" + debugDescription());

    }

    public synchronized VideoInfo getRequestedCastIconVideo() {
        return requestedCastIconVideoInfo;
    }

    /**
     * Stores a copy of the video, so later changes to the caller's object are not seen through
     * this model.
     */
    public void setCurrentVideoInfo(VideoInfo videoInfo, long currentPosition) {

        synchronized (this) {
            // The argument must not be null, because copy is called on it. clearCurrentVideo is
            // the way to empty the slot.
            this.currentVideoInfo = videoInfo.copy();
            // A position of -1 keeps the current position
            if (currentPosition != -1) {
                this.currentVideoPosition = currentPosition;
            }
        }
    }

    public synchronized VideoInfo getCurrentVideo() {
        return currentVideoInfo;
    }

    /**
     * Unlike setCurrentVideoInfo, this stores every value, including -1.
     */
    public void setCurrentVideoInfoPosition(long videoPosition) {
        synchronized (this) {
            this.currentVideoPosition = videoPosition;
        }
    }

    public synchronized long getCurrentVideoPosition() {
        return currentVideoPosition;
    }

    /**
     * Position goes back to 0 along with the video, so a position read after this no longer
     * reflects the last playback.
     */
    public void clearCurrentVideo() {
        synchronized (this) {
            this.currentVideoInfo = null;
            this.currentVideoPosition = 0;
        }

        Logger.d(LOG_TAG, "After clearCurrentVideo\n" + debugDescription());

    }

    /**
     * Requires a pending cast-icon video, because copy is called on it. The cast-icon slot is
     * emptied after the move.
     */
    public void switchCastIconVideoToRequestedVideo() {
        synchronized (this) {
            this.requestedVideoInfo = requestedCastIconVideoInfo.copy();
            this.requestedVideoPosition = requestedCastIconPosition;

            this.requestedCastIconVideoInfo = null;
            this.requestedCastIconPosition = 0;
        }

        Logger.d(LOG_TAG, "After switchCastIconVideoToRequestedVideo\n" + debugDescription());

    }

    /**
     * Requires a requested video. It moves the video and its position into the current slot, then
     * empties the request and resets the auto-play opt-out.
     */
    public void switchRequestedToCurrentVideo() {
        synchronized (this) {
            this.currentVideoInfo = requestedVideoInfo.copy();
            this.currentVideoPosition = requestedVideoPosition;

            this.requestedVideoInfo = null;
            this.requestedVideoPosition = 0;

            this.requestedVideoShouldNotAutoPlay = false;
        }

        Logger.d(LOG_TAG, "After switchRequestedToCurrentVideo\n" + debugDescription());
    }

    /**
     * Requires a current video. The current video stays in place, and a copy with the same
     * position becomes the requested video, for example so it can be started again on the next
     * screen.
     */
    public void saveCurrentToRequestedVideo() {
        synchronized (this) {
            this.requestedVideoInfo = currentVideoInfo.copy();
            this.requestedVideoPosition = currentVideoPosition;

            this.requestedVideoShouldNotAutoPlay = false;
        }

        Logger.d(LOG_TAG,"After saveCurrentToRequestedVideo\n" + debugDescription());

    }

    /**
     * Clears the current video first and the request afterwards in a separate locked step, so
     * another thread can briefly see the request without a current video.
     */
    public void clearRequestedAndCurrentVideo() {
        clearCurrentVideo();

        synchronized (this) {
            this.requestedVideoInfo = null;
            this.requestedVideoPosition = 0;

            this.requestedVideoShouldNotAutoPlay = false;
        }

        Logger.d(LOG_TAG,"After clearRequestedAndCurrentVideo\n" + debugDescription());
    }

    /**
     * The field is read under the lock into a local, and callers then work with that snapshot.
     */
    private DeviceInstance getCurrentDevice() {
        DeviceInstance mDevice;
        synchronized (this) {
            mDevice = connectedDevice;
        }
        return mDevice;
    }

    /**
     * Also used by onConnectedDeviceStateChange and onDeviceDisconnected to attach and detach the
     * device.
     */
    @VisibleForTesting
    public void setCurrentDevice(DeviceInstance deviceInstance) {
        synchronized (this) {
            connectedDevice = deviceInstance;
        }
    }

    /**
     * Fetches full metadata for a GUID. The result is applied to whichever of the current and
     * requested videos still carry that GUID when the callback runs, and to both if both match.
     */
    public void fetchVideoInfo(final String guid) {

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {

            @Override
            public void onSuccess(VideoInfo fetchedVideoInfo) {
                // We now have a fully formed VideoInfo object -- notify the subscribers...
                VideoInfo currentVideoInfo = getCurrentVideo();

                // The GUID is checked again because the current video may have changed during the
                // fetch. Metadata already held for the current video is merged into the fetched
                // object before it is stored.
                if (null != currentVideoInfo && currentVideoInfo.getGUID().equals(fetchedVideoInfo.getGUID())) {
                    fetchedVideoInfo.updateMetaData(currentVideoInfo);
                    // Passing -1 keeps the playback position already stored, since a metadata
                    // fetch carries no position.
                    setCurrentVideoInfo(fetchedVideoInfo, -1);

                    Logger.d(LOG_TAG, "Fetched current video info\n" + debugDescription());

                    notifyCurrentVideoInfoUpdated();
                }

                VideoInfo requestedVideoInfo = getRequestedVideo();
                // The fetched object itself is stored as the requested video. The request's
                // position and auto-play flag are left as they were.
                if (null != requestedVideoInfo && requestedVideoInfo.getGUID().equals(fetchedVideoInfo.getGUID())) {
                    setRequestedVideoInfo(fetchedVideoInfo);
                    Logger.d(LOG_TAG, "Fetched requested video info\n" + debugDescription());
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.d(LOG_TAG, String.format("[%s] Failed to fetch videoInfo  %s", guid, belsarioError.getMessage()));

                // Still notify listeners so they can use the data already known
                VideoInfo currentVideoInfo = getCurrentVideo();
                // A failed fetch still broadcasts for the current video, so listeners can fall
                // back to the GUID, title and image already held.
                if (null != currentVideoInfo && currentVideoInfo.getGUID().equals(guid)) {
                    notifyCurrentVideoInfoUpdated();
                }
            }
        });
    }

    /**
     * Sends a local broadcast within this app only. It carries no extras, so listeners are
     * expected to read the current video from this model.
     */
    private void notifyCurrentVideoInfoUpdated() {
        Intent intent = new Intent("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED");
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }


    //------------------------------------------------------------------------
    // Testing
    //------------------------------------------------------------------------

    public void test_setStartVideoTransaction(StartVideoTransaction startVideoTransaction) {
        // Replaces the transaction that start executes, which lets tests drive both its outcomes.
        this.startVideoTransaction = startVideoTransaction;
    }

    /**
     * Clears the current video first, so the fetch result cannot be merged into an older video.
     * The current video is not set to the fetched data afterwards, because fetchVideoInfo applies
     * results only to videos already carrying the GUID.
     */
    public void test_setCurrentVideoByGUID(String guid) {

        synchronized (this) {
            currentVideoInfo = null;
            currentVideoPosition = 0;
        }

        fetchVideoInfo(guid);
    }

    //------------------------------------------------------------------------
    // Debugging
    //------------------------------------------------------------------------

    private String debugDescription() {
        // Each getter takes the lock on its own, so the snapshot can mix values from before and
        // after a concurrent change.
        StringBuilder sb = new StringBuilder();

        sb.append("\n------------------------------------\n");
        sb.append("Current Video Model\n");
        sb.append("------------------------------------\n");
        sb.append("CurrentVideoInfo               = " + getCurrentVideo() + "\n");
        sb.append("CurrentVideoPosition           = " + getCurrentVideoPosition() + "\n");
        sb.append("RequestedCastIconVideoInfo     = " + getRequestedCastIconVideo() + "\n");
        sb.append("RequestedCastIconVideoPosition = " + requestedCastIconPosition + "\n");
        sb.append("RequestedVideoInfo             = " + getRequestedVideo() + "\n");
        sb.append("RequestedVideoPosition         = " + getRequestedVideoPosition() + "\n");
        sb.append("RequestedVideoAutoPlay         = " + !requestedVideoShouldNotAutoPlay + "\n");
        sb.append("------------------------------------\n");

        return  sb.toString();
    }
}
