/*
 * Vertical stack with a device info view above a header stack view, both created in code. Each
 * child gets the same attribute set as this container but its own default style attribute, so
 * attributes written on this view's XML tag are also offered to both children.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import tv.belsario.R;

public class DeviceInfoStackView extends LinearLayout {

    @NonNull
    private final DeviceInfoView deviceInfoView;

    @NonNull
    private final HeaderStackView headerStackView;

    public DeviceInfoStackView(Context context) {
        this(context, null);
    }

    public DeviceInfoStackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_deviceInfoStackViewStyle);
    }

    public DeviceInfoStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);

        // Added first, so it sits at the top of the vertical stack.
        deviceInfoView = new DeviceInfoView(context, attrs, R.attr.vzb_deviceInfoViewStyle);
        addView(deviceInfoView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ));

        // Added second, so it sits below the device info view.
        headerStackView = new HeaderStackView(context, attrs, R.attr.vzb_headerStackViewStyle);
        addView(headerStackView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ));
    }

    @NonNull
    public DeviceInfoView getDeviceInfoView() {
        return deviceInfoView;
    }

    @NonNull
    public HeaderStackView getHeaderStackView() {
        return headerStackView;
    }
}
