/*
 * Renders the classic player card: a poster with title, a loading overlay, an ad panel with
 * countdown, a seek bar, and play, pause, stop and rewind buttons. The deprecated status calls
 * move the card between loading, ad, playing and paused looks. The volatile mPlaybackStatus field
 * records the last look, so repeated ad or playing updates skip the full redraw. onResume resets
 * that field to UNKNOWN and refreshes device and video, and it dismisses the card when either is
 * missing. Button, seek-bar and device-label actions go to the controller from getCardController
 * and are dropped when that returns null.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.messages.PlaybackStatus;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioCompanionCardView;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioProgressSpinner;
import tv.belsario.ui.presentations.views.BelsarioVideoSeekBar;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * Implements the seek bar's touch callback, so releasing a drag on the bar becomes a seek request
 * to the controller.
 */
public class PlayerCardFragment extends BaseFragment<PlayerCardContract.Controller> implements BelsarioVideoSeekBar.SeekBarTouchListener, PlayerCardContract.View {

    private static final String LOG_TAG = PlayerCardFragment.class.getSimpleName();

    /**
     * Alpha of the tint view over the poster in the loading and ad looks; the playing and paused
     * looks set it to 0.
     */
    private final float POSTER_OVERLAY_TINT = 0.45f;
    private final float ENABLED_VIEW_ALPHA = 1.0f;
    /**
     * Alpha applied by toggleControls to disabled buttons and by the ad look to the seek bar.
     */
    private final float DISABLED_VIEW_ALPHA = 0.6f;

    private TextView mVideoTitle;
    private ImageView mVideoImage;
    private View mBackgroundTintView;
    private ImageView mBelsarioWaterMark;

    private RelativeLayout mLoadingLayout;

    private ViewGroup mAdLayout;
    private TextView mAdTime;
    private BelsarioProgressSpinner mAdProgress;
    private BelsarioCompanionCardView mCompanionAdBanner;

    private BelsarioVideoSeekBar mVideoProgressBar;

    private LinearLayout mVideoControlsLayout;
    private BelsarioImageView mRewind;
    private BelsarioImageView mPlay;
    private BelsarioImageView mPause;
    private BelsarioImageView mStop;

    /**
     * Last look the card was put in, read by the poster-tap handler and the status methods to
     * decide whether to redraw; being volatile, a write is visible to reads on other threads.
     */
    private volatile PlaybackStatus mPlaybackStatus;
    private DeviceInstance mDeviceInstance;
    /**
     * Copy taken in updateUIForVideo, used for the live check and handed to the controller on
     * device change; it starts as a blank VideoInfo, so it is never null.
     */
    private VideoInfo mCopyOfCurrentVideoInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device is read once here; the friendly-name label in onCreateView is filled only
        // when it is non-null.
        mDeviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        mCopyOfCurrentVideoInfo = new VideoInfo();
        // We need this to not destroy/create the fragment during orientation change
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vzb_fragment_player, container, false);

        mVideoImage = (ImageView) view.findViewById(R.id.vzb_player_posterView);
        mVideoTitle = (TextView) view.findViewById(R.id.vzb_player_titleTextView);
        mBackgroundTintView = view.findViewById(R.id.vzb_player_backgroundTintView);
        // Tapping the poster toggles the seek bar between its touched and idle looks, but only
        // while a non-live video is PLAYING; in any other state the tap does nothing.
        mBackgroundTintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 is the live stream mode
                if (mVideoProgressBar.getMode() == BelsarioVideoSeekBar.LIVE_STREAM) {
                    return;
                }
                if (mPlaybackStatus == PlaybackStatus.PLAYING &&
                        !mVideoProgressBar.isShowing()) {
                    mVideoProgressBar.showTouchedState();
                } else if (mPlaybackStatus == PlaybackStatus.PLAYING &&
                        mVideoProgressBar.isShowing()) {
                    mVideoProgressBar.showIdleState(true);
                }
            }
        });
        mBelsarioWaterMark = (ImageView) view.findViewById(R.id.vzb_player_belsarioIconView);

        mAdLayout = (ViewGroup) view.findViewById(R.id.vzb_player_adsContainer);
        mAdTime = (TextView) view.findViewById(R.id.vzb_player_adProgressTextView);
        mAdProgress = view.findViewById(R.id.vzb_player_adProgressbar);
        mCompanionAdBanner =
                (BelsarioCompanionCardView) view.findViewById(R.id.playerCard_companionBanner);

        mLoadingLayout = (RelativeLayout) view.findViewById(R.id.vzb_player_loadingContainer);

        mVideoProgressBar = (BelsarioVideoSeekBar) view.findViewById(R.id.vzb_player_seekBar);
        // Registers this fragment so onSeekBarTouchUpEvent receives the position where the user
        // let go.
        mVideoProgressBar.setCallback(this);

        mVideoControlsLayout = (LinearLayout) view.findViewById(R.id.vzb_player_controllerGroup);
        mPlay = (BelsarioImageView) view.findViewById(R.id.vzb_player_playButton);
        mPause = (BelsarioImageView) view.findViewById(R.id.vzb_player_pauseButton);
        mRewind = (BelsarioImageView) view.findViewById(R.id.vzb_player_rewindButton);
        mStop = (BelsarioImageView) view.findViewById(R.id.vzb_player_stopButton);
        // All four buttons share one listener, which tells them apart by view id.
        BelsarioImageView[] playbackControls = new BelsarioImageView[]{mPlay, mPause, mStop, mRewind};
        for (BelsarioImageView btn : playbackControls) {
            btn.setHapticFeedbackEnabled(true);
            btn.setOnClickListener(mOnRemoteControlButtonClicked);
        }

        // Without a device the label keeps its layout text and gets no click listener; the
        // tap-to-change text and cast icon below are wired either way.
        if (mDeviceInstance != null) {
            TextView watchingOn = (TextView) view.findViewById(R.id.vzb_player_deviceFriendlyNameTextView);
            watchingOn.setText(String.format(getString(R.string.vzb_player_device_details), mDeviceInstance.mFriendlyName));
            watchingOn.setOnClickListener(mDeviceChangeClickListener);
        }

        TextView tv_tapToChange = (TextView) view.findViewById(R.id.vzb_player_tapToChangeTextView);
        tv_tapToChange.setOnClickListener(mDeviceChangeClickListener);

        ImageView iv_connect = (ImageView) view.findViewById(R.id.vzb_player_castIconView);
        iv_connect.setOnClickListener(mDeviceChangeClickListener);

        // On a landscape tablet, the cast icon shows the thumbnail resource for the selected
        // device.
        if (UiUtils.isTablet(getActivity()) && UiUtils.isLandscape(getActivity())) {
            iv_connect.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(getSelectedDevice()));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every newly created view starts in the loading look with the controls disabled.
        showInitialState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to UNKNOWN makes the next updatePlayingStatus or updateAdStatus run its full
        // redraw, whatever state was recorded before the pause.
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        updateUIForDevice();
        updateUIForVideo();
    }

    /**
     * Dismisses the card when no device is selected and changes nothing else.
     */
    private void updateUIForDevice() {
        if (getSelectedDevice() == null) {
            Logger.w(LOG_TAG, "Selected device is null, finishing...");
            dismiss();
        }
    }

    /**
     * Reads the shared current video and loads its poster asynchronously. The poster is greyed
     * unless the theme attribute asks for colour. It then sets the title and seek-bar mode and
     * keeps a copy. A null video dismisses the card.
     */
    @Override
    public void updateUIForVideo() {
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

        if (null != videoInfo) {
            Logger.d(LOG_TAG, "In SetPosterAndTitle - videoInfo = " + videoInfo.toString());
            String imageURL = videoInfo.getImageURL();

            UiUtils.getImageAsync(mVideoImage, imageURL);
            boolean shouldColorPosterImage = UiUtils.resolveBooleanFromAttr(getActivity(), R.attr.vzb_isPlayerCardImageColored);
            if (!shouldColorPosterImage) {
                // A saturation of 0 turns the poster greyscale.
                ColorMatrix matrix  = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                mVideoImage.setColorFilter(filter);
            }
            Logger.d(LOG_TAG, "Title = " + videoInfo.getTitle());
            mVideoTitle.setText(videoInfo.getTitle());

            // Seek bar mode: 1 = live stream, 0 = VOD
            mVideoProgressBar.setMode(videoInfo.isLive() ? BelsarioVideoSeekBar.LIVE_STREAM : BelsarioVideoSeekBar.VIDEO_ON_DEMAND);
            mCopyOfCurrentVideoInfo = videoInfo.copy();
        } else {
            Logger.w(LOG_TAG, "In SetPosterAndTitle - videoInfo is null, finishing...");
            dismiss();
        }
    }

    /**
     * Walks the view tree depth-first and enables or disables each leaf view, setting alpha 1.0 or
     * 0.6; ViewGroups themselves are not changed. The stop button is skipped and keeps whatever
     * state it had.
     */
    private void toggleControls(View v, boolean enable) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                toggleControls(child, enable);
            }
        } else {
            //STOP Button should always be active.
            if (v.getId() == R.id.vzb_player_stopButton)
                return;
            v.setEnabled(enable);
            v.setAlpha(enable ? ENABLED_VIEW_ALPHA : DISABLED_VIEW_ALPHA);
        }
    }

    /**
     * Loading look used on creation: tinted poster, spinner shown, seek bar idle at alpha 0.1,
     * pause shown instead of play, and controls disabled; mPlaybackStatus is not changed.
     */
    private void showInitialState() {
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mAdLayout.setVisibility(View.GONE);
        mBelsarioWaterMark.setVisibility(View.GONE);
        mVideoProgressBar.showIdleState(false);
        mVideoProgressBar.setAlpha(0.1f);

        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        toggleControls(mVideoControlsLayout, false);
    }

    /**
     * Unlike showInitialState, this puts the seek bar in its ad look and records LOADING.
     */
    @Deprecated
    public void showLoadingStatus() {
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mAdLayout.setVisibility(View.GONE);
        mBelsarioWaterMark.setVisibility(View.GONE);
        mVideoProgressBar.showAdState();

        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        toggleControls(mVideoControlsLayout, false);
        mPlaybackStatus = PlaybackStatus.LOADING;
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
    }

    /**
     * Ad look: ad panel shown, seek bar faded and not clickable, and controls disabled. It records
     * PAUSED_BY_AD, so updateAdStatus calls this only once until the state changes.
     */
    private void showAdState() {
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);
        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.VISIBLE);
        mBelsarioWaterMark.setVisibility(View.GONE);

        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        mVideoProgressBar.showAdState();
        mVideoProgressBar.setAlpha(DISABLED_VIEW_ALPHA);
        mVideoProgressBar.setClickable(false);

        toggleControls(mVideoControlsLayout, false);
        mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
    }

    /**
     * Playing look: poster untinted, overlays hidden, companion banner cleared and controls
     * enabled; mPlaybackStatus is not set here.
     */
    private void showPlayingState() {
        mBackgroundTintView.setAlpha(0.0f);
        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
        mBelsarioWaterMark.setVisibility(View.GONE);
        mCompanionAdBanner.clear();
        mVideoProgressBar.setAlpha(ENABLED_VIEW_ALPHA);

        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        toggleControls(mVideoControlsLayout, true);
    }

    /**
     * The seek bar is reset to idle only on the first update after another state; while PLAYING,
     * later ticks just update the time.
     */
    private void showPlayingVODState(long position, long length) {
        if (mPlaybackStatus != PlaybackStatus.PLAYING)
            mVideoProgressBar.showIdleState(true);
        mVideoProgressBar.setMode(BelsarioVideoSeekBar.VIDEO_ON_DEMAND);
        mVideoProgressBar.updateTime((int) position, (int) length);
    }

    /**
     * Live video: the seek bar goes into live mode and idle, and toggleControls disables only the
     * rewind view.
     */
    private void showPlayingLiveStreamState() {
        mVideoProgressBar.setMode(BelsarioVideoSeekBar.LIVE_STREAM);
        mVideoProgressBar.showIdleState(false);
        toggleControls(mRewind, false);
    }

    /**
     * Paused look: watermark and play button shown, pause hidden, and PAUSED_BY_USER recorded. The
     * seek bar and the enabled state of the controls are left as they were.
     */
    @Deprecated
    public void showPausedStatus() {
        mBackgroundTintView.setAlpha(0.0f);
        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
        mBelsarioWaterMark.setVisibility(View.VISIBLE);

        mPlay.setVisibility(View.VISIBLE);
        mPause.setVisibility(View.GONE);

        mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
    }

    @Deprecated
    public void updateAdStatus(long position, long length) {
        if (mPlaybackStatus != PlaybackStatus.PAUSED_BY_AD)
            showAdState();

        // A countdown is shown only when 0 < position <= length; for example, position 5000 with
        // length 30000 shows the remaining 25000 through StringUtils. Otherwise the spinner turns
        // indeterminate and the label reads just Ad.
        if (length > 0 && position > 0 && position <= length) {
            mAdProgress.setIndeterminate(false);

            mAdProgress.updateProgress((int) position, (int) length);
            mAdTime.setText("Ad\n" + StringUtils.getDisplayTimeText((int) (length - position)));
        } else {
            mAdProgress.setIndeterminate(true);
            mAdTime.setText("Ad");
        }
    }

    /**
     * Redraws the playing look only when coming from another state, then picks live or VOD
     * handling, and finally records PLAYING.
     */
    @Deprecated
    public void updatePlayingStatus(final long position, final long length) {
        Logger.d(LOG_TAG, "updatePlaybackStatus(): " + mPlaybackStatus);
        if (mPlaybackStatus != PlaybackStatus.PLAYING)
            showPlayingState();

        // The video counts as live if either the model's current video or the kept copy says so,
        // so a null model video still follows the copy.
        if ((CurrentVideoModel.getInstance().getCurrentVideo() != null &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || mCopyOfCurrentVideoInfo.isLive()) {
            showPlayingLiveStreamState();
        } else {
            showPlayingVODState(position, length);
        }

        mPlaybackStatus = PlaybackStatus.PLAYING;
    }

    /**
     * Opens device selection, passing the kept video copy and the seek bar's progress to the
     * controller; the progress is 0 when the bar has not been created.
     */
    private View.OnClickListener mDeviceChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Logger.d(LOG_TAG, "Showing device list");
            long pos = 0;
            if (null != mVideoProgressBar) {
                pos = mVideoProgressBar.mSeekBar.getProgress();
            }
            PlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.onChangedDeviceClick(
                        mCopyOfCurrentVideoInfo,
                        pos);
            }
        }
    };

    private View.OnClickListener mOnRemoteControlButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerCardContract.Controller controller = getCardController();
            int id = v.getId();
            if (id == R.id.vzb_player_playButton) {
                // Play and pause switch the look at once, before the controller is told. Stop only
                // notifies the controller, and rewind seeks from the bar's position.
                showPlayingState();
                if (null != controller) {
                    controller.onPlayButtonClick();
                }
            } else if (id == R.id.vzb_player_pauseButton) {
                showPausedStatus();
                if (null != controller) {
                    controller.onPauseButtonClick();
                }
            } else if (id == R.id.vzb_player_stopButton) {
                if (null != controller) {
                    controller.onStopButtonClick();
                }
            } else if (id == R.id.vzb_player_rewindButton) {
                rewind();
            }
            // Haptic feedback fires for every button press, even when no controller is attached.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

    /**
     * Steps back 30000 from the bar's progress, clamped at 0: progress 12000 seeks to 0 and
     * progress 90000 seeks to 60000. The bar then shows its touched look.
     */
    private void rewind() {
        if (null != mVideoProgressBar) {
            long pos = mVideoProgressBar.mSeekBar.getProgress();
            long newPos = Math.max(pos - 30000, 0);
            seek(newPos);
            mVideoProgressBar.showTouchedState();
        }
    }

    /**
     * Seek requests are dropped when no controller is attached.
     */
    private void seek(long pos) {
        PlayerCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.onSeekVideoPosition(pos);
        }
    }

    @Override
    public void onSeekBarTouchUpEvent(int new_progress_in_ms) {
        seek(new_progress_in_ms);
    }
}
