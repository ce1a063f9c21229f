/*
 * Shows the smart-play device picker as a full card: the title, subtitle and image of the
 * requested video, or else the current video, above a list of allowed devices that includes the
 * phone. onCreate records a metric, onViewCreated binds the views and picks the heading texts, and
 * onResume reloads both the list and the video details. A tapped device is first checked against
 * its device type's config for a launch-disabled message. A non-empty message shows a dialog
 * instead of forwarding the device to the controller. A null controller gives the default
 * headings, and taps then go nowhere.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.TitledImageView;

public class SmartPlayDeviceSelectionCardFragment extends
        BaseFragment<DeviceSelectionCardContract.Controller> implements DeviceSelectionCardContract.View {

    // ======================================================
    // UI Elements
    // ======================================================

    private TitledImageView mTitledImageView;
    private DeviceListView mDeviceListView;

    public SmartPlayDeviceSelectionCardFragment() {
        // Required empty public constructor
    }

    // ======================================================
    // Core Lifecycle methods
    // ======================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs once per fragment creation, before any view exists, so a fragment recreated by the
        // system records the metric again.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mTitledImageView = (TitledImageView)view.findViewById(R.id.deviceSelection_titledImage);
        mDeviceListView = (DeviceListView)view.findViewById(R.id.vzb_deviceSelection_devicesListView);
        // mDeviceClickListener is a field initializer, so it already exists by the time this runs.
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        // Lists the phone itself as a choice next to the remote devices.
        mDeviceListView.setShowPhoneAsOption(true);
        // Caps the list height at 2.5 visible rows on phones and 4.5 on other devices.
        mDeviceListView.setMaxNumberOfVisibleRow(UiUtils.isPhone(getActivity()) ? 2.5f : 4.5f);
        // The controller decides only which title pair is shown; without one the default
        // smart-play texts are used.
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
    }

    /**
     * Reads the default title and subtitle from the UiConfigManager singleton; mDeviceListView
     * must already be bound or this throws.
     */
    private void setDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlaySubTitle());
    }

    /**
     * Same as above but with the texts meant for a card opened from a smart notification.
     */
    private void setSmartNotificationDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationSubtitle());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here rather than only in onViewCreated means the list and video details are
        // refreshed each time the card comes back to the foreground.
        updateDeviceList();
        updateVideo();
    }

    @Override
    public void onWifiStatusChanged() {
        Toast.makeText(getActivity(), "Implement on wifi status change", Toast.LENGTH_SHORT).show();
    }

    // ======================================================
    // View Callbacks
    // ======================================================

    @Override
    public void onAllowedDeviceListChanged() {
        // Both change callbacks reload the whole allowed list from DeviceCache instead of patching
        // single rows.
        updateDeviceList();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        updateDeviceList();
    }

    @Override
    public void smoothScrollToListPosition(final int position) {
        // Do Nothing
    }

    // ======================================================
    // Private
    // ======================================================

    private void updateVideo() {
        // The requested video wins over the current one. If both are null, the view keeps whatever
        // title and image it already had.
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        if (requestedVideo != null) {
            mTitledImageView.setTitle(requestedVideo.getTitle());
            mTitledImageView.setSubTitle(requestedVideo.getSubTitle());
            mTitledImageView.loadImageURL(requestedVideo.getImageURL());
        } else if (currentVideo != null) {
            mTitledImageView.setTitle(currentVideo.getTitle());
            mTitledImageView.setSubTitle(currentVideo.getSubTitle());
            mTitledImageView.loadImageURL(currentVideo.getImageURL());
        }
    }

    /**
     * Change callbacks can arrive before onViewCreated has bound the list, hence the guard below.
     */
    private void updateDeviceList() {

        // Check to prevent null pointer
        if (mDeviceListView != null)
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
    }

    /**
     * Tap handler for list rows. It decides whether a device may be launched before telling the
     * controller.
     */
    private DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        public void onDeviceClicked(DeviceInstance device) {
            DeviceSelectionCardContract.Controller deviceSelectionCardController = getCardController();
            // The local device skips the config check and goes straight to the controller.
            if (!(DeviceInstance.getLocalDevice().equals(device))) {
                String launchDisabledErrorMessage = null;
                try {
                    launchDisabledErrorMessage = ConfigManager.getInstance()
                            .getScreenDeviceConfig(device.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                    // A non-empty message blocks the launch: the dialog is shown and the
                    // controller is never told.
                    if (!launchDisabledErrorMessage.isEmpty()) {
                        showDialog(device, launchDisabledErrorMessage);
                        return;
                    }
                } catch (Exception e) {
                    // Any exception here, including a NullPointerException when the message is
                    // null, is printed and the tap falls through to the controller as if launching
                    // were allowed.
                    e.printStackTrace();
                }
            }

            if (deviceSelectionCardController != null)
                deviceSelectionCardController.userDidSelectDevice(device);
        }

        // The dialog is titled with the device type's name. Its OK button has a null listener, so
        // it only dismisses.
        private void showDialog(DeviceInstance device, String errorMessage) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(device.getDeviceType().mDeviceName);
            alert.setMessage(errorMessage);
            alert.setPositiveButton(android.R.string.ok,null);
            alert.show();
        }
    };

}
