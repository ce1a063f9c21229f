/*
 * Linear layout that reads a child spacing dimension from vzb_childSpacing, defaulting to 0, and
 * inserts a plain View spacer before every child after the first that is added through the
 * two-argument addView. Spacers are real children, so child counts and indices include them.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;

import tv.belsario.R;

/**
 * Class extends {@link LinearLayoutCompat} and provides an option to separate child views with
 * a non tappable spacer view.
 */
public class SpacedLinearLayout extends LinearLayoutCompat {

    private float mChildSpacing;

    public SpacedLinearLayout(Context context) {
        this(context, null);
    }

    public SpacedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_spacedLinearLayoutStyle);
    }

    public SpacedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBSpacedLinearLayout, defStyleAttr, 0);
        mChildSpacing = a.getDimension(R.styleable.VZBSpacedLinearLayout_vzb_childSpacing, 0.0f);
        a.recycle();
    }

    /**
     * Only this overload inserts spacers; a spacer is still added when the spacing is 0, at zero
     * size.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // only add spacer if already has one child
        if (getChildCount() > 0) {
            View spacer = new View(getContext());
            // The spacing is truncated to whole pixels, for example 8.7 px gives 8; only the
            // dimension along the orientation is fixed, and the other wraps content.
            int spacerHeight = (int) mChildSpacing;
            int spacerWidth = (int) mChildSpacing;
            if (getOrientation() == VERTICAL) {
                spacerWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                spacerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // This three-argument overload does not route back through the override above, so
            // adding the spacer does not recurse.
            super.addView(spacer, spacerWidth, spacerHeight);
        }
        super.addView(child, params);
    }
}
