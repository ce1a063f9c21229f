package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * Base for the device-selection list adapters. Subclasses supply the row views; this class holds
 * the sorted device list and the optional visible-row limit. It keeps the context and list view
 * only through weak references, so the adapter does not hold them alive.
 */
public abstract class AbstractScreenDeviceListAdapter extends BaseAdapter {
    protected static final float UNSPECIFIED = -1f;

    /** Context in which this adapter is being used **/
    private WeakReference<Context> mContext;

    /** Handle on the view which is using this adapter **/
    private WeakReference<ListView> mListView;

    /** List of devices **/
    private List<DeviceInstance> mDeviceList;

    /**
     * Attributes for the style of child views in the root view associated with this adapter.
     */
    @StyleRes
    protected int mStyleAttrs;

    /**
     * Sometimes the number list cells is less than the space available on the screen.
     * If this value is specified, that defines the maximum number of rows that the list
     * is supposed to occupy. If this value is -1, the list dynamically resizes to adjust
     * to the number of devices in the list.
     */
    protected float mMaxNumberOfRowItems = UNSPECIFIED;

    public AbstractScreenDeviceListAdapter(Context context, ListView listView,
                                           ArrayList<DeviceInstance> dataList,
                                           @StyleRes int styleAttrs) {
        mContext = new WeakReference<>(context);
        mListView = new WeakReference<>(listView);
        // sortDeviceList reorders the passed list in place and returns that same object, so the
        // caller's list is reordered too.
        mDeviceList = sortDeviceList(dataList);
        mStyleAttrs = styleAttrs;
    }

    public void updateDeviceList(List<DeviceInstance> deviceList) {
        mDeviceList = sortDeviceList(deviceList);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position
     *            Position of the item whose data we want within the adapter's
     *            data set.
     * @return The data at the specified position.
     */
    @Override
    public DeviceInstance getItem(int position) {
        // A position past the end yields null instead of throwing; negative positions are not
        // guarded.
        if (position >= mDeviceList.size()) {
            return null;
        }
        return mDeviceList.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position
     *            The position of the item within the adapter's data set whose
     *            row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after a re-sort an id belongs to the slot rather than to the
        // device.
        return position;
    }

    /**
     * Whether or not the adapter can remain stable, i.e. the ids are unique and
     * constant across Adapter events
     *
     * @return Whether or not the adapter can remain stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Set the maximum number of devices that can be displayed at any given point
     * in the list.
     * @param measureUnspecifiedVal how many device list cells can be shown at any given point
     */
    public void setMaxNumberOfVisibleRowItems(float measureUnspecifiedVal) {
        this.mMaxNumberOfRowItems = measureUnspecifiedVal;

        notifyDataSetChanged();
    }

    protected Context getContext() {
        // Returns null once the context has been garbage collected.
        return null != mContext.get() ? mContext.get() : null;
    }

    protected ListView getListView() {
        return null != mListView.get() ? mListView.get() : null;
    }

    protected List<DeviceInstance> getDeviceList() {
        return mDeviceList;
    }

    /**
     * Sort the list using the devices' natural ordering and, if a device
     * is selected, keep it at the top.
     *
     * @param deviceList device list to sort
     * @return sorted instance of device list
     */
    protected List<DeviceInstance> sortDeviceList(List<DeviceInstance> deviceList) {
        // Read before sorting; a null selection only skips the move to the top.
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        List<DeviceInstance> displayDevices = deviceList;
        if (null != displayDevices) {
            /*
             * Sort the list using the devices' natural ordering.
             */
            try {
                // A failing sort is only logged. The list is still used in whatever order it is
                // left, and the selected device is still moved up.
                Collections.sort(displayDevices);
            } catch (Exception e) {
                Logger.w(getClass().getSimpleName(), e.getLocalizedMessage());
            }

            /*
             * If a device has been selected bring it to the top of the list
             */
            if (null != selectedDevice) {
                for (Iterator<DeviceInstance> it = displayDevices.iterator(); it.hasNext();) {
                    DeviceInstance device = it.next();
                    if (device.equals(selectedDevice)) {
                        it.remove();
                        // The selected instance itself is inserted, not the equal element that was
                        // removed, so identity checks against getSelectedDevice() match this row.
                        displayDevices.add(0, selectedDevice);
                        // Stops at the first match, so only one equal entry moves. Adding to the
                        // list while iterating would also make the next it.next() throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
        return displayDevices;
    }
}
