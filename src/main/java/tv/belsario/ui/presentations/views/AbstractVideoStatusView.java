/*
 * Status widget that hides or shows itself based on each video status message it receives.
 * updateStatus asks respondToStatus whether the message concerns this view, making the view
 * VISIBLE on true and GONE on false, so subclasses only decide relevance and update their own
 * content inside that hook.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import tv.belsario.sync.message.VideoStatusMessage;

public class AbstractVideoStatusView extends RelativeLayout implements VideoControlWidget {

    public AbstractVideoStatusView(Context context) {
        super(context);
    }

    public AbstractVideoStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void updateStatus(VideoStatusMessage status) {
        // GONE rather than INVISIBLE, so a view that ignores the current status also gives up its
        // space in the layout.
        if (respondToStatus(status)) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * The default accepts every status, which keeps this base view visible for all messages.
     */
    protected boolean respondToStatus(VideoStatusMessage status) {
        return true;
    }
}
