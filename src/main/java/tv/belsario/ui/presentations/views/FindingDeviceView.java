/*
 * Vertical screen shown while a device is searched for: a header with a title and subtitle, a
 * confirm-style action area and a progress indicator that runs from construction on. The
 * constructor inflates the layout, finds the subviews, fixes their layout options, reads the
 * progress style and then starts the indicator. Callers fill in texts and actions through the two
 * getters. It uses DeviceStatusView's progress-style constants and the same indicator view ids.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.helpers.StyleResHelper;

public class FindingDeviceView extends SpacedLinearLayout {

    // String constants
    protected final String LOG_TAG = this.getClass().getSimpleName();

    // Header View
    private HeaderStackView headerStackView;

    // Action controls view
    private ActionControlsView actionControlsView;

    // Spinner
    private int mStatusProgressStyle = DeviceStatusView.STATUS_PROGRESS_BELSARIO;
    /**
     * Only one of these two indicators is visible at a time, picked by mStatusProgressStyle.
     */
    private BelsarioAnimatedIconView mAnimatedIconView;
    private BelsarioProgressSpinner mProgressSpinner;

    public FindingDeviceView(Context context) {
        this(context, null);
    }

    public FindingDeviceView(Context context, @Nullable AttributeSet attrs) {
        // Falls back to the theme's vzb_findingDeviceView attribute for default styling.
        this(context, attrs, R.attr.vzb_findingDeviceView);
    }

    public FindingDeviceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set before inflation so the inflated children stack from top to bottom.
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_finding_device, this);

        headerStackView = (HeaderStackView)findViewById(R.id.header_stack_view);
        mAnimatedIconView = (BelsarioAnimatedIconView)findViewById(R.id.devicestatus_spinner);
        mProgressSpinner = (BelsarioProgressSpinner) findViewById(R.id.devicestatus_progress_spinner);

        actionControlsView = (ActionControlsView)findViewById(R.id.action_controls_view);

        // Apply our styles
        StyleResHelper.getStyleResource(R.styleable.VZBFindingDeviceView_vzb_headerStackViewStyle,
                context, attrs, R.styleable.VZBFindingDeviceView, defStyleAttr);

        // These options are fixed in code, not read from attributes: the header always shows a
        // title and subtitle, and the actions always use the confirm layout.
        headerStackView.setLayoutOption(HeaderStackView.LAYOUT_OPTION_TITLE_AND_SUBTITLE);
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_OPTION_CONFIRM_ACTION);

        // Must run before showSpinner so that the configured style decides which indicator starts.
        applyAttributeSet(context, attrs, defStyleAttr);

        showSpinner();
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        Resources.Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.VZBFindingDeviceView, defStyleAttr, 0);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = ta.getIndex(i);
            if (R.styleable.VZBFindingDeviceView_vzb_statusProgressStyle == attr) {
                // showSpinner treats 0 as the Belsario icon and any other value as the native
                // spinner; an unset attribute keeps the icon.
                mStatusProgressStyle = ta.getInt(R.styleable.VZBFindingDeviceView_vzb_statusProgressStyle,
                        DeviceStatusView.STATUS_PROGRESS_BELSARIO);
            }
        }
        ta.recycle();
    }

    private  void showSpinner() {
        // Spinner
        if (mStatusProgressStyle == DeviceStatusView.STATUS_PROGRESS_BELSARIO) {
            mProgressSpinner.setVisibility(GONE);
            // The visibility check stops the icon animation from being restarted when the icon is
            // already showing.
            if (mAnimatedIconView.getVisibility() != VISIBLE) {
                mAnimatedIconView.setVisibility(VISIBLE);
                mAnimatedIconView.startAnimating();
            }
        } else {
            mAnimatedIconView.setVisibility(GONE);
            if (mProgressSpinner.getVisibility() != VISIBLE) {
                mProgressSpinner.setVisibility(VISIBLE);
                mProgressSpinner.setIndeterminate(true);
            }
        }
    }

    /**
     * Returns the header found at construction; callers set its title and subtitle through it.
     */
    public @NonNull
    HeaderStackView getHeaderStackView() {
        return headerStackView;
    }

    /**
     * Returns the action area found at construction; callers set up the confirm action through it.
     */
    public @NonNull ActionControlsView getActionControlsView() {
        return actionControlsView;
    }
}
