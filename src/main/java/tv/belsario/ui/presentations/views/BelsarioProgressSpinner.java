/*
 * Draws a circular progress ring whose secondary-progress layer shows a position against a
 * duration, and also installs a tinted indeterminate spinner drawable. init loads both drawables
 * and tints their layers from the VZBTintView attributes. updateProgress then keeps the last
 * position and duration, so that forward moves within the same duration animate while any other
 * change jumps.
 */
package tv.belsario.ui.presentations.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import tv.belsario.R;

/**
 * BelsarioProgressSpinner (extends ProgressBar)
 *
 * Belsario SDK's Circular Progress Spinner
 */
public class BelsarioProgressSpinner extends ProgressBar {

    private AttributeSet mAttrs;
    private ObjectAnimator animation;
    private int mDuration = -1;
    private int mPosition = -1;

    public BelsarioProgressSpinner(Context context) {
        super(context);
        init();
    }

    public BelsarioProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mAttrs = attrs;
        init();
    }

    public BelsarioProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mAttrs = attrs;
        init();
    }

    protected void init() {

        setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vzb_circular_progress_spinner));
        setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vzb_loading_spinner));

        // With no attribute set, as from the one-argument constructor, the defaults apply: tint
        // color 0 and a transparent background tint.
        TypedArray attributeArray = getContext().obtainStyledAttributes(mAttrs, R.styleable.VZBTintView);
        int tintColor = attributeArray.getColor(R.styleable.VZBTintView_vzb_tintColor, 0);
        int tintBGColor = attributeArray.getColor(R.styleable.VZBTintView_vzb_tintBackgroundColor,
                ContextCompat.getColor(getContext(), android.R.color.transparent));
        attributeArray.recycle();

        LayerDrawable progressBarDrawable = (LayerDrawable) getProgressDrawable();
        Drawable secondaryProgressDrawable = progressBarDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
        Drawable progressDrawable = progressBarDrawable.findDrawableByLayerId(android.R.id.progress);
        Drawable background = progressBarDrawable.findDrawableByLayerId(android.R.id.background);
        // 51 of 255 is about 20% opacity for the background and primary progress layers.
        background.setAlpha(51);
        progressDrawable.setAlpha(51);
        progressDrawable.mutate().setColorFilter(tintBGColor, PorterDuff.Mode.SRC_ATOP);
        secondaryProgressDrawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        background.mutate().setColorFilter(tintBGColor, PorterDuff.Mode.SRC_ATOP);
        getIndeterminateDrawable().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

        // Rotates the whole view 270 degrees, and the ring is switched to determinate mode.
        setRotation(270);
        setIndeterminate(false);
    }

    /**
     * Updates and tracks the position against the duration in order to animate the progress
     *
     * @param position
     * @param duration
     */
    public void updateProgress(int position, int duration) {
        // Max and primary progress both equal the duration, so the primary layer is always full
        // and only secondaryProgress carries the position.
        setMax(duration);
        setProgress(duration);

        // Cancelling first keeps two animators from driving secondaryProgress at once.
        if (animation != null) {
            animation.cancel();
        }
        //Animates the update when the duration is unchanged and the position has not moved back.
        if (duration == mDuration && position >= mPosition) {
            // A single-value ofInt starts from the current secondaryProgress. Example: with
            // duration 600, positions 100 then 110 animate from 100 to 110 over 1200 ms, while a
            // later 50 or a new duration jumps straight there. The first call jumps unless
            // duration is -1, because mDuration starts at -1.
            animation = ObjectAnimator.ofInt(this, "secondaryProgress", position);
            animation.setDuration(1200);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();

        } else {
            setSecondaryProgress(position);
        }
        // Stored after either branch so that the next call compares against this update.
        mDuration = duration;
        mPosition = position;
    }
}
