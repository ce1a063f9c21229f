package tv.belsario.api.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

/**
 * Manages the state of open sessions with Belsario-enabled screens.
 *
 * <p>
 *     <ul>
 *         <li><b>didReconnect()</b><br>For getting whether the sender reconnected with the device in last session</li>
 *         <li><b>getSessionState()</b><br>Returns the current state of session</li>
 *         <li><b>getCurrentSession()</b><br>Returns the current open session</li>
 *         <li><b>addSessionStateListener(SessionStateListener listener)</b><br>Adds a listener that will be notified of session state changes.</li>
 *         <li><b>onCastIconClicked(Activity activity)</b><br>Belsario Sign-in workflow options to be shown.
 *         Use this api when user clicks the cast icon button(Button provided by application for casting screen selection).
 *         </li>
 *         <li><b>trackDeviceSelectionShownEvent()</b><br>Used to track user activity of clicking on the external Cast screen selection element</li>
 *         <li><b>removeSessionStateListener(SessionStateListener listener)</b><br>Removes a listener that will no longer be notified of session state changes.</li>
 *     </ul>
 * </p>
 *
 */
public class BelsarioSessionManager {

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop runs.
     */
    private CopyOnWriteArraySet<SessionStateListener> mSessionStateListeners;
    private int mSessionState;
    private BelsarioSession mCurrentSession;

    public BelsarioSessionManager(Context context) {
        mSessionStateListeners = new CopyOnWriteArraySet<>();
        mSessionState = SessionState.NO_DEVICES_AVAILABLE;
        // Must come after both fields are set. Registration calls onStateChanged, which compares
        // against mSessionState and iterates the listener set.
        registerBroadcastReceivers(context);
    }

    /**
     * Provides the current state of the Belsario session.
     *
     * @return Integer representing the current session state
     */
    public int getSessionState() {
        return mSessionState;
    }

    /**
     * Adds a listener that will be notified of session state changes.
     *
     * @param listener SessionStateListener listener which will asynchronously receive
     *                 notifications when the session state changes.
     */
    public void addSessionStateListener(SessionStateListener listener) {
        // A duplicate listener has no effect. A new listener is not told the current state, only
        // later changes. A null entry is skipped when notifying.
        mSessionStateListeners.add(listener);
    }

    /**
     * Removes a listener that will no longer be notified of session state changes.
     *
     * @param listener SessionStateListener listener to be removed
     */
    public void removeSessionStateListener(SessionStateListener listener) {
        mSessionStateListeners.remove(listener);
    }

    /**
     * Whether a connection to a Belsario-enabled screen is currently
     * being established.
     *
     * @return boolean value indicating the connecting state.
     */
    public boolean isConnecting() {
        return mSessionState == SessionState.CONNECTING;
    }

    /**
     * Whether a connection to a Belsario-enabled screen is currently established.
     *
     * @return boolean value indicating the connected state.
     */
    public boolean isConnected() {
        return mSessionState == SessionState.CONNECTED;
    }

    /**
     * Whether the sender reconnected with the device in last session
     *
     * @return boolean value indicating whether sender reconnected with the device in the last session
     */
    public boolean didReconnect() {
        return CurrentDeviceModelFactory.getInstance().getDidReconnect();
    }

    /**
     * Explicitly disconnect from the currently connected session.
     */
    public void disconnectSession() {
        // Acts only while connected, since getCurrentSession returns null otherwise. A CONNECTING
        // attempt is not deselected here.
        if(null != getCurrentSession()) {
            CurrentDeviceModelFactory.getInstance().deselect(false);
        }
    }

    /**
     * Returns the current active session with Belsario-enabled screen.
     *
     * @return object of class BelsarioSession.
     */
    public BelsarioSession getCurrentSession() {
        // Gated on the state, so a caller never gets a session while the state reads anything but
        // CONNECTED.
        if (isConnected()) {
            return mCurrentSession;
        }
        return null;
    }

    /**
     * Belsario Sign-in workflow options to be shown.
     * Use this api when user clicks the cast icon button(Button provided by application).
     *
     * @param activity Currently visible activity
     */
    public void onCastIconClicked(Activity activity) {
        EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
        epm.castIcon(activity);
    }

    /**
     * Used to track user activity of clicking on the external Cast screen selection element
     */
    public void trackDeviceSelectionShownEvent() {
        MetricsAdapter.deviceSelectionCardShown();
    }

    /**
     * Both broadcasts trigger the same full recomputation. The final call sets the initial state
     * from devices already known.
     */
    private void registerBroadcastReceivers(Context context) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mDeviceCacheReceiver, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mDeviceStateReceiver, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
        onStateChanged();
    }

    private BroadcastReceiver mDeviceCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged();
        }
    };

    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged();
        }
    };

    /**
     * Recomputes from scratch on each broadcast. An empty allowed device list wins over any
     * selected-device state. Listeners hear only real changes, so repeated broadcasts with the
     * same outcome stay silent.
     */
    private void onStateChanged() {
        @SessionState.State int newState;
        DeviceCache deviceCache = DeviceCache.getInstance();

        if (deviceCache.getAllowedDeviceList().isEmpty()) {
            newState = SessionState.NO_DEVICES_AVAILABLE;
        } else {
            CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            newState = SessionStateHelper.toSessionState(deviceState);
        }

        if (newState != mSessionState) {
            onSessionStateChanged(newState);
        }
    }

    /**
     * Entering CONNECTED needs a connected device. If none is known yet, the change is dropped
     * entirely: the state stays as before and listeners hear nothing until a later broadcast. Any
     * other new state tears down the current session first.
     */
    private void onSessionStateChanged(@SessionState.State int newState) {
        if (SessionState.CONNECTED == newState) {
            DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
            if (null == connectedDevice) {
                return;
            }
            // No teardown is needed here. Changes fire only on a difference, so the previous state
            // was not CONNECTED and its session was already cleared.
            mCurrentSession = new BelsarioSession(connectedDevice);
        } else {
            clearCurrentSession();
        }

        // Stored before the loop, so a listener calling getSessionState or getCurrentSession sees
        // the new value.
        mSessionState = newState;
        for(SessionStateListener listener : mSessionStateListeners) {
            if (null != listener) {
                listener.onSessionStateChanged(mSessionState);
            }
        }
    }

    private void clearCurrentSession() {
        // Does nothing when there is no session, so it can run on every transition away from
        // CONNECTED.
        if (null != mCurrentSession) {
            mCurrentSession.tearDown();
        }
        mCurrentSession = null;
    }
}
