/*
 * Replaces the base class's phone selection, for both missing WiFi and missing devices, with a
 * call to the inherited show(), returning whether or not it succeeds.
 */
package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class CastIconNoWifiDevicesManager extends NoWifiDevicesManager {

    public CastIconNoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    protected void onNoWifi() {
        if (!super.show())
            return;

    }

    @Override
    protected void onNoDevices() {
        if (!super.show())
            return;

    }
}
