package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import tv.belsario.R;

/**
 * BelsarioLoadingSpinner is a modified ProgressBar which encapsulates the logic to set the
 * vzb_loading_spinner.xml drawable and tint it. In order to set the tint programmatically,
 * use {@link #tint(int)} and in order to set own own tintColor via XML use the attr vzb_tintColor
 */
public class BelsarioLoadingSpinner extends ProgressBar {

    private AttributeSet mAttrs;

    public BelsarioLoadingSpinner(Context context) {
        super(context);
        init();
    }

    public BelsarioLoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mAttrs = attrs;
        init();
    }

    public BelsarioLoadingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mAttrs = attrs;
        init();
    }

    protected void init() {
        // The drawable must be set before tint(), because tint() reads getIndeterminateDrawable().
        setIndeterminateDrawable(getResources().getDrawable(R.drawable.vzb_loading_spinner));
        setIndeterminate(true);

        // mAttrs is null for spinners created in code, so they keep the drawable's own colours.
        if (null != mAttrs) {
            TypedArray attributeArray = getContext().obtainStyledAttributes(mAttrs, R.styleable.VZBTintView);
            int color = attributeArray.getColor(R.styleable.VZBTintView_vzb_tintColor, 0);
            attributeArray.recycle();
            // When vzb_tintColor is absent, color is 0. With SRC_ATOP a fully transparent filter
            // leaves the pixels unchanged.
            tint(color);
        }
    }

    /**
     * Tint the spinner's indeterminate drawable with the specified color
     *
     * @param color
     */
    public void tint(int color) {
        // mutate() keeps the tint from spreading to other users of the same spinner resource.
        getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
