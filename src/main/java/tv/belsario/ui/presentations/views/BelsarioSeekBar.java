package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import tv.belsario.R;

/**
 * BelsarioSeekBar
 *
 * This is a customized SeekBar that allows setting a custom thumb.
 *
 * -- Any custom thumb drawable can be set using the XML attribute {@link tv.belsario.R.attr#vzb_thumbDrawable}
 * -- Opt to use a circular drawable using the XML attribute {@link tv.belsario.R.attr#vzb_useCircularThumb}
 *    Setting this to true would use the vzb_circular_seekbar_thumb drawable and tint it with the thumb color
 * -- Otherwise a {@link SeekBarThumbDrawable} is used, sized by the thumb height and width attributes
 * -- When a progress drawable is set, its layers are tinted with the background and progress colors
 *
 * BelsarioSeekBar Attributes - {@R.styleable.VZBSeekBar}
 * -- {@R.styleable#VZBSeekBar_vzb_thumbColor}
 * -- {@R.styleable#VZBSeekBar_vzb_thumbHeight}
 * -- {@R.styleable#VZBSeekBar_vzb_thumbWidth}
 * -- {@R.styleable#VZBSeekBar_vzb_thumbDrawable}
 * -- {@R.styleable#VZBSeekBar_vzb_useCircularThumb}
 *
 * BelsarioSeekBar inherits the ProgressBar attributes - {@R.styleable.VZBProgressBar
 * -- {@R.styleable#VZBProgressBar_vzb_backgroundProgressColor}
 * -- {@R.styleable#VZBProgressBar_vzb_progressColor}
 * -- {@R.styleable#VZBProgressBar_vzb_backgroundHeight}
 * -- {@R.styleable#VZBProgressBar_vzb_progressHeight}
 */
public class BelsarioSeekBar extends SeekBar {

    private static final String LOG_TAG = BelsarioSeekBar.class.getSimpleName();
    private static final int TOUCH_OFFSET = 180;

    public BelsarioSeekBar(Context context) {
        this(context, null);
    }

    public BelsarioSeekBar(Context context, AttributeSet attrs) {
        // The vzb_seekBarStyle default lets a theme style every BelsarioSeekBar.
        this(context, attrs, R.attr.vzb_seekBarStyle);
    }

    public BelsarioSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public BelsarioSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // The editor preview shows the bar half filled.
        if (isInEditMode()) {
            setMax(100);
            setProgress(50);
        }
    }

    public void applyAttributeSet(Context context, AttributeSet attr, int defStyleAttr, int resStyle) {

        //Default ProgressBar Dimensions and Colors
        float backgroundHeight = 2, progressHeight = 2;
        int backgroundProgressColor = Color.WHITE, progressColor = Color.CYAN;

        //Default Thumb Dimensions and Colors
        int thumbColor = Color.GRAY;
        float thumbHeight = 20, thumbWidth = 12;
        Drawable thumbDrawable = null;
        boolean useCircularThumb = false;

        //Strip out the ProgressBar Attributes
        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attr, R.styleable.VZBProgressBar, defStyleAttr, resStyle);
        // Only attributes actually present are visited. Anything unset keeps the default declared
        // above.
        int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attribute = a.getIndex(i);
            if (R.styleable.VZBProgressBar_vzb_backgroundHeight == attribute) {
                backgroundHeight = a.getDimension(attribute, backgroundHeight);
            } else if (R.styleable.VZBProgressBar_vzb_backgroundProgressColor == attribute) {
                backgroundProgressColor = a.getColor(attribute, backgroundProgressColor);
            } else if (R.styleable.VZBProgressBar_vzb_progressHeight  == attribute) {
                progressHeight = a.getDimension(attribute, progressHeight);
            } else if (R.styleable.VZBProgressBar_vzb_progressColor == attribute) {
                progressColor = a.getColor(attribute, progressColor);
            }
        }
        a.recycle();

        //Strip out the SeekBar Attributes
        a = theme.obtainStyledAttributes(attr, R.styleable.VZBSeekBar, defStyleAttr, resStyle);
        N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attribute = a.getIndex(i);
            if (R.styleable.VZBSeekBar_vzb_thumbHeight == attribute) {
                thumbHeight = a.getDimension(attribute, thumbHeight);
            } else if (R.styleable.VZBSeekBar_vzb_thumbWidth == attribute) {
                thumbWidth = a.getDimension(attribute, thumbWidth);
            } else if (R.styleable.VZBSeekBar_vzb_thumbColor == attribute) {
                thumbColor = a.getColor(attribute, thumbColor);
            } else if (R.styleable.VZBSeekBar_vzb_useCircularThumb == attribute) {
                useCircularThumb = a.getBoolean(attribute, false);
            }else if (R.styleable.VZBSeekBar_vzb_thumbDrawable == attribute) {
                thumbDrawable = a.getDrawable(attribute);
            }
        }
        a.recycle();

        //Assign the Theme Attributes
        setSeekBarDrawable(backgroundHeight, backgroundProgressColor, progressHeight, progressColor);

        //Set the Thumb
        if (null != thumbDrawable) {
            setThumb(thumbDrawable);
        } else {
            Drawable mTintedCircularThumbDrawable = ContextCompat.getDrawable(getContext(), R.drawable.vzb_circular_seekbar_thumb);
            DrawableCompat.setTint(mTintedCircularThumbDrawable, thumbColor);

            // Otherwise the thumb is either the tinted circular resource or a drawable sized
            // thumbHeight by thumbWidth, by default 20 by 12 pixels.
            Drawable seekBarThumbDrawable = useCircularThumb ? mTintedCircularThumbDrawable : new SeekBarThumbDrawable(thumbColor, thumbHeight, thumbWidth);
            setThumb(seekBarThumbDrawable);
        }
    }

    public void setSeekBarDrawable(float backgroundProgressHeight, int backgroundProgressColor, float foregroundProgressHeight, int foregroundProgressColor) {
        SeekBarBackgroundDrawable seekBarBackground = new SeekBarBackgroundDrawable(backgroundProgressColor, backgroundProgressHeight);
        ColorDrawable foreground = new ColorDrawable(foregroundProgressColor);

        SeekBarProgressDrawable seekBarProgressColor = new SeekBarProgressDrawable(foreground, foregroundProgressColor, 3, 1, foregroundProgressHeight);

        // The cast assumes a layer list with background, progress and secondaryProgress ids. The
        // secondary layer shares the progress colour, so both look the same.
        if (null != getProgressDrawable()) {
            LayerDrawable drawable = (LayerDrawable)getProgressDrawable();
            DrawableCompat.setTint(drawable.findDrawableByLayerId(android.R.id.background), backgroundProgressColor);
            DrawableCompat.setTint(drawable.findDrawableByLayerId(android.R.id.progress), foregroundProgressColor);
            DrawableCompat.setTint(drawable.findDrawableByLayerId(android.R.id.secondaryProgress), foregroundProgressColor);
        }
    }
}
