package tv.belsario.api.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;

/**
 * Provides a set of endpoints that enable the sender application to communicate media or
 * video playback related commands to the screen.
 * <p>
 * <ul>
 * <li><b>play()</b><br>For playing the recently paused media on the screen</li>
 * <li><b>pause()</b><br>For pausing the currently playing media on the screen</li>
 * <li><b>seek(long position)</b><br>For seeking video by specified amount</li>
 * <li><b>stop()</b><br>For stopping the video from sender</li>
 * <li><b>getVideoStatus()</b><br>For getting the current status of video from screen</li>
 * <li><b>addVideoStatusListener(VideoStatusListener statusListener)</b><br>For adding the video
 * status change event listener</li>
 * <li><b>removeVideoStatusListener(VideoStatusListener statusListener)</b><br>For removing the video
 * status change event listener</li>
 * </ul>
 */
public class VideoClient {

    /**
     * Callbacks are posted through AsyncManager.runOnUI, not called on the sync message thread.
     */
    public interface VideoStatusListener {

        /**
         * Callback called when the status of video being played on the screen changes.
         * @param videoStatus Currently updated status for the video
         */
        void onVideoStatusUpdated(VideoStatus videoStatus);

    }

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop runs. Adding
     * the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<VideoStatusListener> mVideoStatusListeners;

    private VideoStatus mLatestVideoStatus;
    private CurrentVideoModel mVideoModel;

    /**
     * Always throws, so instances come only from the package-private constructor.
     */
    private VideoClient() {
        throw new RuntimeException("Must initialize VolumeClient with an instance of CurrentVideoModel");
    }

    VideoClient(CurrentVideoModel videoModel) {
        mVideoStatusListeners = new CopyOnWriteArraySet<>();
        // Starts with an idle, empty status so getVideoStatus never returns null.
        mLatestVideoStatus = new VideoStatus();
        mVideoModel = videoModel;
    }

    /**
     * Play command from sender on an already loaded but recently paused video
     */
    public void play() {
        // mVideoModel is null after tearDown, and every command then does nothing.
        if (null != mVideoModel) {
            mVideoModel.play();
        }
    }

    /**
     * Pause command from sender on the already playing video
     */
    public void pause() {
        if (null != mVideoModel) {
            mVideoModel.pause();
        }
    }

    /**
     * Seek command from sender on the already playing video
     */
    public void seek(long position) {
        if (null != mVideoModel) {
            mVideoModel.seek(position);
        }
    }

    /**
     * Stop command from sender to stop the video
     */
    public void stop() {
        if (null != mVideoModel) {
            mVideoModel.stop("stop_by_user");
        }
    }

    /**
     *
     * Selects a video track from the available tracks
     */
    public void setActiveTracks(List<VideoTrackInfo> tracks) {
        if (null != mVideoModel) {
            mVideoModel.setActiveTracks(tracks);
        }
    }

    /**
     * Fetches the latest VideoStatus
     * Note: If no video is being played or is in some transitory state, {@link VideoStatus} returned
     * will be dummy or stale object
     * @return Latest video status
     */
    public VideoStatus getVideoStatus() {
        // With no model or no current video, the cached status is replaced by a fresh idle one.
        // This drops data from an earlier video. Otherwise the last received status is returned,
        // which can lag the screen.
        if (null == mVideoModel ||
                null == mVideoModel.getCurrentVideo()) {
            mLatestVideoStatus = new VideoStatus();
        }
        return mLatestVideoStatus;
    }

    /**
     * Adds a newly provided listener to listener list.
     * @param listener     New listener to be added in the list
     */
    public void addVideoStatusListener(VideoStatusListener listener) {
        // The receiver is attached only for the first listener, so messages are consumed only
        // while someone listens. The emptiness check must come before the add, or registration
        // never happens.
        if (mVideoStatusListeners.isEmpty() &&
                null != mVideoModel) {
            mVideoModel.addReceiver(mSyncMessageReceiver);
        }
        mVideoStatusListeners.add(listener);
    }

    /**
     * Removes the provided listener from listener list.
     * @param listener     Listener to be removed
     */
    public void removeVideoStatusListener(VideoStatusListener listener) {
        mVideoStatusListeners.remove(listener);

        // Detaches once the last listener is gone. Removing an unknown listener from an empty set
        // detaches again.
        if (mVideoStatusListeners.isEmpty() &&
                null != mVideoModel) {
            mVideoModel.removeReceiver(mSyncMessageReceiver);
        }
    }

    private void onVideoStatusUpdated(VideoStatus videoStatus) {
        // Cached before notifying, so a listener that calls getVideoStatus sees the new value.
        mLatestVideoStatus = videoStatus;
        for (VideoStatusListener listener : mVideoStatusListeners) {
            if (null != listener) {
                listener.onVideoStatusUpdated(videoStatus);
            }
        }
    }

    private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver = new SyncMessageEmitter.SyncMessageReceiver() {
        @Override
        public void onReceive(SyncMessage message) {
            // Status parsing, caching and callbacks all run through runOnUI.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Messages other than video status give null and are ignored. The previous
                    // status supplies stream times while an ad plays.
                    VideoStatus videoStatus = VideoStatusHelper.toVideoStatus(message, mLatestVideoStatus);
                    if (null != videoStatus) {
                        onVideoStatusUpdated(videoStatus);
                    }
                }
            });
        }
    };

    /**
     * After this, commands do nothing. A listener added later is stored but never receives
     * updates.
     */
    void tearDown() {
        mVideoStatusListeners.clear();
        if (null != mVideoModel) {
            mVideoModel.removeReceiver(mSyncMessageReceiver);
        }
        mVideoModel = null;
    }

}
