/*
 * Tracks the one selected device and its connection state, with setStateAndDevice as the single
 * path that filters, applies and announces each transition. An accepted change updates the fields
 * and notifies CurrentVideoModel synchronously, then posts a SELECTED_DEVICE_STATE_CHANGED local
 * broadcast to the UI thread. select, deselect and launchAndConnect are the entry points, and
 * launchAndConnect hands off to the device's controller, whose callbacks feed further states back
 * in only while that device is still selected. A receiver registered in the constructor forces a
 * disconnect whenever the device cache reports no allowed devices.
 */
package tv.belsario.model.session.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CurrentDeviceModel {

    /**
     * Uses the runtime class, so a subclass instance logs under the subclass name.
     */
    public final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Held only between preSelect and the next select, deselect or clearPreSelect; the state
     * machine below never reads it.
     */
    private DeviceInstance preSelectedDevice;
    /**
     * Set to null by every transition to DISCONNECTED through setStateAndDevice, whatever device
     * the caller passes.
     */
    private DeviceInstance selectedDevice;

    /**
     * Set by the progress callback of a reconnecting launch; any accepted transition to a state
     * other than SCREEN_CONNECTED clears it again.
     */
    private boolean didReconnect = false;
    /**
     * Set on the first SCREEN_CONNECTED and never cleared here; it gates the fallback to the local
     * device in setStateAndDevice.
     */
    private boolean didScreenConnectAtleastOnce = false;

    /**
     * States with the 0x80000 bit set are screen connecting states.
     */
    public enum DeviceState {
        NONE(0x0000),               // 0

        DISCONNECTED(0x10000),      // 65536

        PHONE_CONNECTED(0x20000),   // 131072

        SCREEN_CONNECTED(0x40000),  // 262144

        SCREEN_SELECTED(0x80000), // 524288

        SCREEN_POWER_ON_STARTED(0x80001),  // 524289

        SCREEN_PAIRING_STARTED(0x80002),  // 524290

        SCREEN_INSTALL_STARTED(0x80004),  // 524292

        SCREEN_CONNECTION_STARTED(0x80008),  // 524296

        SCREEN_APP_LAUNCH_STARTED(0x80010);  // 524304

        /**
         * A state is "connecting" when value & mask is non-zero: SCREEN_PAIRING_STARTED gives
         * 0x80002 & 0x80000 = 0x80000, while SCREEN_CONNECTED gives 0x40000 & 0x80000 = 0.
         * SCREEN_SELECTED carries the bit too.
         */
        private static final int DEVICE_STATE_SCREEN_CONNECTING_MASK = 0x80000;
        private int value;

        DeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private DeviceState selectedDeviceState;

    public CurrentDeviceModel() {
        preSelectedDevice = null;
        selectedDevice = null;
        // Starts in DISCONNECTED; NONE is used only inside setStateAndDevice as the "no previous
        // state" marker.
        selectedDeviceState = DeviceState.DISCONNECTED;
        // The receiver calls the overridable onDeviceCachedChangedEvent, so a subclass sees every
        // cache change without registering its own receiver.
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onDeviceCachedChangedEvent(intent);
                    }
                },
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        );

    }

    /**
     * Acts only when the allowed list is empty; a non-empty update leaves state untouched here.
     * disconnect does work only in SCREEN_CONNECTED, so the unconditional DISCONNECTED below also
     * covers connecting and local states.
     */
    protected void onDeviceCachedChangedEvent(Intent intent) {
        List<DeviceInstance> allowedDeviceList = DeviceCache.getInstance().getAllowedDeviceList();
        if (allowedDeviceList.isEmpty()) {
            Logger.d(LOG_TAG, "Got device cache update with 0 devices -- cleaning up");
            if (null != selectedDevice) {
                this.disconnect(false, "WIFI_CHANGED");
            }

            setStateAndDevice(DeviceState.DISCONNECTED, null);
        }

    }


    /**
     * Returns false only when one of the two filters drops the request; an unchanged state and
     * device still return true. Example: while DISCONNECTED, SCREEN_PAIRING_STARTED (0x80002) has
     * the mask bit, is not SCREEN_SELECTED, and is dropped. SCREEN_SELECTED is exempt, so select
     * can start a connection from DISCONNECTED or PHONE_CONNECTED.
     */
    public boolean setStateAndDevice(DeviceState state, DeviceInstance device) {
        // Ignore connecting states while disconnected or on the local device
        if (((state.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0) &&
                (state != DeviceState.SCREEN_SELECTED) &&
                ((selectedDeviceState == DeviceState.DISCONNECTED) ||
                (selectedDeviceState == DeviceState.PHONE_CONNECTED))) {
                Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)");
                return false;
        }

        // Ignore a disconnection from another device while the local device is connected
        if ((null != device && null != selectedDevice) &&
                (!device.equals(selectedDevice) &&
                 (selectedDeviceState == DeviceState.PHONE_CONNECTED) &&
                 (state == DeviceState.DISCONNECTED)
                )) {
                    Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)");
                    return false;
        }

        // Stays NONE when nothing changes, so the fallback check at the end cannot fire.
        DeviceState previousSelectedDeviceState = DeviceState.NONE;
        // The device test is by reference, so an equal but distinct DeviceInstance still counts as
        // a change and triggers a broadcast.
        if ((selectedDeviceState != state) || (selectedDevice != device)) {
            Logger.d(LOG_TAG, String.format("Changing state (for device) from %s (%s) => %s (%s)",
                    selectedDeviceState.name(),
                    (selectedDevice != null) ? selectedDevice.mFriendlyName : "NULL",
                    state.name(),
                    (device != null) ? device.mFriendlyName : "NULL"));
            previousSelectedDeviceState = selectedDeviceState;

            if (state == DeviceState.DISCONNECTED) {
                selectedDevice = null;
            } else {
                selectedDevice = device;
            }
            selectedDeviceState = state;

            // reset reconnect state
            if (selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
                didReconnect = false;
            }

            // Runs synchronously, before the broadcast, which is only posted; broadcast receivers
            // therefore run later and may observe a newer state.
            CurrentVideoModel.getInstance().onConnectedDeviceStateChange();

            Logger.d(LOG_TAG, getDebugDescription());

            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
                }
            });

            // save the status that selected device screen connected
            if (selectedDeviceState == DeviceState.SCREEN_CONNECTED)
                didScreenConnectAtleastOnce = true;

            // if a connected screen disconnects, fall back to the local device
            if((selectedDeviceState == DeviceState.DISCONNECTED) && (previousSelectedDeviceState == DeviceState.SCREEN_CONNECTED) && didScreenConnectAtleastOnce) {
                // Re-enters this method; the nested call records DISCONNECTED as its previous
                // state, so the fallback cannot fire again. PHONE_CONNECTED lacks the mask bit,
                // and selectedDevice is null here, so neither filter drops it.
                setStateAndDevice(DeviceState.PHONE_CONNECTED, DeviceInstance.getLocalDevice());
                new SmartPlayChecker().resetSmartPlayCount();
            }
        }

        return true;
    }

    /**
     * Bypasses both filters, the device field, the video model notification and the broadcast;
     * only the state value and a log line change.
     */
    public void setSelectedDeviceState(DeviceState state) {

        Logger.d(LOG_TAG, String.format("Changing state for device (%s) from %s => %s",
                (selectedDevice != null) ? selectedDevice.mFriendlyName : "NULL",
                selectedDeviceState.name(), state.name()));
        selectedDeviceState = state;

    }

    public DeviceState getSelectedDeviceState() {
        return selectedDeviceState;
    }

    /**
     * Unlike the first filter in setStateAndDevice, this counts SCREEN_SELECTED as connecting.
     */
    public boolean isSelectedDeviceConnecting() {
        return (selectedDeviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0;
    }

    public boolean isSelectedDeviceConnectingOrConnected() {
        return (isSelectedDeviceConnecting() || (selectedDeviceState == DeviceState.SCREEN_CONNECTED));
    }

    /**
     * Returns the local device in PHONE_CONNECTED; returns null in every connecting state and in
     * DISCONNECTED.
     */
    public DeviceInstance getConnectedDevice() {

        if ((selectedDeviceState == DeviceState.SCREEN_CONNECTED) ||
                (selectedDeviceState == DeviceState.PHONE_CONNECTED))
            return selectedDevice;

        return null;
    }

    public DeviceInstance getConnectedScreenDevice() {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED)
            return selectedDevice;

        return null;
    }

    public boolean isLocalDeviceSelected() {
        return selectedDeviceState == DeviceState.PHONE_CONNECTED;
    }

    /**
     * Remembers a device which will shortly be selected.
     */
    public void preSelect(DeviceInstance deviceInstance) {
        preSelectedDevice = deviceInstance;
    }

    public DeviceInstance getPreSelectedDevice() {
        return preSelectedDevice;
    }

    public void clearPreSelect() {
        preSelectedDevice = null;
    }

    /**
     * Switching devices, compared by reference, first deselects, which disconnects with video
     * stopped. The local device is recognised by identity with getLocalDevice() and goes straight
     * to PHONE_CONNECTED; any other device waits in SCREEN_SELECTED until launchAndConnect.
     */
    public void select(DeviceInstance deviceInstance) {
        preSelectedDevice = null;
        if (null != selectedDevice && deviceInstance != selectedDevice) {
            deselect();
        }

        if (deviceInstance == DeviceInstance.getLocalDevice()) {
            setStateAndDevice(DeviceState.PHONE_CONNECTED, deviceInstance);
        } else {
            setStateAndDevice(DeviceState.SCREEN_SELECTED, deviceInstance);
        }
    }

    public DeviceInstance getSelectedDevice() {
        return selectedDevice;
    }

    public void deselect() {
        deselect(true);
    }

    /**
     * The selected device is captured before disconnect because a SCREEN_CONNECTED disconnect
     * already moves to DISCONNECTED and nulls selectedDevice; the later call then still differs by
     * device reference and is applied again.
     */
    public void deselect(boolean stopCurrentVideo) {
        preSelectedDevice = null;
        DeviceInstance currentSelectedDeviceInstance = selectedDevice;
        if (null != selectedDevice) {
            disconnect(stopCurrentVideo, "USER_INVOKED_DISCONNECT");
        }

        setStateAndDevice(DeviceState.DISCONNECTED, currentSelectedDeviceInstance);
    }


    public void launchAndConnect(final DeviceInstance deviceInstance) {
        launchAndConnect(deviceInstance, false);
    }

    /**
     * Must follow select for a new device: from DISCONNECTED or PHONE_CONNECTED the
     * SCREEN_APP_LAUNCH_STARTED transition is dropped by the connecting-state filter, and its
     * result is not checked before the controller call. With reconnect true, a different selected
     * device is not deselected first.
     */
    public void launchAndConnect(final DeviceInstance deviceInstance, final boolean reconnect) {

        // disconnect from current screen device
        if (!reconnect && null != selectedDevice && !deviceInstance.equals(selectedDevice)) {
            deselect();
        }

        // Only a repeat for the same device while it is launching or connecting is dropped; one in
        // SCREEN_SELECTED or SCREEN_CONNECTED goes through again.
        if (null != selectedDevice && deviceInstance.equals(selectedDevice) &&
                (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED ||
                        selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED)) {
            Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
            return;
        }

        setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, deviceInstance);

        // Call the appropriate result callback methods of the caller when its done
        if (null != deviceInstance && null != deviceInstance.mDeviceController) {
            // Every callback compares against the currently selected device, so results from a
            // device that has since been deselected or replaced are logged and ignored.
            deviceInstance.mDeviceController.launchAndConnect(null, reconnect, new IAppConnectionController.IAppConnectionCallback() {

                @Override
                public void onProgressUpdate(int progress, String progressMessage, int status) {
                    Logger.d(LOG_TAG, "In connection progressUpdate " + deviceInstance.mFriendlyName);
                    if (deviceInstance.equals(selectedDevice)) {
                        // Set after the state change, which resets the flag for any state but
                        // SCREEN_CONNECTED.
                        setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, selectedDevice);
                        if (reconnect) {
                            didReconnect = true;
                        }
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection progress update callback");
                    }
                }

                @Override
                public void onConnectionSuccess() {
                    Logger.d(LOG_TAG, "In connectionSuccess " + deviceInstance.mFriendlyName);
                    if (deviceInstance.equals(selectedDevice)) {
                        // SCREEN_CONNECTED lacks the mask bit, so the connecting-state filter
                        // never drops it.
                        setStateAndDevice(DeviceState.SCREEN_CONNECTED, deviceInstance);
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection success callback");
                    }
                }

                @Override
                public void onConnectionFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "In connectionFailure " + deviceInstance.mFriendlyName);
                    if (deviceInstance.equals(selectedDevice)) {
                        // Passing a null device keeps the second filter in setStateAndDevice from
                        // dropping this disconnection.
                        setStateAndDevice(DeviceState.DISCONNECTED, null);
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection failure callback");
                    }
                }

                @Override
                public void onDisconnection(BelsarioError error) {
                    Logger.d(LOG_TAG, "In disconnection " + deviceInstance.mFriendlyName);
                    if (deviceInstance.equals(selectedDevice)) {
                        setStateAndDevice(DeviceState.DISCONNECTED, null);
                    } else {
                        Logger.d(LOG_TAG, "Ignored disconnection callback");
                    }
                }
            });
        } else {
            Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
        }

    }

    public boolean getDidReconnect() {
        return didReconnect;
    }

    /**
     * Does work only in SCREEN_CONNECTED. The state goes to DISCONNECTED before the controller is
     * told, so any onDisconnection callback it raises finds selectedDevice null and is ignored.
     */
    protected void disconnect(boolean stopCurrentVideo, String disconnectReason) {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice));
            // Kept because the transition below sets selectedDevice to null.
            DeviceInstance deviceInstance = selectedDevice;

            setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice);

            if (null != deviceInstance.mDeviceController) {
                deviceInstance.mDeviceController.disconnect(stopCurrentVideo, disconnectReason);
            }
        }
    }

    /**
     * Multi-line block logged after each accepted transition, showing the friendly name or NULL
     * and the state name.
     */
    private String getDebugDescription() {
        String desc = "";

        desc += "\n-------------------------------";
        desc += "\nCurrent Device Model";
        desc += "\nDevice Instance = " + ((null != selectedDevice) ? selectedDevice.mFriendlyName : "NULL");
        desc += "\nDevice State = " + selectedDeviceState;
        desc += "\n-------------------------------\n";

        return desc;
    }
}
