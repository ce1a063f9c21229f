/*
 * Shows the smart-play device picker as an overlay that holds only the device list, with no video
 * details. onViewCreated binds the views, picks the heading texts, sets the collapsed row count
 * from a string resource, and then fills the list once through the allowed-list callback. When the
 * overlay layout is a DeviceListBottomSheetView, device data goes through that sheet and its help
 * button is hidden. Taps use the same launch-disabled check as the full card before reaching the
 * controller. Later list reloads come only from the allowed-list callback, not from resume or
 * connection-status events.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;

public class SmartPlayDeviceSelectionCardOverlayFragment extends OverlayFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    // ======================================================
    // UI Elements
    // ======================================================

    private DeviceListView mDeviceListView;
    private OverlayLayout mOverlayLayout;

    // ======================================================
    // Core Lifecycle
    // ======================================================

    public SmartPlayDeviceSelectionCardOverlayFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same metric as the full card, recorded on every fragment creation.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set View
        mOverlayLayout = (OverlayLayout)view.findViewById(R.id.vzb_overlay_layout);
        mDeviceListView = (DeviceListView)view.findViewById(R.id.device_list_view);
        // The controller picks which title pair is shown; without one the default smart-play texts
        // are used.
        DeviceSelectionCardContract.Controller deviceSelectionCardController = getCardController();
        if (deviceSelectionCardController != null) {
            SmartPlayOptions smartPlayOptions = deviceSelectionCardController.getSmartPlayOptions();
            if (smartPlayOptions.isFromSmartNotification) {
                setSmartNotificationDeviceSelectionTitleSubTitle();
            } else {
                setDeviceSelectionTitleSubTitle();
            }
        } else {
            setDeviceSelectionTitleSubTitle();
        }

        // The bottom-sheet form hides its help button by giving it zero height.
        if (mOverlayLayout instanceof DeviceListBottomSheetView) {
            ((DeviceListBottomSheetView) mOverlayLayout).setHelpButtonHeight(0);
        }

        // Falls back to -1 when there is no context
        float collapsedRows = -1;
        if(getContext() != null)
            collapsedRows = Float.parseFloat(getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count));

        mDeviceListView.setMaxNumberOfVisibleRow(collapsedRows); // Controls height of list
        mDeviceListView.setShowPhoneAsOption(true);
        // The listener is a field initializer, so it is ready here.
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);

        // Set Data
        onAllowedDeviceListChanged();
    }

    /**
     * Default title pair; needs mDeviceListView bound first.
     */
    private void setDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlaySubTitle());
    }

    /**
     * Title pair used when the card comes from a smart notification.
     */
    private void setSmartNotificationDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationSubtitle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // ======================================================
    // DeviceSelectionCardContract.View implementation
    // ======================================================

    @Override
    public void showError(String errorMesage) {}

    @Override
    public void onWifiStatusChanged() {

    }

    @Override
    public void onAllowedDeviceListChanged() {
        if (mDeviceListView != null) {
            // The guard checks the list view, but a bottom-sheet overlay gets the data itself
            // instead of the list view.
            if (mOverlayLayout instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView) mOverlayLayout).updateData(DeviceCache.getInstance().getAllowedDeviceList());
            } else {
                mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
        }
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
    }

    /**
     * Same tap rules as the full card: the local device goes straight through, and any other
     * device is blocked by a non-empty launch-disabled message.
     */
    private DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        public void onDeviceClicked(DeviceInstance device) {
            tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract.Controller deviceSelectionCardController = getCardController();
            if (!(DeviceInstance.getLocalDevice().equals(device))) {
                String launchDisabledErrorMessage = null;
                try {
                    launchDisabledErrorMessage = ConfigManager.getInstance()
                            .getScreenDeviceConfig(device.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                    // An empty message means launching is allowed. A null message throws, and the
                    // catch below lets the tap through.
                    if (!launchDisabledErrorMessage.isEmpty()) {
                        showDialog(device, launchDisabledErrorMessage);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no controller, a permitted tap has no effect.
            if (deviceSelectionCardController != null)
                deviceSelectionCardController.userDidSelectDevice(device);
        }

        // Shows only an OK button, whose null listener just dismisses the dialog.
        private void showDialog(DeviceInstance device, String errorMessage) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(device.getDeviceType().mDeviceName);
            alert.setMessage(errorMessage);
            alert.setPositiveButton(android.R.string.ok,null);
            alert.show();
        }
    };

    @Override
    public void smoothScrollToListPosition(final int position) {
        // Do Nothing
    }

}
