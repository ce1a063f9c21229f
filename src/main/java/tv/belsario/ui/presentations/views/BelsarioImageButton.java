/*
 * Image button whose icon and background are tinted from theme attributes according to a checked
 * flag, with an optional force-hide lock. The constructor reads the colors and the force-hide
 * flag, installs a state-list background and applies the unchecked tint. Each image setter then
 * reruns setChecked, so a newly set drawable gets the tint for the current state. A color left at
 * 0 counts as unset and skips that tint. setEnabled fades the button between opacities, and
 * setVisibility keeps it GONE while force-hide is on.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

import tv.belsario.R;
import tv.belsario.ui.helpers.BackgroundStyleHelper;

/**
 * Default UI button for Belsario UI sdk.
 *
 * <p>
 *     This button will automatically apply Belsario default theme styles
 * </p>
 * Customizable styles:
 *  vzb_srcColor: tint color on enabled and unchecked state
 *  vzb_checkedSrcColor: tint color on checked state
 *  vzb_checkedBackgroundColor: background tint color on checked state
 *  vzb_forceHide: keeps the button hidden
 */
public class BelsarioImageButton extends ImageButton {
    private int srcColor = 0;
    private int checkedSrcColor = 0;
    private int checkedBackgroundColor = 0;

    private boolean isChecked;
    private boolean forceHide;

    private StateListDrawable backgroundDrawable;

    public BelsarioImageButton(Context context) {
        this(context, null);
    }

    public BelsarioImageButton(Context context, AttributeSet attrs) {
        // When no explicit style is given, the vzb_buttonStyle theme attribute supplies the
        // defaults.
        this(context, attrs, R.attr.vzb_buttonStyle);
    }

    public BelsarioImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.VZBButton, defStyleAttr, 0);
        int n = a.getIndexCount();

        // Looping over the indexes present visits only attributes set in XML or a style, so unset
        // ones keep their field defaults of 0 or false.
        for (int i = 0; i < n;i++) {
            int attr = a.getIndex(i);
            if (R.styleable.VZBButton_vzb_srcColor == attr) {
                srcColor = a.getColor(attr, srcColor);
            } else if (R.styleable.VZBButton_vzb_checkedSrcColor == attr) {
                checkedSrcColor = a.getColor(attr, checkedSrcColor);
            } else if (R.styleable.VZBButton_vzb_checkedBackgroundColor == attr) {
                checkedBackgroundColor = a.getColor(attr, checkedBackgroundColor);
            } else if (R.styleable.VZBButton_vzb_forceHide == attr) {
                setForceHide(a.getBoolean(attr, false));
            }
        }
        // The TypedArray must be recycled after use; the values it held are already copied into
        // fields.
        a.recycle();

        // The state-list background is kept so applyColorFilter can put it back after a checked
        // background tint.
        backgroundDrawable = BackgroundStyleHelper.applyBackgroundDrawableStateList(this, attrs, defStyleAttr, 0);
        applyColorFilter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setChecked(isChecked);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setChecked(isChecked);
    }

    @Override
    public void setImageIcon(Icon icon) {
        super.setImageIcon(icon);
        setChecked(isChecked);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setChecked(isChecked);
    }

    private void applyColorFilter() {
        if (null != getDrawable() && srcColor != 0) {
            // mutate gives this drawable its own state, so the filter doesn't tint other views
            // that share the same resource.
            getDrawable().mutate().setColorFilter(srcColor, PorterDuff.Mode.SRC_ATOP);
        }
        // Clearing the current background's filter removes any checked tint before the stored
        // state-list background is set back.
        getBackground().clearColorFilter();
        ViewCompat.setBackground(this, backgroundDrawable);
    }

    private void applyCheckedColorFilter() {
        if (null != getDrawable() && checkedSrcColor != 0) {
            getDrawable().mutate().setColorFilter(checkedSrcColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (checkedBackgroundColor != 0) {
            // SRC_ATOP paints the color only over the background's opaque pixels, keeping its
            // shape.
            getBackground().mutate().setColorFilter(checkedBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        // The flag is stored before tinting so the image setters can reapply the same state later.
        isChecked = checked;
        if (checked) {
            applyCheckedColorFilter();
        } else {
            applyColorFilter();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only a real change starts a fade. cancel stops any fade in progress, so quick toggles
        // end on the latest target: alpha 1 when enabled, 0.45 when disabled.
        if (isEnabled() != enabled) {
            animate().cancel();
            if (enabled) {
                animate().alpha(1f).setDuration(300);
            } else {
                animate().alpha(0.45f).setDuration(300);
            }
        }
        super.setEnabled(enabled);
    }

    public void setForceHide(boolean forceHide) {
        this.forceHide = forceHide;
        if (forceHide) {
            // Clearing force-hide doesn't make the button visible again; a later setVisibility
            // call is needed for that.
            setVisibility(GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (forceHide) {
            // While force-hide is on, any requested visibility is replaced with GONE.
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }
}
