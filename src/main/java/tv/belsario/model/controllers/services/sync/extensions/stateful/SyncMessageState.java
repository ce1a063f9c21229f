/*
 * Keeps a flat snapshot of the remote player's state, rebuilt from scratch on every hello or video
 * status message it receives as a sync message receiver. onReceive clears the continuous fields
 * with resetMessageState, then lets the update helpers copy and clamp the interface values each
 * message carries; any other message type is only logged. The owning extension reads the public
 * fields directly, and reset also clears the first-update flag so a new connection can wait for
 * fresh data.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoHello;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Abstraction of the sync player state with a very simple state machine that gets
 * triggered off of sync messages
 */
public class SyncMessageState implements SyncMessageEmitter.SyncMessageReceiver {

    // LOG TAG
    private static final String LOG_TAG = "SyncMessageState";

    // Fields that make up current player state
    public String mSenderType;
    public String mSenderID;
    public boolean mVideoInProgress;

    public boolean mIsLive;

    public String mGUID;
    public String mVideoURL;
    public String mTitle;
    public String mImageURL;
    public String mDescription;
    public String mVideoStatus;

    public long mVideoDuration;
    public long mVideoPosition;
    public long mVolume;

    public VideoTrackStatus mClosedCaptions;

    public boolean mMayPlayPause;
    public boolean mMaySeekForward;
    public boolean mMaySeekBackward;
    public boolean mMayShowCaptions;
    public boolean mMayAdjustVolume;

    public boolean mHasAd;
    public String mAdID;
    public String mAdStatus;
    public long mAdDuration;
    public long mAdPosition;
    public long mAdQuartile;

    /**
     * Set by any received message, handled or not, and cleared only by reset, never by
     * resetMessageState; the owning extension uses it to know that a first update has arrived.
     */
    public boolean mReceivedFirstUpdate;

    // Initialize our data
    public SyncMessageState() {
        reset();

    }

    /**
     * Full reset used before a connection or playback start; unlike the per-message reset, it also
     * forgets that any message was seen.
     */
    public void reset() {
        mReceivedFirstUpdate = false;
        resetMessageState();
    }

    // Set continuous values to default
    public void resetMessageState() {

        mSenderType = null;
        mSenderID = null;
        mVideoInProgress = false;

        mIsLive = false;

        mGUID = null;
        mImageURL = null;
        mTitle = null;
        mDescription = null;
        mVideoURL = null;
        mVideoStatus = "UNKNOWN";

        // -1 marks that no status has arrived yet, because the status update clamps received
        // values to 0 or more; the ad fields below use -1 the same way.
        mVideoDuration = -1;
        mVideoPosition = -1;
        mVolume = 0;

        // A fresh empty status rather than null, so readers of the captions field get an object
        // even before any status arrives.
        mClosedCaptions = new VideoTrackStatus();

        mMayPlayPause = false;
        mMaySeekForward = false;
        mMaySeekBackward = false;
        mMayShowCaptions = false;
        mMayAdjustVolume = false;

        mHasAd = false;
        mAdID = "?";
        mAdStatus = "UNKNOWN";
        mAdDuration = -1;
        mAdPosition = -1;
        mAdQuartile = -1;

    }

    @Override
    public void onReceive(SyncMessage theMsg) {

        // Set before the type check, so even an unhandled message counts as the first update.
        mReceivedFirstUpdate = true;

        if (theMsg instanceof HelloMessage) {

            // will overwrite our value from every update
            // reset on every message
            resetMessageState();

            HelloMessage helloMsg = (HelloMessage) theMsg;

            updateWithSyncVideoHello(helloMsg);

            // Update the extended values when available
            if (mVideoInProgress) {
                // Only a hello that reports video in progress carries info and status, and the
                // status update then recomputes the in-progress flag from the status value, so the
                // flag can turn false here.
                updateWithSyncVideoInfo(helloMsg);
                updateWithSyncVideoExtendedInfo(helloMsg);
                updateWithSyncVideoStatus(helloMsg);
            }

        } else if (theMsg instanceof VideoStatusMessage) {
            // Reset for every message
            // Data is overwritten when valid data exists
            resetMessageState();

            VideoStatusMessage vsMsg = (VideoStatusMessage) theMsg;

            // Update all sync values from video status message
            updateWithSyncVideoInfo(vsMsg);
            updateWithSyncVideoExtendedInfo(vsMsg);
            updateWithSyncVideoStatus(vsMsg);
            // Ad fields are refreshed only from video status messages; a hello leaves them at the
            // defaults set by the reset above.
            updateWithSyncAdStatus(vsMsg);

        } else {
            Logger.w(LOG_TAG, "Unhandled sync message: " + theMsg.toString());
        }

        Logger.v(LOG_TAG, toString());
    }

    private void updateWithSyncVideoHello(ISyncVideoHello svHello) {

        mSenderType = svHello.getSenderType();
        mSenderID = svHello.getSenderID();
        mVideoInProgress = svHello.isVideoInProgress();

    }

    private void updateWithSyncVideoInfo(ISyncVideoInfo vInfo) {

        mIsLive = vInfo.isLive();

    }

    private void updateWithSyncVideoExtendedInfo(ISyncVideoInfo vExtInfo) {

        mTitle = vExtInfo.getTitle();
        mImageURL = vExtInfo.getImageURL();
        mDescription = vExtInfo.getVideoDescription();

    }

    private void updateWithSyncVideoStatus(ISyncVideoStatus vStatus) {

        // First determine if video is in progress
        List<String> stopStatusValues = new ArrayList<String>(
                Arrays.asList(new String[] {
                        "FAILED",
                        "INTERRUPTED",
                        "STOPPED_ON_DISCONNECT",
                        "FINISHED"
                }));

        // ArrayList.contains compares with equals, so only an exact match of one of the four
        // terminal values ends the video; an unknown or null status counts as in progress.
        mVideoInProgress = !stopStatusValues.contains(vStatus.getVideoStatus());

        mGUID = vStatus.getGUID();

        mVideoStatus = vStatus.getVideoStatus();

        // Security for negative values out of bounds
        // Valid values will always remain untouched
        mVideoDuration = (vStatus.getVideoDuration() < 0) ? 0
                : vStatus.getVideoDuration();

        // Duration is clamped first because the position check compares against it: duration -5
        // with position 3000 gives duration 0 and position 0, while duration 120000 with position
        // 130000 gives position 120000.
        if (vStatus.getVideoPosition() < 0) {
            mVideoPosition = 0;
        } else if (vStatus.getVideoPosition() > mVideoDuration) {
            // More security
            // Round off at the max when position comes more than duration
            mVideoPosition = mVideoDuration;
        } else {
            // Set value as received when good
            mVideoPosition = vStatus.getVideoPosition();
        }

        // Volume is clamped to the range 0 to 100, so 150 becomes 100 and -3 becomes 0.
        if (vStatus.getVolumeLevel() < 0) {
            mVolume = 0;
        } else if (vStatus.getVolumeLevel() > 100) {
            mVolume = 100;
        } else {
            mVolume = vStatus.getVolumeLevel();
        }

        // The helper returns an empty status when the message has no caption data, so this field
        // is never set to null here.
        mClosedCaptions = SyncTextTrackStatusHelper.toVideoTrackStatus(vStatus.getClosedCaptions());

        mMayPlayPause = vStatus.mayPlayPause();
        mMaySeekForward = vStatus.maySeekForward();
        mMaySeekBackward = vStatus.maySeekBackward();
        mMayShowCaptions = vStatus.mayShowCaptions();
        mMayAdjustVolume = vStatus.mayAdjustVolume();

    }

    private void updateWithSyncAdStatus(ISyncAdStatus adStatus) {

        mHasAd = adStatus.hasAd();

        // With no ad, the fields go back to the same defaults that resetMessageState uses, so ad
        // values from an earlier message do not survive.
        if (mHasAd) {
            mAdID = adStatus.getAdID();
            mAdStatus = adStatus.getAdStatus();
            mAdDuration = adStatus.getAdDuration();
            mAdPosition = adStatus.getAdPosition();
            mAdQuartile = adStatus.getAdQuartile();
        } else {
            // RESET
            mAdID = "?";
            mAdStatus = "UNKNOWN";
            mAdDuration = -1;
            mAdPosition = -1;
            mAdQuartile = -1;
        }

    }

    private void setVideoStatus(String videoStatus) {

        if (mVideoStatus != videoStatus) {
            // Compare contents as well as references
            if (!videoStatus.toString().equals(mVideoStatus.toString())) {
                mVideoStatus = videoStatus;
            }
        }
    }

    @Override
    public String toString() {
        // Only the in-progress flag is printed; onReceive logs this after every message at verbose
        // level.
        StringBuilder info = new StringBuilder();

        info.append("\n===========================\n");
        info.append("Sync Player State").append("\n");
        info.append("----------------------------\n");
        info.append(String.format("VIP : %s\n", mVideoInProgress));
        info.append("\n===========================\n");

        return info.toString();
    }

}
