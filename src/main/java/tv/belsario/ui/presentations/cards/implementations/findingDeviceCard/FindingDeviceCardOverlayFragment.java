/*
 * Shows the finding-device card as an overlay. Its title, subtitle and confirm button label come
 * from the UI config singleton. When its view is created, it first tells the controller it exists,
 * with manual connect enabled. It then fills in the texts and wires the confirm button so that a
 * tap reaches the controller as a play-on-phone action. Both controller calls are skipped when no
 * controller is attached.
 */
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.FindingDeviceView;
import tv.belsario.ui.presentations.views.HeaderStackView;

public class FindingDeviceCardOverlayFragment extends OverlayFragment<FindingDeviceCardContract.Controller> implements FindingDeviceCardContract.View {
    protected final String LOG_TAG = getClass().getSimpleName();

    private FindingDeviceView findingDeviceView;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller is told of creation before the content layout is set and filled, so the
        // controller's handling runs before any configured text is on screen.
        fragmentCreated();

        setContentView(R.layout.vzb_fragment_finding_device_overlay);

        UiConfigManager uiConfigManager = UiConfigManager.getInstance();

        findingDeviceView = view.findViewById(R.id.vzb_finding_device_view);

        HeaderStackView headerStackView = findingDeviceView.getHeaderStackView();
        headerStackView.getTitleTextView().setText(uiConfigManager.getCardFindingDeviceTitle());
        headerStackView.getSubTitleTextView().setText(uiConfigManager.getCardFindingDeviceSubtitle());

        ActionControlsView actionControlsView = findingDeviceView.getActionControlsView();
        actionControlsView.getConfirmActionButton().setText(uiConfigManager.getCardFindingDeviceConfirmActionLabel());
        // The listener field is built when the fragment is constructed, so it is already set by
        // the time onViewCreated assigns it here.
        actionControlsView.getConfirmActionButton().setOnClickListener(playOnPhoneClickListener);
    }

    private final View.OnClickListener playOnPhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FindingDeviceCardOverlayFragment.this.userDidPlayOnPhone();
        }
    };

    private void userDidPlayOnPhone() {
        FindingDeviceCardContract.Controller controller = getCardController();
        // A tap with no attached controller does nothing.
        if (null != controller) {
            controller.userDidPlayOnPhone();
        }
    }

    private void fragmentCreated()
    {
        FindingDeviceCardContract.Controller controller = getCardController();
        if (null != controller)
        {
            // This overlay always passes true for the manual-connect flag.
            controller.fragmentCreated(true);
        }
    }

}
