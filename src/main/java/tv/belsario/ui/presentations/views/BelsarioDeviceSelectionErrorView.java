/*
 * Fallback content for the device-selection screen, with one message for when the device is on the
 * local network and another for when it is not. Each time the view is made VISIBLE, the overridden
 * setVisibility rereads the network state. It then refills the title, body, icon and content
 * description before the visibility change takes effect. The caller supplies the learn-more
 * button's listener.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.belsario.R;
import tv.belsario.environment.Environment;

public class BelsarioDeviceSelectionErrorView extends FrameLayout {

    private BelsarioImageView connectionErrorIcon;
    private TextView title;
    private TextView body;
    private Button btnLearnMore;

    public BelsarioDeviceSelectionErrorView(Context context) {
        super(context);
        init(context);
    }

    public BelsarioDeviceSelectionErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsarioDeviceSelectionErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public BelsarioDeviceSelectionErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View v = inflate(context, R.layout.vzb_layout_device_list_error_fallback, this);

        title = v.findViewById(R.id.vzb_deviceSelectionError_titleTextView);
        body = v.findViewById(R.id.vzb_deviceSelectionError_bodyTextView);
        connectionErrorIcon = v.findViewById(R.id.vzb_deviceSelectionError_iconView);
        btnLearnMore = v.findViewById(R.id.vzb_deviceSelectionError_learnMoreButton);
    }

    @Override
    public void setVisibility(int visibility) {
        // Content is refreshed on every VISIBLE call, repeats included, so a network change since
        // the last show is picked up; other visibility values leave the text as it was.
        if (visibility == VISIBLE) {
            show();
        }
        super.setVisibility(visibility);
    }

    private void show() {
        // Being connected to the local network selects the no-devices strings and icon; otherwise
        // the not-connected strings and icon are used.
        if (Environment.isConnectedToLocalNetwork()) {
            // The content description changes with the text, so accessibility services announce
            // which case is shown.
            setContentDescription(getResources().getString(R.string.vzb_no_devices_screen));
            title.setText(getContext().getString(R.string.vzb_no_devices_title));
            body.setText(getContext().getString(R.string.vzb_no_devices_body));
            connectionErrorIcon.setImageResource(R.drawable.vzb_ic_no_device);
        } else {
            setContentDescription(getResources().getString(R.string.vzb_no_wifi_screen));
            title.setText(getContext().getString(R.string.vzb_no_wifi_title));
            body.setText(getContext().getString(R.string.vzb_no_wifi_body));
            connectionErrorIcon.setImageResource(R.drawable.vzb_ic_no_wifi);
        }
    }

    public void setOnButtonClickListener (View.OnClickListener listener) {
        // Passing null removes the current listener, as for any View.
        btnLearnMore.setOnClickListener(listener);
    }
}
