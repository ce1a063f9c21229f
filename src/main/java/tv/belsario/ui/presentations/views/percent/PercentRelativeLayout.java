package tv.belsario.ui.presentations.views.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The relative layout that the screen containers build on. Children are laid out as in a
 * RelativeLayout; no percentage attributes are read.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
