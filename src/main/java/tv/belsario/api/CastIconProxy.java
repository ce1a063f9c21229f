/*
 * Keeps a single cast icon state, derived from whether the SDK is active, how many allowed devices
 * the device cache holds, and the selected device's connection state, and pushes it to registered
 * listeners. The constructor registers three local broadcast receivers and syncs the state once.
 * Every broadcast re-runs the derivation chain onConfigChange → onDeviceCacheChange →
 * updateCastStateBasedOnDeviceState, and each branch ends in setCastingState. That setter is the
 * only place that writes mCastingState and the only trigger for notifications.
 * getAllowedScreenDevices is independent of that state and reads the allowed device set from
 * ConfigManager.
 */
package tv.belsario.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * API to query for Cast Icon related information
 */
public class CastIconProxy {

    private static final String LOG_TAG = "CastIconProxy";

    /**
     * Application context only, so the receivers registered here hold no reference to the caller's
     * Activity.
     */
    private Context mContext;
    /**
     * Every receiver registered through registerBroadcastReceiver is kept here so
     * unregisterReceivers can remove them all from LocalBroadcastManager.
     */
    private ArrayList<BroadcastReceiver> mBroadcastReceivers;


    /**
     * Interface used for notifying client about Cast Icon state change
     */
    public interface CastIconStateListener {

        void onStateChange(CastingState castingState);
    }

    // Variables
    private CastingState mCastingState = CastingState.DEACTIVATED;
    /**
     * Copy-on-write iteration lets a listener add or remove listeners inside onStateChange without
     * a ConcurrentModificationException, and set semantics keep a listener that is added twice
     * from being notified twice.
     */
    private CopyOnWriteArraySet<CastIconStateListener> mCastStateListeners;

    public CastIconProxy(Context context) {

        mContext = context.getApplicationContext();
        mCastStateListeners = new CopyOnWriteArraySet<>();
        mBroadcastReceivers = new ArrayList<>();

        // The initial sync runs before any listener can be added, so a new listener only hears
        // about later changes and should read getCastState for the current value.
        registerReceivers();
    }

    private void registerReceivers() {

        // Subscribe to SDK active/inactive change
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        onConfigChange();
                    }
                },
                new IntentFilter("tv.belsario.action.SDK_MODE_CHANGED"));

        // Subscribe to Device State change
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // A selected-device change goes through the cache check first, so having
                        // zero allowed devices still wins over any connection state.
                        onSelectedDeviceStateChange();
                    }
                },
                new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Subscribe to available device change
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        onDeviceCacheChange();
                    }
                },
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // Sync with current state of system
        onConfigChange();
    }

    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {

        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, intentFilter);
        mBroadcastReceivers.add(broadcastReceiver);

    }

    private void unregisterReceivers() {

        for (BroadcastReceiver receiver : mBroadcastReceivers) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        }
        // Clearing the list after unregistering keeps a second call from unregistering the same
        // receivers again.
        mBroadcastReceivers.clear();
    }

    /**
     * Handle click on cast icon
     */
    public void performClick(Activity activity) {

        // A null activity makes the click a no-op instead of passing null on to BelsarioContext.
        if (null == activity) {
            return;
        }

        BelsarioContext.getInstance().onCastIconClicked(activity);
    }

    /**
     * Register for cast icon state change. Client will be notified whenever CastState changes.
     */
    public void addStateChangeListener(CastIconStateListener listener) {

        // Null listeners are dropped here, so notifyListeners never has to check for null.
        if (null == listener) {
            return;
        }

        mCastStateListeners.add(listener);
    }

    /**
     * Unregister a cast icon state change listener
     */
    public void removeStateChangeListener(CastIconStateListener listener) {

        if (null == listener) {
            return;
        }

        mCastStateListeners.remove(listener);
    }

    private void notifyListeners() {

        Logger.d(LOG_TAG, "notifyListeners - State: " + mCastingState.name());

        for (CastIconStateListener listener : mCastStateListeners) {
            listener.onStateChange(mCastingState);
        }
    }

    // Config Change - refresh state
    private void onConfigChange() {

        BelsarioContext belsario = BelsarioContext.getInstance();
        // An inactive SDK forces DEACTIVATED and skips the device checks entirely.
        if (belsario.isSDKActive()) {
            // Send current state as is
            onDeviceCacheChange();
        } else {
            // else, send deactivated
            setCastingState(CastingState.DEACTIVATED);
        }
    }

    // Device cache change - refresh state
    private void onDeviceCacheChange() {
        // If device cache has something, send current state as is
        // else, send unavailable
        int allowedDeviceCount = DeviceCache.getInstance().getAllowedDeviceCount();
        // Zero allowed devices gives UNAVAILABLE whatever the selected device state is. For
        // example, a count of 0 while the state is SCREEN_CONNECTED still yields UNAVAILABLE.
        if (allowedDeviceCount == 0) {
            setCastingState(CastingState.UNAVAILABLE);
        } else {
            // Update state immediately
            updateCastStateBasedOnDeviceState();
        }
    }

    // Selected device state change - refresh state
    private void onSelectedDeviceStateChange() {

        onDeviceCacheChange();
    }

    private void updateCastStateBasedOnDeviceState() {

        CurrentDeviceModel manager = CurrentDeviceModelFactory.getInstance();
        // Every in-progress step, from selection through connection start, shows as CONNECTING,
        // and only SCREEN_CONNECTED shows as CONNECTED.
        switch (manager.getSelectedDeviceState()) {
            case SCREEN_SELECTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
                setCastingState(CastingState.CONNECTING);
                break;
            case SCREEN_CONNECTED:
                setCastingState(CastingState.CONNECTED);
                break;
            case PHONE_CONNECTED:
            case DISCONNECTED:
            // PHONE_CONNECTED, DISCONNECTED and any other state value all fall through to
            // DISCONNECTED.
            default:
                setCastingState(CastingState.DISCONNECTED);
                break;
        }
    }

    private void setCastingState(CastingState castingState) {

        // Listeners hear only real transitions. Two cache broadcasts in a row that both resolve to
        // CONNECTED notify once. Because the field starts as DEACTIVATED, an SDK that is inactive
        // at construction produces no callback.
        if (castingState != mCastingState) {
            mCastingState = castingState;
            notifyListeners();
        }
    }

    /**
     * Get the cast state
     */
    public CastingState getCastState() {

        return mCastingState;
    }

    /**
     * Gets the list of all screen device types that can be connected
     */
    public List<String> getAllowedScreenDevices() {

        List<String> allowedDeviceList = new ArrayList<>();

        try {
            Set<String> configList = ConfigManager.getInstance().getAllowedDeviceSet();
            for (String device : configList) {
                DeviceType deviceType = DeviceType.getDeviceType(device);
                // Names that DeviceType cannot resolve come back as UNKNOWN and are left out, so
                // the list holds only full names of recognised types.
                if (!DeviceType.UNKNOWN.equals(deviceType)) {
                    allowedDeviceList.add(deviceType.mFullName);
                }
            }
            // Sorting has its own try, so a failure here is only logged and the unsorted list is
            // still returned.
            try {
                Collections.sort(allowedDeviceList);
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        } catch (ConfigDBException e) {
            // If reading the config fails, the method returns whatever was collected before the
            // failure instead of throwing, which is empty when the set itself could not be read.
            e.printStackTrace();
        }
        return allowedDeviceList;
    }

}
