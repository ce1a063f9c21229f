/*
 * Drives the older device-picker list: each row is inflated from a layout and styled from the
 * current device model's connected, selected, preselected and power states. On every data change,
 * the ListView's height or padding is recomputed from one measured row. The adapter keeps its own
 * context, list view and device list alongside the base class's fields. Rows, counts and sizing
 * read only its own fields. The constructor sorts the given list with the selected device first,
 * and updateDeviceList and the base setMaxNumberOfVisibleRowItems both end in this class's
 * notifyDataSetChanged.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

/**
 * Row limits here come from fixed per-form-factor counts; the base mMaxNumberOfRowItems set
 * through setMaxNumberOfVisibleRowItems only triggers a resize and does not change its size.
 */
public class DeviceListAdapterV1 extends AbstractScreenDeviceListAdapter {

    /**
     * Caches a row's child views so recycled rows skip findViewById. Each set* method sets both
     * text colors, the selector icon and both progress bars, so a recycled row keeps nothing from
     * the device it showed before. As an inner class it reads this adapter's own mContext.
     */
    private class ViewHolder {
        private TextView deviceNameTextView;
        private TextView deviceTypeTextView;
        private ImageView deviceIconThumbnail;
        private ImageView deviceSelectorIcon;
        private ProgressBar connectingProgressBar;
        private ProgressBar poweringOnProgressBar;
        private View divider;

        public ViewHolder() {
        }

        /**
         * Connected look: the name and checkbox use the device's selector color. mutate() gives
         * this row's drawable its own state, so the color filter does not spread to other rows
         * that use the same checkbox resource.
         */
        public void setConnected(DeviceInstance device) {
            int selectorColor = ContextCompat.getColor(mContext.get(),
                    UiUtils.getDeviceSelectorColor(device));
            int subTextColor = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);
            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);

            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(selectorColor);
            deviceTypeTextView.setTextColor(subTextColor);
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox);
            deviceSelectorIcon.getDrawable().mutate().setColorFilter(selectorColor, PorterDuff.Mode.SRC_ATOP);
            // The connecting bar is set GONE and frees its space, while the powering-on bar is set
            // INVISIBLE and keeps its slot; every state hides them this way unless it shows one.
            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Connecting look: the name uses the selector color, the checkbox is the inactive one
         * tinted with the off color, and the connecting spinner is shown.
         */
        public void setConnecting(DeviceInstance device) {
            int selectorColor = ContextCompat.getColor(mContext.get(),
                    UiUtils.getDeviceSelectorColor(device));
            int subTextColor = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);
            int deviceOffColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);
            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(selectorColor);
            deviceTypeTextView.setTextColor(subTextColor);
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            deviceSelectorIcon.setColorFilter(deviceOffColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), deviceOffColor);

            connectingProgressBar.setVisibility(View.VISIBLE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Power-on look: the texts and the power icon use the selector color passed through
         * UiUtils.alphaColor with fixed factors, and the powering-on spinner is shown.
         */
        public void setPoweringOn(DeviceInstance device) {

            int selectorColor = ContextCompat.getColor(mContext.get(),
                    UiUtils.getDeviceSelectorColor(device));
            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);

            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(UiUtils.alphaColor(0.58, selectorColor));
            deviceTypeTextView.setTextColor(UiUtils.alphaColor(0.58, selectorColor));
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
            deviceSelectorIcon.setColorFilter(UiUtils.alphaColor(0.39, selectorColor));
            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Look for a device that is on but is not connected, selected or powering on: the name
         * uses the default active color, with an inactive checkbox.
         */
        public void setActive(DeviceInstance device) {
            int unselectedTextColor = ContextCompat.getColor(mContext.get(),
                    R.color.vzb_device_default_active_selector);
            int subTextColor = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);
            int deviceOffColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);
            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(unselectedTextColor);
            deviceTypeTextView.setTextColor(subTextColor);
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            deviceSelectorIcon.setColorFilter(deviceOffColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), deviceOffColor);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Off device the power controller cannot switch on: both texts and the checkbox use the
         * off color.
         */
        public void setInactive(DeviceInstance device) {
            int deviceOffColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);
            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(deviceOffColor);
            deviceTypeTextView.setTextColor(deviceOffColor);
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            deviceSelectorIcon.setColorFilter(deviceOffColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), deviceOffColor);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Off device that can be powered on: the selector shows the power-on icon instead of a
         * checkbox, tinted with the switch-specific off color, and the name uses that color too.
         */
        public void setInactiveWithPowerOn(DeviceInstance device) {
            int deviceOffColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);
            int deviceOffColorWithSwitch = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_with_switch_selector);
            int subTextColor = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);

            int deviceThumbnail = UiUtils.getDeviceInstanceThumbnailResource(device);
            setThumbnail(deviceThumbnail);
            deviceNameTextView.setTextColor(deviceOffColorWithSwitch);
            deviceTypeTextView.setTextColor(subTextColor);
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
            deviceSelectorIcon.setColorFilter(deviceOffColor);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), deviceOffColorWithSwitch);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        private void setThumbnail(@DrawableRes int resId) {
            deviceIconThumbnail.setImageResource(resId);
        }
    }

    /** Limits to the max items we can display on tablet devices */
    private final float MAX_TABLET_DEVICES = 4.5f;

    /** Limits to the max items we can display on phone devices */
    private final float MAX_PHONE_DEVICES = 2.5f;

    /** Context in which this adapter is being used **/
    private WeakReference<Context> mContext;

    /** Handle on the view which is using this adapter **/
    private WeakReference<ListView> mListView;

    /** List of devices **/
    private List<DeviceInstance> mDeviceList;

    /**
     * Consulted in getView for off devices to choose between the two inactive looks.
     */
    private PowerController mPowerController;

    public DeviceListAdapterV1(Context context, ListView listView,
                               ArrayList<DeviceInstance> dataList,
                               @StyleRes int styleAttributes) {
        // Must run first: the base constructor sorts dataList in place and keeps its own reference
        // to that same list.
        super(context, listView, dataList, styleAttributes);

        mContext = new WeakReference<>(context);
        mListView = new WeakReference<>(listView);
        // dataList is an ArrayList, so this resolves to the ArrayList overload below. Re-sorting
        // the already arranged list gives the same order, so both classes start out holding one
        // list object.
        mDeviceList = sortDeviceList(dataList);
        mPowerController = new PowerController(context);
    }

    /**
     * Reassigns only this class's list, from which the rows are drawn; the base-class list returned
     * by getDeviceList() is not reassigned.
     */
    @Override
    public void updateDeviceList(List<DeviceInstance> deviceList) {
        // deviceList is typed List, so this calls the base sortDeviceList, not the ArrayList
        // overload.
        mDeviceList = sortDeviceList(deviceList);

        // Dispatches to this class's override, which resizes the ListView before observers are
        // told.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows come from this class's own list. The model's preselected, connected and selected
        // devices and the selected device's state are read again for every row, so a rebind
        // reflects model changes without a new list.
        DeviceInstance device = mDeviceList.get(position);
        DeviceInstance preselectedDeviceInstance = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance connectedDeviceInstance = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        DeviceInstance selectedDeviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState selectedDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        /* Check if our view holder needs to be initialized */
        if (convertView == null) {
            // The layout is inflated against parent without attaching, so its layout params match
            // the parent while ListView does the attaching.
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vzb_layout_device_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.deviceIconThumbnail = (ImageView) convertView.findViewById(R.id.vzb_deviceListItem_iconView);
            viewHolder.deviceNameTextView = (TextView) convertView.findViewById(R.id.vzb_deviceListItem_friendlyNameTextView);
            viewHolder.deviceTypeTextView = (TextView) convertView.findViewById(R.id.vzb_deviceListItem_deviceTypeTextView);
            viewHolder.deviceSelectorIcon = (ImageView) convertView.findViewById(R.id.radio_select);
            viewHolder.connectingProgressBar = convertView.findViewById(R.id.device_loadingBar);
            viewHolder.poweringOnProgressBar = convertView.findViewById(R.id.device_turningOn);
            viewHolder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set TV name
        if (BelsarioContext.getInstance().isInTestMode()) {
            // In test mode the name is re-enabled on every bind, because the off branch below
            // disables it and a recycled row would otherwise keep that.
            viewHolder.deviceNameTextView.setEnabled(true);
        }
        viewHolder.deviceNameTextView.setText(device.mFriendlyName);
        // The subtitle is the device type's name in upper case.
        viewHolder.deviceTypeTextView.setText(device.getDeviceType().getDeviceName().toUpperCase());

         /*
          * Set default UI.
          * All devices are shown as active by default
         */
        if (device == connectedDeviceInstance) {
            // Checks run in priority order and the first match wins: connected, then selected,
            // then the preselected device during SCREEN_POWER_ON_STARTED, then off, otherwise
            // active. Connected and selected are matched by identity, preselected by equals.
            // Example: a device that is both connected and selected gets the connected look.
            viewHolder.setConnected(device);
        } else if (device == selectedDeviceInstance) {
            viewHolder.setConnecting(device);
        } else if (selectedDeviceState == CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED
                && device.equals(preselectedDeviceInstance)) {
            // Only while the selected-device state is SCREEN_POWER_ON_STARTED; in any other state
            // the preselected device falls through to the off or active look.
            viewHolder.setPoweringOn(device);
        } else if (device.isOff()) {
            if (mPowerController.canPowerOn(device)) {
                viewHolder.setInactiveWithPowerOn(device);
            } else {
                viewHolder.setInactive(device);
            }
            if (BelsarioContext.getInstance().isInTestMode()) {
                viewHolder.deviceNameTextView.setEnabled(false);
            }
        } else {
            viewHolder.setActive(device);
        }
        /*
         * Show separator after every list item except the last one
         */
        viewHolder.divider.setVisibility(((position + 1) == mDeviceList.size()) ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    /**
     * Counts this class's own list, which after updateDeviceList can differ from the base list
     * returned by getDeviceList().
     */
    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    /**
     * Unlike the base getItem, which returns null past the end, this indexes directly, so a
     * position outside 0..getCount()-1 throws IndexOutOfBoundsException.
     */
    @Override
    public DeviceInstance getItem(int position) {
        return mDeviceList.get(position);
    }

    /**
     * Ids are positions. Updates re-sort the list and move the selected device first, so one
     * device can get a different id, which matches hasStableIds() returning false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Update the list height whenever the underlying dataset is changed.
     * Based on the device list size and the screen, limit the height of the
     * list so that it becomes scrollable.
     */
    @Override
    public void notifyDataSetChanged() {

        /* In test mode the list is not resized */
        if (BelsarioContext.getInstance().isInTestMode()) {
            // Test mode leaves the list's height and padding as they are.
            super.notifyDataSetChanged();
            return;
        }

        // With no devices there is no row 0 to measure.
        if (mDeviceList.isEmpty()) {
            super.notifyDataSetChanged();
            return;
        }

        // Builds a new, unattached row for position 0 only to measure it, then discards it. The
        // ListView must still be reachable through the weak reference, because inflation uses its
        // context.
        View listRow = getView(0, null, mListView.get());

        // measure(0, 0) passes unspecified width and height specs, so the row reports its natural
        // height, which is then used as every row's height.
        listRow.measure(0, 0);
        int listRowHeight = listRow.getMeasuredHeight();

        // The cast requires the ListView's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams listviewParams = (RelativeLayout.LayoutParams) mListView.get()
                .getLayoutParams();

        /*
         * Limit the height of the view based on the maximum number of devices
         * we can show
         */
        if (requiresDeviceListClipping()) {
            // Height becomes 2.5 rows on phones and 4.5 on tablets, so the last visible row is cut
            // in half. Example: phone in portrait, 3 devices, 60px rows: 3 > 2, so the height is
            // (int)(60 * 2.5) = 150px.
            listviewParams.height = (int) (listRowHeight * getListHeightMultiplier());

            /* Remove any padding if applied */
            mListView.get().setPadding(0, 0, 0, 0);
        } else if (requiresDeviceListPadding()) {
            // Reached only when no clipping is needed and the device is a tablet in landscape: one
            // row's height of padding is added below the list.
            mListView.get().setPadding(0, 0, 0, listRowHeight);
        } else {
            // Any other case drops the padding and replaces the layout params with fresh
            // MATCH_PARENT by WRAP_CONTENT ones, which undoes a clipped height set on an earlier
            // call.
            mListView.get().setPadding(0, 0, 0, 0);

            /* Restore original layout params */
            mListView.get().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        // The clipping branch edits the existing params object in place, which does not itself
        // trigger a layout pass.
        mListView.get().requestLayout();

        // On every path, observers are notified only after sizing.
        super.notifyDataSetChanged();
    }

    /**
     * Overloads rather than overrides the base method, since it takes an ArrayList. The base
     * constructor and updateDeviceList use the base version.
     */
    protected ArrayList<DeviceInstance> sortDeviceList(ArrayList<DeviceInstance> deviceList) {
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // Sorts and reorders the given list in place and returns that same object, not a copy; a
        // null list comes back as null.
        ArrayList<DeviceInstance> displayDevices = deviceList;
        if (null != displayDevices) {
            /*
             * Sort the list using the devices' natural ordering.
             */
            try {
                // Uses DeviceInstance's compareTo; Collections.sort is stable, so devices that
                // compare as equal keep their relative order.
                Collections.sort(displayDevices);
            } catch (Exception e) {
                // A sorting failure is only logged as a warning. The list then keeps whatever
                // order it had, and the selected device is still moved first.
                Logger.w(getClass().getSimpleName(), e.getLocalizedMessage());
            }

            /*
             * If a device has been selected bring it to the top of the list
             */
            if (null != selectedDevice) {
                for (Iterator<DeviceInstance> it = displayDevices.iterator(); it.hasNext();) {
                    DeviceInstance device = it.next();
                    if (device.equals(selectedDevice)) {
                        // Removes the matching entry and inserts the model's own selected instance
                        // at index 0. This is why getView's identity check against the selected
                        // device matches that row.
                        it.remove();
                        displayDevices.add(0, selectedDevice);
                        // The loop must end right after the list changes, since another it.next()
                        // would throw ConcurrentModificationException; only the first equal device
                        // is moved.
                        break;
                    }
                }
            }
        }
        return displayDevices;
    }

    private boolean requiresDeviceListClipping() {
        // True only with more devices than getMaxDevices(); example: a tablet with 5 devices gives
        // 5 > 4.
        boolean specificSize = (mDeviceList.size() > 0) ? (mDeviceList.size() > getMaxDevices()) : false;
        // Without a context the list is treated as portrait, so clipping then depends on the count
        // alone.
        boolean orientation = null != mContext.get() ?  UiUtils.isPortrait(mContext.get()) : true;
        return specificSize && orientation;
    }

    private boolean requiresDeviceListPadding() {
        return null != mContext.get() ? (UiUtils.isTablet(mContext.get()) && UiUtils.isLandscape(mContext.get())) : false;
    }

    private int getMaxDevices() {
        // Whole-row threshold: 4 on tablets, otherwise 2, including when the context is gone. The
        // height multiplier below is this threshold plus half a row.
        return (null != mContext.get() ? UiUtils.isTablet(mContext.get()) : false) ? 4 : 2;
    }

    private float getListHeightMultiplier() {
        return (null != mContext.get() ? UiUtils.isTablet(mContext.get()) : false) ? MAX_TABLET_DEVICES : MAX_PHONE_DEVICES;
    }

}
