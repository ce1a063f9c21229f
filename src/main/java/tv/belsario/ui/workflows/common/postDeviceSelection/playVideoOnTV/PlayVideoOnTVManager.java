/*
 * Parent state that PlayOnTVManager starts once the finalize step has finished; beyond its
 * constructor it only implements the sync-message receiver interface.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Nothing in this class adds it to an emitter, and its onReceive takes no action on the message.
 */
public class PlayVideoOnTVManager extends ParentStateManager implements SyncMessageEmitter.SyncMessageReceiver {
    // ----------------------------------------------------------------------
    // Constructors and super-class methods
    // ----------------------------------------------------------------------

    public PlayVideoOnTVManager(TreeStateManager treeStateManager) {

        super(treeStateManager);

    }

    // ----------------------------------------------------------------------
    // SyncMessageReceiver methods
    // ----------------------------------------------------------------------

    @Override
    public void onReceive(SyncMessage message) {
    }

}
