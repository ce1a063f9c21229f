/*
 * Inflates a row holding a position label, a seek bar and a duration label, and arranges them
 * according to a styled alignment attribute. Callers push playback state through updateStatus,
 * which writes the times into the labels and the bar. The seek bar listener updates the position
 * label while the user drags, and reports the final progress to the registered
 * OnVideoPositionChangeListener when the drag ends. The mIsTracking flag is shared between the
 * listener and updateStatus, so incoming status messages do not move the thumb while it is being
 * dragged.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

/**
 * Seek bar with position and duration labels
 */
public class VideoControlSeekBar extends RelativeLayout implements VideoControlWidget {
    private static final String LOG_TAG = "VideoControlSeekBar";

    /**
     * Values matched against the integer read from vzb_textAlignment. Because setAlignment's
     * switch has no default, any other value leaves all three children with no positioning rules
     * at all.
     */
    private static final int LABELS_CENTERED_VERTICALLY = 0;
    private static final int LABELS_ABOVE_SEEK_BAR = 1;
    private static final int LABELS_BELOW_SEEK_BAR = 2;

    private BelsarioTextView mPositionLabel;
    private BelsarioTextView mDurationLabel;

    private BelsarioSeekBar mSeekBar;

    /**
     * Set in onStartTrackingTouch and cleared in onStopTrackingTouch. While it is true,
     * updateStatus leaves the position label, progress and max untouched.
     */
    private boolean mIsTracking; // true when user is dragging the slider
    private OnVideoPositionChangeListener mOnVideoPositionChangeListener;

    public VideoControlSeekBar(Context context) {
        this(context, null);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_videoControlSeekBarStyle);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Order matters here: the layout must be inflated before the children are looked up.
     * Attributes are applied last because setAlignment reads the children's ids and replaces their
     * layout params.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.vzb_view_video_seekbar, this);

        // Keep handles to the child views
        mPositionLabel = findViewById(R.id.videoSeekBar_positionLabel);
        mDurationLabel = findViewById(R.id.videoSeekBar_durationLabel);

        mSeekBar = findViewById(R.id.videoSeekBar_seekBar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Both labels show a zero time until the first non-live status arrives.
        mPositionLabel.setText("00:00");
        mDurationLabel.setText("00:00");

        // Gives the bar a visible drawable so it shows in the layout editor preview.
        if (isInEditMode()) {
            mSeekBar.setSeekBarDrawable(20,
                    Color.parseColor("#0C000000"),
                    20,
                    Color.parseColor("#C048C6"));
        }

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        final Resources.Theme theme = context.getTheme();

        // Load and apply attributes
        TypedArray attributes = theme.obtainStyledAttributes(
                attrs,
                R.styleable.VZBVideoControlSeekBar,
                defStyleAttr,
                defStyleRes);

        // Only the indices actually present in the array are visited. If vzb_textAlignment is not
        // set, layoutAlignment stays 0, which is LABELS_CENTERED_VERTICALLY.
        final int x = attributes.getIndexCount();
        int layoutAlignment = 0; // MIDDLE
        for (int i = 0; i < x; i++)
        {
            int attr = attributes.getIndex(i);
            if (R.styleable.VZBVideoControlSeekBar_vzb_textAlignment == attr) {
                layoutAlignment = attributes.getInt(attr, LABELS_CENTERED_VERTICALLY);
            }
        }
        setAlignment(layoutAlignment);

        // Once done, recycle it.
        attributes.recycle();
    }

    /**
     * Builds fresh WRAP_CONTENT params for each child, discarding whatever the inflated layout
     * gave them. The layout rules refer to sibling ids, so those ids must be defined in the
     * inflated layout.
     */
    private void setAlignment(int layoutAlignment) {

        int id = mPositionLabel.getId();
        RelativeLayout.LayoutParams pl_params = new android.widget.RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int id_seek = mSeekBar.getId();
        android.widget.RelativeLayout.LayoutParams seek_params = new android.widget.RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int id_duration = mDurationLabel.getId();
        android.widget.RelativeLayout.LayoutParams dl_params = new android.widget.RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch(layoutAlignment) {
            // Position label pinned left and duration label pinned right. The seek bar is bounded
            // by both labels, so it spans the gap between them, and all three are centred
            // vertically.
            case LABELS_CENTERED_VERTICALLY:
                pl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                pl_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                seek_params.addRule(RelativeLayout.CENTER_VERTICAL);
                seek_params.addRule(RelativeLayout.RIGHT_OF, id);
                seek_params.addRule(RelativeLayout.LEFT_OF, id_duration);

                dl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                dl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            // Position label at the top, aligned to the bar's left edge, with the bar below it
            // spanning the full width. The duration label sits on the position label's baseline at
            // the bar's right edge.
            case LABELS_ABOVE_SEEK_BAR:
                pl_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                pl_params.addRule(RelativeLayout.ALIGN_LEFT, id_seek);

                seek_params.addRule(RelativeLayout.BELOW, id);
                seek_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seek_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                dl_params.addRule(RelativeLayout.ALIGN_BASELINE, id);
                dl_params.addRule(RelativeLayout.ALIGN_RIGHT, id_seek);
                break;
            // Mirror of the above case: the bar sits at the top and both labels sit beneath it,
            // sharing a baseline.
            case LABELS_BELOW_SEEK_BAR:
                pl_params.addRule(RelativeLayout.ALIGN_LEFT, id_seek);
                pl_params.addRule(RelativeLayout.BELOW, id_seek);

                seek_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                seek_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seek_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                dl_params.addRule(RelativeLayout.ALIGN_RIGHT, id_seek);
                dl_params.addRule(RelativeLayout.ALIGN_BASELINE, id);
                break;
        }
        mPositionLabel.setLayoutParams(pl_params);
        mSeekBar.setLayoutParams(seek_params);
        mDurationLabel.setLayoutParams(dl_params);
    }

//==============================================================================
// Update position seek and progress controls
//==============================================================================

    public void setOnVideoPositionChangeListener(final OnVideoPositionChangeListener changeListener) {
        // Holds a single listener; a new call replaces the previous one, and null stops position
        // reports.
        mOnVideoPositionChangeListener = changeListener;
    }

    @Override
    public void updateStatus(final VideoStatusMessage status) {
        if (null == status) return;

        // During an ad pause, seeking is disabled and the method returns early, so the labels keep
        // their last values.
        if ("PAUSED_BY_AD".equals(status.getVideoStatus())) {
            mSeekBar.setEnabled(false);
            return;
        }

        // Live is detected either from the current video in CurrentVideoModel or from the status
        // itself. With max 1 and progress 1, the bar is drawn full and cannot be dragged.
        if ((null != CurrentVideoModel.getInstance().getCurrentVideo() &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || status.isLive()) {
            mPositionLabel.setText("LIVE");
            mDurationLabel.setText("");
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mSeekBar.setEnabled(false);
        } else {
            // The duration label is refreshed even while the user is dragging; only the
            // position-dependent parts below wait for the drag to end.
            mDurationLabel.setText(StringUtils.getDisplayTimeText((int) status.getVideoDuration()));
            mDurationLabel.setVisibility(VISIBLE);

            // Do not interrupt the tracking
            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) status.getVideoPosition()));
                mPositionLabel.setVisibility(VISIBLE);
                mSeekBar.setProgress((int) status.getVideoPosition());
                mSeekBar.setMax((int) status.getVideoDuration());
            }
            // The bar is re-enabled on every non-live status, which also undoes the disable from
            // an ad pause or a live stream.
            mSeekBar.setEnabled(true);
        }
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves touch the label here, because programmatic progress changes come
            // from updateStatus, which sets the label itself.
            if (fromUser) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        // The seek is reported once, when the finger lifts, rather than on each intermediate
        // progress change. The value is the bar's progress, in the same units as the status
        // positions fed to setProgress, widened to long.
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
            if (null != mOnVideoPositionChangeListener) {
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };

    //==============================================================================
    // INNER CLASSES, INTERFACES
    //==============================================================================

    public interface OnVideoPositionChangeListener {
        /**
         * Receives the progress value the user released the seek bar at.
         */
        void onPositionChanged(final long playedFromMs);
    }
}
