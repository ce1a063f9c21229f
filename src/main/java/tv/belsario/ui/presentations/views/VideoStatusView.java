/*
 * Hosts two status views, one for content and one for ads, both created hidden and filling this
 * view, and forwards every status message to both. Each child is built from the same attrs but
 * with its own default style attribute. XML set on this view is therefore shared, while their
 * themed defaults differ.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;

/**
 * View that shows playback status
 */
public class VideoStatusView extends AbstractVideoStatusView {

    // Members

    private AbstractVideoStatusView mContentStatusView;
    private AbstractVideoStatusView mAdStatusView;

    public VideoStatusView(Context context) {
        this(context, null);
    }

    public VideoStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }


    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Both children start GONE; this class never changes their visibility itself.
        mContentStatusView = new ContentStatusView(context, attrs, R.attr.vzb_contentStatusViewStyle);
        mContentStatusView.setVisibility(View.GONE);
        addView(mContentStatusView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mAdStatusView = new AdStatusView(context, attrs, R.attr.vzb_adStatusViewStyle);
        mAdStatusView.setVisibility(View.GONE);
        // Added after the content view, so it draws on top where both are visible.
        addView(mAdStatusView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected boolean respondToStatus(VideoStatusMessage videoStatusMessage) {

        // Both children get every message regardless of its content, and true is returned
        // unconditionally.
        mContentStatusView.updateStatus(videoStatusMessage);
        mAdStatusView.updateStatus(videoStatusMessage);

        return true;
    }

}
