package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * Bottom sheet listing devices. Its peek height is header, list header, up to 6.5 rows, phone row
 * and help button.
 */
public class DeviceListBottomSheetView extends BottomSheetLayout {

    private final static String LOG_TAG = "DeviceListBottomSheet";

    /**
     * A fractional count leaves the seventh row half visible when collapsed.
     */
    private static final float COLLAPSED_STATE_DEVICE_COUNT_MAX = 6.5f;

    private ListView listView;
    private View helpButton;
    private View counterWeightView;

    private DeviceListView deviceListView;
    private View bottomSheetHeader;
    private View deviceListHeaderView;
    private View phoneView;
    private int mHelpButtonHeight = -1;

    public DeviceListBottomSheetView(Context context) {
        this(context, null);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls super directly because this class's setContentView does nothing.
        super.setContentView(R.layout.vzb_view_device_list_bottom_sheet);

        bottomSheetHeader = getHeaderView();

        deviceListView = findViewById(R.id.device_list_view);
        deviceListHeaderView = deviceListView.getHeaderView();
        listView = deviceListView.getListView();
        listView.setDividerHeight(-1);

        phoneView = deviceListView.getLocalDeviceView();
        helpButton = deviceListView.getHelpButton();
        counterWeightView = findViewById(R.id.bottom_sheet_counter_weight_view);

        setUpBottomSheet();
    }

    @Override
    public void setContentView(int id) {
        // disallow. use R.layout.vzb_view_device_list_bottom_sheet for content view.
    }

    @Override
    public void showContentView() {
        // Settle the sheet in the collapsed state shortly after it is shown
        postDelayed(new Runnable() {
            @Override
            public void run() {
                getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, 100);
    }

    public void updateData(ArrayList<DeviceInstance> items) {
        deviceListView.updateData(items);
        onDeviceListChanged();
    }

    /**
     * Peek height is refreshed first so the replayed onSlide uses the new item count. Only settled
     * states are replayed, with offset 1 when expanded and 0 when collapsed.
     */
    public void onDeviceListChanged() {
        refreshPeekHeight();

        BottomSheetBehavior bottomSheetBehavior = getBottomSheetBehavior();
        // trigger calculation because data changed
        int state = bottomSheetBehavior.getState();
        if (state == BottomSheetBehavior.STATE_EXPANDED || state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetCallback.onSlide(this, state == BottomSheetBehavior.STATE_EXPANDED ? 1 : 0);
        }
    }

    public DeviceListView getDeviceListView() {
        return deviceListView;
    }

    private void setUpBottomSheet() {
        // Sync the state
        addBottomSheetCallback(bottomSheetCallback);

        // Get the collapsed height from header + list with an optional number of visible items.
        Log.i(LOG_TAG, "Refresh peek height");
        refreshPeekHeight();
    }

    private void refreshPeekHeight() {
        int measuredPeekHeight = getCollapsedViewHeight(getCollapsedDeviceCount());

        // A zero result keeps the previous peek height.
        if (measuredPeekHeight != 0) {
            BottomSheetBehavior bottomSheetBehavior = getBottomSheetBehavior();
            bottomSheetBehavior.setPeekHeight(measuredPeekHeight);
        }

        Log.d(LOG_TAG, "RefreshPeekHeight: " + measuredPeekHeight);
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            Log.d(LOG_TAG, String.format("onStateChanged: %s", bottomSheetBehaviorStateString(newState)));
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            float collapsedDeviceCount = getCollapsedDeviceCount();

            // space left above the collapsed height
            int deviceListMaxCollapsedHeight = getRootViewHeight() - getCollapsedViewHeight(collapsedDeviceCount);
            // the height of list view with the device list height in collapsed state
            int listViewCollapsedHeight = (int) (Math.min(deviceListView.getListItemCount(), collapsedDeviceCount) * deviceListView.getListViewItemHeight());
            // there is an extra amount of devices, those that we want to completely hide
            int extraDevicesHeight = (int) ((deviceListView.getListItemCount() - collapsedDeviceCount) * deviceListView.getListViewItemHeight());
            // clamp the extra devices to deviceListMaxCollapsedHeight, so that it never goes over the max reserved bound
            int listViewExpandedOffsetHeight = Math.min(extraDevicesHeight, deviceListMaxCollapsedHeight);

            int listViewHeight;
            // set the layoutParams for the list view, it has its normal collapsed height
            // and that amount from the counter weight view, which will be later subtracted to perform the animation
            int counterWeightHeight = listViewExpandedOffsetHeight;
            if ((slideOffset > 0)) {
                // slide upwards, subtract the counter weight amount from the weight amount
                counterWeightHeight -= listViewExpandedOffsetHeight * slideOffset;
                // we only set the remainder of distributed weight amount to the list view
                listViewHeight = listViewCollapsedHeight + (listViewExpandedOffsetHeight - counterWeightHeight);
            } else {
                // slide below limit, the list view collapsed height doesn't change, all weight is in the counter weight
                listViewHeight = listViewCollapsedHeight;
            }

            listView.getLayoutParams().height = listViewHeight;
            counterWeightView.getLayoutParams().height = counterWeightHeight;
            listView.requestLayout();
            counterWeightView.requestLayout();

            Log.v(LOG_TAG, "onSlide: " + slideOffset + ", list = " + listViewHeight + ", counter = " + counterWeightHeight
                    + ", availableSpace = " + deviceListMaxCollapsedHeight);
        }
    };

    /**
     * Float because it can be 6.5.
     */
    private float getCollapsedDeviceCount() {
        return Math.min(deviceListView.getListItemCount(), COLLAPSED_STATE_DEVICE_COUNT_MAX);
    }

    /**
     * Returns the laid-out height, which is 0 before the first layout.
     */
    private int getRootViewHeight() {
        measure(0, 0);
        return getHeight();
    }

    /**
     * measure(0, 0) measures unconstrained. The larger of the laid-out and measured height is used
     * so values are nonzero before layout.
     */
    private int getCollapsedViewHeight(float itemCount) {
        bottomSheetHeader.measure(0, 0);
        deviceListHeaderView.measure(0, 0);
        phoneView.measure(0, 0);
        helpButton.measure(0, 0);

        int bottomSheetHeaderHeight = Math.max(bottomSheetHeader.getHeight(), bottomSheetHeader.getMeasuredHeight());
        int headerHeight = Math.max(deviceListHeaderView.getHeight(), deviceListHeaderView.getMeasuredHeight());
        int listViewHeight = (int) (itemCount * deviceListView.getListViewItemHeight());
        int phoneViewHeight = Math.max(phoneView.getHeight(), phoneView.getMeasuredHeight());
        int helpButtonHeight = Math.max(helpButton.getHeight(), helpButton.getMeasuredHeight());
        Log.i(LOG_TAG, "bottomSheetHeaderHeight = " + bottomSheetHeaderHeight
            + ",headerHeight = " + headerHeight
            + ",listViewHeight = " + listViewHeight
            + ",phoneViewHeight = " + phoneViewHeight
            + ",helpButtonHeight = " + helpButtonHeight
            + ",mHelpButtonHeight = " + mHelpButtonHeight);

        return bottomSheetHeaderHeight +
                headerHeight +
                listViewHeight +
                phoneViewHeight +
                (mHelpButtonHeight == -1 ? helpButtonHeight : mHelpButtonHeight);
    }

    private String bottomSheetBehaviorStateString(int state) {
        switch (state) {
            case BottomSheetBehavior.STATE_DRAGGING: return "DRAGGING";
            case BottomSheetBehavior.STATE_SETTLING: return "SETTLING";
            case BottomSheetBehavior.STATE_EXPANDED: return "EXPANDED";
            case BottomSheetBehavior.STATE_COLLAPSED: return "COLLAPSED";
            case BottomSheetBehavior.STATE_HIDDEN: return "HIDDEN";
            default: return "UNKNOWN";
        }
    }

    /**
     * Overrides the measured help button height; -1 restores it. Takes effect on the next peek
     * height refresh.
     */
    public void setHelpButtonHeight(int height) {
        mHelpButtonHeight = height;
    }
}
