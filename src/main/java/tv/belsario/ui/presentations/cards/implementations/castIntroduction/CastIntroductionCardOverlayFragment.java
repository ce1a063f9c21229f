/*
 * Shows the cast introduction overlay: a title, a styled subtitle, the allowed device list and a
 * confirm button, with every text taken from the UI config. Tapping a device in the list and
 * tapping the confirm button both go through selectDevice, which passes the device to the card
 * controller when one is attached. The list is filled once from DeviceCache when the view is
 * created and afterwards only through onDeviceListUpdated, while the confirm button rereads
 * DeviceCache at click time.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.CastIntroductionView;
import tv.belsario.ui.presentations.views.DeviceListView;

public class CastIntroductionCardOverlayFragment
        extends OverlayFragment<CastIntroductionCardContract.Controller>
        implements CastIntroductionCardContract.View {

    //
    // Member Variables
    //

    private CastIntroductionView castIntroductionView = null;

    //
    // OverlayFragment
    //

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the findViewById below, so the introduction view is looked up only after the
        // overlay content layout has been set.
        setContentView(R.layout.vzb_fragment_cast_introduction_overlay);

        UiConfigManager uiConfigManager = UiConfigManager.getInstance();


        // castIntroductionView stays null until this assignment, which is why onDeviceListUpdated
        // checks it before use.
        castIntroductionView = view.findViewById(R.id.vzb_castIntroduction_introduction_view);
        castIntroductionView.getHeaderStackView().getTitleTextView().setText(uiConfigManager.getCardCastIntroductionTitle());


        CharSequence formattedSubTitle = uiConfigManager.getCardCastIntroductionSubtitle();
        // SPANNABLE keeps the configured subtitle as a spannable buffer, so styling spans carried
        // by the CharSequence survive being set.
        castIntroductionView.getHeaderStackView().getSubTitleTextView().setText(formattedSubTitle, TextView.BufferType.SPANNABLE);



        // The click listener is attached before the first fill, and the list is seeded straight
        // from the cache instead of waiting for the controller to push a list.
        castIntroductionView.getDeviceListView().setOnDeviceClickListener(onDeviceClickListener);
        onDeviceListUpdated(DeviceCache.getInstance().getAllowedDeviceList());

        castIntroductionView.getActionControlsView().getConfirmActionButton()
                .setText(uiConfigManager.getCardCastIntroductionConfirmActionLabel());
        castIntroductionView.getActionControlsView().getConfirmActionButton().setOnClickListener(castNowClickListener);

    }

    //
    // CastIntroductionCardContract.View
    //

    @Override
    public void onDeviceListUpdated(List<DeviceInstance> deviceList) {
        // Updates arriving before onViewCreated has found the view are dropped; onViewCreated then
        // reads the cache itself, so nothing is lost.
        if (null != castIntroductionView) {
            castIntroductionView.getDeviceListView().updateData(deviceList);
        }
    }

    //
    // OnDeviceClickListener
    //

    private final DeviceListView.OnDeviceClickListener onDeviceClickListener =
            new DeviceListView.OnDeviceClickListener() {
                @Override
                public void onDeviceClicked(DeviceInstance deviceInstance) {
                    selectDevice(deviceInstance);
                }
            };

    //
    // Helper Methods
    //

    private void selectDevice(@NonNull DeviceInstance deviceInstance) {
        // getCardController can return null here; the selection then does nothing.
        CastIntroductionCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.onDeviceSelected(deviceInstance);
        }
    }

    //
    // Click Listeners
    //

    private final View.OnClickListener castNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the cache's current allowed list, not the list last shown. Example: with
            // allowed devices [A, B], tapping confirm selects A, and with an empty list nothing
            // happens.
            List<DeviceInstance> deviceList = DeviceCache.getInstance().getAllowedDeviceList();
            if (!deviceList.isEmpty()) {
                DeviceInstance firstDevice = deviceList.get(0);
                selectDevice(firstDevice);
            }
        }
    };
}
