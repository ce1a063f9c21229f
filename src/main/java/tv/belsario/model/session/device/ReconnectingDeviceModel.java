/*
 * Adds automatic reconnection to CurrentDeviceModel by recording the screen device on every
 * accepted SCREEN_CONNECTED and forgetting it on a user-invoked disconnect. When a device-cache
 * broadcast names a device that is on, matches the stored entry and finds nothing but the local
 * device selected, it selects that device and launches a reconnecting connection. Each of these
 * steps is skipped when UiConfigManager's shouldSyncReconnect is false.
 */
package tv.belsario.model.session.device;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

public class ReconnectingDeviceModel extends CurrentDeviceModel {

    private LastUsedDeviceManager mLastUsedDeviceManager;

    public ReconnectingDeviceModel() {
        super();

        mLastUsedDeviceManager = new LastUsedDeviceManager();
    }

    @Override
    protected void onDeviceCachedChangedEvent(Intent intent) {
        // Runs first, so an empty cache has already forced DISCONNECTED; with no allowed devices
        // getDeviceFromIntent returns null and no reconnect is tried.
        super.onDeviceCachedChangedEvent(intent);

        DeviceInstance deviceInstance = getDeviceFromIntent(intent);
        Logger.v(LOG_TAG, String.format("Received DEVICECACHE update: %s", (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));

        if (null != deviceInstance) {
            checkAndReconnect(deviceInstance);
        }
    }


    /**
     * Because this overrides the base method, transitions the base class makes internally,
     * including controller callbacks and the local-device fallback, also pass through here.
     * Dropped transitions are never recorded.
     */
    @Override
    public boolean setStateAndDevice(DeviceState state, DeviceInstance device) {
        if (!super.setStateAndDevice(state, device)) {
            return false;
        }

        if (!isReconnectionEnabled()) {
            return true;
        }

        if (state == DeviceState.SCREEN_CONNECTED) {
            mLastUsedDeviceManager.add(device);
        }

        return true;
    }

    /**
     * Private methods
     */
    private DeviceInstance getDeviceFromIntent(Intent intent) {

        // Missing extras yield an empty bundle and deviceId "", which matches only a cached device
        // whose unique ID is empty.
        Bundle intentBundle = (null != intent && null != intent.getExtras()) ? intent.getExtras() : new Bundle();

        String deviceId = intentBundle.containsKey("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")
                ? intentBundle.getString("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")
                : "";

        DeviceInstance di = null;
        List<DeviceInstance> allowedDeviceInstnaces = DeviceCache.getInstance().getAllowedDeviceList();
        if (null == allowedDeviceInstnaces || allowedDeviceInstnaces.isEmpty()) {
            return di;
        }

        List<DeviceInstance> instances = DeviceCache.getInstance().getAllowedDeviceList();
        // The loop does not stop at a match, so when IDs repeat the last matching device wins.
        for (DeviceInstance deviceInstance : instances) {
            if (deviceInstance.mBelsarioUniqueDeviceID.equals(deviceId)) {
                di = deviceInstance;
            }
        }

        return di;
    }

    /**
     * Only a "USER_INVOKED_DISCONNECT" reason (case-insensitive) clears the stored entry, and it
     * does so even when the base call did nothing. The "WIFI_CHANGED" disconnect from an empty
     * cache keeps it, so the device can be reconnected when it reappears.
     */
    @Override
    protected void disconnect(boolean stopCurrentVideo, String disconnectReason) {

        super.disconnect(stopCurrentVideo, disconnectReason);

        if (!isReconnectionEnabled()) {
            return;
        }

        if ("USER_INVOKED_DISCONNECT".equalsIgnoreCase(disconnectReason)) {
            mLastUsedDeviceManager.remove();
        }

    }

    private void checkAndReconnect(DeviceInstance deviceInstance) {
        if (!isReconnectionEnabled()) {
            return;
        }

        if (!deviceInstance.isOn()) {
            return;
        }

        // Continues only when the selected device is null or the local device and the state is
        // DISCONNECTED or PHONE_CONNECTED; any screen selection or connecting state skips the
        // check.
        if (((null != this.getSelectedDevice()) &&
                !DeviceInstance.getLocalDevice().equals(this.getSelectedDevice())) ||
                ((this.getSelectedDeviceState() != DeviceState.DISCONNECTED) &&
                (this.getSelectedDeviceState() != DeviceState.PHONE_CONNECTED))) {
            Logger.i(LOG_TAG, String.format("SKIPPING RECONNECTION check: not in right state - %s", (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));
            return;
        }

        boolean shouldReconnect = mLastUsedDeviceManager.isLastUsedDevice(deviceInstance);
        if (shouldReconnect) {
            Logger.i(LOG_TAG, String.format("RECONNECTING with device %s", (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));
            // The entry is removed before connecting, so repeated cache events do not start a
            // second reconnect; a later SCREEN_CONNECTED adds it back. select moves to
            // SCREEN_SELECTED first, so the connecting states from launchAndConnect pass the
            // filter, and reconnect=true sets didReconnect on progress.
            mLastUsedDeviceManager.remove();
            select(deviceInstance);
            launchAndConnect(deviceInstance, true);
        } else {
            Logger.v(LOG_TAG, String.format("Not last used device %s", (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));
        }

    }

    private boolean isReconnectionEnabled() {
        return UiConfigManager.getInstance().shouldSyncReconnect();
    }

}
