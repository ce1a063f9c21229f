/*
 * Phone variant of DeviceListAdapterV1 that adds no behavior; the factory returns it for phones
 * outside the CHROMECAST workflow.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.model.types.devices.DeviceInstance;

public class PhoneScreenDeviceListAdapter extends DeviceListAdapterV1 {

    public PhoneScreenDeviceListAdapter(Context context, ListView listView, ArrayList<DeviceInstance> dataList, @StyleRes int styleAttributes) {
        super(context, listView, dataList, styleAttributes);
    }

    /**
     * Delegates unchanged, so sizing follows DeviceListAdapterV1 and its phone limits.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
