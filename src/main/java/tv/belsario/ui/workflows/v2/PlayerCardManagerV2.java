/*
 * Extends the player card manager so that clicking the changed device can return to an unextended
 * player when the layout config asks for one, and so that video status messages update the card's
 * view. Hello requests are filtered out before they reach the view.
 */
package tv.belsario.ui.workflows.v2;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * PlayerCardManager
 *
 * Show player card with device name in the non-fullscreen mode.
 */
public class PlayerCardManagerV2 extends PlayerCardManager {


    // ----------------------------------------------------------------------
    //
    // Constructor
    //
    // ----------------------------------------------------------------------

    public PlayerCardManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // ----------------------------------------------------------------------
    //
    // PlayerCardContract.Presenter Overrides
    //
    // ----------------------------------------------------------------------

    @Override
    public void onChangedDeviceClick(VideoInfo aVideoInfo, long startPosition) {
        // The superclass handles the click first; the layout check below only decides whether to
        // leave this card.
        super.onChangedDeviceClick(aVideoInfo, startPosition);

        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        boolean currentVideoIsLive = ((null != currentVideoInfo) && (currentVideoInfo.isLive()));

        LayoutsConfig layouts = BelsarioUi.getLayoutsConfig();
        boolean firstPlayerCardIsUnextended = layouts.getPlayerCardConfiguration("firstPlayerCard", currentVideoIsLive).equalsIgnoreCase("unextended");
        boolean secondPlayerCardIsUnextended = layouts.getPlayerCardConfiguration("secondPlayerCard", currentVideoIsLive).equalsIgnoreCase("unextended");

        // Either configured card being unextended is enough to leave the full player card.
        if(firstPlayerCardIsUnextended || secondPlayerCardIsUnextended) {
                //When we navigate back to unextended, pressing back should navigate directly to video player
                shouldPopCardOnHide = false;
                // Finishes while proposing UnextendedPlayerManager; a parent such as
                // PlayVideoOnTVManagerV2 starts that manager when it is proposed.
                onFinish(new UnextendedPlayerManager(this));
        }
    }

    @Override
    public void onReceive(SyncMessage message) {
        // The superclass sees every message first; the filtering below only affects the view
        // update.
        super.onReceive(message);
        if (message instanceof VideoStatusMessage) {
            // Status messages named "hello" with type "req" are logged and not passed to the view.
            if ("hello".equalsIgnoreCase(message.getName()) && "req".equalsIgnoreCase(message.getType())) {
                Logger.i(LOG_TAG, "onReceive - filtering hello requests");
                return;
            }
            // The view is null when no card is shown, and then the status update is skipped.
            if (null != view) {
                ((PlayerCardContract.View) view).updateStatus((VideoStatusMessage) message);
            }
        }
    }
}
