/*
 * Shows a row of video playback buttons: a fixed play/pause button and four configurable slots
 * that can hold rewind, fast-forward, stop or closed-captions buttons. The slot contents come from
 * an integer-array resource named by style attributes. The constructor inflates the layout, reads
 * drawables and array ids from the theme, then fills the slots. Each updateStatus call repeats the
 * array choice for the connected device, picking the CC-supported array when the device and its
 * config allow captions, and then enables, disables and re-icons the buttons from the reported
 * playback state. Clicks go to one OnVideoControlButtonClickListener, with seek targets computed
 * from the last stored status.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Controller view for playback controls of a video.
 */
public class PlaybackControlsView extends FrameLayout implements VideoControlWidget {
    private static final String LOG_TAG = "PlayerControlsView";
    /**
     * Seek step for both directions: 1000 * 30 = 30000, in the same units as VideoStatusMessage
     * positions. The click listeners below clamp the result to the video's bounds.
     */
    private static final long REWIND = 1000 * 30;
    private static final long FFWD = 1000 * 30;

    /**
     * Integer-array resource ids read from the style. A value of -1 means the attribute was
     * absent, and getButtonArrayResourceId then falls back to the library's default array.
     */
    private int mButtonArrayDefaultResId;
    private int mButtonArrayCCSupportedResId;
    /**
     * Array id the slots were last built from. It starts at 0, which no resource id uses, so the
     * first updateButtonLayout call always builds the slots.
     */
    private int mCurrentButtonArrayResId;
    /**
     * Maps an action id (rewind, forward, stop, closed captions) to the slot button now showing
     * it, so enable and caption updates find the button in whichever slot it landed. Empty slots
     * are never added, and if an action is listed twice only the later slot is kept.
     */
    private HashMap<Integer, BelsarioImageButton> mButtonMap = new HashMap<>();

    /**
     * The four configurable slots, filled in this order from the button array; the play/pause
     * button is not part of the array.
     */
    private BelsarioImageButton mButton1;
    private BelsarioImageButton mButton2;

    private BelsarioImageButton mPlayPauseButton;

    private BelsarioImageButton mButton3;
    private BelsarioImageButton mButton4;

    private Drawable mPlayButtonDrawable;
    private Drawable mPauseButtonDrawable;
    private Drawable mStopButtonDrawable;
    private Drawable mRewindButtonDrawable;
    private Drawable mFastForwardButtonDrawable;
    private Drawable mClosedCaptionsButtonDrawable;

    /**
     * Read from the style; when true, live playback also disables play/pause, otherwise live
     * disables only the seek buttons.
     */
    private boolean mShouldDisablePlayPauseButtonForLive;

    /**
     * Caption state as last set by setClosedCaptions. It is kept even when the current layout has
     * no CC button, and the CC click toggles from it.
     */
    private boolean mIsCCActive;

    /**
     * Last status passed to updateStatus and read by the seek listeners. It starts as an empty
     * message and updateStatus never stores null, so clicks before the first update still have a
     * status to read.
     */
    private volatile VideoStatusMessage mVideoStatus = new VideoStatusMessage();

    private OnVideoControlButtonClickListener mOnVideoControlButtonClickListener;

    public PlaybackControlsView(Context context) {
        this(context, null);
    }

    public PlaybackControlsView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_playerControlsViewStyle);
    }

    public PlaybackControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Instance field initializers, including mButtonMap and the click listeners, run right
        // after super() returns, so they already exist when init wires the buttons.
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.vzb_view_player_controls, this);

        mButton1 = findViewById(R.id.playerControls_button1);
        mButton2 = findViewById(R.id.playerControls_button2);

        mPlayPauseButton = findViewById(R.id.vzb_player_control_button_play_pause);

        mButton3 = findViewById(R.id.playerControls_button3);
        mButton4 = findViewById(R.id.playerControls_button4);

        // The slot buttons must be looked up first, because applying the attributes builds the
        // layout into them.
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // Starts in the playing state: pause icon and pause click handler.
        setPlaying(true);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.VZBPlayerControlsView, defStyleAttr, defStyleRes);

        // Reset so that an attribute missing from the style leaves -1, the marker for using the
        // default array.
        mButtonArrayDefaultResId = -1;
        mButtonArrayCCSupportedResId = -1;

        // Only attributes present in the set or style are visited. Any drawable not visited stays
        // null, and the matching library drawable is used later.
        int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int a = ta.getIndex(i);

            if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtons == a) {
                mButtonArrayDefaultResId = ta.getResourceId(a, -1);
            } else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCSupported == a) {
                mButtonArrayCCSupportedResId = ta.getResourceId(a, -1);
            } else if (R.styleable.VZBPlayerControlsView_vzb_playButtonDrawable == a) {
                mPlayButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_pauseButtonDrawable == a) {
                mPauseButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_stopButtonDrawable == a) {
                mStopButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_rewindButtonDrawable == a) {
                mRewindButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_fastForwardButtonDrawable == a) {
                mFastForwardButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_closedCaptionsButtonDrawable == a) {
                mClosedCaptionsButtonDrawable = ta.getDrawable(a);
            } else if (R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive == a) {
                mShouldDisablePlayPauseButtonForLive = ta.getBoolean(R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive, false);
            }
        }

        ta.recycle();

        // Builds the slots now that the drawables are known, then disables the CC button until a
        // status reports caption tracks.
        updateButtonLayout();
        enableClosedCaptions(false);
        setAccessibilityValues();
    }

    private void updateButtonLayout() {
        // Chosen again on every status update because the connected device can change. Slots are
        // rebuilt only when the chosen array differs, so repeated updates with the same device
        // leave the buttons untouched.
        int buttonArrayResId = getButtonArrayResourceId(null);

        // If the resource ID has changed, change the layout.
        if (buttonArrayResId != mCurrentButtonArrayResId) {
            mCurrentButtonArrayResId = buttonArrayResId;
            setupButtonsFromResourceArray(buttonArrayResId);
            setAccessibilityValues();
        }
    }

    private void setupButtonsFromResourceArray(int resourceId) {
        resourceId = (resourceId != -1) ? resourceId : R.array.belsario_player_control_buttons_default;
        int[] buttonArray = getButtonResourceArray(resourceId);

        BelsarioImageButton[] configurableButtons = {mButton1, mButton2, mButton3, mButton4};

        // Cleared before refilling so that actions dropped from the new array no longer receive
        // enable or caption updates.
        mButtonMap.clear();

        // Slots beyond the array's length, and entries with an id not handled below, are neither
        // changed nor put in the map, so they keep whatever they showed before.
        for (int i = 0; i < configurableButtons.length; i++) {
            if (i < buttonArray.length) {
                int buttonId = buttonArray[i];
                BelsarioImageButton button = configurableButtons[i];

                // An empty entry hides the slot and removes its icon and click handler.
                if (R.id.vzb_player_control_button_empty == buttonId) {
                    button.setVisibility(GONE);
                    button.setImageDrawable(null);
                    button.setOnClickListener(null);
                } else if (R.id.vzb_player_control_button_forward_30_seconds == buttonId) {
                    // Each action registers its slot, takes the styled drawable or the library
                    // one, gets its click listener and is made visible, since an earlier layout
                    // may have hidden that slot.
                    mButtonMap.put(R.id.vzb_player_control_button_forward_30_seconds, button);
                    button.setImageDrawable(
                            mFastForwardButtonDrawable != null ? mFastForwardButtonDrawable :
                                    ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_ffwd)
                    );
                    button.setOnClickListener(mFastForwardButtonClickListener);
                    button.setVisibility(VISIBLE);
                } else if (R.id.vzb_player_control_button_rewind_30_seconds == buttonId) {
                    mButtonMap.put(R.id.vzb_player_control_button_rewind_30_seconds, button);
                    button.setId(R.id.vzb_player_control_button_rewind_30_seconds);
                    button.setImageDrawable(
                            null != mRewindButtonDrawable ? mRewindButtonDrawable :
                                    ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_rewind)
                    );
                    button.setOnClickListener(mRewindButtonClickListener);
                    button.setVisibility(VISIBLE);
                } else if (R.id.vzb_player_control_button_stop == buttonId) {
                    mButtonMap.put(R.id.vzb_player_control_button_stop, button);
                    button.setId(R.id.vzb_player_control_button_stop);
                    button.setImageDrawable(
                            null != mStopButtonDrawable ? mStopButtonDrawable :
                                    ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_stop)
                    );
                    button.setOnClickListener(mStopButtonClickListener);
                    button.setVisibility(VISIBLE);
                } else if (R.id.vzb_player_control_button_closed_captions == buttonId) {
                    mButtonMap.put(R.id.vzb_player_control_button_closed_captions, button);
                    button.setId(R.id.vzb_player_control_button_closed_captions);
                    button.setImageDrawable(
                            null != mClosedCaptionsButtonDrawable ? mClosedCaptionsButtonDrawable :
                                    ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_closed_captions)
                    );
                    button.setOnClickListener(mClosedCaptionsButtonClickListener);
                    button.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Sets fixed descriptions only for forward, rewind and stop. Closed-captions and play/pause
     * descriptions depend on state and are set in setClosedCaptions and setPlaying.
     */
    private void setAccessibilityValues() {
        for (Integer key : mButtonMap.keySet()) {
            View view = mButtonMap.get(key);

            if (R.id.vzb_player_control_button_forward_30_seconds == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_forward_30_seconds));
            } else if (R.id.vzb_player_control_button_rewind_30_seconds == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_rewind_30_seconds));
            } else if (R.id.vzb_player_control_button_stop == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_stop));
            }
        }
    }

    /*
     *  Picks the button array that decides whether the CC button is shown.
     *  The CC-supported array is used only when:
     *   #1: The device supports CC.
     *   #2: CC is enabled in the config of this device type.
     *  If that array was not provided, the default array is used.
     */
    private int getButtonArrayResourceId(VideoStatusMessage status) {
        // With no connected device, deviceType and deviceController are both null and the default
        // array is chosen.
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        DeviceType deviceType = (null != connectedDevice) ? connectedDevice.getDeviceType() : null;
        DeviceController deviceController = (null != connectedDevice) ? connectedDevice.mDeviceController : null;

        // The && chain short-circuits, so getDeviceConfig() is reached only when a device type and
        // a controller exist and the controller supports captions.
        boolean isCCSupported = null != deviceType && (null != deviceController &&
                deviceController.supportsClosedCaptions() && deviceType.getDeviceConfig().isCCEnabled());

        int resId = isCCSupported ? mButtonArrayCCSupportedResId : mButtonArrayDefaultResId;
        // If the chosen id is -1, the library's default array is used, not the other styled array.
        // Example: captions supported but no CC array styled gives
        // belsario_player_control_buttons_default even when a default array was styled. The result
        // is never -1.
        resId = (resId != -1) ? resId : R.array.belsario_player_control_buttons_default;
        return resId;
    }

    private int[] getButtonResourceArray(int resourceId) {
        int[] buttonArray;

        // The layout editor preview cannot read BelsarioContext, so it shows a fixed sample layout:
        // rewind and stop in the middle slots, with the outer slots empty.
        if (isInEditMode()) {
            buttonArray = new int[]{
                    R.id.vzb_player_control_button_empty,
                    R.id.vzb_player_control_button_rewind_30_seconds,
                    R.id.vzb_player_control_button_stop,
                    R.id.vzb_player_control_button_empty
            };
        } else {
            TypedArray typedArray;

            // First, check the app developer's resources
            try {
                // Looks up the id in the application's resources through BelsarioContext. Any
                // exception, such as the array not existing there, falls back to this view's own
                // resources, and a failure there propagates to the caller.
                typedArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resourceId);
            } catch (Exception e) {
                // Default SDK resources if the app developer hasn't defined the buttons.
                Logger.w(LOG_TAG, "Button array not specified in application's resources, defaulting to Belsario SDK's resources");
                typedArray = getContext().getResources().obtainTypedArray(resourceId);
            }

            buttonArray = new int[typedArray.length()];

            for (int i = 0; i < typedArray.length(); i++) {
                // Entries that are not resource references read as the empty id, so that slot is
                // hidden.
                buttonArray[i] = typedArray.getResourceId(i, R.id.vzb_player_control_button_empty);
            }

            typedArray.recycle();
        }

        return buttonArray;
    }

    /**
     * Set the listener to capture click on internal image buttons
     *
     * @param listener
     */
    public void setOnVideoControlButtonClickListener(OnVideoControlButtonClickListener listener) {
        mOnVideoControlButtonClickListener = listener;
    }

    /**
     * Set the view to playback state. If playback state is true, the view will show pause button
     * else play button
     *
     * @param playing - state of the view
     */
    public void setPlaying(boolean playing) {
        // The button shows the action a click will perform: while playing it shows pause and
        // pauses on click, otherwise it shows play.
        if (playing) {
            mPlayPauseButton.setImageDrawable(
                    null != mPauseButtonDrawable ? mPauseButtonDrawable :
                            ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_pause)
            );
            mPlayPauseButton.setOnClickListener(mPauseButtonClickListener);
            mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_pause));
        } else {
            mPlayPauseButton.setImageDrawable(
                    null != mPlayButtonDrawable ? mPlayButtonDrawable :
                            ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_play)
            );
            mPlayPauseButton.setOnClickListener(mPlayButtonClickListener);
            mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_play));
        }
    }

    public void enableClosedCaptions(boolean enable) {
        // Does nothing when the current layout has no CC slot.
        BelsarioImageButton closedCaptionsButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);

        if (null != closedCaptionsButton) {
            closedCaptionsButton.setEnabled(enable);
        }
    }

    public void setClosedCaptions(boolean active) {
        mIsCCActive = active;

        BelsarioImageButton closedCaptionsButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);

        if (null != closedCaptionsButton) {
            closedCaptionsButton.setChecked(active);

            // The description names what a click would do: disable while captions are active,
            // enable while inactive.
            if (active) {
                closedCaptionsButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_disable_closed_captions));
            } else {
                closedCaptionsButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_enable_closed_captions));
            }
        }
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {
        // A null status is ignored, leaving the previous status and button states in place.
        if (null == videoStatus) {
            return;
        }

        // Keep track of the current video status
        mVideoStatus = videoStatus;

        // Update buttons if needed.
        updateButtonLayout();

        // Runs after the layout rebuild so that a newly added CC slot gets its enabled and checked
        // state. Captions count as on whenever a text track is selected.
        enableClosedCaptions(videoStatus.getClosedCaptions().areTracksAvailable());
        setClosedCaptions(null != videoStatus.getClosedCaptions().getCurrentTextTrack());

        // Both pause states enable the controls and show play. Ad pauses and loading disable
        // rewind, forward and play/pause but keep the current icon. Any other status string, null
        // included, enables them and shows pause.
        if ("PAUSED_BY_USER".equals(videoStatus.getVideoStatus()) || "PAUSED_BY_UNKNOWN".equals(videoStatus.getVideoStatus())) {
            enableButtons(true);
            setPlaying(false);
        } else if ("PAUSED_BY_AD".equals(videoStatus.getVideoStatus()) || "LOADING".equals(videoStatus.getVideoStatus())) {
            enableButtons(false);
        } else {
            enableButtons(true);
            setPlaying(true);
        }

        // Applied last so that live playback overrides the state branch: seek buttons are
        // disabled, and play/pause as well when the style asks for it. Live is taken from either
        // the current video model or the status.
        if ((null != CurrentVideoModel.getInstance().getCurrentVideo() &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || mVideoStatus.isLive()) {
            disableButtonsForLive();
        }
    }

    /**
     * Affects only rewind, forward and play/pause; stop and closed captions keep their own enabled
     * state.
     */
    private void enableButtons(boolean enable) {
        if (mButtonMap.containsKey(R.id.vzb_player_control_button_rewind_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_rewind_30_seconds).setEnabled(enable);
        }

        if (mButtonMap.containsKey(R.id.vzb_player_control_button_forward_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_forward_30_seconds).setEnabled(enable);
        }

        mPlayPauseButton.setEnabled(enable);
    }

    private void disableButtonsForLive() {
        enableButtons(false);
        // Re-enables play/pause after enableButtons(false) unless the style flag asks to keep it
        // disabled.
        mPlayPauseButton.setEnabled(!mShouldDisablePlayPauseButtonForLive);
    }

    private OnClickListener mRewindButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // Target is 30000 before the last reported position, floored at 0. Position 12000
                // seeks to 0, and position 100000 seeks to 70000. The position is only as fresh as
                // the last updateStatus call.
                mOnVideoControlButtonClickListener.onSeek(Math.max(0, mVideoStatus.getVideoPosition() - REWIND));
            }
        }
    };

    private OnClickListener mFastForwardButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // Target is capped at the reported duration: position 590000 with duration 600000
                // seeks to 600000 rather than 620000.
                mOnVideoControlButtonClickListener.onSeek(Math.min(mVideoStatus.getVideoPosition() + FFWD, mVideoStatus.getVideoDuration()));
            }
        }
    };

    /**
     * Receives every button action. onSeek gets an absolute, already clamped position rather than
     * an offset.
     */
    public interface OnVideoControlButtonClickListener {
        void onPauseButtonClick();

        void onPlayButtonClick();

        void onSeek(long position);

        void onStopButtonClick();

        void onClosedCaptionsButtonClick(boolean isCCActive);
    }

    private OnClickListener mPauseButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPauseButtonClick();
            }
            // The icon flips to play right away instead of waiting for a status, and a later
            // updateStatus can set it back from the real state.
            setPlaying(false);
        }
    };

    private OnClickListener mPlayButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPlayButtonClick();
            }
            // Flips to pause immediately; the next status update can overwrite it.
            setPlaying(true);
        }
    };

    private OnClickListener mStopButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onStopButtonClick();
            }
        }
    };

    private OnClickListener mClosedCaptionsButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggle the CC state immediately
            setClosedCaptions(!mIsCCActive);

            if (null != mOnVideoControlButtonClickListener) {
                // The listener receives the new state. If captions were off,
                // setClosedCaptions(true) runs first and the listener gets true.
                mOnVideoControlButtonClickListener.onClosedCaptionsButtonClick(mIsCCActive);
            }
        }
    };
}
