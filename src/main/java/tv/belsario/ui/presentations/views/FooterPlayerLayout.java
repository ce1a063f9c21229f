/*
 * Player footer built as a ConstraintLayout whose title and subtitle text views are created in
 * code, each one only when its style attribute names a resource. Each created view is themed with
 * that style, given a fixed id and pinned to the top and start edges through a ConstraintSet; the
 * subtitle goes under the title when both exist. setTitle and setSubTitle fill whichever views
 * exist and skip the others. setSubTitle also collapses or expands the subtitle's height.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * The player-footer
 * Supports the following sub-views:
 * 1. Title
 * 2. Subtitle
 */
public class FooterPlayerLayout extends ConstraintLayout {

    // String constants
    private static final String LOG_TAG = "FooterPlayerLayout";

    /**
     * Null when the matching style attribute is absent; every setter checks for that.
     */
    private BelsarioTextView mTitle;
    private BelsarioTextView mSubtitle;
    private AudioControlSeekBar mAudioControlSeekBar;

    public FooterPlayerLayout(Context context) {
        this(context, null);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs) {
        // The default style comes from the theme's vzb_footerPlayerLayoutStyle attribute.
        this(context, attrs, R.attr.vzb_footerPlayerLayoutStyle);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Title and subtitle views exist only if their style attributes are set. Otherwise the
        // fields stay null. The subtitle, when present, is then collapsed to zero height.
        LayoutInflater.from(context).inflate(R.layout.vzb_layout_footer_player, this);

        // Apply styles
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // Update layout params
        if (null != mSubtitle)
            mSubtitle.getLayoutParams().height = 0;
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.VZBFooterPlayerLayout, defStyleAttr, defStyleRes);
        // -1 stands for an unset attribute; the checks below compare against it.
        final int titleStyle = a.getResourceId(R.styleable.VZBFooterPlayerLayout_vzb_titleTextViewStyle, -1);
        final int subtitleStyle = a.getResourceId(R.styleable.VZBFooterPlayerLayout_vzb_subTitleTextViewStyle, -1);
        Logger.d(LOG_TAG, "applyAttributeSet titleStyle " + titleStyle + " subtitleStyle " + subtitleStyle);

        ConstraintSet cSet = new ConstraintSet();
        // Snapshot of the current children's constraints. Each block below clones again after
        // addView so that the set includes the view it just added.
        cSet.clone(this);
        if (-1 != titleStyle) {
            // Let us add the title to ourselves
            mTitle = new BelsarioTextView(new ContextThemeWrapper(context, titleStyle), null, 0);
            // A fixed id is needed because ConstraintSet addresses views by id.
            mTitle.setId(R.id.vzb_footer_player_layout_title);
            mTitle.setEllipsize(TextUtils.TruncateAt.END);

            // MATCH_CONSTRAINT makes the width come from the constraints, while the height follows
            // the text.
            ConstraintLayout.LayoutParams layoutparams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            mTitle.setLayoutParams(layoutparams);
            addView(mTitle);

            cSet.clone(this);
            cSet.connect(mTitle.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
            cSet.connect(mTitle.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
            // applyTo writes the collected constraints back onto this layout's children.
            cSet.applyTo(this);

            Logger.d(LOG_TAG, "Added title textview");
        }

        if (-1 != subtitleStyle) {
            // Let us add the subtitle to ourselves
            mSubtitle = new BelsarioTextView(new ContextThemeWrapper(context, subtitleStyle), null, 0);
            mSubtitle.setId(R.id.vzb_footer_player_layout_subtitle);
            mSubtitle.setEllipsize(TextUtils.TruncateAt.END);

            ConstraintLayout.LayoutParams layoutparams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            mSubtitle.setLayoutParams(layoutparams);

            addView(mSubtitle);

            cSet.clone(this);
            // The subtitle sits below the title, or at the top when no title was created.
            if (null != mTitle)
                cSet.connect(mSubtitle.getId(), ConstraintSet.TOP, mTitle.getId(), ConstraintSet.BOTTOM, 0);
            else
                cSet.connect(mSubtitle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            cSet.connect(mSubtitle.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
            cSet.applyTo(this);

            Logger.d(LOG_TAG, "Added subtitle textview");
        }

        // Recycled only after both views are built; the style ids were already copied into locals.
        a.recycle();
    }

    public void setTitle(String title) {
        // Ignored when no title view was created.
        if (null != mTitle)
            mTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {

        if (null != mSubtitle) {
            // Example: setSubTitle("Live") shows the view with that text at wrap-content height.
            // setSubTitle("") or null sets the height to 0, so the old text stays but takes no
            // space.
            if (null != subTitle && !subTitle.isEmpty()) {
                mSubtitle.setVisibility(VISIBLE);
                mSubtitle.setText(subTitle);
                mSubtitle.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            }
            else {
                mSubtitle.getLayoutParams().height = 0;
            }
            // Changing layout params in place doesn't start a layout pass, so one is requested
            // here.
            mSubtitle.requestLayout();
        }
    }

    public void setDevice(DeviceInstance device) {
        // Does nothing when the device or the seek bar is null; otherwise the seek bar gets the
        // device's controller and is made visible.
        if (null != device && null != mAudioControlSeekBar) {
            mAudioControlSeekBar.setDeviceController(device.mDeviceController);
            mAudioControlSeekBar.setVisibility(VISIBLE);
        }
    }
}
