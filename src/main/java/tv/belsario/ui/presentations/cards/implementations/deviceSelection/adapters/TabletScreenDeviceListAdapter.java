/*
 * Tablet variant of DeviceListAdapterV1 with no behavior of its own; its 4-row threshold and
 * 4.5-row height come from the base class's UiUtils.isTablet check.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.model.types.devices.DeviceInstance;

public class TabletScreenDeviceListAdapter extends DeviceListAdapterV1 {

    public TabletScreenDeviceListAdapter(Context context, ListView listView, ArrayList<DeviceInstance> dataList, @StyleRes int styleAttributes) {
        super(context, listView, dataList, styleAttributes);
    }
}
