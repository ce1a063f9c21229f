/*
 * Stacks a centred title label above a centred subtitle label in a vertical LinearLayout, each
 * label spanning the full width and styled from its own theme attribute. Callers choose whether
 * the subtitle shows through setLayoutOption, and set the text through the two setters or through
 * the returned TextViews.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;

/**
 * A stack view for title and sub-title labels
 */
public class HeaderStackView extends LinearLayout {

    public static final int LAYOUT_OPTION_TITLE = 0;
    public static final int LAYOUT_OPTION_TITLE_AND_SUBTITLE = 1;

    private final BelsarioTextView titleTextView;
    private final BelsarioTextView subTitleTextView;

    public HeaderStackView(Context context) {
        this(context, null);
    }

    public HeaderStackView(Context context, @Nullable AttributeSet attrs) {
        // Defaults the container style to the theme's vzb_overlayHeaderStackView attribute.
        this(context, attrs, R.attr.vzb_overlayHeaderStackView);
    }

    public HeaderStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        // The labels get null attrs, so their appearance comes only from the overlay label style
        // attributes in the theme; adding the title first places it on top in the vertical stack.
        titleTextView = new BelsarioTextView(context, null, R.attr.vzb_overlayTitleLabelStyle);
        titleTextView.setGravity(Gravity.CENTER);
        LinearLayoutCompat.LayoutParams titleTextViewLayoutParams =
                new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        addView(titleTextView, titleTextViewLayoutParams);

        subTitleTextView = new BelsarioTextView(context, null, R.attr.vzb_overlaySubtitleLabelStyle);
        subTitleTextView.setGravity(Gravity.CENTER);
        LinearLayoutCompat.LayoutParams subTitleTextViewLayoutParams =
                new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        addView(subTitleTextView, subTitleTextViewLayoutParams);
    }

    /**
     * Both labels start visible; any value other than the two constants leaves visibility as it
     * was. Either option makes the title visible, and only the subtitle is toggled, for example
     * LAYOUT_OPTION_TITLE hides it with GONE so it takes no space.
     */
    public void setLayoutOption(@LayoutOption int layoutOption) {
        if (LAYOUT_OPTION_TITLE == layoutOption) {
            titleTextView.setVisibility(VISIBLE);
            subTitleTextView.setVisibility(GONE);
        } else if (LAYOUT_OPTION_TITLE_AND_SUBTITLE == layoutOption) {
            titleTextView.setVisibility(VISIBLE);
            subTitleTextView.setVisibility(VISIBLE);
        }
    }

    @NonNull
    public TextView getTitleTextView() {
        return titleTextView;
    }

    @NonNull
    public void setTitleTextView(String title) {
        titleTextView.setText(title);
    }

    @NonNull
    public void setSubTitleTextView(String title) {
        subTitleTextView.setText(title);
    }

    @NonNull
    public TextView getSubTitleTextView() {
        return subTitleTextView;
    }

    /**
     * SOURCE retention means the allowed values are checked only by lint at build time; nothing
     * restricts the int at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            LAYOUT_OPTION_TITLE,
            LAYOUT_OPTION_TITLE_AND_SUBTITLE,
    })
    public @interface LayoutOption {
    }
}
