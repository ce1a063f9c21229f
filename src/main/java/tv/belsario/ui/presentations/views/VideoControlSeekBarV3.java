/*
 * Draws a playback seek bar with a time label riding above its thumb. Status messages passed to
 * updateStatus set the bar's progress, maximum and label unless the user is dragging. They switch
 * to a full, disabled bar labelled LIVE for live video and to a disabled bar during ad pauses. The
 * seek listener computes positionLabelX on each progress change, and onLayout reads it to place
 * the label. onMeasure and onLayout override the ConstraintLayout placement: label on top, bar
 * below it across the padded width, and one label height of room beneath. When a drag ends, the
 * chosen progress goes to the registered listener.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class VideoControlSeekBarV3 extends ConstraintLayout implements VideoControlWidget {

    private static final String LOG_TAG = "VideoControlSeekBarV3";

    // Interface to notify the new position selected by the user
    // Note: The source of this update is always from the user
    // (no updates because of playback notifications from the device)

    public interface OnVideoPositionChangeListener {
        /**
         * Receives the bar's progress at the end of a touch drag, in the same units as the
         * positions supplied through updateStatus.
         */
        void onPositionChanged(long newPosition);
    }

    // Views

    private BelsarioTextView mPositionLabel;
    private BelsarioSeekBar mSeekBar;

    // Members

    private boolean mIsTracking;
    private OnVideoPositionChangeListener mOnVideoPositionChangeListener;





    public  VideoControlSeekBarV3(Context context) {
        this(context, null);
    }

    public  VideoControlSeekBarV3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public  VideoControlSeekBarV3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr );
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Needs API 21 because the four-argument View constructors it chains to were added there.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBarV3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }




    /**
     * Runs from the constructors. The inflated layout must contain both ids, or the listener
     * registration and setText below throw on null.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        LayoutInflater.from(context).inflate(R.layout.vzb_view_video_seekbar_v3, this);

        mPositionLabel = (BelsarioTextView) findViewById(R.id.videoSeekBar_positionLabel_v3);
        mSeekBar = (BelsarioSeekBar) findViewById(R.id.videoSeekBar_seekBar_v3);

        // Registered here so every progress change, whether from the user or from setProgress in
        // updateStatus, recomputes the label position.
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Initialize with 0 for position
        mPositionLabel.setText("00:00");
    }

    public void setOnVideoPositionChangeListener(OnVideoPositionChangeListener onVideoPositionChangeListener) {
        mOnVideoPositionChangeListener = onVideoPositionChangeListener;
    }


    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

            // Each time the seekbar's progress changes, compute the x position of the
            // position label so that it is centered over the thumb and stays within the seekbar

            int seekbarMax = seekBar.getMax();
            // A max of 0 or less is treated as 1, so the float division cannot yield infinity or
            // NaN.
            if (seekbarMax <= 0) seekbarMax = 1;
            float progressRatio = seekBar.getProgress() * 1.0f / seekbarMax;

            float seekbarThumbOffset = seekBar.getThumbOffset(); // half-width of the thumb icon

            int seekbarWidth = seekBar.getMeasuredWidth();
            // The line width excludes a thumb half-width at each end. Example: width 400, thumb
            // offset 10, max 100 and progress 50 give a line of 380 with the thumb at 190; with a
            // 60-wide label and seekbarX 0, positionLabelX = 0 + 10 + 190 - 30 = 170.
            int seekbarLineWidth = seekbarWidth - (int) (2 * seekbarThumbOffset);
            int seekbarThumbPositionRelativeToLine = (int) (progressRatio * seekbarLineWidth);

            int positionLabelWidth = mPositionLabel.getMeasuredWidth();
            float positionLabelHalfWidth = positionLabelWidth * 1.0f / 2;

            // Assumes the seekbar line starts at the x-pos of the seekbar plus the thumb offset,
            // and that its size is equal to the seekbarLineWidth

            float seekbarX = seekBar.getX();

            positionLabelX = seekbarX + seekbarThumbOffset + seekbarThumbPositionRelativeToLine - positionLabelHalfWidth;

            // Keep the label from going past the left edge of the seekbar

            positionLabelX = Math.max(positionLabelX, seekbarX);

            // Keep the label from going past the right edge of the seekbar

            float screenX = seekbarX + seekBar.getMeasuredWidth();

            // Example: progress 100 in the setup above gives 0 + 10 + 380 - 30 = 360. Since 360 +
            // 60 = 420 exceeds 400, the label is pinned at 340.
            if ((positionLabelX + positionLabelWidth) > screenX) {
                positionLabelX = screenX - positionLabelWidth;
            }

            Logger.d(LOG_TAG, "onProgressChanged position = " + position + "\nseekbarMax = " + seekbarMax + "\nprogressRatio = " + progressRatio + "\nseekbarLineWidth = " + seekbarLineWidth + "\nthumbPositionRelativeToLine = " + seekbarThumbPositionRelativeToLine + "\nthumbOffset = " + seekbarThumbOffset + "\npositionLabelHalfWidth = " + positionLabelHalfWidth + "\npositionLabelX = " + positionLabelX);

            // Programmatic changes only reposition the label; its text for those comes from
            // updateStatus.
            if (fromUser) {
                // Update the Position label while the user is moving the thumb
                mPositionLabel.setText(StringUtils.getDisplayTimeText(position));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;

            // Fires once per drag, at release, with the final progress, not on each intermediate
            // change.
            if (null != mOnVideoPositionChangeListener) {
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };


    /**
     * Written by onProgressChanged in this view's coordinates, since seekBar.getX is relative to
     * this parent, and read by onLayout. Stays 0 until the first progress change.
     */
    private float positionLabelX;


    ////////////////////////////////
    //
    //  VideoControlWidget

    @Override
    public void updateStatus(VideoStatusMessage status) {

        if (null == status) {
            return;
        }

        // During an ad pause the bar is only disabled; its progress, max and label keep their last
        // values.
        if ("PAUSED_BY_AD".equals(status.getVideoStatus())) {
            mSeekBar.setEnabled(false);
            return;
        }

        // update the position label and seekbar

        if ((null != CurrentVideoModel.getInstance().getCurrentVideo() && CurrentVideoModel.getInstance().getCurrentVideo().isLive())
                || status.isLive()) {
            // Live video, flagged by either the current video model or the message, shows a full,
            // disabled bar with max 1 and progress 1.
            mPositionLabel.setText("LIVE");
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mSeekBar.setEnabled(false);
        } else {
            // While dragging, incoming positions are ignored, but the bar is still re-enabled
            // below.
            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) status.getVideoPosition()));
                mPositionLabel.setVisibility(View.VISIBLE);
                mSeekBar.setProgress((int) status.getVideoPosition());
                mSeekBar.setMax((int) status.getVideoDuration());
            }
            mSeekBar.setEnabled(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so both children have measured sizes for the remeasure below
        // to reuse.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Using the total width that the parent has given us excluding the left/right padding
        int widthGivenByParent = MeasureSpec.getSize(widthMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int usableWidth = measuredWidth - paddingLeft - paddingRight;
        int usableHeight = measuredHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onMeasure()" +
                " measuredWidth = " + measuredWidth +
                "\nmeasuredHeight = " + measuredHeight +
                "\npaddingLeft = " + paddingLeft +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingRight +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + usableWidth +
                "\nusableHeight = " + usableHeight +
                "\nwidthGivenByParent = " + widthGivenByParent
        );

        // Default assume we get entire width (excluding padding)
        int seekbarWidth = widthGivenByParent - paddingLeft - paddingRight;
        // The bar is forced to the parent-given width minus horizontal padding, at its current
        // height. For example, 500 with 10 padding on each side gives 480.
        int seekbarWidthMSpec = MeasureSpec.makeMeasureSpec(seekbarWidth, MeasureSpec.EXACTLY);

        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarHeightMSpec = MeasureSpec.makeMeasureSpec(seekbarHeight, MeasureSpec.EXACTLY);

        mSeekBar.measure(seekbarWidthMSpec, seekbarHeightMSpec);

        Logger.v(LOG_TAG, "onMeasure()" +
                " seekbarWidth = " + seekbarWidth +
                "\nseekbarHeight = " + seekbarHeight
        );

        int positionLabelWidth = mPositionLabel.getMeasuredWidth();
        int positionLabelWidthMSpec = MeasureSpec.makeMeasureSpec(positionLabelWidth, MeasureSpec.EXACTLY);

        int positionLabelHeight = mPositionLabel.getMeasuredHeight();
        int positionLabelHeightMSpec = MeasureSpec.makeMeasureSpec(positionLabelHeight, MeasureSpec.EXACTLY);

        mPositionLabel.measure(positionLabelWidthMSpec, positionLabelHeightMSpec);

        Logger.v(LOG_TAG, "onMeasure()" +
                " positionLabelWidth = " + positionLabelWidth +
                "\npositionLabelHeight = " + positionLabelHeight
        );

        // Width is the spec size as given, whatever the measure mode.
        int totalWidth = widthGivenByParent;
        // Height leaves room for the label above the bar and one more label height below it. For
        // example, padding 8 + 8, label 20 and bar 30 give 8 + 8 + 40 + 30 = 86.
        int totalHeight = paddingTop + paddingBottom + (2 * positionLabelHeight) + seekbarHeight;

        setMeasuredDimension(totalWidth, totalHeight);

        Logger.v(LOG_TAG, "onMeasure()" +
                " totalWidth = " + totalWidth +
                "\ntotalHeight = " + totalHeight
        );

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout places the children first; both are then laid out again below, so these
        // positions win.
        super.onLayout(changed, left, top, right, bottom);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int usableWidth = measuredWidth - paddingLeft - paddingRight;
        int usableHeight = measuredHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onLayout()" +
                        " measuredWidth = " + measuredWidth +
                        "\nmeasuredHeight = " + measuredHeight +
                        "\npaddingLeft = " + paddingLeft +
                        "\npaddingTop = " + paddingTop +
                        "\npaddingRight = " + paddingRight +
                        "\npaddingBottom = " + paddingBottom +
                        "\nusableWidth = " + usableWidth +
                        "\nusableHeight = " + usableHeight

        );

        // The float x from onProgressChanged is truncated to whole pixels, and the label sits at
        // the top padding.
        int positionLabelLeft = (int) positionLabelX;
        int positionLabelTop = paddingTop;

        int positionLabelWidth = mPositionLabel.getMeasuredWidth();
        int positionLabelRight = positionLabelLeft + positionLabelWidth;

        int positionLabelHeight = mPositionLabel.getMeasuredHeight();
        int positionLabelBottom = positionLabelTop + positionLabelHeight;

        mPositionLabel.layout(positionLabelLeft, positionLabelTop, positionLabelRight, positionLabelBottom);

        Logger.v(LOG_TAG, "onLayout()" +
                        " positionLabelWidth = " + positionLabelWidth +
                        "\npositionLabelHeight = " + positionLabelHeight +
                        "\npositionLabelLeft = " + positionLabelLeft +
                        "\npositionLabelTop = " + positionLabelTop +
                        "\npositionLabelRight = " + positionLabelRight +
                        "\npositionLabelBottom = " + positionLabelBottom
        );

        int seekbarLeft = paddingLeft;
        // The bar starts directly under the label at the left padding, leaving the extra label
        // height reserved by onMeasure empty below it.
        int seekbarTop = paddingTop + positionLabelHeight;

        int seekbarWidth = mSeekBar.getMeasuredWidth();
        int seekbarRight = seekbarLeft + seekbarWidth;

        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarBottom = seekbarTop + seekbarHeight;

        mSeekBar.layout(seekbarLeft, seekbarTop, seekbarRight, seekbarBottom);

        Logger.v(LOG_TAG, "onLayout()" +
                        " seekbarWidth = " + seekbarWidth +
                        "\nseekbarHeight = " + seekbarHeight +
                        "\nseekbarLeft = " + seekbarLeft +
                        "\nseekbarTop = " + seekbarTop +
                        "\nseekbarRight = " + seekbarRight +
                        "\nseekbarBottom = " + seekbarBottom
        );
    }
}
