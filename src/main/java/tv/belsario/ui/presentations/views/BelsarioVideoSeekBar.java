/*
 * Shows video playback progress as a seek bar with two looks: a thin idle bar with a round thumb,
 * and a taller touched bar with a floating time label and stem above the thumb. The player pushes
 * its position and duration through the public updateTime. User drags go through the SeekBar
 * listener, which marks tracking, then on release stores a pending seek target, reports it to the
 * callback and holds the bar at that target until playback catches up. showTouchedState posts SHOW
 * to a handler, which queues DISMISS five seconds later to fall back to idle. Live-stream mode
 * pins the bar full and makes this layout intercept touches.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.StringUtils;

public class BelsarioVideoSeekBar extends RelativeLayout implements View.OnTouchListener
{
    private static final String LOG_TAG = BelsarioVideoSeekBar.class.getSimpleName();

    /**
     * Message codes for mHandler: SHOW schedules the dismissal and DISMISS returns the bar to
     * idle.
     */
    private final int SHOW = 1;
    private final int DISMISS = 2;

    // size of seekbar
    private int IDLE = 1;
    /**
     * resize compares only against TOUCHED, so IDLE or any other value gives the shorter height.
     */
    private int TOUCHED = 2;

    /**
     * Values accepted by setMode and returned by getMode.
     */
    public static final int VIDEO_ON_DEMAND = 0;
    public static final int LIVE_STREAM = 1;

    /**
     * True while in the touched look; it makes the resize and thumb swap run once per transition
     * rather than on every call.
     */
    private boolean mIsShowing;
    /**
     * Cleared only by finishTracking, not when the drag ends, so while it stays true updateTime
     * leaves the bar and time label alone.
     */
    private boolean mIsTracking;
    /**
     * When false, onInterceptTouchEvent takes every touch away from the inner SeekBar.
     */
    private boolean mIsClickable;

    private View mSeekBarBackground;
    private View mProgressLeaderView;
    public SeekBar mSeekBar;
    private TextView mRemainingTime;

    private LayerDrawable mRoundThumb;

    private RelativeLayout mSeekBarContainer;
    private RelativeLayout mLollipopThumb;
    private TextView mLollipopThumbLabel;
    private View mLollipopThumbStem;

    private SeekBarTouchListener mCallback;

    /**
     * Last position given to updateTime, kept even when non-positive, and used as the start point
     * of a user seek.
     */
    private int mCurrentVideoTime;

    //Pending seek target and the position it was started from
    private int mSeekToTime = -1;
    /**
     * Both fields at -1 means no seek is pending.
     */
    private int mSeekFromTime = -1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    private int mMode = VIDEO_ON_DEMAND;

    public BelsarioVideoSeekBar(Context context)
    {
        super(context);
        init();
    }

    public BelsarioVideoSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BelsarioVideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Inflating with this as root attaches the layout here, so the lookups below find its
        // children.
        View view = inflate(getContext(), R.layout.vzb_view_video_seekbar_classic, this);

        mRemainingTime = (TextView) view.findViewById(R.id.end_time);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        mSeekBarBackground = view.findViewById(R.id.seekBar_background);
        mSeekBarBackground.setBackgroundColor(UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_player_seekBarRemainingColor));

        mProgressLeaderView = view.findViewById(R.id.progressLeader);

        mSeekBarContainer = (RelativeLayout) view.findViewById(R.id.seekBar_container);
        mLollipopThumb = (RelativeLayout) view.findViewById(R.id.lollipop_thumb_root);
        mLollipopThumbLabel = (TextView) view.findViewById(R.id.lollipop_thumb_timer);
        mLollipopThumbLabel.setVisibility(GONE);

        mLollipopThumbStem = view.findViewById(R.id.lollipop_thumb_stem);
        mLollipopThumbStem.setVisibility(GONE);

        // Idle-state thumb, kept so showIdleState can restore it after the touched state swaps in
        // a transparent one.
        mRoundThumb = (LayerDrawable) getResources().getDrawable(R.drawable.vzb_player_seekbar_thumb_round);
        // setTint reads mSeekBar, mRoundThumb and mProgressLeaderView, so it must run after they
        // are assigned.
        setTint();
        mSeekBar.setThumb(mRoundThumb);
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);


        // Layout-editor preview shows a half-filled bar instead of running the idle setup.
        if (isInEditMode())
        {
            mSeekBar.setMax(10);
            mSeekBar.setProgress(5);
        }
        else
        {
            showIdleState(false);
        }

    }

    public void setCallback(SeekBarTouchListener mListener)
    {
        mCallback = mListener;
    }

    public void setMode(@Mode int mode)
    {
        mMode = mode;

        switch(mMode)
        {
            case VIDEO_ON_DEMAND:
            {
                // Max and progress are not reset here, so a bar left full by live mode stays full
                // until the next updateTime.
                mRemainingTime.setText("00:00");
                setClickable(true);
                break;
            }
            case LIVE_STREAM:
            {
                mRemainingTime.setText("LIVE STREAM");
                // With max 1 and progress 1 the bar is full, and onProgressChanged sees progress
                // == max != 0 and fills the background.
                mSeekBar.setMax(1);
                mSeekBar.setProgress(1);
                fillBackground();
                // This makes onInterceptTouchEvent return true, so the user cannot drag in live
                // mode.
                setClickable(false);
                break;
            }
            default:
                break;
        }
    }

    @Mode
    public int getMode()
    {
        return mMode;
    }

    private void setTint()
    {
        int seekbarColor = UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_player_seekBarElapsedColor);

        LayerDrawable seekbarDrawable = (LayerDrawable) mSeekBar.getProgressDrawable();
        seekbarDrawable.setColorFilter(seekbarColor, PorterDuff.Mode.SRC_ATOP);

        mRoundThumb.findDrawableByLayerId(R.id.seekbar_thumb).setColorFilter(seekbarColor, PorterDuff.Mode.SRC_ATOP);

        mProgressLeaderView.setBackgroundColor(seekbarColor);
    }


    /**
     * Animates to idle, then fades the whole view to 10% opacity; this alpha target replaces the
     * 1.0 set by animateToIdle, and the next touched or idle animation restores it.
     */
    public void showAdState()
    {
        showIdleState(true);
        animate().alpha(0.1f);
    }

    /**
     * Layout changes run only on first entry, but the animation and five-second timer restart on
     * every call, so repeated touches keep the bar up.
     */
    public void showTouchedState()
    {
        mRemainingTime.setVisibility(VISIBLE);

        if (!mIsShowing)
        {
            resize(TOUCHED);
            // The round thumb is hidden while the floating label marks the position.
            mSeekBar.setThumb(getResources().getDrawable(android.R.color.transparent));
            mSeekBar.requestLayout();
            mIsShowing = true;
            setFocusableInTouchMode(true);
            setClickable(true);
            mRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mRemainingTime.setTextColor(Color.parseColor("#BB000000"));

        }
        animateToTouched();
        // Dropping the queued DISMISS restarts the countdown from this call.
        mHandler.removeMessages(DISMISS);
        mHandler.sendEmptyMessage(SHOW);

    }

    public void showIdleState(boolean shouldAnimate)
    {

        if (shouldAnimate)
        {
            animateToIdle();
        }
        else
        {
            setAlpha(1.0f);
            mSeekBar.setAlpha(1.0f);
            // The background dims to 45% unless the bar is full with non-zero progress, where the
            // filled look is kept; live mode (max 1, progress 1) keeps full opacity.
            if (mSeekBar.getProgress() < mSeekBar.getMax() || mSeekBar.getProgress() == 0)
            {
                mSeekBarBackground.setAlpha(.45f);
            }
        }

        if (mIsShowing)
        {
            resize(IDLE);
            mSeekBar.setThumb(mRoundThumb);
            mSeekBar.requestLayout();
            mIsShowing = false;
            setFocusableInTouchMode(false);
            setClickable(false);
            mRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            mRemainingTime.setTextColor(Color.parseColor("#BBFFFFFF"));
        }
    }

    public void finishTracking()
    {
        mIsTracking = false;
    }

    public boolean isShowing()
    {
        return mIsShowing;
    }

    /**
     * Sets the container height in sp, 20 when touched and 12 otherwise; the params object is
     * changed in place and requestLayout applies it.
     */
    private void resize(int state)
    {
        int size;
        if (state == TOUCHED)
        {
            size = 20;
        }
        else
        {
            size = 12;
        }

        ViewGroup.LayoutParams params = mSeekBarContainer.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        mSeekBarContainer.requestLayout();

    }

    /**
     * Paints the background in the elapsed color at full opacity so the whole bar reads as played.
     */
    private void fillBackground()
    {
        mSeekBarBackground.setBackgroundColor(UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_player_seekBarElapsedColor));
        mSeekBarBackground.setAlpha(1.0f);
        mSeekBarBackground.requestLayout();
    }

    private void animateToTouched()
    {
        animate().alpha(1.0f);
        mSeekBar.animate().alpha(1.0f);
        mSeekBarBackground.animate().alpha(1.0f);
        mLollipopThumbLabel.setVisibility(VISIBLE);
        mLollipopThumbLabel.animate().alpha(1.0f).scaleY(1.0f).scaleX(1.0f);
        mLollipopThumbStem.setVisibility(VISIBLE);
        // The stem grows 400 ms after the label; a ViewPropertyAnimator keeps its delay, duration
        // and interpolator for later animations until they are set again.
        mLollipopThumbStem.animate().alpha(1.0f).scaleY(1.0f).setStartDelay(400).setInterpolator(new DecelerateInterpolator());
    }

    private void animateToIdle()
    {
        animate().alpha(1.0f);
        mSeekBar.animate().alpha(1.0f);
        if (mSeekBar.getProgress() < mSeekBar.getMax() || mSeekBar.getProgress() == 0)
        {
            mSeekBarBackground.animate().alpha(.45f);
        }
        // Reverse of the show order: the stem collapses over 300 ms, then the label shrinks after
        // a 300 ms delay.
        mLollipopThumbStem.animate().alpha(0.0f).scaleY(0.0f).setStartDelay(0).setDuration(300);
        mLollipopThumbLabel.animate().alpha(0.0f).scaleY(0.0f).scaleX(0.0f).setStartDelay(300);
    }

    /**
     * Only records the flag read by onInterceptTouchEvent; View's own clickable state is not
     * changed here.
     */
    public void setClickable(boolean clickable)
    {
        mIsClickable = clickable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true sends the gesture to this layout instead of the inner SeekBar.
        return !mIsClickable;
    }

    /**
     * When registered as a view's touch listener, consumes its events only in live mode.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // This is to restrict Seek while live playback
        return (mMode == LIVE_STREAM);
    }


    public void updateTime(int currentTime, int totalTime)
    {
        mCurrentVideoTime = currentTime;

        // A non-positive time is recorded but otherwise ignored.
        if (currentTime <= 0) return;

        if (!mIsTracking)
        {
            // Forward seek from 10000 to 60000: updates below 60000 return early and the bar stays
            // at the target. Backward seek from 60000 to 20000: updates at or above 60000 are
            // ignored. Any other update ends the seek.
            if (mSeekToTime > -1)
            {
                mRemainingTime.setText(getRemainingTime(mSeekToTime, totalTime));
                //Ignore updates until playback reaches the seek target
                if (mSeekToTime > mSeekFromTime && currentTime < mSeekToTime)
                {
                    return;
                }
                else if (mSeekFromTime > mSeekToTime
                        && currentTime >= mSeekFromTime)
                {
                    return;
                }
                else
                {
                    //Seek complete reset all fields to new values
                    mSeekToTime = -1;
                    mSeekFromTime = -1;
                }
            }
            // Max is set before progress so the new position is not clamped to the old max.
            mSeekBar.setMax(totalTime);
            mSeekBar.setProgress(currentTime);

            mLollipopThumbLabel.setText(StringUtils.getDisplayTimeText(currentTime));
        }



        // Runs even while tracking; e.g. total 600000 and current 150000 show "-" followed by the
        // display text of 450000.
        mRemainingTime.setText(getRemainingTime(currentTime, totalTime));

    }

    /**
     * Used during a drag: moves progress and the floating label without touching max or the
     * remaining-time label.
     */
    private void updateTime(int currentTime)
    {
        mSeekBar.setProgress(currentTime);
        mLollipopThumbLabel.setText(StringUtils.getDisplayTimeText(currentTime));
    }

    /**
     * With max > 0 it shows the remaining time with a minus sign; otherwise it shows the progress
     * itself.
     */
    private String getRemainingTime(int progress, int max)
    {

        return (max > 0) ? "-" + StringUtils.getDisplayTimeText(max - progress) : StringUtils.getDisplayTimeText(progress);

    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // This layout's width is used as the track width for placing the floating thumb.
            float screenWidth = getWidth();
            ViewGroup.LayoutParams thumb = mLollipopThumb.getLayoutParams();

            // Only user moves switch to the touched look; progress set from code does not.
            if (fromUser && !mIsShowing)
            {
                showTouchedState();
            }

            if (mIsTracking)
            {
                updateTime(progress);
            }

            if (screenWidth > 0)
            {
                float duration = seekBar.getMax();
                float percentageElapsed = progress / duration;

                // Falls back to 55dp when the label has no fixed pixel width, as with the negative
                // WRAP_CONTENT and MATCH_PARENT constants.
                float thumbWidth = (thumb.width > 0) ? thumb.width : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());

                // Width 1000, thumb 110, progress 30000 of 120000 gives 0.25 and a shift of 222.
                // With max 0, 0/0f is NaN and the cast gives 0, so the thumb stays at the left.
                int moveToPosition = (int) ((screenWidth - thumbWidth) * percentageElapsed);

                mLollipopThumb.setTranslationX(moveToPosition);
                mLollipopThumb.requestLayout();
            }

            if (progress == seekBar.getMax() && progress != 0)
            {
                fillBackground();
            }
            else
            {
                // Only the color is restored; the background alpha keeps whatever was last set.
                mSeekBarBackground.setBackgroundColor(UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_player_seekBarRemainingColor));
                mSeekBarBackground.requestLayout();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // The seek starts from the last position the player reported.
            mSeekFromTime = mCurrentVideoTime;
            mSeekToTime = seekBar.getProgress();
            if (mSeekToTime == seekBar.getMax())
            {
                // A release at the very end becomes five seconds before it, e.g. max 300000 gives
                // 295000, clamped at 0 for short content.
                mSeekToTime = Math.max(0, mSeekToTime - 5000);
            }
            // Passing max 0 makes the label show the start position, not the time remaining.
            mRemainingTime.setText(getRemainingTime(mSeekFromTime, 0));
            mSeekBar.setProgress(mSeekToTime);
            // setCallback must be called before a drag can end, because the callback is used
            // without a null check.
            mCallback.onSeekBarTouchUpEvent(mSeekToTime);
        }
    };

    /**
     * A no-argument Handler runs on the Looper of the thread that builds this view.
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case SHOW:
                    // Each SHOW queues a DISMISS five seconds later; showTouchedState removes any
                    // earlier DISMISS before posting SHOW.
                    mHandler.sendEmptyMessageDelayed(DISMISS, 5000);
                    break;
                case DISMISS:
                    showIdleState(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the target position after the end-of-content adjustment, in the same units as the
     * bar's progress.
     */
    public interface SeekBarTouchListener
    {
        void onSeekBarTouchUpEvent(int seekToPosition);
    }
}
