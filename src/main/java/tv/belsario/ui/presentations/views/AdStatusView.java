/*
 * Overlay that appears only while a video is paused for an ad. It inflates a spinner and a label
 * into itself, and on each status message respondToStatus either fills in the ad progress and
 * returns true, or returns false so the base class hides the view.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

public class AdStatusView extends AbstractVideoStatusView {

    /**
     * Both child views are looked up in init; they stay null if the inflated layout does not
     * contain those ids.
     */
    private BelsarioProgressSpinner mSpinner;
    private BelsarioTextView mLabel;

    private String mAdStatusLabelText;

    public AdStatusView(Context context) {
        this(context, null);
    }

    public AdStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_adStatusViewStyle);
    }

    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default style resource is 0, so only the style attribute supplies defaults on this path.
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.vzb_view_ad_status, this);
        mSpinner = findViewById(R.id.vzb_player_adProgressbar);
        mLabel = findViewById(R.id.vzb_player_adProgressTextView);
    }

    @Override
    protected boolean respondToStatus(VideoStatusMessage status) {
        // Any other video status returns false, and the base class then sets this view to GONE.
        if ("PAUSED_BY_AD".equals(status.getVideoStatus())) {
            // Both values must be positive to show progress; for example duration 30 and position
            // 10 show "Ad" above the display text for 20 remaining, with the spinner at 10 of 30.
            if (status.getAdPosition() > 0 && status.getAdDuration() > 0) {
                mAdStatusLabelText = "Ad\n" + StringUtils.getDisplayTimeText((int) (status.getAdDuration() - status.getAdPosition()));
                mSpinner.setIndeterminate(false);
                mSpinner.updateProgress((int) status.getAdPosition(), (int) status.getAdDuration());
            } else {
                // Before the ad reports its position and duration, an indeterminate spinner and a
                // loading label are shown instead.
                mAdStatusLabelText = "Ad\nLoading";
                mSpinner.setIndeterminate(true);
            }
            mLabel.setText(mAdStatusLabelText);
            return true;
        }
        return false;
    }
}
