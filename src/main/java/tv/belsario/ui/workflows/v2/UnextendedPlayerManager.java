package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Shows the unextended player card for the video on the TV. Extending hands over to the player
 * card; disconnecting deselects the device. It fails once no screen device is connected.
 */
public class UnextendedPlayerManager extends ThreadSafeStateManager implements UnextendedPlayerCardContract.Controller {

    public UnextendedPlayerManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    protected boolean show() {
        if (!super.show())
            return false;

        view = BelsarioUi.getStackManager().showUnextendedPlayerCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState))
            return false;

        show();
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop())
            return false;

        // Stopping finishes the state so the parent sees it end.
        onFinish();
        return true;
    }

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != view) {
                    ((UnextendedPlayerCardContract.View) view).onVideoInfoUpdated();
                }
            }
        }, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));
    }

    private void onSelectedDeviceStateChanged() {
        if (null != view) {
            ((UnextendedPlayerCardContract.View) view).onSelectedDeviceStateChanged();
        }

        if (null == CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice()) {
            onFailure();
        }
    }

    @Override
    public void userDidPressExtendPlayer() {
        Logger.d(LOG_TAG, "Extend player clicked");
        // PlayVideoOnTVManagerV2 starts the player card for this next state
        onFinish(new PlayerCardManager(this));
    }

    @Override
    public void userDidPressDisconnect() {
        Logger.d(LOG_TAG, "Disconnect clicked");
        // Deselect before finishing, so the following states see no selected device.
        CurrentDeviceModelFactory.getInstance().deselect();
        onFinish();
    }
}
