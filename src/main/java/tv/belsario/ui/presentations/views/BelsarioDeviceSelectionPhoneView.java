/*
 * Builds the device-list row that stands for the device running the app, so it can be selected
 * like the other entries. init reuses the shared list-item layout, labels the row as phone or
 * tablet with the upper-cased model name, pads the phone icon and hides the divider. setChecked
 * then swaps the checkbox image, its tint and the title color to show selection.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;

public class BelsarioDeviceSelectionPhoneView extends FrameLayout {

    private TextView mMyDevice;
    private TextView mMyDeviceModel;
    private ImageView mPhoneCheckMark;

    public BelsarioDeviceSelectionPhoneView(Context context) {
        super(context);
        init(context);
    }

    public BelsarioDeviceSelectionPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsarioDeviceSelectionPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public BelsarioDeviceSelectionPhoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View v = inflate(context, R.layout.vzb_layout_device_list_item, this);

        // Both colors are read once at construction: the subtext color goes only on the model
        // line, and the gray fills the whole row.
        int subtextColor = getResources().getColor(R.color.vzb_subtext_default);
        int backgroundColor = getResources().getColor(R.color.vzb_device_gray);

        setBackgroundColor(backgroundColor);

        mMyDevice = v.findViewById(R.id.vzb_deviceListItem_friendlyNameTextView);
        // UiUtils.isPhone chooses the title string; any device not reported as a phone is labeled
        // a tablet.
        final String myPhoneTitle = UiUtils.isPhone(context) ? context.getString(R.string.vzb_my_phone)
                : context.getString(R.string.vzb_my_tablet);
        mMyDevice.setText(myPhoneTitle);

        mMyDeviceModel = v.findViewById(R.id.vzb_deviceListItem_deviceTypeTextView);
        // Build.MODEL is the device's model string, upper-cased like the device name in the
        // scanning row.
        mMyDeviceModel.setText(Build.MODEL.toUpperCase());
        mMyDeviceModel.setTextColor(subtextColor);

        mPhoneCheckMark = v.findViewById(R.id.radio_select);

        ImageView phoneIcon = v.findViewById(R.id.vzb_deviceListItem_iconView);
        // Padding is 8 dp, scaled by the display density and rounded to the nearest pixel.
        final float density = getResources().getDisplayMetrics().density;
        // For example, density 2.625 gives 21.0 + 0.5 = 21.5, cast to 21 px; density 1.5 gives
        // 12.5, truncated to 12.
        final int padding = (int) (8 * density + 0.5f);
        phoneIcon.setPadding(padding, padding, padding, padding);
        phoneIcon.setImageResource(R.drawable.vzb_ic_phone);

        final View divider = v.findViewById(R.id.divider);
        // INVISIBLE hides the divider but keeps its space in the layout.
        divider.setVisibility(INVISIBLE);
    }

    /**
     * Each call sets the icon, tint and title color in full, so calling it again with the same
     * value is harmless.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            setCheckedState();
        } else {
            setUncheckedState();
        }
    }

    private void setUncheckedState() {
        mPhoneCheckMark.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        // A transparent filter with the default SRC_ATOP mode leaves the inactive drawable's own
        // colors, undoing the checked tint.
        mPhoneCheckMark.setColorFilter(getResources().getColor(android.R.color.transparent));
        mMyDevice.setTextColor(getResources().getColor(R.color.vzb_device_default_active_selector));
    }

    private void setCheckedState() {
        mPhoneCheckMark.setImageResource(R.drawable.vzb_ic_checkbox);
        // The same selector color tints both the checkbox and the title, so they change together.
        mPhoneCheckMark.setColorFilter(getResources().getColor(R.color.vzb_device_phone_selector));
        mMyDevice.setTextColor(getResources().getColor(R.color.vzb_device_phone_selector));
    }
}
