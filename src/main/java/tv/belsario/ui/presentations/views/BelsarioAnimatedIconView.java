/*
 * Shows a two-layer icon: a layout inflated into this FrameLayout supplies a foreground and a
 * background image view, and XML attributes set their tint and alpha. setStyle swaps both
 * drawables for the pair held by a Style constant and reapplies the stored tint and alpha.
 * startAnimating and stopAnimating act on the foreground only when it holds an AnimationDrawable:
 * it is shown while running and hidden when stopped. setStyle does not start the new drawable, so
 * call startAnimating after it.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import tv.belsario.R;

/**
 * Animated icon
 *
 */
public class BelsarioAnimatedIconView extends FrameLayout {

    /**
     * Each constant pairs a foreground drawable resource with a background drawable resource;
     * DEFAULT and CONNECTED share the same background.
     */
    public enum Style {

        DEFAULT(R.drawable.vzb_belsario_icon_connecting, R.drawable.vzb_ic_belsario_animated_logo_background),
        POWER_ON(R.drawable.vzb_belsario_icon_powering_on, R.drawable.vzb_ic_belsario_animated_power),
        CONNECTED(R.drawable.vzb_ic_belsario_animated_logo_fill, R.drawable.vzb_ic_belsario_animated_logo_background);

        int foregroundDrawable;
        int backgroundDrawable;

        Style(int foregroundDrawable, int backgroundDrawable) {
            this.foregroundDrawable = foregroundDrawable;
            this.backgroundDrawable = backgroundDrawable;
        }
    }

    // Members

    private BelsarioImageView foregroundView;
    private BelsarioImageView backgroundView;

    /**
     * These defaults are kept when an attribute is absent or attrs is null. setStyle reapplies
     * iconColor and iconAlpha to the background and iconColorAccent to the foreground.
     */
    private int iconColor = Color.WHITE;
    private int iconColorAccent = Color.WHITE;
    private float iconAlpha = 1.0f;

    /**
     * Starts as DEFAULT although init never loads the DEFAULT drawables, so a first call to
     * setStyle(DEFAULT) returns early and the images from the inflated layout stay.
     */
    private Style style = Style.DEFAULT;

    public BelsarioAnimatedIconView(Context context) {
        this(context, null);
    }

    public BelsarioAnimatedIconView(Context context, AttributeSet attrs) {
        // The two-argument constructor resolves defaults from this theme attribute. The
        // one-argument form passes null attrs, which applyStyle skips entirely, so theme styling
        // is not read in that case.
        this(context, attrs, R.attr.vzb_animatedBelsarioIconStyle);
    }

    public BelsarioAnimatedIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        // Inflation must come first, because applyStyle and setStyle dereference the two image
        // views found here.
        View rootView = inflate(getContext(), R.layout.vzb_view_belsario_icon, this);

        foregroundView = (BelsarioImageView) rootView.findViewById(R.id.foreground);
        backgroundView = (BelsarioImageView) rootView.findViewById(R.id.background);

        applyStyle(context, attrs, defStyleAttr);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr) {

        if (null == attrs) {
            return;
        }

        // Values come from the XML attributes first, then from the style referenced by
        // defStyleAttr. Each is applied only when present, so the white defaults stand otherwise.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VZBBelsarioAnimatedIconView, defStyleAttr, 0);

        if (attributes.hasValue(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconColor)) {
            iconColor = attributes.getColor(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconColor, Color.WHITE);
            backgroundView.setTint(iconColor);
        }

        if (attributes.hasValue(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconAlpha)) {
            iconAlpha = attributes.getFloat(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconAlpha, -1.0f);
            backgroundView.setAlpha(iconAlpha);
        }

        if (attributes.hasValue(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconColorAccent)) {
            iconColorAccent = attributes.getColor(R.styleable.VZBBelsarioAnimatedIconView_vzb_iconColorAccent, Color.WHITE);
            foregroundView.setTint(iconColorAccent);
        }

        // Recycled after the last read; the TypedArray must not be read after this.
        attributes.recycle();
    }

    // Public

    public void setStyle(Style newStyle) {

        // Passing the current style does nothing, so repeated calls do not reload drawables.
        if (this.style == newStyle) {
            return;
        }

        // Tint and alpha are set again after each image change so the new drawables get the stored
        // colours.
        foregroundView.setImageDrawable(ContextCompat.getDrawable(getContext(), newStyle.foregroundDrawable));
        foregroundView.setTint(iconColorAccent);
        backgroundView.setImageDrawable(ContextCompat.getDrawable(getContext(), newStyle.backgroundDrawable));
        backgroundView.setTint(iconColor);
        backgroundView.setAlpha(iconAlpha);

        this.style = newStyle;
    }

    public void startAnimating() {

        Drawable drawable = foregroundView.getDrawable();

        // Only frame animations are handled; for any other drawable, visibility is left as it is.
        // The isRunning check keeps a running animation from restarting.
        if (null != drawable && drawable instanceof AnimationDrawable) {
            foregroundView.setVisibility(VISIBLE);
            if (!((AnimationDrawable) drawable).isRunning()) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    public void stopAnimating() {

        Drawable drawable = foregroundView.getDrawable();

        // Hides the foreground and stops the frames; a later startAnimating shows it again.
        if (null != drawable && drawable instanceof AnimationDrawable) {
            foregroundView.setVisibility(GONE);
            ((AnimationDrawable) drawable).stop();
        }
    }


}
