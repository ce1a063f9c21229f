package tv.belsario.ui.workflows.states.types;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Logger;

/*
 * Model and other non-view notifications live here
 */
public abstract class ModelStateManager extends BaseStateManager {

    /**
     * Holds the receivers registered while started. Keys are receivers, so registering the same
     * one twice keeps one entry.
     */
    protected HashMap<BroadcastReceiver, IntentFilter> broadcastReceivers = new HashMap<>();

    @Override
    protected boolean beforeStart() {

        if (super.beforeStart()) {
            // Listeners are added only on start. Resume does not add them again.
            addModelListeners();
            return true;
        }

        return false;

    }

    @Override
    protected boolean beforeStop() {
        if (super.beforeStop()) {
            // Stop, finish and failure each unregister, but only when the base transition
            // succeeded. A repeated finish therefore does not unregister twice.
            removeModelListeners();
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeOnFinish() {
        if (super.beforeOnFinish()) {
            removeModelListeners();
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeOnFailure() {
        if (super.beforeOnFailure()) {
            removeModelListeners();
            return true;
        }
        return false;
    }

    protected void addModelListeners() {
        Logger.d(LOG_TAG, "Adding listeners");
    }

    // This procedure is used to make it clear that the broadcast receiver is local only.  Do not use
    // normal registration procedure for broadcast receivers unless you want to hear broadcasts
    // from all over the app.
    protected void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        broadcastReceivers.put(receiver, filter);
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(receiver, filter);
    }

    protected void removeModelListeners() {
        Logger.d(LOG_TAG, "Removing listeners");
        // Every receiver is unregistered from the application-context LocalBroadcastManager. The
        // map is then emptied, so the next start begins fresh.
        for (BroadcastReceiver receiver : broadcastReceivers.keySet()) {
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        }
        broadcastReceivers.clear();
    }
}
