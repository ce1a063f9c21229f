/*
 * Percent-based layout that pads itself once on construction: left, right and bottom use
 * vzb_screen_container_padding, and top uses the theme's action bar height, or that same padding
 * when the theme gives none.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.percent.PercentRelativeLayout;

public class ScreenContainerLayout extends PercentRelativeLayout {
    public ScreenContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = this.getResources().getDimension(R.dimen.vzb_screen_container_padding);
        int actionBarHeight = actionBarHeight(context);

        if (0 == actionBarHeight) {
            // no actionBarHeight defined in the current theme
            actionBarHeight = (int) d;
        }

        // The padding dimension is truncated to whole pixels, for example 16.5 px becomes 16.
        setPadding((int) d, actionBarHeight, (int) d, (int) d);
    }

    /**
     * Returns 0 when actionBarSize does not resolve; otherwise converts the dimension to pixels,
     * for example 56dp at density 2 gives 112 px.
     */
    private int actionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }
}
