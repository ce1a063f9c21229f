/*
 * Device-list adapter whose rows are DeviceListItemView instances, themed with the adapter's style
 * resource and wrapped in a FrameLayout, that draw themselves from setDevice. It keeps no state of
 * its own and reads the base class's list, context and list view. So updateDeviceList and
 * setMaxNumberOfVisibleRowItems both feed straight into its notifyDataSetChanged, which caps the
 * ListView's height at the configured number of rows.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.views.DeviceListItemView;

public class DeviceListAdapterV2 extends AbstractScreenDeviceListAdapter {

    private class ViewHolder {
        public DeviceListItemView mView;

        public ViewHolder() {
        }
    }

    public DeviceListAdapterV2(Context context, ListView listView,
                               ArrayList<DeviceInstance> dataList,
                               @StyleRes int styleAttrs) {
        super(context, listView, dataList, styleAttrs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (null == convertView) {
            viewHolder = new ViewHolder();
            // ContextThemeWrapper applies mStyleAttrs as a theme over the context, so the item
            // view resolves its attributes from that style.
            viewHolder.mView = new DeviceListItemView(new ContextThemeWrapper(getContext(), mStyleAttrs));
            convertView = new FrameLayout(getContext());
            convertView.setId(R.id.vzb_deviceListItem_rootView);
            ((FrameLayout)convertView).addView(viewHolder.mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Uses the base getItem, which returns null for a position past the end of the list.
        viewHolder.mView.setDevice(getItem(position));

        return convertView;
    }

    /**
     * Update the list height whenever the underlying dataset is changed. If a
     * maximum number of visible rows is set and reached, limit the height of
     * the list so that it becomes scrollable.
     */
    @Override
    public void notifyDataSetChanged() {

        if (getDeviceList().isEmpty()) {
            super.notifyDataSetChanged();
            return;
        }

        // Builds a throwaway row for position 0 only to measure it. If the row or the ListView is
        // missing, observers are notified without resizing.
        View listRow = getView(0, null, getListView());
        if (null != listRow && null != getListView()) {
            listRow.measure(0, 0);
            int listRowHeight = listRow.getMeasuredHeight();

            // A cap applies once the count reaches the cap rounded up. Example: a cap of 2.5 gives
            // a threshold of 3; with 3 devices and 60px rows the height is (int)(60 * 2.5) =
            // 150px, while 2 devices keep WRAP_CONTENT.
            if (UNSPECIFIED != mMaxNumberOfRowItems &&
                    getDeviceList().size() >= Math.ceil(mMaxNumberOfRowItems)) {
                getListView().getLayoutParams().height = (int) (listRowHeight * mMaxNumberOfRowItems);
            } else {
                // Below the cap, or with no cap set (UNSPECIFIED), the list wraps its content at
                // full width.
                getListView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getListView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // The height was set on the existing params object, so a layout pass is requested
            // explicitly.
            getListView().requestLayout();
            super.notifyDataSetChanged();
        } else {
            super.notifyDataSetChanged();
        }
    }
}
