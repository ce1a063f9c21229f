/*
 * Chooses which device-list adapter backs a ListView, from the configured workflow type and the
 * form factor. Every choice receives the same context, list view, device list and style.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;

public class ScreenDeviceListAdapterFactory {

    public static AbstractScreenDeviceListAdapter getAdapter(Context context,
                                                             ListView listView,
                                                             ArrayList<DeviceInstance> deviceList,
                                                             @StyleRes int styleAttrs) {
        // The form factor is read up front but only matters when the workflow type is not
        // CHROMECAST.
        boolean isPhone = UiUtils.isPhone(context);

        LayoutsConfig.WorkflowType workflowType = BelsarioUi.getLayoutsConfig().getWorkflowType();
        // The workflow check comes first: CHROMECAST gets DeviceListAdapterV2 on any form factor.
        // Otherwise phones get the phone adapter and everything else gets the tablet one.
        if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
            return new DeviceListAdapterV2(context, listView, deviceList, styleAttrs);
        } else if (isPhone) {
            return new PhoneScreenDeviceListAdapter(context, listView, deviceList, styleAttrs);
        } else {
            return new TabletScreenDeviceListAdapter(context, listView, deviceList, styleAttrs);
        }
    }
}
