/*
 * Shows a text label over a full-size loading container while a video is buffering or loading. The
 * superclass passes each video status message to respondToStatus, which sets the label text and
 * returns whether this view applies to that status.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;

public class ContentStatusView extends AbstractVideoStatusView {

    private BelsarioTextView mLabel;

    public ContentStatusView(Context context) {
        this(context, null);
    }

    public ContentStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_contentStatusViewStyle);
    }

    public ContentStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyleRes is 0 here; the four-argument constructor passes its own value.
        init(context, attrs, defStyle, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ContentStatusView(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        LayoutInflater.from(context)
                .inflate(R.layout.vzb_view_content_status, this);

        ViewGroup mainContainer = (ViewGroup) findViewById(R.id.vzb_player_loadingContainer);
        // Stretches the inflated container to fill this view in both directions, overriding the
        // size given in its layout.
        mainContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        mainContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        mLabel = (BelsarioTextView) findViewById(R.id.player_loadingLabel);

    }


    @Override
    protected boolean respondToStatus(VideoStatusMessage videoStatusMessage) {

        boolean isVisibleForVideoStatus = true;

        // Comparisons are exact and case-sensitive. "BUFFERING" sets "Buffering" and returns true,
        // while "PLAYING" or a null status returns false and leaves the previous label text in
        // place.
        if ("BUFFERING".equals(videoStatusMessage.getVideoStatus())) {
            mLabel.setText("Buffering");
        } else if ("LOADING".equals(videoStatusMessage.getVideoStatus())) {
            mLabel.setText("Loading");
        } else {
            isVisibleForVideoStatus = false;
        }

        return isVisibleForVideoStatus;

    }

}
